package com.taldavo.android.member.activity.messages;

/**
 * Told when the message list has been scrolled to its end, so that the next page can be loaded.
 */
public interface OnMsgListScrollToEndListener {

    /**
     * @param itemsInList the number of messages already in the list
     */
    void onMsgListScrolledToEnd(int itemsInList);
}
