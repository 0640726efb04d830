package com.taldavo.android.member.activity.menudrawer;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Represents a menu drawer item where the needed action is to invoke a method on the current activity
 */
public class MethodMenuDrawerItem extends AbsActionableMenuDrawerItem {

	/**
	 * The LOG_TAG for logging messages
	 */
	protected static final String LOG_TAG = MethodMenuDrawerItem.class.getName();

	private String menuMethod;

    public MethodMenuDrawerItem(Context context, int menuTextId, String menuMethod, boolean canBeDisabled) {
        this(context, menuTextId, menuMethod, null, null, canBeDisabled);
    }

    public MethodMenuDrawerItem(Context context, int menuTextId, String menuMethod, Integer drawableId, AbsMenuDrawerActivity.CountType countType, boolean canBeDisabled) {
		super(context, menuTextId, drawableId, countType, canBeDisabled);
		this.menuMethod = menuMethod;
	}

	/**
	 * Executes the menu item method
	 */
	@Override
	public void go() {
		try {
			Log.d(LOG_TAG, "executing method from menu drawer item");
			// getMethod finds only public no-argument methods, inherited ones included. The method
			// must exist on whichever activity hosts the drawer.
			Method method = context.getClass().getMethod(menuMethod);
			method.invoke(context);
		} catch (Exception e) {
			Log.e(LOG_TAG, "error executing method from menu drawer item", e);
		}
	}

}
