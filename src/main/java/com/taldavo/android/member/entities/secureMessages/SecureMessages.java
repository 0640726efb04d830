package com.taldavo.android.member.entities.secureMessages;

/**
 * One page of a mailbox: the messages, how many the mailbox holds in all and, for the Inbox, how
 * many of them are unread.
 */
public class SecureMessages {

    private SecureMessage[] messages;
    private int totalCount;
    private int unreadCount;

    public SecureMessage[] getMessages() {
        return messages;
    }

    public void setMessages(SecureMessage[] messages) {
        this.messages = messages;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getUnreadCount() {
        return unreadCount;
    }
}
