package com.taldavo.android.member.activity.menudrawer;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Represents a menu drawer item where the needed action is to invoke another activity.
 */
public class ActivityMenuDrawerItem extends AbsActionableMenuDrawerItem {

    /**
     * The LOG_TAG for logging messages
     */
    protected static final String LOG_TAG = ActivityMenuDrawerItem.class.getName();

    /**
     * Must hold at least one class. Element 0 is the one launched and returned, while every entry
     * counts when deciding selection.
     */
    private Class<?>[] targetActivityClass;

    public ActivityMenuDrawerItem(Context context, int menuTextId, boolean canBeDisabled, Class<?>... targetActivityClass) {
        this(context, menuTextId, null, null, canBeDisabled, targetActivityClass);
    }

    public ActivityMenuDrawerItem(Context context, int menuTextId, AbsMenuDrawerActivity.CountType countType, boolean canBeDisabled, Class<?>... targetActivityClass) {
        this(context, menuTextId, null, countType, canBeDisabled, targetActivityClass);
    }

    public ActivityMenuDrawerItem(Context context, int menuTextId, Integer drawableId, boolean canBeDisabled, Class<?>... targetActivityClass) {
        this(context, menuTextId, drawableId, null, canBeDisabled, targetActivityClass);
    }

    public ActivityMenuDrawerItem(Context context, int menuTextId, Integer drawableId, AbsMenuDrawerActivity.CountType countType, boolean canBeDisabled, Class<?>... targetActivityClass) {
        super(context, menuTextId, drawableId, countType, canBeDisabled);
        this.targetActivityClass = targetActivityClass;
    }

    /**
     * Fires the intent to launch the activity
     */
    @Override
    public void go() {
        Log.d(LOG_TAG, "executing activity from menu drawer item");
        Intent intent = new Intent(context, targetActivityClass[0]);
        // CLEAR_TOP finishes any activities above an existing instance of the target in the task,
        // so repeated taps bring it forward instead of stacking copies.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Determines whether this menu item is currently selected. Defined as whether the target of this menu item is the
     * same as the current activity.
     *
     * @return whether this menu item is currently selected
     */
    @Override
    public boolean isSelected() {
        boolean selected = false;
        for (Class<?> activityClass : targetActivityClass) {
            // Exact class identity, so a subclass of a listed activity does not count. This only
            // matches when the context is the hosting activity itself.
            if (context.getClass() == activityClass) {
                selected = true;
                break;
            }
        }
        return selected;
    }

    /**
     * Gets the class of the target activity
     *
     * @return the class of the target activity
     */
    public Class<?> getTargetActivityClass() {
        return this.targetActivityClass[0];
    }

}
