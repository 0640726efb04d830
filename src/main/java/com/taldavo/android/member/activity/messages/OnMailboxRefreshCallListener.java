package com.taldavo.android.member.activity.messages;

/**
 * Asked to fetch the mailbox changes since the last refresh.
 */
public interface OnMailboxRefreshCallListener {

    void onMailboxRefreshCalled();
}
