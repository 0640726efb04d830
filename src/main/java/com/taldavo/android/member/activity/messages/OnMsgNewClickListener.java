package com.taldavo.android.member.activity.messages;

/**
 * Told when the member asks to compose a new message.
 */
public interface OnMsgNewClickListener {

    void onMsgNewClicked();
}
