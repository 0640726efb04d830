/*
 * Shows the details of one appointment and lets the member start a video visit when the
 * appointment is on time. On first creation the activity reads the appointment from its intent and
 * adds two fragments: a detail fragment, which gets the same extras as its arguments, and a
 * headless polling responder. Member-update callbacks and a start-visit click lead to
 * refreshAppointment, which adds a headless AppointmentResponderFragment for the current
 * engagement. Its result comes back through onAppointmentUpdated, which replaces the activity's
 * appointment and redraws the detail fragment. A start-visit click only sets refreshOnResume, so
 * that refresh runs in onResumeFragments after the member returns from the visit screen.
 */
package com.taldavo.android.member.activity.appointments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.activity.engagement.StartVisitActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.appointment.Appointment;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.AppointmentReminder;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.fragment.AppointmentResponderFragment;
import com.taldavo.android.member.fragment.MemberUpdatesPollingResponderFragment;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.ImageUtils;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.util.Date;

/**
 * Activity to show the appointment details
 */
public class ShowAppointmentDetailActivity extends BaseApplicationFragmentActivity implements AppointmentResponderFragment.OnAppointmentUpdatedListener,
        MemberUpdatesPollingResponderFragment.OnMemberUpdatesPollingListener, OnStartAppointmentClickListener {

	/**
	 * Tag used for every LogUtil call in this activity and its fragment.
	 */
	private static final String LOG_TAG = ShowAppointmentDetailActivity.class.getName();	
	/**
	 * The activity's intent and the fragment's arguments share these keys. onCreate passes the
	 * intent's extras straight through as fragment arguments, so renaming one key breaks both
	 * readers.
	 */
	private static final String APPOINTMENT = "appointment";
    private static final String FROM_EMAIL_LINK = "fromEmailLink";
	private static final String INDEX = "index";
	private static final String REFRESH_ON_RESUME = "refreshOnResume";

    /**
     * Every refresh adds a new responder fragment under this same tag.
     */
    private static final String APPOINTMENT_RESPONDER_TAG = "AppointmentResponder";
	
	/**
	 * Holds the latest known appointment; onAppointmentUpdated replaces it. refreshAppointment and
	 * onAppointmentError use it for the engagement id, and canShowAppointmentReminder compares
	 * reminders against it.
	 */
	Appointment appointment;
    boolean fromEmailLink;
	/**
	 * Becomes true when a visit is started and is read back from the saved state bundle on
	 * recreation; onResumeFragments consumes it.
	 */
	boolean refreshOnResume = false;

	/**
	 * Builds the only extras onCreate reads back. No INDEX is put here, so a fragment built from
	 * these extras reports index 0.
	 */
	public static Intent makeIntent(Context context, Appointment appointment, boolean fromEmailLink) {
		Intent intent = new Intent(context, ShowAppointmentDetailActivity.class);
		intent.putExtra(APPOINTMENT, appointment);
        intent.putExtra(FROM_EMAIL_LINK, fromEmailLink);
		return intent;
	}	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//If we don't have a push notification token or a registration then we can't do anything here.
		MemberAppData memberAppData = MemberAppData.getInstance();
        // Without a device token or account key, login is requested and onCreate returns before
        // any layout or fragment is set up. In that case the appointment field stays null.
        if (memberAppData.getDeviceToken() == null || memberAppData.getAccountKey() == null) {
            requestLogin(false);
            return;
        }

		setContentView(R.layout.appointment_details);

		Intent intent = getIntent();
		// The appointment arrives as a Parcelable extra.
		appointment = intent.getParcelableExtra(APPOINTMENT);
        fromEmailLink = intent.getBooleanExtra(FROM_EMAIL_LINK, false);

		// The fragments are added only on first creation. After recreation the FragmentManager
		// restores both itself, so adding them again would create duplicates.
		if (savedInstanceState == null) {
	        // Create an instance of AppointmentFragment
	        AppointmentFragment details = new AppointmentFragment();
	        // The fragment receives the whole extras bundle, which makes APPOINTMENT and
	        // FROM_EMAIL_LINK readable under the same keys.
	        details.setArguments(getIntent().getExtras());

	        final FragmentManager fm = getSupportFragmentManager();
	        final FragmentTransaction ft = fm.beginTransaction();				        
	        ft.add(R.id.appointment_detail_content, details);
	        
            // Create the member updates polling responder fragment
     	    MemberUpdatesPollingResponderFragment memberUpdatesResponderFragment = new MemberUpdatesPollingResponderFragment();
    	    // The fragment is added with a tag and no container, so it has no UI. The activity
    	    // implements its listener interface to receive the reminder and appointments-modified
    	    // callbacks below.
    	    ft.add(memberUpdatesResponderFragment, "memberUpdatesPollingResponder");	       
        	
	        ft.commit();
		}
		else {
			// After recreation only the pending refresh flag is restored; the fragments come back
			// from the FragmentManager.
			refreshOnResume = savedInstanceState.getBoolean(REFRESH_ON_RESUME);
		}

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		    // The Up button goes through the same path as Back. Because there is no break, control
		    // then also reaches super.
		    case android.R.id.home: {
				onBackPressed();
		    }
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		LogUtil.d(LOG_TAG, "onBackPressed Called");
		//Return to the list of appointments
		Intent intent = ShowAppointmentsActivity.makeIntent(this, null, false);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //Use this flag to go back to where we came from
		startActivity(intent);
		finish();		
	}


    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // It is necessary to delay any new fragment operations until onResumeFragments is called.
        if (refreshOnResume) {
            LogUtil.d(LOG_TAG, "onResume - refreshing appointment");
            refreshAppointment();            
            // Reset refreshOnResume to false after execution
            refreshOnResume = false;
        }
    }

	@Override
	public void onStartAppointmentClicked() {
		// The detail fragment calls this just before it launches StartVisitActivity. The refresh
		// is only flagged here, because the appointment is expected to change by the time the
		// member returns.
		refreshOnResume = true;		
	}   

    public void refreshAppointment() {
		// Requires a non-null appointment; the responder is keyed by the encrypted engagement id.
		String engagementId = appointment.getEngagementId().getEncryptedId();

		final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();    
        
		//Get the appointment for the engagement
		AppointmentResponderFragment responder = AppointmentResponderFragment.newInstance(engagementId);		
	    ft.add(responder, APPOINTMENT_RESPONDER_TAG);
	    // This method is also called from callbacks that can arrive after state has been saved.
	    // commitAllowingStateLoss lets the commit go through at that point instead of throwing.
	    ft.commitAllowingStateLoss();
    }    
    
	/**
	 * Handle appointment retrieved for engagement from responder
	 */
	@Override
	public void onAppointmentUpdated(Appointment updatedAppointment) {
		
		// The encrypted engagement id is read only for logging.
		String engagementId = updatedAppointment.getEngagementId().getEncryptedId();
		
		LogUtil.d(LOG_TAG, "retrieved appointment for engagemetId=" + engagementId);
		// Set the appointment into the activity field
		appointment = updatedAppointment;
		
		//Get the fragment
		AppointmentFragment appointmentFragment = (AppointmentFragment) getSupportFragmentManager().findFragmentById(R.id.appointment_detail_content);
		
		//If we have a fragment, be sure to update it
		if (appointmentFragment != null)
		{
			// Redraws the existing view in place rather than replacing the fragment.
			appointmentFragment.updateAppointment(updatedAppointment);	
		}
		else
		{
			//This really shouldn't be null
			LogUtil.d(LOG_TAG, "Fragment not found");
		}	
		
	}
	
	/**
	 * Handle error trying to retrieve the appointment
	 */
	@Override
	public void onAppointmentError() {
		// Logs the current appointment's engagement id. refreshAppointment always requests that
		// same engagement, so the id matches the failed request.
		String engagementId = appointment.getEngagementId().getEncryptedId();
		LogUtil.e(LOG_TAG, "error trying to get appointment for engagemetId=" + engagementId);	
	}
	
	@Override
	public boolean canShowAppointmentReminder(AppointmentReminder appointmentReminder) {

		LogUtil.d(LOG_TAG, "canShowAppointmentReminder called");
		
		// Reminders are compared by persistent id, not by the encrypted id used for fetching.
		String reminderPersistentId = appointmentReminder.getEngagementId().getPersistentId();
		
		// In most instances this is true and the reminder can be shown.
		return (appointment == null || 
				!appointment.getEngagementId().getPersistentId().equals(reminderPersistentId) || 
				appointment.getCheckInStatus() == Appointment.CheckInStatus.EARLY);
	}
	
	@Override
	public void onAppointmentReminderDismissed() {
		LogUtil.d(LOG_TAG, "onAppointmentReminderDismissed called");		
		// A dismissed reminder may mean the status changed, so the details are fetched again.
		refreshAppointment();
	}

	@Override
	public void onAppointmentsModified(long appointmentsTimestamp)
	{
		LogUtil.d(LOG_TAG, "onAppointmentsModified called");
		
		//Set the timestamp at which appointments were modified.
		if (appointmentsTimestamp != 0L)
		{
			MemberAppData memAppData = MemberAppData.getInstance();
			memAppData.setAppointmentsTimestamp(appointmentsTimestamp);			
		}
		
		refreshAppointment();
	}
	

	/**
	 * Appointment details fragment
	 */
	public static class AppointmentFragment extends TrackingFragment {

		/**
		 * Copy of the appointment that is being drawn; the provider and dependent fields are taken
		 * from it each time it is set.
		 */
		Appointment appointment;
		Provider provider;
		Dependent dependent;
        boolean fromEmailLink;
		/**
		 * Set in onAttach when the host implements the interface and cleared in onDetach. When it
		 * is null, starting a visit skips the notification.
		 */
		OnStartAppointmentClickListener onStartAppoinmentClickListener;		

		/**
		 * Uses the same argument keys that onCreateView reads. The activity's onCreate builds its
		 * fragment directly instead of calling this.
		 */
		public static AppointmentFragment newInstance(int index, Appointment appointment, boolean fromEmailLink) {
			AppointmentFragment f = new AppointmentFragment();
	
			// Supply index input as an argument.
			Bundle args = new Bundle();
			args.putInt(INDEX, index);
			args.putParcelable(APPOINTMENT, appointment);
            args.putBoolean(FROM_EMAIL_LINK, fromEmailLink);
			f.setArguments(args);
	
			return f;
		}
				
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
            	// A host that does not implement the listener throws ClassCastException here. The
            	// exception is swallowed and the listener stays null.
            	onStartAppoinmentClickListener = (OnStartAppointmentClickListener) activity;
            } catch (ClassCastException e) {
               // don't do anything - it's OK for the app not to implement this listener
            }
        }		
		
        @Override
        public void onDetach() {
            super.onDetach();
            onStartAppoinmentClickListener = null;
        }
	
		/**
		 * @return the int that indexes this fragment.
		 */
		public int getShownIndex() {
			// Falls back to 0 when no INDEX argument was supplied.
			return getArguments().getInt(INDEX, 0);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
			View appointmentDetailsView;
			
			// With no container the fragment returns no view, and its appointment fields are never
			// filled.
			if (container == null) {
				// Currently in a layout without a container, so no reason to create our view.
				appointmentDetailsView = null;
			} else {
				
				appointmentDetailsView = inflater.inflate(R.layout.appointment_details_fragment, container, false);
								
				//Get the appointment
				appointment = getArguments().getParcelable(APPOINTMENT);
								
                fromEmailLink = getArguments().getBoolean(FROM_EMAIL_LINK);

                // The provider and the dependent may be null; updateView checks both.
                provider = appointment.getProvider();
				dependent = appointment.getDependent();
				
				updateView(appointmentDetailsView);

			}			
			
			return appointmentDetailsView;
		}		
		
		/**
		 * The activity calls this after a refresh. It redraws getView(), so the view must already
		 * exist.
		 */
		public void updateAppointment(Appointment updatedAppointment)
		{
			appointment = updatedAppointment;
			provider = appointment.getProvider();
			dependent = appointment.getDependent();
			
			updateView(getView());			
		}		
		
		private void updateView(View appointmentDetailsView)
		{
			// Every child view is looked up on each call, because the view passed in can be the
			// newly inflated one or the fragment's existing one.
			View headerView = appointmentDetailsView.findViewById(R.id.appointment_details_header);
			TextView greetingTextView = (TextView) appointmentDetailsView.findViewById(R.id.appointment_details_header_greeting);
			TextView headerTextView = (TextView) appointmentDetailsView.findViewById(R.id.appointment_details_header_text);
			ImageView providerImageView = (ImageView) appointmentDetailsView.findViewById(R.id.appointment_details_provider_image);
			TextView withTextView = (TextView) appointmentDetailsView.findViewById(R.id.appointment_details_with);
			TextView specialtyTextView = (TextView) appointmentDetailsView.findViewById(R.id.appointment_details_with_specialty);
			TextView startDateTextView = (TextView) appointmentDetailsView.findViewById(R.id.appointment_details_startDate);
			TextView startTimeTextView = (TextView) appointmentDetailsView.findViewById(R.id.appointment_details_startTime);
			TextView forDependentNameTextView = (TextView) appointmentDetailsView.findViewById(R.id.appointment_details_forDependent);
			Button startVisitBtn = (Button) appointmentDetailsView.findViewById(R.id.appointment_details_btnStartVisit);
			TextView earlyTextView = (TextView) appointmentDetailsView.findViewById(R.id.appointment_details_early_text);
			TextView questionsTextView = (TextView) appointmentDetailsView.findViewById(R.id.appointment_details_questions);
			TextView csrTextView = (TextView) appointmentDetailsView.findViewById(R.id.appointment_details_csr);

			//Greeting
            if (fromEmailLink) {
                String filledGreetingHeader = getString(R.string.appointment_details_header_greeting, MemberAppData.getInstance().getMemberInfo().getFirstName());
                greetingTextView.setText(filledGreetingHeader);
                greetingTextView.setVisibility(View.VISIBLE);
            } else {
                greetingTextView.setVisibility(View.GONE);
            }

            //Start Visit Button
            startVisitBtn.setVisibility(View.GONE);
            
            // This resource flag switches on the front-camera check in the device-not-supported
            // branch.
            boolean limitVidyoConversationToFrontFacingCamera = getResources().getBoolean(R.bool.limitVidyoConversationToFrontFacingCamera);

            
            // "with" and specialty or practice
            if (provider != null) {
                ImageUtils.loadImageIntoImageView(provider.getProviderImageURL(), providerImageView, R.drawable.img_provider_photo_placeholder);
                String withText = getString(R.string.appointment_details_with_provider, provider.getFirstName(), provider.getLastName());
                withTextView.setText(withText);
                specialtyTextView.setText(provider.getSpecialty().getTitle());
                specialtyTextView.setVisibility(View.VISIBLE);
            } else {
                withTextView.setText(appointment.getSpecialty().getTitle());
                specialtyTextView.setVisibility(View.GONE);
            }
            

			//Start date and time			
			Date startTimestamp = new Date(appointment.getScheduledStartTimestamp());
			String dateFormatString;
			//Don't show the day of the week on tablets to avoid text overflow problems.
			if (getResources().getBoolean(R.bool.isTablet)){
				dateFormatString = getString(R.string.appointment_details_startDate_tablet);
			}else{
				 dateFormatString = getString(R.string.appointment_details_startDate);
			}
			
			// The date and the time are both formatted in the member's time zone from the same
			// timestamp, each with its own format string.
			String startDateString = Utils.formatMessageTimeZone(getContext(), Utils.getMemberTimeZone(getContext()), dateFormatString,
							startTimestamp);

			startDateTextView.setText(startDateString);

			String timeFormatString = getString(R.string.appointment_details_startTime);
			String startTimeString = Utils.formatMessageTimeZone(getContext(),
									Utils.getMemberTimeZone(getContext()),
									timeFormatString,
									startTimestamp);
			
			startTimeTextView.setText(startTimeString);
			
			//Provider who member sees on...
			if(dependent != null) {
				String dependentFullName = Utils.getFullName(getActivity(), dependent.getFirstName(), dependent.getMiddleInitial(), dependent.getLastName());
				String forDepNameFormatString = getString(R.string.appointment_details_for);
				String dependentNameString = Utils.formatMessage(getContext(), forDepNameFormatString, dependentFullName);
				forDependentNameTextView.setText(dependentNameString);
				forDependentNameTextView.setVisibility(View.VISIBLE);
			}
			else
			{
				forDependentNameTextView.setVisibility(View.GONE);
			}
						
			// These three alternative contact texts stay null unless both the practice name and
			// the phone number are non-blank. A null choice hides the questions line at the end.
			String questions = null;
			String reschedule = null;
			String call = null;

			
			earlyTextView.setVisibility(View.GONE);
			
			if (!Utils.isBlank(appointment.getPracticeName()) && !Utils.isBlank(appointment.getPracticePhoneNumber())) {								
				
				questions = getString(R.string.appointment_details_questions,
											appointment.getPracticeName(),
											appointment.getPracticePhoneNumber());
				
				reschedule = getString(R.string.appointment_details_reschedule,
						appointment.getPracticeName(),
						appointment.getPracticePhoneNumber());	
				
				call = getString(R.string.appointment_details_call,
						appointment.getPracticeName(),
						appointment.getPracticePhoneNumber());					
			}				
			
			// The support phone line is always filled, whatever the appointment status.
			String csrNumber = MemberAppData.getInstance().getInstallationConfiguration().getCsrPhoneNumber();
			String csrString = getString(R.string.appointment_details_csr, csrNumber);
			csrTextView.setText(csrString);				
			
			// These defaults apply before the status branches, which override them: the early
			// gradient, with the header, date, time and questions lines shown.
			headerView.setBackgroundResource(R.drawable.bg_gradient_appt_early);
			headerTextView.setVisibility(View.VISIBLE);
			startDateTextView.setVisibility(View.VISIBLE);
			startTimeTextView.setVisibility(View.VISIBLE);
			questionsTextView.setVisibility(View.VISIBLE);
			
			// The branches are tested in order and the first match wins. Example: SCHEDULED with a
			// provider that does not support mobile, and an ON_TIME check-in, lands in the
			// mobile-not-supported branch, so no start button appears.
			if (appointment.getMobileDisposition() == Appointment.MobileDisposition.CANCELLED)
			{
		         headerView.setBackgroundResource(R.drawable.bg_gradient_appt_cancelled);
				headerTextView.setText(R.string.appointment_details_header_cancelled);
				// A cancelled appointment shows the reschedule text in the questions line.
				questions = reschedule;
			}
			else if (appointment.getMobileDisposition() == Appointment.MobileDisposition.COMPLETE)
			{
				headerView.setBackgroundResource(R.drawable.bg_gradient_appt_ontime);
				headerTextView.setText(R.string.appointment_details_header_complete_text);
			}
			else if (appointment.getMobileDisposition() == Appointment.MobileDisposition.IN_PROGRESS)
			{
				headerTextView.setText(R.string.appointment_details_header_in_progress_text);	
			}
			else if ((appointment.getMobileDisposition() == Appointment.MobileDisposition.EXPIRED) || (appointment.getMobileDisposition() == Appointment.MobileDisposition.SCHEDULED &&
					appointment.getCheckInStatus() == Appointment.CheckInStatus.LATE))
			{
				headerTextView.setText(R.string.appointment_details_header_late_text);	
				questions = reschedule;
			}
			else if (appointment.getMobileDisposition() == Appointment.MobileDisposition.SCHEDULED &&
					appointment.getProvider() != null && !appointment.getProvider().isSupportsMobile()) {
				headerTextView.setText(R.string.appointment_details_header_mobile_not_supported);
				//Hide details here.
				startDateTextView.setVisibility(View.GONE);
				startTimeTextView.setVisibility(View.GONE);
				forDependentNameTextView.setVisibility(View.GONE);
				// The start margin fills the format argument of the explanation text.
				String mobileNotSupportedString = getString(R.string.appointment_details_mobile_not_supported, appointment.getStartMargin());
				earlyTextView.setText(mobileNotSupportedString);
				earlyTextView.setVisibility(View.VISIBLE);
			} 
			else if (appointment.getMobileDisposition() == Appointment.MobileDisposition.SCHEDULED &&
					limitVidyoConversationToFrontFacingCamera && !Utils.checkForFrontCamera(getActivity().getPackageManager())) {
						headerTextView.setText(R.string.appointment_details_header_device_not_supported);
						//Hide details here.
						startDateTextView.setVisibility(View.GONE);
						startTimeTextView.setVisibility(View.GONE);
						forDependentNameTextView.setVisibility(View.GONE);
						String deviceNotSupportedString = getString(R.string.appointment_details_device_not_supported, appointment.getStartMargin());
						earlyTextView.setText(deviceNotSupportedString);
						earlyTextView.setVisibility(View.VISIBLE);
					}  
			else if (appointment.getMobileDisposition() == Appointment.MobileDisposition.SCHEDULED &&
					appointment.getCheckInStatus() == Appointment.CheckInStatus.NO_PROVIDER)
			{
				headerTextView.setText(R.string.appointment_details_header_no_providers);
				// With no provider available, the questions line shows the call-the-practice text.
				questions = call;
				earlyTextView.setVisibility(View.GONE);	
			}
			else if (appointment.getMobileDisposition() == Appointment.MobileDisposition.SCHEDULED &&
					appointment.getCheckInStatus() == Appointment.CheckInStatus.EARLY)
			{
				headerTextView.setText(R.string.appointment_details_header_early_text);
				// Early check-in explains the wait using the start margin.
				String earlyTextString = getString(R.string.appointment_details_early_text, appointment.getStartMargin());
				earlyTextView.setText(earlyTextString);
				earlyTextView.setVisibility(View.VISIBLE);
			}
			else if (appointment.getMobileDisposition() == Appointment.MobileDisposition.SCHEDULED &&
					appointment.getCheckInStatus() == Appointment.CheckInStatus.ON_TIME)
			{
				headerView.setBackgroundResource(R.drawable.bg_gradient_appt_ontime);
				startVisitBtn.setVisibility(View.VISIBLE);
				// This is the only branch that makes the visit button usable.
				startVisitBtn.setOnClickListener(startVisitClickListener);                        
				headerTextView.setText(R.string.appointment_details_header_begin_text);					
			}
			else
			{
				startVisitBtn.setVisibility(View.GONE);
				headerTextView.setVisibility(View.GONE);
				earlyTextView.setVisibility(View.GONE);
	            questionsTextView.setVisibility(View.GONE);
			} 
			
			// A non-null text only sets the content and does not make the line visible, so the
			// fallback branch keeps it hidden.
			if (questions != null)
			{
				questionsTextView.setText(questions);				
			}
			else
			{
				questionsTextView.setVisibility(View.GONE);
			}
			
		}
		

        /**
         * Started from the ON_TIME branch, this click handler chooses by network state.
         */
        private final View.OnClickListener startVisitClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	
            	final Activity activity = getActivity();
            	// A click that arrives after the fragment is detached does nothing.
            	if (activity != null) {
	            	MemberAppData memAppData = MemberAppData.getInstance();	            	
	        		InstallationConfiguration config = memAppData.getInstallationConfiguration();
	        		boolean allowLimitedBandwidthVideo = config.isAllowLimitedBandwidthVideo();            	
	            	
	            	//If we are on a wifi connection then we're good to go.
	            	if (Utils.isWifiConnected(getActivity())) {
	            		startBuildEngagement();            		
	            	}
	            	else if (allowLimitedBandwidthVideo) {
            			//Alert members that they are about to use data and that they should switch to Wifi if possible.
            			CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
            			params.buildTwoButtonDialog(getString(R.string.provider_details_forceWifiVidyoConnectivity_description),
            					R.string.provider_details_wifi_connect,
            					R.string.provider_details_wifi_try_later,
            					true);
            			params.setPositiveButtonTextStyleId(R.style.TextAppearance_TaldaVo_Nano);
            			params.setNegativeButtonTextStyleId(R.style.TextAppearance_TaldaVo_Nano);
            			CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
            				@Override
            				public void onPositiveClick(int tag) {
            					startBuildEngagement();
            				}
            				@Override
            				public void onNegativeClick(int tag) {
            					//Do nothing.								
            				}
            			};
            			// The two dialogs are shown under different tags, "wants_wifi" and
            			// "needs_wifi".
            			CustomAlertDialogFragment.showDialog(getActivity(), "wants_wifi", params, listener);
            		} else {								
						//Tell the customer that they need a wifi connection in order to connect to the engagement.
            			CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
            			params.buildOneButtonDialog(R.string.provider_details_wifi_required, 
            					R.string.misc_ok, true);
						CustomAlertDialogFragment.showDialog(getActivity(), "needs_wifi", params, null);            			            			
            		}		
            	}
                
            }
        };
        
        private void startBuildEngagement() {
        	// The host is notified first, so its refreshOnResume flag is already set when the
        	// visit activity comes to the front.
        	if (onStartAppoinmentClickListener != null) {
        		onStartAppoinmentClickListener.onStartAppointmentClicked();
        	}
        	Intent intent = StartVisitActivity.makeIntent(getActivity(), appointment);
			// FLAG_ACTIVITY_SINGLE_TOP reuses a StartVisitActivity already at the top of the stack
			// instead of stacking another one.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);			
        }
	}

}
