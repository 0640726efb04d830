/*
 * Base menu drawer item that is always actionable, can report itself disabled while selected, and
 * shows a counter read by reflection from the shared MemberAppData instance. updateViews refreshes
 * the inherited views first, then fills or hides the counter text view through addCount and
 * getCount.
 */
package com.taldavo.android.member.activity.menudrawer;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.taldavo.android.member.entities.MemberAppData;

/**
 * Represents actionable item (clickable and possibly selected) in the menu drawer.
 */
public abstract class AbsActionableMenuDrawerItem extends AbsSimpleTextMenuDrawerItem {
    // debug tag
    protected static final String LOG_TAG = AbsActionableMenuDrawerItem.class.getName();

    // if this item can be disabled
    protected boolean canBeDisabled = false;

    /**
     * Supplies the method invoked for the counter; null means the item has no counter.
     */
    private AbsMenuDrawerActivity.CountType countType;

    public AbsActionableMenuDrawerItem(Context context, int textResourceId, Integer imageId, AbsMenuDrawerActivity.CountType countType, boolean disabled) {
        super(context, textResourceId, imageId);
        canBeDisabled = disabled;
        this.countType = countType;
    }

    @Override
    public boolean isEnabled() {
        // Disabled only when disabling is allowed and the item is selected; with canBeDisabled
        // false it is always enabled.
        return !canBeDisabled || !isSelected();
    }

    @Override
    public boolean isActionable() {
        return true;
    }

    private void addCount(TextView counterTextView) {
        Integer count = getCount();
        // A count of 0 is shown as "0"; null or any negative value hides the view with GONE.
        if (((count != null) && (count > -1))) {
            Log.d(LOG_TAG, "adding menu drawer item count to view");
            counterTextView.setVisibility(View.VISIBLE);
            counterTextView.setText(count.toString());
        } else {
            Log.d(LOG_TAG, "no menu drawer item count - hiding count view");
            counterTextView.setVisibility(View.GONE);
        }
    }

    private Integer getCount() {
        Integer count = null;
        if (countType != null) {
            try {
                Log.d(LOG_TAG, "getting menu drawer item count");
                // Any exception from the reflective call or the cast is logged and leaves count
                // null, which hides the counter.
                count = (Integer) countType.getCountMethod().invoke(MemberAppData.getInstance());
            } catch (Exception e) {
                Log.e(LOG_TAG, "error getting menu drawer item count", e);
            }
        }
        return count;
    }

    @Override
    public void updateViews() {
        super.updateViews();
        if (viewHolder != null) {
            addCount(viewHolder.getCounterTextView());
        }
    }
}
