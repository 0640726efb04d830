package com.taldavo.android.member.activity.messages;

/**
 * Told when the member cancels composing a message.
 */
public interface OnCancelNewMsgListener {

    void onCancelNewMessage();
}
