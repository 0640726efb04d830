package com.taldavo.android.member.activity.menudrawer;

import android.content.Context;

import com.taldavo.android.member.R;

/**
 * Represents a menu drawer item that is a grouping of other menu items. It has an expand/collapse method for showing
 * any sub-options or showing just this option itself.
 */
public class GroupMenuDrawerItem extends AbsSimpleTextMenuDrawerItem {

    /**
     * Starts false, so a new group is not treated as collapsed by the user.
     */
    private boolean bManuallyCollapsed = false;

    public GroupMenuDrawerItem(Context context, int menuTextId) {
        super(context, menuTextId, null);
    }

    /**
     * Intentionally empty: tapping a group only expands or collapses it and launches nothing.
     */
    @Override
    public void go() {
    }

    /**
     * Sets whether this drawer item should be considered to be "manually collapsed". This should be set to 'true' if
     * the user is viewing the drawer and taps the collapse UI for this group item. Otherwise it should be 'false' such
     * as if the group was automatically collapsed after a user taps on a sub-item to navigate.
     *
     * @param bCollapsed 'true' if the group has been manually collapsed - 'false' otherwise
     * @see #isManuallyCollapsed()
     */
    public void setManuallyCollapsed(boolean bCollapsed) {
        bManuallyCollapsed = bCollapsed;
    }

    /**
     * Returns whether this drawer item has been "manually collapsed" or not
     *
     * @return 'true' if this drawer item is "manually collapsed"
     * @see #setManuallyCollapsed(boolean)
     */
    public boolean isManuallyCollapsed() {
        return bManuallyCollapsed;
    }

    /**
     * Signals whether this menu drawer item has been expanded or not. Will set the drawable icon for this item
     * accordingly.
     *
     * @param bExpanded 'true' if this item has been expanded
     */
    public void setIsExpanded(boolean bExpanded) {
        // The icon shows the next action. An expanded group shows the collapse icon, and a
        // collapsed group shows the expand icon.
        this.drawableId = (bExpanded) ? R.drawable.ic_action_android_collapse : R.drawable.ic_action_android_expand;
    }

}
