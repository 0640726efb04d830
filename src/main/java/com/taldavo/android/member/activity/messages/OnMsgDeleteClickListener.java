package com.taldavo.android.member.activity.messages;

/**
 * Told when the member taps Delete on a message; the listener asks for confirmation.
 */
public interface OnMsgDeleteClickListener {

    void onMsgDeleteClicked();
}
