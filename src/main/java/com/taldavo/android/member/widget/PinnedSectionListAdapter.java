package com.taldavo.android.member.widget;

import android.widget.ListAdapter;

/**
 * A list adapter whose section header rows stay pinned at the top of the list while their
 * section scrolls.
 */
public interface PinnedSectionListAdapter extends ListAdapter {

    /**
     * @return true if rows of this view type are section headers to pin
     */
    boolean isItemViewTypePinned(int viewType);
}
