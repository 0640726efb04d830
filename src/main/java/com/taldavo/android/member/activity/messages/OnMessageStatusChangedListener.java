package com.taldavo.android.member.activity.messages;

/**
 * Told when a message was read, replied to or deleted.
 */
public interface OnMessageStatusChangedListener {

    enum MessageStatusChange {
        READ,
        REPLIED,
        DELETED
    }

    /**
     * @param persistentId the message's id
     * @param changeType   what happened to it
     * @param updateCount  whether the unread count should be brought up to date
     */
    void onMessageStatusChanged(String persistentId, MessageStatusChange changeType, boolean updateCount);
}
