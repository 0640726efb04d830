package com.taldavo.android.member.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.taldavo.android.member.activity.SplashActivity;
import com.taldavo.android.member.activity.appointments.ShowAppointmentsActivity;
import com.taldavo.android.member.activity.messages.MessagesHomeActivity;
import com.taldavo.android.member.activity.providers.ShowProvidersActivity;
import com.taldavo.android.member.activity.quickconnect.QuickConnectActivity;
import com.taldavo.android.member.activity.settings.SettingsActivity;
import com.taldavo.android.member.amwell.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.VersionUtils;

import java.text.MessageFormat;

/**
 * This fragment creates a menu for the app bar.
 */
public class MenuFragment extends SherlockFragment {
	
	/** The unique tag used to find the dialog */
	private static final String LOG_OUT_DIALOG_TAG = "LogOutDialog"; //$NON-NLS-1$

	/** specifies class constants */
	static final Class<?>
		SHOW_PROVIDERS_ACTIVITY = ShowProvidersActivity.class,
		SHOW_APPOINTMENTS_ACTIVITY = ShowAppointmentsActivity.class,
		QUICK_CONNECT_ACTIVITY = QuickConnectActivity.class,
		SETTINGS_ACTIVITY = SettingsActivity.class,
		MESSAGES_HOME_ACTIVITY = MessagesHomeActivity.class,
		SPLASH_ACITIVITY = SplashActivity.class;
		
	/** the log tag */
	private static final String LOG_TAG = MenuFragment.class.getName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Indicate that this fragment would like to influence the set of actions in the action bar.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.options_menu, menu);
		// get and display appropriate message
		displayMessagesText(menu);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// get and display appropriate message
		displayMessagesText(menu);
	}

	/**
	 * Runs from both onCreateOptionsMenu and every onPrepareOptionsMenu, so titles and states are
	 * rebuilt from MemberAppData each time the menu is shown. This method only disables or hides
	 * items. It never enables or shows them again.
	 */
	private void displayMessagesText(Menu menu) {
		
		// update title
		LogUtil.d(LOG_TAG, "displayMessagesText Called"); //$NON-NLS-1$
		MemberAppData memberAppData = MemberAppData.getInstance();
		MenuItem providersMenuItem = menu.findItem(R.id.providers);
		// Each item is disabled while its own target activity hosts this fragment, so the user
		// cannot relaunch the current screen. The check is an exact class match, so a subclass of
		// the target activity does not count.
		if (SHOW_PROVIDERS_ACTIVITY.equals(getSherlockActivity().getClass())) {
			providersMenuItem.setEnabled(false);
		}
		// only show the appointments item if caretalks appointments are supported
		MenuItem appointmentsMenuItem = menu.findItem(R.id.appointments);
		if (!VersionUtils.isFeatureSupported(VersionUtils.CARETALKS_APPOINTMENTS_FEATURE)) {
			appointmentsMenuItem.setVisible(false);
		}
		if (SHOW_APPOINTMENTS_ACTIVITY.equals(getSherlockActivity().getClass())) {
			appointmentsMenuItem.setEnabled(false);
		}
		
		// A null count means it is not known yet. The plain title is shown then, rather than a
		// count of zero.
		Integer appointmentCount = memberAppData.getAppointmentCount();
		// check to see whether or not we know how many appointments there are
		if (appointmentCount != null) {
			// we do know -> use the formatted string
			String menuTitleFormat = getString(R.string.menu_appointments_format);
			// MessageFormat puts the count into {0}. For example, a format like "Appointments
			// ({0})" with 3 gives "Appointments (3)". Numbers are formatted for the locale, so
			// 1234 becomes "1,234" in English.
			String menuTitle = MessageFormat.format(menuTitleFormat, appointmentCount);
			appointmentsMenuItem.setTitle(menuTitle);
		} else {
			appointmentsMenuItem.setTitle(R.string.menu_appointments_display);
		}
		
		// the quick connect menu should only be visible on tablets
		boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		MenuItem quickConnectMenuItem = menu.findItem(R.id.quickConnect);
		if (!isTablet) {
			quickConnectMenuItem.setVisible(false);
		}
		// Only disabled on tablets, since on other devices the item is already hidden.
		if (QUICK_CONNECT_ACTIVITY.equals(getSherlockActivity().getClass()) && isTablet) {
			quickConnectMenuItem.setEnabled(false);
		}
		
		MenuItem settingsMenuItem = menu.findItem(R.id.settings);
		if (SETTINGS_ACTIVITY.equals(getSherlockActivity().getClass())) {
			settingsMenuItem.setEnabled(false);
		}
		
		MenuItem messagesMenuItem = menu.findItem(R.id.messages);
		// On the messages screen the item is only disabled and its title is not updated.
		if (MESSAGES_HOME_ACTIVITY.equals(getSherlockActivity().getClass())) {
			messagesMenuItem.setEnabled(false);
		} else {
			Integer unreadCount = memberAppData.getUnreadMsgTotal();
			// check to see whether or not we know how many unread messages there are
			if (unreadCount != null) {
				// we do know -> use the formatted string
				String msgTitleFormat = getString(R.string.menu_messages_format);
				String msgTitle = MessageFormat.format(msgTitleFormat, unreadCount);
				messagesMenuItem.setTitle(msgTitle);
			} else {
				messagesMenuItem.setTitle(R.string.menu_messages_display);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// True consumes the click. Ids not listed fall through to super so other handlers can take
		// them.
		boolean handled = true;
		int itemId = item.getItemId();
		if (itemId == R.id.messages) {
			showMessages();
		} else if (itemId == R.id.settings) {
			showSettings();
		} else if (itemId == R.id.providers) {
			showProviders();
		} else if (itemId == R.id.appointments) {
			showAppointments();
		} else if (itemId == R.id.quickConnect) {
			showQuickConnect();
		} else if (itemId == R.id.logout) {
			showLogOut();
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing instance of the target in
	 * the task, so repeated menu use does not stack copies.
	 */
	private void showMessages() {
		// Create an intent to navigate to the MessagesHomeActivity
		Intent intent = new Intent(getActivity(), MESSAGES_HOME_ACTIVITY);
		// clear the stack
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// launch the new activity
		startActivity(intent);
	}
	
	/**
	 * Launched for a result with request code 0, which is delivered back to this fragment.
	 */
	private void showSettings() {
		// Create an intent to navigate to the SettingsActivity
		Intent intent = new Intent(getActivity(), SETTINGS_ACTIVITY);
		// clear the stack-ish
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// launch the new activity with request code 0
		startActivityForResult(intent, 0);
	}
	
	private void showProviders() {
		// Create an intent to navigate to the ShowProvidersActivity
		Intent intent = new Intent(getActivity(), SHOW_PROVIDERS_ACTIVITY);
		// clear the stack
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// launch the new activity
		startActivity(intent);
	}
	
	private void showAppointments() {
		// Create an intent to navigate to the ShowAppointmentsActivity
		Intent intent = new Intent(getActivity(), SHOW_APPOINTMENTS_ACTIVITY);
		// clear the stack-ish
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// launch the new activity with request code 0
		startActivityForResult(intent, 0);
	}
	
	private void showQuickConnect() {
		// Create an intent to navigate to the QuickConnectActivity
		Intent intent = new Intent(getActivity(), QUICK_CONNECT_ACTIVITY);
		// clear the stack
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// launch the new activity
		startActivity(intent);
	}
	
	/**
	 * The earlier dialog under the same tag is removed in the same transaction that shows the new
	 * one, so at most one log out dialog is attached. addToBackStack lets Back pop the dialog
	 * transaction.
	 */
	private void showLogOut() {
		// DialogFragment.show() will take care of adding the fragment
		// in a transaction.  We also want to remove any currently showing
		// dialog, so make our own transaction and take care of that here.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag(LOG_OUT_DIALOG_TAG);
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// Create and show a dialog to log out.
		CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
		// Create a two button customized AlertDialog
		params.buildTwoButtonDialog(getString(R.string.logOut_message),
				R.string.logOut_title,
				R.string.misc_cancel,
				true);
		final CustomAlertDialogFragment dialogFragment = CustomAlertDialogFragment.newInstance(params);
		
		CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
			
			@Override
			public void onPositiveClick(int requestCode) {
				// create an intent to navigate to the Splash Activity
				Intent intent = new Intent(getActivity(), SPLASH_ACITIVITY);
				// clear the stack
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// launch the new activity
				LogUtil.d(LOG_TAG, "Clearing account"); //$NON-NLS-1$
				// The account is cleared before SplashActivity is started with CLEAR_TOP.
				MemberAppData memAppData = MemberAppData.getInstance();
				memAppData.clearAccount();
				startActivity(intent);
			}
			
			@Override
			public void onNegativeClick(int requestCode) {
				// cancel - just remove the dialog
				dialogFragment.dismiss();
			}
		};
		
		// add the listener and send the params to the fragment and display the dialog
		dialogFragment.setListener(listener);
		// show() adds the dialog to ft and commits it together with the removal above.
		dialogFragment.show(ft, LOG_OUT_DIALOG_TAG);
	}
	
}
