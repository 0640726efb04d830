/*
 * Shows the phone number and pin for an IVR call and polls the engagement status every ten seconds
 * until the call ends or fails. onCreate adds the display fragment and creates a handler that
 * holds the activity weakly. It then starts a Timer whose task posts GET_ENGAGEMENT_STATUS
 * messages. Each message adds a GetIVREngagementStatusResponderFragment, which reports back
 * through the status listener. The Done button or a failure report posts CALL_ENDED or
 * CALL_FAILED, which cancel the timer and open the providers list or the declined screen.
 */
package com.taldavo.android.member.activity.engagement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.activity.providers.OnPhoneConnectionCompleteListener;
import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;
import com.taldavo.android.member.entities.IVREngagement.IVREngagementInfo;
import com.taldavo.android.member.fragment.GetIVREngagementStatusResponderFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.PhoneNumberFormatter;
import com.taldavo.android.member.util.Utils;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity to show that the phone connection being made is complete.
 *
 */
public class PhoneConnectionCompleteActivity extends BaseApplicationFragmentActivity
		implements OnPhoneConnectionCompleteListener,
		GetIVREngagementStatusResponderFragment.OnIVREngagementStatusPolledListener {

	protected static final String LOG_TAG = PhoneConnectionCompleteActivity.class.getName();
	/**
	 * Polling period in milliseconds for scheduleAtFixedRate. With the zero start delay, requests
	 * go out at 0 s, 10 s, 20 s and so on.
	 */
	private final long statusUpdateInterval = 10000;
	/**
	 * Created in startEngagmentTimer and set back to null by killEngagmentTimer, so null means no
	 * polling is scheduled.
	 */
	private Timer engagementTimer;
	/**
	 * The timer thread posts to this handler, so status requests and navigation run on the thread
	 * that built it, which is the main thread in onCreate.
	 */
	private Handler message_handler;

	public static final int CALL_ENDED = 0;
	public static final int CALL_FAILED = 1;
	public static final int GET_ENGAGEMENT_STATUS = 2;

	private IVREngagementInfo ivrEngagementInfo = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read again on every creation, including recreation, because both the display fragment
		// and each status request take this object.
		ivrEngagementInfo = getIntent().getParcelableExtra("ivrEngagementInfo");

		// After recreation the fragment manager restores the earlier fragment, so adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {

			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			Fragment newFragment = PhoneConversationCompleteFragment
					.newInstance(ivrEngagementInfo);
			ft.add(android.R.id.content, newFragment);
			ft.commit();
		}

		// The handler must exist before the timer starts, because the first task runs at once and
		// dereferences message_handler.
		message_handler = new MessageHandler(this);
		startEngagmentTimer();
	}

	@Override
	protected void onDestroy() {
		// Cancelling here stops the timer thread from posting after the activity is gone.
		killEngagmentTimer();
		super.onDestroy();
	}

	/**
	 * Static with a weak reference, so queued messages do not keep a destroyed activity alive.
	 * Every case checks the reference for null before using it.
	 */
	public static class MessageHandler extends Handler {
		private final WeakReference<PhoneConnectionCompleteActivity> activityReference;

		public MessageHandler(PhoneConnectionCompleteActivity activity) {
			activityReference = new WeakReference<PhoneConnectionCompleteActivity>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PhoneConnectionCompleteActivity act = activityReference.get();
			switch (msg.what) {
				case CALL_ENDED :
					LogUtil.i(LOG_TAG, "Recieved CALL_ENDED message.");
					// stop polling the engagement status, then return to the providers list
					if (act != null) {
						act.killEngagmentTimer();
						act.gotoProviders();
					}
					break;

				case CALL_FAILED :
					LogUtil.i(LOG_TAG, "Recieved CALL_FAILED message.");
					// Also skips an activity that is already finishing, so a late failure does not
					// start a second screen.
					if (act != null && !act.isFinishing()) {
						act.killEngagmentTimer();
						act.gotoIvrDeclined();
					}
					break;
				case GET_ENGAGEMENT_STATUS :
					if (act != null) {
						// Each tick adds a new headless responder fragment.
						act.requestEngagmentStatus();
					}
					break;
			}
		}
	}

	public void onPhoneConnectionDoneClicked() {
		message_handler.sendEmptyMessage(CALL_ENDED);
	}

	/**
	 * A successful poll changes nothing; polling goes on until Done or a failure.
	 */
	public void onIVREngagementStatusSuccess(IVREngagementInfo ivrEngagemetInfo) {
	}

	public void onIVREngagementStatusFailure(IVREngagementInfo ivrEngagemetInfo) {
		// Keeps the reported info, so gotoIvrDeclined passes this copy, with its end reason set,
		// to the next screen.
		ivrEngagementInfo = ivrEngagemetInfo;
		message_handler.sendEmptyMessage(CALL_FAILED);
	}

	private void gotoIvrDeclined() {
		Intent intent = new Intent(this, IvrDeclinedActivity.class);

		ivrEngagementInfo
				.setEndReason(IVREngagementInfo.EndReason.MEMBER_IVR_AUTH_FAILED);
		intent.putExtra("ivrEngagementInfo",
				ivrEngagementInfo);
		startActivity(intent);

		// Finishing removes this screen, so Back does not return to a call that is over.
		finish();
	}

	private void gotoProviders() {
		Intent intent = ShowPracticeProvidersActivity.makeIntent(this, ivrEngagementInfo.getPractice());
		// CLEAR_TOP closes any activities above an existing providers screen in the task rather
		// than stacking a new one on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * A fragment to display a pin and instructions for starting the IVR phone
	 * call.
	 *
	 */

	public static class PhoneConversationCompleteFragment extends TrackingFragment {

		/**
		 * Set in onAttach and cleared in onDetach. The click handler checks it for null, so a
		 * click while detached does nothing.
		 */
		OnPhoneConnectionCompleteListener listener;
		IVREngagementInfo ivrEngagementInfo;

		/**
		 * Passes the info through the arguments bundle, so it survives the fragment being
		 * recreated.
		 */
		static PhoneConversationCompleteFragment newInstance(IVREngagementInfo ivrEngagementInfo) {
			PhoneConversationCompleteFragment phoneFragment = new PhoneConversationCompleteFragment();
			Bundle args = new Bundle();
			args.putParcelable("ivrEngagementInfo",
					ivrEngagementInfo);
			phoneFragment.setArguments(args);
			return phoneFragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			ivrEngagementInfo = getArguments().getParcelable(
					"ivrEngagementInfo");
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			try {
				listener = (OnPhoneConnectionCompleteListener) activity;
			}
			catch (ClassCastException e) {
				throw new ClassCastException(activity.toString() + " must implement OnPhoneConnectionComepleteListener");
			}
		}

		@Override
		public void onDetach() {
			super.onDetach();
			listener = null;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			View v = inflater.inflate(R.layout.phone_connection_complete, container, false);

			PhoneNumberFormatter phoneFormatter = PhoneNumberFormatter
					.getInstanceForLocale(Utils.getSupportedLocale(getContext()));

			TextView calling_msg = (TextView) v.findViewById(R.id.complete_phone_calling);
			// Fills the calling_message format with the number formatted for the supported locale,
			// then renders the result as HTML.
			calling_msg.setText(Utils.fromHtml(String.format(Utils.getSupportedLocale(getContext()),
					getString(R.string.calling_message),
					phoneFormatter.displayStringForDigits(ivrEngagementInfo.getPhoneNumber()))));

			TextView pin_msg = (TextView) v.findViewById(R.id.complete_phone_pin);
			pin_msg.setText(String.format(Utils.getSupportedLocale(getContext()),
					getString(R.string.show_pin_message), ivrEngagementInfo.getPin()));

			TextView cc_msg = (TextView) v.findViewById(R.id.complete_phone_cc_msg);

			// Shown only when the provider does not support anonymous use and the engagement is
			// not zero cost. INVISIBLE keeps the view's space in the layout.
			if (!ivrEngagementInfo.getProvider().isSupportsAnonymous() && !ivrEngagementInfo.isZeroCostEngagement()) {
				cc_msg.setVisibility(View.VISIBLE);
			}
			else {
				cc_msg.setVisibility(View.INVISIBLE);
			}

			Button btnContinue = (Button) v.findViewById(R.id.complete_phone_button_continue);
			btnContinue.setOnClickListener(new View.OnClickListener() {

				public void onClick(View arg0) {
					if (listener != null) {
						listener.onPhoneConnectionDoneClicked();
					}
				}
			});

			return v;
		}


	}

	private void startEngagmentTimer() {

		engagementTimer = new Timer();
		engagementTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				message_handler.sendEmptyMessage(GET_ENGAGEMENT_STATUS);
			}
		}, 0, statusUpdateInterval);

	}

	private void killEngagmentTimer() {

		if (engagementTimer != null) {
			engagementTimer.cancel();
			// purge drops the cancelled tasks from the timer's queue.
			engagementTimer.purge();
			engagementTimer = null;
		}
	}

	private void requestEngagmentStatus() {

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		GetIVREngagementStatusResponderFragment ivrEngagementStatusResponderFragment = GetIVREngagementStatusResponderFragment
				.newInstance(ivrEngagementInfo);
		// Added with no container, so it has no view. Every tick adds another fragment under the
		// same tag.
		ft.add(ivrEngagementStatusResponderFragment, "GetIVREngagementStatusResponderFragment");

		// The timer can fire after the state is saved, when a plain commit would throw
		// IllegalStateException.
		ft.commitAllowingStateLoss();
	}
}
