package com.taldavo.android.member.entities.secureMessages;

/**
 * The number of unread messages in the member's inbox.
 */
public class UnreadCount {

    private int unreadCount;

    public int getUnreadCount() {
        return unreadCount;
    }
}
