package com.taldavo.android.member.activity.messages;

import com.taldavo.android.member.entities.secureMessages.SecureMessage;

/**
 * Asked to load the full detail of a message from the server.
 */
public interface OnMsgDetailRefreshListener {

    void onMsgDetailRefresh(SecureMessage message);
}
