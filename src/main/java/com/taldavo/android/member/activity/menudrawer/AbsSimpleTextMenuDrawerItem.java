/*
 * Base for menu drawer entries that show a string resource and an optional icon. Subclasses supply
 * go(); entries default to enabled, not actionable and unselected. The activity binds a view
 * holder through setViewHolder, then updateViews writes the text and icon into that holder's text
 * view; until a holder is bound, updateViews does nothing.
 */
package com.taldavo.android.member.activity.menudrawer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldavo.android.member.R;

public abstract class AbsSimpleTextMenuDrawerItem implements MenuDrawerItemIfc {
	protected static final String LOG_TAG = AbsSimpleTextMenuDrawerItem.class.getName();
	
	protected int menuTextId;
	/**
	 * Nullable: null means no icon, and addIcon then clears any drawable left on the view.
	 */
	protected Integer drawableId;
	protected Context context = null;
    
    protected AbsMenuDrawerActivity.MenuDrawerItemViewHolderIfc viewHolder = null;
    
    public AbsSimpleTextMenuDrawerItem(Context context, int menuTextId, Integer drawableId){
		this.context = context;
		this.menuTextId = menuTextId;
		this.drawableId = drawableId;
	}
	
	@Override
	public boolean isEnabled() {
		return true;
	}
	
	@Override
	public boolean isActionable() {
		return false;
	}
	
	@Override
	public boolean isSelected() {
		return false;
	}
	
	protected void addIcon(TextView view) {
		if(this.drawableId != null) {
			Log.d(LOG_TAG, "adding icon to menu drawer item");
			Drawable drawable = context.getResources().getDrawable(drawableId);
			int marginStart = context.getResources().getDimensionPixelSize(R.dimen.menu_drawer_margin_start);
			int marginIconEnd = context.getResources().getDimensionPixelSize(R.dimen.menu_drawer_icon_margin_end);
			// The cast needs the text view's parent to be a LinearLayout, or it throws.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)view.getLayoutParams();
			lp.setMargins(marginStart, 0, marginIconEnd, 0);
			// The third slot is the right-hand side, so the icon is drawn after the text.
			view.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
		} else{
			Log.d(LOG_TAG, "clearing icon from menu drawer item");
			view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
	}
	
	@Override
	public void setViewHolder(AbsMenuDrawerActivity.MenuDrawerItemViewHolderIfc viewHolder) {
		this.viewHolder = viewHolder;
	}
	
	@Override
	public void updateViews() {
		Log.d(LOG_TAG, "updating views");
		if(viewHolder != null){
			viewHolder.getItemTextView().setText(this.menuTextId);
			addIcon(viewHolder.getItemTextView());
		}
	}
	
	/**
	 * The new text shows only after the next updateViews call.
	 */
	public void setMenuTextId(int menuTextId){
		this.menuTextId = menuTextId;
	}
	
	@Override
	public abstract void go();
}
