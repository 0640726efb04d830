package com.taldavo.android.member.activity.menudrawer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.SplashActivity;
import com.taldavo.android.member.activity.appointments.ShowAppointmentsActivity;
import com.taldavo.android.member.activity.messages.InboxActivity;
import com.taldavo.android.member.activity.messages.MessageDetailInboxActivity;
import com.taldavo.android.member.activity.messages.MessageDetailSentActivity;
import com.taldavo.android.member.activity.messages.SentItemsActivity;
import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;
import com.taldavo.android.member.activity.settings.SettingsActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class implements behaviors common to all activities which utilize menu drawers.
 */
public abstract class AbsMenuDrawerActivity extends BaseApplicationFragmentActivity {
	protected static final String LOG_TAG = AbsMenuDrawerActivity.class.getName();
	private static final String LOG_OUT_DIALOG_TAG = "LogOutDialog";
	
	private static final Class<?> SHOW_PRACTICES_ACTIVITY = ShowPracticeProvidersActivity.class;
	private static final Class<?> SHOW_APPOINTMENTS_ACTIVITY = ShowAppointmentsActivity.class;
	private static final Class<?> SETTINGS_ACTIVITY = SettingsActivity.class;
	private static final Class<?> SPLASH_ACTIVITY = SplashActivity.class;
	
	private static final Class<?> INBOX_ACTIVITY = InboxActivity.class;
	private static final Class<?> INBOX_MSG_ACTIVITY = MessageDetailInboxActivity.class;
	private static final Class<?> SENT_ITEMS_ACTIVITY = SentItemsActivity.class;
	private static final Class<?> SENT_ITEM_MSG_ACTIVITY = MessageDetailSentActivity.class;
	
	/**
	 * These names are resolved by reflection, so they must match the target method names exactly;
	 * the compiler will not catch a mismatch.
	 */
	private static final String METHOD_SHOWLOGOUT = "showLogOut";
	private static final String METHOD_GETAPPOINTMENTCOUNT = "getAppointmentCount";
	private static final String METHOD_GETUNREADMSGTOTAL = "getUnreadMsgTotal";
	
	protected DrawerLayout mDrawerLayout;
	protected ExpandableListView mDrawerList;
	
	private ActionBarDrawerToggle mDrawerToggle;
	
	/**
	 * The list of all the menu drawer items.
	 */
	protected List<MenuDrawerItemIfc> mMenuList = new ArrayList<MenuDrawerItemIfc>();
	
	/**
	 * Maps the parent menu drawer items to their respective children.
	 */
	private Map<MenuDrawerItemIfc, List<MenuDrawerItemIfc>> mChildren = new HashMap<MenuDrawerItemIfc, List<MenuDrawerItemIfc>>();
		
	/**
	 * Indicates if the menu drawer has been initialized and exists on the current activity.
	 */
	protected boolean isMenuDrawerInitialized = false;
	
	/**
	 * Indicates if the menu drawer is open.
	 */
	protected boolean isMenuDrawerOpen = false;
	
	/**
	 * Stores the last used title. This is needed so that the title of the actual activity can be preserved when the drawer is opened. 
	 * Currently, the title is changed to the app's default title when the drawer is opened. Once the drawer is closed, the title 
	 * should be reset to the correct value for the current activity.
	 */
	protected String lastTitle;
	
	/**
	 * All subclasses of {@link MenuDrawerItemIfc} don't need to be aware of the drawer layout, so if there is some reason that info is needed, 
	 * it is added as a variable. CountType defines the two different counters that are currently visible on the menu drawer. It also defines the 
	 * strings for those counter methods so that proper method reflection can occur.
	 */
	public enum CountType {
		APPOINTMENTS(METHOD_GETAPPOINTMENTCOUNT),
		MESSAGES(METHOD_GETUNREADMSGTOTAL);
		
		private String countMethodName;
		
		CountType(String countMethodName){
			this.countMethodName = countMethodName;
		}
		
		public Method getCountMethod() throws NoSuchMethodException{
			// Resolves a public no-argument method on MemberAppData by name, so renaming or adding
			// parameters to that method fails only at runtime with NoSuchMethodException.
			return MemberAppData.class.getMethod(this.countMethodName);
		}
	}
	
	/**
	 * This initializes the Item for menu drawer specified by activity, if it exists.
	 */
	protected void initMenuDrawer(){
		this.mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// This runs on every onResume, and the flag stops the drawer from being rebuilt each time.
		// It is only rebuilt when the flag has been cleared, for example by disableMenuDrawer.
		if(mDrawerLayout != null && !isMenuDrawerInitialized){
			Log.d(LOG_TAG, "found a drawer layout, so initializing it");
			mDrawerList = (ExpandableListView) findViewById(R.id.menu_drawer);
			
			// Cleared first so that a rebuild does not duplicate the top-level entries.
			mMenuList.clear();
			
			int practicesTitle = R.string.practices_title;
            // check if user has single or multiple practices
            if (!MemberAppData.getInstance().hasMultiplePractices()) {
                practicesTitle = R.string.menu_practices_display;
            }
            mMenuList.add(new ActivityMenuDrawerItem(this, practicesTitle, false, SHOW_PRACTICES_ACTIVITY));
            
            MenuDrawerItemIfc messagesItem = new GroupMenuDrawerItem(this, R.string.menu_messages_display);
            List<MenuDrawerItemIfc> subsMessages = new ArrayList<MenuDrawerItemIfc>();
            
            MenuDrawerItemIfc subInboxItem = new ActivityMenuDrawerItem(this, R.string.menu_sub_inbox_display, CountType.MESSAGES, true, INBOX_ACTIVITY, INBOX_MSG_ACTIVITY);
            MenuDrawerItemIfc subSentItem = new ActivityMenuDrawerItem(this, R.string.menu_sub_sent_display, true, SENT_ITEMS_ACTIVITY, SENT_ITEM_MSG_ACTIVITY);
            
            subsMessages.add(subInboxItem);
            subsMessages.add(subSentItem);
            // Children are found by looking up the parent item in mChildren. The same instance
            // must therefore go into both mChildren and mMenuList.
            mChildren.put(messagesItem, subsMessages);
            mMenuList.add(messagesItem);
            
            mMenuList.add(new ActivityMenuDrawerItem(this, R.string.menu_appointments_display, CountType.APPOINTMENTS, true, SHOW_APPOINTMENTS_ACTIVITY));
            mMenuList.add(new ActivityMenuDrawerItem(this, R.string.menu_settings_display, true, SETTINGS_ACTIVITY));
            mMenuList.add(new MethodMenuDrawerItem(this, R.string.menu_logOut, METHOD_SHOWLOGOUT, false));
           
            // The adapter keeps a reference to mMenuList itself, so the click listeners can index
            // mMenuList with the group positions the adapter reports. Reordering the list changes
            // both.
            mDrawerList.setAdapter(new MenuDrawerItemAdapter(this, mMenuList));
            mDrawerList.setOnGroupClickListener(new DrawerItemGroupClickListener());
            mDrawerList.setOnChildClickListener(new DrawerItemChildClickListener());
           
            mDrawerToggle = new ActionBarDrawerToggle(
					this,
					mDrawerLayout,
					R.string.drawer_open,
					R.string.drawer_close) {
            	/** Called when a drawer has settled in a completely open state. */
            	@Override
            	public void onDrawerOpened(View drawerView) {
            		super.onDrawerOpened(drawerView);
            		// The current title must be captured before it is overwritten with the app
            		// name; otherwise the closing handler would restore the app name.
            		lastTitle = getLastTitleForMenuDrawer();
            		setTitleFromMenuDrawer(R.string.app_name);
            		onMenuDrawerOpened();
            	}
            	/** Called when a drawer has settled in a completely closed state. */
            	@Override
            	public void onDrawerClosed(View drawerView) {
            		super.onDrawerClosed(drawerView);
            		// An empty saved title falls back to the activity's manifest label.
            		setTitleFromMenuDrawer(lastTitle);
            		onMenuDrawerClosed();
            	}
			};
            
			// Define the drawer toggle as the DrawerListener
			mDrawerLayout.setDrawerListener(mDrawerToggle);		
			// Makes the indicator match the drawer's current open or closed state.
			mDrawerToggle.syncState();
			
			isMenuDrawerInitialized = true;
		}
	}
	
	/**
	 * Disables the menu drawer by locking it closed and hiding the drawer indicator.
	 */
	public void disableMenuDrawer(){
		if(mDrawerLayout != null && mDrawerToggle != null){
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			mDrawerToggle.setDrawerIndicatorEnabled(false);
			// Clearing the flag makes the home button act as back and lets the menu key through to
			// the default handling. It also lets the next onResume run initMenuDrawer again.
			isMenuDrawerInitialized = false;
		}
	}
	
	/**
	 * Re-enables the menu drawer after it has been disabled.
	 */
	public void enableMenuDrawer(){
		if(mDrawerLayout != null && mDrawerToggle != null){
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			mDrawerToggle.setDrawerIndicatorEnabled(true);
			isMenuDrawerInitialized = true;
		}
	}
	
	@Override
	public void supportInvalidateOptionsMenu() {
		super.supportInvalidateOptionsMenu();
		// Every options-menu invalidation also refreshes the drawer counters. Opening and closing
		// the drawer both trigger this.
		updateMenuDrawerItemViews();
	}
	
	/**
	 * This calls the method to update the views of the menu drawer. It is done whenever the action bar is invalidated to make sure 
	 * the counters on the menu drawer are accurate.
	 */
	protected void updateMenuDrawerItemViews(){
		// The adapter is null until initMenuDrawer has run on a layout that has a drawer.
		if(mDrawerList != null && mDrawerList.getExpandableListAdapter() != null){
			((MenuDrawerItemAdapter) mDrawerList.getExpandableListAdapter()).updateViews();
		}
	}
	
	protected void onMenuDrawerOpened(){
		this.isMenuDrawerOpen = true;
		supportInvalidateOptionsMenu();
	}
	
	protected void onMenuDrawerClosed(){
		this.isMenuDrawerOpen = false;
		supportInvalidateOptionsMenu();
	}
	
	public boolean isMenuDrawerOpen(){
		 return this.isMenuDrawerOpen;
	}
	
	/**
	 * This method can be overridden to retrieve the last title prior to the opening of the menu drawer 
	 * throughout various activities. This is necessary for any element that calls setTitle(String) to preserve 
	 * the title and restore it once the drawer closes.
	 * 
	 * @return This returns the current title of the current activity.
	 */
	protected String getLastTitleForMenuDrawer(){
		return getTitle().toString();
	}
	
	/**
	 * This sets the title from the drawer using a string resource.
	 * @param resId The string resource Id of the title to display.
	 */
	protected void setTitleFromMenuDrawer(int resId) {
		setTitle(resId);
	}
	
	/**
	 * This sets the title from the drawer. If the given title is empty, the activity's label from the manifest is used instead.
	 * @param title The title to display.
	 */
	protected void setTitleFromMenuDrawer(String title) {
		if(TextUtils.isEmpty(title)){
			// if the title is empty, then we need to revert back to using the manifest value
			try {
				// Falls back to the label resource declared for this activity in the manifest.
				setTitle(getPackageManager().getActivityInfo(getComponentName(), 0).labelRes);
			} catch (PackageManager.NameNotFoundException e) {
				Log.d(LOG_TAG, "couldn't get default name for activity for some reason", e);
				setTitle(R.string.app_name);
			}
		}
		else{
			setTitle(title);
		}	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// initialize the menu drawer
		initMenuDrawer();
	}
	
	/**
	 * Lets subclasses decide whether the default back key behavior runs when the menu drawer is closed.
	 * 
	 * @return True if super.onBackPressed() should be called.
	 */
	public boolean allowSuperOnBackPressed() {
		return true;
	}
	
	/**
	 * Closes the menu drawer if it is open. Otherwise, onBackPressedWithMenuDrawer() is called and then the default action is performed 
	 * if allowSuperOnBackPressed() permits it.
	 */
	@Override
	public void onBackPressed() {
		// An open drawer takes the back press. Neither the subclass hook nor the default back
		// action runs in that case.
		if(mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mDrawerList)){
			mDrawerLayout.closeDrawer(mDrawerList);
		}
		else{
			// call the onBackPressedWithMenuDrawer() as a custom method to do whatever is needed
			onBackPressedWithMenuDrawer();
			
			// now call the original super.onBackPressed()
			if(allowSuperOnBackPressed()){
				super.onBackPressed();
			}
		}
	}
	/**
	 * This is an extension of the back button press for activities that use a menu drawer to perform other needed extra actions.
	 */
	public void onBackPressedWithMenuDrawer(){
		// nothing to do on this level, this is just to override the onBackPressed to provide custom behavior for activities
	}
	
	/**
	 * Logout dialogue and implementation
	 */
	private CustomAlertDialogFragment.CustomAlertDialogListener cadlLogout = new CustomAlertDialogFragment.CustomAlertDialogListener() {
		@Override
		public void onPositiveClick(int which) {
			// logout user
			Log.d(LOG_TAG, "logging out from dialog");
			Intent intent = new Intent(AbsMenuDrawerActivity.this, SPLASH_ACTIVITY);
			// If a splash instance is already in the task, the activities above it are removed.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			LogUtil.d(LOG_TAG, "Clearing MemberAppData");
            MemberAppData memAppData = MemberAppData.getInstance();
            // Account data is cleared before the splash screen starts, so it never sees the old
            // session.
            memAppData.clearAccount();
			startActivity(intent);	
		}
		
		@Override
		public void onNegativeClick(int which) {
			// user canceled, do nothing
		}
	};
	
	/**
	 * Show logout dialogue
	 */
	public void showLogOut() {
		Log.d(LOG_TAG, "showing logout dialog");
		CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
		params.buildTwoButtonDialog(this.getString(R.string.logOut_message), 
				R.string.logOut_title, R.string.misc_cancel, true);
		CustomAlertDialogFragment.showDialog(this, LOG_OUT_DIALOG_TAG, params, cadlLogout);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// The toggle is synced here because the drawer's state is only known after instance state
		// has been restored.
		if(isMenuDrawerInitialized && mDrawerToggle != null){
			// Sync the toggle state after onRestoreInstanceState has occurred
			mDrawerToggle.syncState();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if(isMenuDrawerInitialized && mDrawerToggle != null){
			// Pass any configuration change to the drawer toggle
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// With a drawer, home toggles it; without one, home acts as back. The superclass is called
		// in both cases.
		if(isMenuDrawerInitialized && item.getItemId() == android.R.id.home){
			if(mDrawerLayout.isDrawerOpen(mDrawerList)){
				mDrawerLayout.closeDrawer(mDrawerList);
			}
			else{
				mDrawerLayout.openDrawer(mDrawerList);
			}
		}
		// This handles the default action of the back key if an activity doesn't have a menu drawer.
		else if(item.getItemId() == android.R.id.home){
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Overrides the default menu button functionality for initialization.
	 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isMenuDrawerInitialized && keyCode == KeyEvent.KEYCODE_MENU) {
            // Tracking the press is required for onKeyLongPress to be delivered. Returning true
            // also stops the default menu-key action.
            event.startTracking();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    
	/**
	 * Overrides the default menu button long press functionality for launching settings.
	 */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (isMenuDrawerInitialized && keyCode == KeyEvent.KEYCODE_MENU) {
        	// show settings activity
        	showSettings();
            return true;
        } else {
            return super.onKeyLongPress(keyCode, event);
        }
    }
    
    /**
     * Clears and launches settings activity 
     */
	private void showSettings() {
    	Intent intent = new Intent(this, SETTINGS_ACTIVITY);
    	// An existing settings instance is reused, and everything above it is cleared.
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(intent);		
	}
    
	protected MenuDrawerItemIfc getMenuDrawerItemForActivityClass(Class<?> activityClass){
		return getMenuDrawerItemForActivityClass(this.mMenuList, activityClass);
	}
	
	/**
	 * This goes through the list of menu drawer items to determine which item to select. If the match isn't found, it will return null.
	 * @param items The menu drawer items to search.
	 * @param activityClass This is the Activity class that is to be selected on the menu drawer.
	 * @return The matching {@link MenuDrawerItemIfc}, if found. Otherwise, this will return null.
	 */
	private MenuDrawerItemIfc getMenuDrawerItemForActivityClass(List<MenuDrawerItemIfc> items, Class<?> activityClass){
		// Only ActivityMenuDrawerItem entries are compared or searched for children; items of
		// other types are skipped along with their children. The first match in list order wins.
		// The method returns null when there is no match or the list is null.
		MenuDrawerItemIfc selected = null;
		
		if(items != null){
			for(MenuDrawerItemIfc item: items){
				if(item instanceof ActivityMenuDrawerItem){
					if(((ActivityMenuDrawerItem) item).getTargetActivityClass().equals(activityClass)){
						selected = item;
						break;
					}
					else if(this.mChildren.containsKey(item)){
						List<MenuDrawerItemIfc> children = this.mChildren.get(item);
						
						MenuDrawerItemIfc child = getMenuDrawerItemForActivityClass(children, activityClass);
						
						if(child != null){
							selected = child;
							break;
						}
					}
				}
			}
		}
		
		return selected;
		
	}
	
	/**
	 * A group that is not actionable returns false, so the list view applies its own expand or
	 * collapse behaviour.
	 */
	private class DrawerItemGroupClickListener implements ExpandableListView.OnGroupClickListener {

		public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
			boolean handled = false;
			
			// The group position maps directly to mMenuList because the adapter was built on the
			// same list.
			MenuDrawerItemIfc item = mMenuList.get(groupPosition);
			
			if(item.isActionable()){
				mDrawerLayout.closeDrawer(mDrawerList);
				item.go();
				handled = true;
			}
			
			return handled;
		}
		
	}
	
	private class DrawerItemChildClickListener implements ExpandableListView.OnChildClickListener {

		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			boolean handled = false;
			
			MenuDrawerItemIfc item = mMenuList.get(groupPosition);
			
			List<MenuDrawerItemIfc> children = mChildren.get(item);
			
			// Positions come from the adapter's child lists, which are the same lists stored in
			// mChildren.
			if(children != null && !children.isEmpty()){
				MenuDrawerItemIfc child = children.get(childPosition);
				
				if(child != null && child.isActionable()){
					mDrawerLayout.closeDrawer(mDrawerList);
					child.go();
					handled = true;
				}
			}
			
			return handled;
		}
		
	}
	
	/**
	 * Top-level rows come from the given list, and child rows are looked up in the outer mChildren
	 * map. Both must describe the same tree.
	 */
	private class MenuDrawerItemAdapter extends BaseExpandableListAdapter {

		private List<MenuDrawerItemIfc> items = null;
		
		private MenuDrawerItemAdapter(Context context, List<MenuDrawerItemIfc> items){
			this.items = items;
		}
		
		public int getGroupCount() {
			return this.items.size();
		}

		public int getChildrenCount(int groupPosition) {
			MenuDrawerItemIfc item = this.items.get(groupPosition);
			List<MenuDrawerItemIfc> children = mChildren.get(item);
			return children != null ? children.size() : 0;
		}

		public Object getGroup(int groupPosition) {
			return this.items.get(groupPosition);
		}

		public Object getChild(int groupPosition, int childPosition) {
			MenuDrawerItemIfc item = this.items.get(groupPosition);
			List<MenuDrawerItemIfc> children = mChildren.get(item);
			return children != null ? children.get(childPosition) : null;
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public boolean hasStableIds() {
			return true;
		}

		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			MenuDrawerItemIfc item = this.items.get(groupPosition);
			
			if (convertView == null) {
			    // Inflated with the application context rather than the activity.
			    LayoutInflater inflater = LayoutInflater.from(getApplication());
			    convertView = inflater.inflate(R.layout.menu_drawer_item, parent, false);
			    GroupViewHolder viewHolder = new GroupViewHolder(convertView); 

			    convertView.setTag(viewHolder); 
			} 

			GroupViewHolder holder = (GroupViewHolder)convertView.getTag();
			
			// Rows are recycled, so the item is rebound to whichever holder is currently showing
			// it. Its later updateViews calls write into that row.
			item.setViewHolder(holder);
			
			if(item.isSelected()){
				convertView.setBackgroundResource(R.drawable.bg_settings_selected);
			}
			else{
				convertView.setBackgroundResource(0);
			}
			
			if(mChildren.get(item) != null){
				if(item instanceof GroupMenuDrawerItem){
					List<MenuDrawerItemIfc> children = mChildren.get(item);
					
					// check to see if any of the children are selected to make sure they're visible
					for(MenuDrawerItemIfc child:children){
						// A group that contains a selected child is expanded automatically, unless
						// the user has collapsed it.
						if(child.isSelected() && !isManuallyCollapsed(item)){
							((ExpandableListView) parent).expandGroup(groupPosition);
							// Kept in sync so the group item shows its expanded state in this same
							// pass.
							isExpanded = true;
							break;
						}
					}
				}
			}
			
			if(item instanceof GroupMenuDrawerItem){
				((GroupMenuDrawerItem) item).setIsExpanded(isExpanded);
			}
			
			item.updateViews();
			
			return convertView;
		}

		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			MenuDrawerItemIfc item = this.items.get(groupPosition);
			
			List<MenuDrawerItemIfc> children = mChildren.get(item);
			
			if(children != null){
				MenuDrawerItemIfc child = children.get(childPosition);
				 
				if(child != null){
					if(convertView == null){
						LayoutInflater inflater = LayoutInflater.from(getApplication());
						
					    convertView = inflater.inflate(R.layout.menu_drawer_sub_item, parent, false);
					    ChildViewHolder viewHolder = new ChildViewHolder(convertView); 

					    convertView.setTag(viewHolder); 
					} 

					ChildViewHolder holder = (ChildViewHolder)convertView.getTag();
					
					child.setViewHolder(holder);
					
					child.updateViews();
					
					if(child.isSelected()){
						convertView.setBackgroundResource(R.drawable.bg_settings_selected);
						((ExpandableListView) parent).expandGroup(groupPosition);
					}
					else{
						convertView.setBackgroundResource(0);
					}
				}
			}
			
			return convertView;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		private boolean isManuallyCollapsed(MenuDrawerItemIfc item){
			// Items that are not groups count as collapsed, so they are never auto-expanded.
			return item instanceof GroupMenuDrawerItem ? ((GroupMenuDrawerItem) item).isManuallyCollapsed() : true;
		}
		
		@Override
		public void onGroupCollapsed(int groupPosition){
			// This is set on every collapse, including collapses made by code. Nothing in this
			// file resets it, so the group stays out of auto-expansion from then on.
			MenuDrawerItemIfc item = this.items.get(groupPosition);
			if(item instanceof GroupMenuDrawerItem){
				((GroupMenuDrawerItem) item).setManuallyCollapsed(true);
			}
		}

		class ChildViewHolder implements MenuDrawerItemViewHolderIfc{
			
			public TextView itemText;
			public TextView counterText;	

			public ChildViewHolder(View v){
				itemText = (TextView) v.findViewById(R.id.menu_drawer_sub_item_text);
				counterText = (TextView) v.findViewById(R.id.menu_drawer_sub_item_counter);
			}

			public TextView getItemTextView() {
				return itemText;
			}

			public TextView getCounterTextView() {
				return counterText;
			}

		}

		class GroupViewHolder implements MenuDrawerItemViewHolderIfc{
			
			public TextView itemText;
			public TextView counterText;

			public GroupViewHolder(View v){
				itemText = (TextView) v.findViewById(R.id.menu_drawer_item_text);
				counterText = (TextView) v.findViewById(R.id.menu_drawer_item_counter);
			}

			public TextView getItemTextView() {
				return itemText;
			}

			public TextView getCounterTextView() {
				return counterText;
			}

		}
		
		public void updateViews(){
			updateItemViews(this.items);
		}
		
		/**
		 * Walks the whole tree, refreshing each parent and then its children.
		 */
		private void updateItemViews(List<MenuDrawerItemIfc> items){
			for(MenuDrawerItemIfc item:items){
				item.updateViews();
				
				if(mChildren.containsKey(item)){
					updateItemViews(mChildren.get(item));
				}
			}
		}

	}
	
	/**
	 * Lets items write their text and counter without knowing whether they sit in a group row or a
	 * child row.
	 */
	public interface MenuDrawerItemViewHolderIfc {

		public TextView getItemTextView();

		public TextView getCounterTextView();

	}
	
}
