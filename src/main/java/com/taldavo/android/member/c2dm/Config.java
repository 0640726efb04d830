package com.taldavo.android.member.c2dm;

public class Config {
    public static final String C2DM_SENDER = "push.sender@sender.example";
    public static final String C2DM_ACCOUNT_EXTRA = "account_name";
    public static final String C2DM_MESSAGE_EXTRA = "message";
    public static final String MESSAGE_TYPE = "message_type";
    public static final String TOTAL_UNREAD = "total_unread";
}
