package com.taldavo.android.member.activity.messages;

/**
 * Told when the member confirms deleting a message.
 */
public interface OnMsgDeleteConfirmListener {

    void onMsgDeleteConfirmed();
}
