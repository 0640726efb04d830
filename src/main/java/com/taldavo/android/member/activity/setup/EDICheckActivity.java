/*
 * Shows a waiting screen while an enrollment eligibility request is polled, and closes with
 * RESULT_OK either when the status listener callback reports success or when the user cancels. The
 * activity hosts one EDICheckFragment in the content frame. That fragment owns a java.util.Timer
 * whose background task posts GET_EDI_STATUS to a MessageHandler every 20 seconds, and the handler
 * calls back into the fragment, which adds a new responder fragment for each poll. Polling follows
 * the activity lifecycle: it is restarted in onResumeFragments and stopped in onPause, on back
 * press and before finishing.
 */
package com.taldavo.android.member.activity.setup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.entities.member.EligibilityRequest;
import com.taldavo.android.member.fragment.EDICheckForEnrollmentResponderFragment;
import com.taldavo.android.member.util.LogUtil;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class EDICheckActivity extends BaseApplicationFragmentActivity implements EDICheckForEnrollmentResponderFragment.OnEDICheckForEnrollmentStatusListener {

	protected static final String LOG_TAG = EDICheckActivity.class.getName();

	private static final String ELIGIBILITY_REQUEST = "eligibilityRequest";
	
	/**
	 * Assigned in onCreate, either by creating the fragment or by looking up the one the
	 * FragmentManager restored. The lifecycle methods below dereference it directly, so onCreate
	 * must assign it before they run.
	 */
	private EDICheckFragment fragment;
	private EligibilityRequest eligibilityRequest;

	public static Intent makeIntent(Context context, EligibilityRequest eligibilityRequest) {
		Intent intent = new Intent(context, EDICheckActivity.class);
		intent.putExtra(ELIGIBILITY_REQUEST, eligibilityRequest);
		// With CLEAR_TOP, if an instance of this activity already sits in the task, the activities
		// above it are finished instead of another check screen being stacked on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayShowHomeEnabled(false);
		
		eligibilityRequest = getIntent().getParcelableExtra(ELIGIBILITY_REQUEST);
		
		// Only a fresh launch adds the fragment. After recreation the FragmentManager has already
		// re-added it, and adding it again would create a second fragment with its own timer.
		if (savedInstanceState == null) {
			FragmentManager fm = getSupportFragmentManager();
	    	FragmentTransaction ft = fm.beginTransaction();
			fragment = EDICheckFragment.newInstance(eligibilityRequest);
			ft.add(android.R.id.content, fragment);
	    	ft.commit();
		} else
			fragment = (EDICheckFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	@Override
	protected void onResume() {
		LogUtil.d(LOG_TAG, "onResume called");
		super.onResume();
	}

	@Override
	protected void onResumeFragments() {
		LogUtil.d(LOG_TAG, "onResumeFragments called");
		super.onResumeFragments();
		// The fragment already started a timer in its own onCreate. The start method cancels any
		// live timer before scheduling a new one, so only one timer runs.
		fragment.startEdiPollingTimer();
	}

	@Override
	protected void onPause() {
		LogUtil.d(LOG_TAG, "onPause called");
		// The timer stops before super.onPause, so no polls are posted while the screen is in the
		// background. onResumeFragments later restarts polling with a full 20 s delay.
		fragment.killEdiPollingTimer();
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		fragment.killEdiPollingTimer();
		super.onBackPressed();
	}
	
	@Override
	public void onEDIStatusCheckSuccessful(String requestId) {
		LogUtil.d(LOG_TAG, "onEDIStatusCheckSuccessful called");
		// Stopping the timer first means it posts no further status requests while the activity
		// finishes.
		fragment.killEdiPollingTimer();
		Intent intent = new Intent();
		// Hands the caller back the same extras this activity was launched with, including the
		// eligibilityRequest parcel.
		intent.putExtras(getIntent().getExtras());
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Passes timer ticks and cancel clicks to the fragment on the handler's looper. The weak
	 * reference keeps a pending message from holding the fragment in memory, and messages that
	 * arrive after the fragment has been collected are dropped.
	 */
	public static class MessageHandler extends Handler { 
		private final WeakReference<EDICheckFragment> fragmentReference;
		public MessageHandler(EDICheckFragment fragment) {
			fragmentReference = new WeakReference<EDICheckFragment>(fragment);
		} 
		@Override
		public void handleMessage(Message msg) { 
			EDICheckFragment fragment = fragmentReference.get();
			switch (msg.what) {
			case EDICheckFragment.GET_EDI_STATUS:
				if (fragment != null)
					fragment.requestEDIStatus();
				break;
			case EDICheckFragment.CANCEL_EDI_POLLING:
				if (fragment != null)
					fragment.sendCancelEDICheck();
				break;
			}
		} 
	}

	public static class EDICheckFragment extends TrackingFragment {

		public static final int GET_EDI_STATUS = 0;
		public static final int CANCEL_EDI_POLLING = 1;

		Timer ediPollingTimer;
		final long pollingInterval = 20000L; // Interval between polling requests in milliseconds
		/**
		 * The no-argument Handler constructor binds to the looper of the thread that creates the
		 * fragment. This lets the Timer's background thread hand work to that thread by message.
		 */
		Handler message_handler = new MessageHandler(this);
		private EligibilityRequest eligibilityRequest;

		public static EDICheckFragment newInstance(EligibilityRequest eligibilityRequest) {
			EDICheckFragment f = new EDICheckFragment();
	        Bundle bundle = new Bundle();
			bundle.putParcelable(ELIGIBILITY_REQUEST, eligibilityRequest);
			f.setArguments(bundle);
	        return f;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			eligibilityRequest = getArguments().getParcelable(ELIGIBILITY_REQUEST);
			startEdiPollingTimer();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.edi_check_fragment, container, false);

			TextView ediCheckTextView = (TextView) v.findViewById(R.id.ediCheckLabel);
			if (eligibilityRequest.isForDependent())
				ediCheckTextView.setText(getString(R.string.edi_request_dependent_message));
			else
				ediCheckTextView.setText(getString(R.string.edi_request_message));
			
			ProgressBar circle = (ProgressBar) v.findViewById(R.id.progressBar1);
			circle.setIndeterminate(true);

			final Button btnCancel = (Button) v.findViewById(R.id.btnEdiCheckCancel);
			// When the check is mandatory the cancel button is hidden, so the user cannot end
			// polling from the screen. Otherwise the click disables the button first, so repeated
			// taps post only one cancel message.
			if (eligibilityRequest.isEligibilityCheckRequired())
				btnCancel.setVisibility(View.GONE);
			else
				btnCancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						btnCancel.setEnabled(false);
						message_handler.sendEmptyMessage(CANCEL_EDI_POLLING);
					}
				});
			
			return v;
		}

		private void startEdiPollingTimer() {
			
			if (ediPollingTimer != null)
				killEdiPollingTimer();

			LogUtil.i(LOG_TAG, "Starting the EDI Polling Timer.");
			ediPollingTimer = new Timer();
	        // Delay and period are both 20000 ms, so the first request goes out 20 s after start
	        // and then every 20 s. The task only posts a message, so the fragment work runs on the
	        // handler's thread rather than on the timer thread.
	        ediPollingTimer.scheduleAtFixedRate(new TimerTask(){
	            @Override
	            public void run() {
					message_handler.sendEmptyMessage(GET_EDI_STATUS);
	            }
	        }, pollingInterval, pollingInterval);
			
		}

		public void killEdiPollingTimer() {

			LogUtil.i(LOG_TAG, "Killing the EDI Polling Timer.");
			
			if (ediPollingTimer != null) {
				// cancel stops future runs and purge drops cancelled tasks from the queue. Setting
				// the field to null lets this method be called repeatedly, as onPause,
				// onBackPressed and the success callback may all do.
				ediPollingTimer.cancel();
				ediPollingTimer.purge();
				ediPollingTimer = null;
			}
			
		}

		public void requestEDIStatus() {
			
			// A tick can arrive after the fragment is detached. In that case there is no
			// FragmentManager to use, so the timer is stopped instead.
			if (getActivity() != null) {
				LogUtil.d(LOG_TAG, "Requesting EDI Status");
				FragmentManager fm = getActivity().getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				// Each tick adds a new headless responder under the same tag.
				// commitAllowingStateLoss lets a tick that lands after state was saved go ahead,
				// where commit would throw IllegalStateException.
				EDICheckForEnrollmentResponderFragment responder = EDICheckForEnrollmentResponderFragment.newInstance(eligibilityRequest);
				ft.add(responder, "EDICheckForEnrollmentResponderFragment");			
				ft.commitAllowingStateLoss();
			} else {
				LogUtil.e(LOG_TAG, "Request for EDI Status with no activity - noop");
				killEdiPollingTimer();
			}
		}

		public void sendCancelEDICheck() {
			LogUtil.i(LOG_TAG, "Cancel EDI Check");
			killEdiPollingTimer();
			Intent intent = new Intent();
			// Like the success path, this returns RESULT_OK with the launching extras, so
			// cancelling ends the screen the same way a successful check does.
			intent.putExtras(getActivity().getIntent().getExtras());
    		getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
		}

	}

	
}
