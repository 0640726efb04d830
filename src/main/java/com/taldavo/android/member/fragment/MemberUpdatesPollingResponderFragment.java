package com.taldavo.android.member.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.appointments.StartAppointmentActivity;
import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.AppointmentReminder;
import com.taldavo.android.member.entities.member.MemberUpdates;
import com.taldavo.android.member.entities.secureMessages.UnreadCount;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Polls the member-updates endpoint on a timer while started. It records the last response time,
 * keeps the appointment count and unread count in MemberAppData, shows each new appointment
 * reminder once, and tells the activity when appointments change.
 */
public class MemberUpdatesPollingResponderFragment extends RestClientResponderFragment {

	private static final String MEMBER_UPDATES_PATH = "/restws/mem/entities/member/checkForUpdates";
	private static final String APPOINTMENTS_SINCE = "appointmentsSince";
	public static final int POLLING_REQUEST = 0;
	public static final String MEMBER_UPDATES_POLLING_RESPONDER_TAG = "memberUpdatesPollingResponder";

	protected static final String LOG_TAG = MemberUpdatesPollingResponderFragment.class.getName();
	
	// we don't allow the polling interval to get shorter than this.
	final long minPollingDelay = 1000;
	/**
	 * Only a default; onCreate always replaces it, so it matters only before onCreate runs.
	 */
	long pollingInterval = 60 * 1000; // 60 seconds
	
	Timer pollingTimer;
	/**
	 * Handler() binds to the looper of the thread that constructs the fragment. The handler holds
	 * the fragment weakly, so a queued tick never keeps a destroyed fragment alive.
	 */
	Handler message_handler = new MessageHandler(this);
	/**
	 * Set in onStart and cleared in onStop; handleAppointment shows no reminder dialog while this
	 * is false.
	 */
	boolean started = false;
	String baseUrl;
	
	
	public interface OnMemberUpdatesPollingListener {
		
		/* always called on UI thread, when appointments are modified on the server */
		public void onAppointmentsModified(long since);
		
		/* always called on UI thread, when the user dismisses an appointment reminder */
		public void onAppointmentReminderDismissed();
		
		/* always called on UI thread, lets the activity decide whether an appointment reminder may be shown. */
		public boolean canShowAppointmentReminder(AppointmentReminder appointmentReminder); 
	}
	
	/**
	 * we don't directly handle messages from the polling timer.
	 * instead, it posts a message to a weakreference handler. if the fragment that
	 * that weakreference points to is still available, then we handle the message.
	 */
	public static class MessageHandler extends Handler {
		
		private final WeakReference<MemberUpdatesPollingResponderFragment> fragmentReference;

		public MessageHandler(MemberUpdatesPollingResponderFragment fragment) {
			fragmentReference = new WeakReference<MemberUpdatesPollingResponderFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			
			final MemberUpdatesPollingResponderFragment fragment = this.fragmentReference.get();
			// Other message codes are ignored. Once the fragment has been collected, ticks are
			// dropped.
			if (msg.what == POLLING_REQUEST && fragment != null) {
				fragment.sendRequest();
			}
		}
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MemberAppData appData = MemberAppData.getInstance();
		InstallationConfiguration config = appData.getInstallationConfiguration();
		if(config.getPollingInterval() > 0) {
			// The configuration value is in seconds, e.g. 30 becomes 30000 ms. Zero or negative
			// falls back to the resource value, which is used unscaled.
			pollingInterval = config.getPollingInterval() * 1000;
		} else {
			pollingInterval = this.getResources().getInteger(R.integer.pollingInterval);
		}
		
		baseUrl = Utils.getOnlineCareBaseUrl(getActivity());
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		this.resetRequestStatus();
	}

	
	@Override
	public void onStart() {
		LogUtil.d(LOG_TAG, "onStart called");
		super.onStart();
		started = true;
		// Every onStart builds a fresh timer, and onStop kills it, so polling only runs between
		// the two.
		this.startPollingTimer();
	}

	@Override
	public void onStop() {
		LogUtil.d(LOG_TAG, "onStop called");
		super.onStop();
		started = false;
		if (pollingTimer != null) {
			killPollingTimer();
		}
	}

	/**
	 * Returns null when detached or when the activity does not implement the interface, so every
	 * caller must null-check. The other responders cast directly and throw instead.
	 */
	public OnMemberUpdatesPollingListener getListener() {
		
		OnMemberUpdatesPollingListener retval = null;
		final Activity activity = this.getActivity();
		if (activity != null) {
			try {
				retval = (OnMemberUpdatesPollingListener) activity;
			} catch (final ClassCastException ccex) {
			}
		}
		return retval;
	}
	
	// we don't need to show a progress dialog when this fires.
	@Override
	public boolean showProgressDialog() {
		return false;
	}

	public String getPollingPath() {
		return MemberUpdatesPollingResponderFragment.MEMBER_UPDATES_PATH;
	}
	
	@Override
	public void checkRequestStatus() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void sendRequest() {

		
		final Activity activity = getActivity();
		// A tick that arrives while detached, or with no saved account key, sends nothing.
		if (activity != null) {

			final MemberAppData mData = MemberAppData.getInstance();
			final String user = mData.getAccountKey();
			if (user != null) {
				final String password = mData.getDeviceToken();
				Bundle params = null;
				long since = mData.getAppointmentsTimestamp();
				// The appointmentsSince parameter goes out only for a positive timestamp;
				// otherwise the request has no parameters.
				if(since > 0) {
					params = new Bundle();
					params.putLong(APPOINTMENTS_SINCE, since);
				}

				this.requestData(baseUrl , MEMBER_UPDATES_PATH, 1, user, password, params);
			}
		}
	}

	
	
	/* always called on UI thread */
	@Override
	public void processRestClientResult(final int resultCode, final String content) {
		
		// A RuntimeException from handling, such as a Gson parse failure on a bad body, is logged
		// rather than thrown. resetRequestStatus runs either way.
		try {
			handleRestClientResult(resultCode, content);
		} catch (RuntimeException rex) {
			LogUtil.e(LOG_TAG, "runtime exception in processRestClientResult result=" + content, rex);
		}
		resetRequestStatus();
	}	
	
	/* always called on the UI thread */
	@Override
	public void handleRestClientResult(final int resultCode, final String content) {
		// Non-200 responses and null bodies are dropped silently; polling has no error path.
		if (resultCode == HttpURLConnection.HTTP_OK && content != null) {
			handlePollingResponse(content);
		}
	}
	
	/* called on UI thread */
	public void handlePollingResponse(final String content) {
		LogUtil.d(LOG_TAG, "handlingPollingResponse");

		final MemberAppData mData = MemberAppData.getInstance();
		final long now = System.currentTimeMillis();
		// Stamped before parsing, so even a response that fails to parse pushes the next timer
		// start back from now.
		mData.setLastPollResponseTimeStamp(now);
		final Gson gson = new Gson();

		UnreadCount unreadCount = null;
		final MemberUpdates memberUpdates = gson.fromJson(content, MemberUpdates.class);
		final List<AppointmentReminder> appointmentReminders = memberUpdates.getAppointmentReminders();
		boolean appointmentsModifiedUpdate = memberUpdates.isAppointmentsModified();
		long appointmentsTimestamp = memberUpdates.getAppointmentsTimestamp();
		Integer appointmentCount = memberUpdates.getAppointmentCount();
		if(memberUpdates.getInbox() != null) {
			unreadCount = memberUpdates.getInbox(); 
		}
		
		/*
		 * let the app know that appointments have been modified in some way
		 */
		if(appointmentCount != null) {
			/*
			 * device may have previously received appointments_modified 
			 * but appointmentsTimestamp isn't newer
			 * check for change in appointment count instead
			 */
			if(!appointmentCount.equals(mData.getAppointmentCount())) {
				// The count differs from the stored one, so this counts as a change even if the
				// server's modified flag was false.
				appointmentsModifiedUpdate = true;
				
			}
			// Stored only when the server sends a count; a null count keeps the previous value.
			mData.setAppointmentCount(appointmentCount);
		}
		
		/*
		 * store the latest unread message count.
		 */
		if(unreadCount != null) {
			mData.setUnreadCount(unreadCount.getUnreadCount());
		}
		
		if (appointmentReminders != null) {
			// Only reminders that were actually shown are added to the handled list. One skipped
			// because the fragment was stopped, the activity declined, or it was detached is
			// offered again on a later poll.
			for (final AppointmentReminder appointmentReminder : appointmentReminders) {
				// If we've already handled it, don't do it again
				if (!mData.hasAppointmentReminderBeenHandled(appointmentReminder)) {
					boolean handledSuccessfully=handleAppointment(appointmentReminder);

					// Once any reminder dialog is shown, the modified notification for this whole
					// response is suppressed, even when the count changed.
					if (handledSuccessfully)
					{
						appointmentsModifiedUpdate=false;
					}
				}
			}
		}
		final OnMemberUpdatesPollingListener listener = this.getListener();
		// The listener receives the server's appointmentsTimestamp, not the local poll time.
		if (appointmentsModifiedUpdate && listener != null) {
			listener.onAppointmentsModified(appointmentsTimestamp);
		}
	}
	
	/* always called on UI thread */
	public boolean handleAppointment(AppointmentReminder appointmentReminder) {
		// True only when the dialog was shown and the reminder was marked handled. With no
		// listener the reminder is shown without asking.
		boolean handledSuccessfully = false;
		final Identity appointmentId = appointmentReminder.getEngagementId();

		if (!started) {
			return handledSuccessfully;
		}
		
		// now ask the activity if it would like to ignore this appointment reminder (for instance, we are in the
		// appointment detail view for this appointment reminder already)
		final OnMemberUpdatesPollingListener listener = this.getListener();
		if (listener != null && !listener.canShowAppointmentReminder(appointmentReminder)) {
			LogUtil.d(LOG_TAG, "activity says to ignore this appointment reminder. id=" + appointmentId.getEncryptedId());
			return handledSuccessfully;
		}

		LogUtil.d(LOG_TAG, "handleAppointment. id=" + appointmentId.getEncryptedId());

		final Activity activity = this.getActivity();
		if (activity != null) {
			
			handledSuccessfully = true;

			final MemberAppData memberData = MemberAppData.getInstance();
			// remember that this appointment reminder has been processed
			memberData.addAppointmentReminderToHandledList(appointmentReminder);
			
			showAppointmentReminderDialog(appointmentReminder);
		}
		return handledSuccessfully;
	}

	/* always called on the UI thread */
	private void showAppointmentReminderDialog(final AppointmentReminder appointmentReminder) {
		
		// The scheduled start is epoch milliseconds; the text is formatted in the member's time
		// zone.
		final Date reminderTimestamp = new Date(appointmentReminder.getScheduledStartTimestamp());
		final String formatString = getString(R.string.appointment_reminder);
		final String content = Utils.formatMessageTimeZone(getContext(), Utils.getMemberTimeZone(getContext()),
				formatString, reminderTimestamp);
		final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
		params.buildTwoButtonDialog(content, R.string.appointment_reminder_button_startAppointment, R.string.misc_dismiss, false);
		params.setPositiveButtonTextStyleId(R.style.TextAppearance_TaldaVo_Small);
		params.setNegativeButtonTextStyleId(R.style.TextAppearance_TaldaVo_Small);

		final CustomAlertDialogFragment.CustomAlertDialogListener customAlertDialogListener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
			@Override
			public void onPositiveClick(final int requestCode) {
				startAppointment(appointmentReminder);
			}

			@Override
			public void onNegativeClick(final int requestCode) {
				if(MemberUpdatesPollingResponderFragment.this.getListener() != null){
					MemberUpdatesPollingResponderFragment.this.getListener().onAppointmentReminderDismissed();
				}
			}
		};
		final String tag = "appointment_reminder";
		// All reminder dialogs share this one tag.
		CustomAlertDialogFragment.showDialog(getActivity(), tag, params, customAlertDialogListener);
	}

	/* always called on the UI thread */
	public void startAppointment(AppointmentReminder appointmentReminder) {

		final Identity appointmentId = appointmentReminder.getEngagementId();
		LogUtil.d(LOG_TAG, "startingAppointment. id=" + appointmentId.getEncryptedId());
		
		final Activity activity = this.getActivity();
		// When detached, confirming the reminder does nothing.
		if (activity != null)
		{
			final Intent intent = StartAppointmentActivity.makeIntent(activity, appointmentId.getEncryptedId(), false);
			startActivity(intent);
		}
	}

	private void startPollingTimer() {
		// The Timer should already be stopped.
		if (pollingTimer != null)
		{
			killPollingTimer();
		}

		LogUtil.i(LOG_TAG, "Starting the MemberUpdates Polling Timer.");

		final MemberAppData mData = MemberAppData.getInstance();
		final long now = System.currentTimeMillis();
		// This is the last response time minus now, so it is zero or negative.
		long timeSinceLastPoll = mData.getLastPollResponseTimeStamp() - now;
		// we start the timer our pollingInterval from the time of the last update, but never sooner than minPollingDelay
		long pollingDelay = pollingInterval + timeSinceLastPoll;
		if (pollingDelay < minPollingDelay) {
			pollingDelay = minPollingDelay;
		}
		LogUtil.d(LOG_TAG, "Polling timer starts in " + pollingDelay + " ms repeating every " + pollingInterval + "ms.");
		pollingTimer = new Timer();
		// Fixed-rate scheduling: runs that fall late are fired in quick succession to catch up.
		// Each run only posts a message, so the request itself happens on the handler's thread.
		pollingTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// this fires on a background thread, so we post a message to handle on the main thread. 
				MemberUpdatesPollingResponderFragment.this.message_handler.sendEmptyMessage(POLLING_REQUEST);
			}
		}, pollingDelay, pollingInterval);
	}

	/* always called on UI thread */
	public void killPollingTimer() {
		LogUtil.i(LOG_TAG, "Killing the MemberUpdates Timer.");
		if (pollingTimer != null) {
			pollingTimer.cancel();
			pollingTimer.purge();
			// A cancelled Timer cannot be scheduled again, so the field is cleared and
			// startPollingTimer creates a new one.
			pollingTimer = null;
		}
	}
}
