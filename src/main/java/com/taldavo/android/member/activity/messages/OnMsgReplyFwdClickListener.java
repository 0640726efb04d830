package com.taldavo.android.member.activity.messages;

import android.view.View;

/**
 * Told when the member taps the reply/forward button of a message.
 */
public interface OnMsgReplyFwdClickListener {

    /**
     * @param replyFwdBtn the tapped button, to anchor the reply or forward choice
     */
    void onMsgReplyFwdClicked(View replyFwdBtn);
}
