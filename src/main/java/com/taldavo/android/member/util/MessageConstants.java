package com.taldavo.android.member.util;

/**
 * Constants of the secure messages screens.
 */
public final class MessageConstants {

    /**
     * The mailbox a screen or request is about. Its name ("INBOX", "SENT") is what requests send
     * as messageType.
     */
    public enum MailboxType {
        INBOX,
        SENT
    }

    private MessageConstants() {
    }
}
