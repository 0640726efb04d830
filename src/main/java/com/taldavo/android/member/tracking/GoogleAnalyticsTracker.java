/*
 * Sends Google Analytics screen-view and event hits for app activity through one static Tracker
 * that every instance shares. initializeTracking reads the tracking id, app name and event
 * category from resources and builds the tracker. Until it runs, after destroyTracking, or when
 * the id is blank, the tracker is null and each public tracking method sends nothing. Screen
 * methods look up the exact runtime class name of an activity or fragment in SCREEN_NAME_MAP to
 * get a string resource, which is sent as the screen name. Event methods pass an action, an
 * optional label and an optional value to the three-argument trackEvent, which builds every event
 * hit.
 */
package com.taldavo.android.member.tracking;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.LoginActivity;
import com.taldavo.android.member.activity.appointments.ShowAppointmentDetailActivity;
import com.taldavo.android.member.activity.appointments.ShowAppointmentsActivity;
import com.taldavo.android.member.activity.dependent.AddDependentFragment;
import com.taldavo.android.member.activity.dependent.MyDependentsActivity;
import com.taldavo.android.member.activity.engagement.ChoosePharmacyFragment;
import com.taldavo.android.member.activity.engagement.ChoosePharmacyMapFragment;
import com.taldavo.android.member.activity.engagement.CostCheckBeforeEngagementActivity;
import com.taldavo.android.member.activity.engagement.GetStartedFragment;
import com.taldavo.android.member.activity.engagement.MatchmakerActivity;
import com.taldavo.android.member.activity.engagement.MedicalHistoryFragment;
import com.taldavo.android.member.activity.engagement.MedicationsFragment;
import com.taldavo.android.member.activity.engagement.PaymentInfoActivity;
import com.taldavo.android.member.activity.engagement.ReviewInsuranceFragment;
import com.taldavo.android.member.activity.engagement.SecurityCodesActivity;
import com.taldavo.android.member.activity.engagement.ShowDisclaimerDialogFragment;
import com.taldavo.android.member.activity.engagement.ShowHealthSummaryActivity;
import com.taldavo.android.member.activity.engagement.VitalsFragment;
import com.taldavo.android.member.activity.engagement.WaitingRoomActivity;
import com.taldavo.android.member.activity.engagement.YourVisitFragment;
import com.taldavo.android.member.activity.healthplan.MyHealthPlanActivity;
import com.taldavo.android.member.activity.messages.InboxActivity;
import com.taldavo.android.member.activity.messages.MessageDetailInboxActivity;
import com.taldavo.android.member.activity.messages.MessageDetailSentActivity;
import com.taldavo.android.member.activity.messages.NewMessageActivity;
import com.taldavo.android.member.activity.messages.SentItemsActivity;
import com.taldavo.android.member.activity.providers.PracticeListFragment;
import com.taldavo.android.member.activity.providers.ProvidersAvailableListFragment;
import com.taldavo.android.member.activity.providers.ShowProviderDetailActivity;
import com.taldavo.android.member.activity.settings.AboutActivity;
import com.taldavo.android.member.activity.settings.ChangeLocationActivity;
import com.taldavo.android.member.activity.settings.FAQActivity;
import com.taldavo.android.member.activity.settings.GroupKeyActivity;
import com.taldavo.android.member.activity.settings.MyAccountActivity;
import com.taldavo.android.member.activity.settings.SettingsActivity;
import com.taldavo.android.member.activity.setup.EDICheckActivity;
import com.taldavo.android.member.activity.setup.ForgotEmailActivity;
import com.taldavo.android.member.activity.setup.ForgotPasswordActivity;
import com.taldavo.android.member.activity.setup.LoginAssistanceActivity;
import com.taldavo.android.member.activity.setup.TellUsAboutYourselfActivity;
import com.taldavo.android.member.activity.setup.TutorialActivity;
import com.taldavo.android.member.entities.AnalyticsData;
import com.taldavo.android.member.entities.AnalyticsEventData;
import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.engagement.EngagementResource;
import com.taldavo.android.member.entities.engagement.WrapUp;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GoogleAnalyticsTracker extends BaseEventTracker {
	private static final String LOG_TAG = GoogleAnalyticsTracker.class.getName();

	/**
	 * Parameter key passed to Tracker.set for the user id; setUserId stores the marketing id under
	 * it so later hits from this tracker carry it.
	 */
	private static final String GA_USER_ID = "&uid";

	/**
	 * event action constant for visits
	 */
	private static final String GA_EVENT_ACTION_VISIT_START = "Visit Start";

	/**
	 * event action constant for provider rating
	 */
	private static final String GA_EVENT_ACTION_PROVIDER_RATING = "Provider Rating";

	/**
	 * event action constant for general rating
	 */
	private static final String GA_EVENT_ACTION_GENERAL_RATING = "General Rating";

	/**
	 * event action constant for sharing
	 */
	private static final String GA_EVENT_ACTION_SHARE = "Share";

	/**
	 * event action constant for cost check auto transfer
	 */
	private static final String GA_EVENT_ACTION_AUTO_TRANSFER = "Auto Transfer";

	/**
	 * event action constant for cost check decline transfer
	 */
	private static final String GA_EVENT_ACTION_DECLINE_AND_TRANSFER = "Decline and Transfer";

	/**
	 * event action constant for enrollment complete
	 */
	private static final String GA_EVENT_ACTION_ENROLLMENT_COMPLETE = "Enrollment Complete";

	/**
	 * event action constant for first available search
	 */
	private static final String GA_EVENT_ACTION_FIRST_AVAILBLE = "First Available Search";
	
	/**
	 * event action constant for appointment scheduled
	 */
	private static final String GA_EVENT_ACTION_APPOINTMENT_SCHEDULED = "Appointment Scheduled";
	
	/**
	 * event action constant for login complete
	 */
	private static final String GA_EVENT_ACTION_LOGIN_COMPLETE = "Login Complete";
		
	/**
	 * event action constant for login success
	 */
	private static final String GA_EVENT_ACTION_LOGIN_SUCCESS = "Login Success";
	
	/**
	 * event action constant for platform
	 */
	private static final String GA_EVENT_ACTION_PLATFORM = "Platform";

	/**
	 * event label constant for Child
	 */
	private static final String GA_EVENT_LABEL_CHILD = "Child";

	/**
	 * event label constant for Adult
	 */
	private static final String GA_EVENT_LABEL_ADULT = "Adult";

	/**
	 * event label constant for Facebook
	 */
	private static final String GA_EVENT_LABEL_FACEBOOK = "Facebook";

	/**
	 * event label constant for Twitter
	 */
	private static final String GA_EVENT_LABEL_TWITTER = "Twitter";

	/**
	 * event label constant for accepted
	 */
	private static final String GA_EVENT_LABEL_ACCEPTED = "Accepted";

	/**
	 * event label constant for suggested
	 */
	private static final String GA_EVENT_LABEL_SUGGESTED = "Suggested";

	/**
	 * event label constant for cancelled
	 */
	private static final String GA_EVENT_FIRST_AVAILABKLE_SEARCH_CANCELLED_LABEL = "Cancelled";

	/**
	 * event label constant for search time
	 */
	private static final String GA_EVENT_FIRST_AVAILABKLE_SEARCH_DURATION_LABEL = "Search Time";

	/**
	 * event label constant for provider contacted count
	 */
	private static final String GA_EVENT_FIRST_AVAILABKLE_PROVIDER_ASK_COUNT_LABEL = "Provider Contacted Count";

	/**
	 * event label constant for Android
	 */
	private static final String GA_EVENT_LABEL_ANDROID = "Android";	
	
	/**
	 * Static, so initialization done through one instance is seen by all of them; null means
	 * tracking is off, and every public tracking method checks it before sending.
	 */
	private static Tracker tracker = null;
	
	/**
	 * Both are read from resources in initializeTracking: appName labels the launch and
	 * login-success events, and eventCategory is the category of every event hit. Both stay null
	 * until that call and are kept by destroyTracking.
	 */
	private static String appName;
	private static String eventCategory;

	/**
	 * static map of class names to resource ids for screen names
	 */
	private static final Map<String, Integer> SCREEN_NAME_MAP = createMap();
	/**
	 * Keys come from Class.getName, so nested fragments use the Outer$Inner form and only exact
	 * classes match; a subclass of a listed class gets no screen hit. Both message detail
	 * fragments map to the same screen name. The result is wrapped unmodifiable so it cannot
	 * change after class load.
	 */
	private static Map<String, Integer> createMap() {
		Map<String, Integer> result = new HashMap<String, Integer>();
		result.put(TutorialActivity.TutorialPage1Fragment.class.getName(), R.string.ga_splash1_screen_name);
		result.put(TutorialActivity.TutorialPage2Fragment.class.getName(), R.string.ga_splash2_screen_name);
		result.put(TellUsAboutYourselfActivity.class.getName(), R.string.ga_signup_screen_name);
		result.put(LoginActivity.class.getName(), R.string.ga_login_screen_name);
		result.put(LoginAssistanceActivity.class.getName(), R.string.ga_login_help_screen_name);
		result.put(ForgotPasswordActivity.class.getName(), R.string.ga_forgot_password_screen_name);
		result.put(ForgotEmailActivity.class.getName(), R.string.ga_forgot_email_screen_name);
		result.put(InboxActivity.class.getName(), R.string.ga_secure_messages_inbox_screen_name);
		result.put(MessageDetailInboxActivity.MessageDetailInboxFragment.class.getName(), R.string.ga_secure_messages_detail_screen_name);
		result.put(SentItemsActivity.class.getName(), R.string.ga_secure_messages_sent_screen_name);
		result.put(MessageDetailSentActivity.MessageDetailSentFragment.class.getName(), R.string.ga_secure_messages_detail_screen_name);
		result.put(NewMessageActivity.class.getName(), R.string.ga_compose_secure_message_screen_name);
		result.put(ShowAppointmentsActivity.class.getName(), R.string.ga_appointment_list_screen_name);
		result.put(ShowAppointmentDetailActivity.AppointmentFragment.class.getName(), R.string.ga_appointment_detail_screen_name);
		result.put(PracticeListFragment.class.getName(), R.string.ga_practice_list_screen_name);
		result.put(ProvidersAvailableListFragment.class.getName(), R.string.ga_provider_list_screen_name);
		result.put(ShowProviderDetailActivity.ProviderInfoFragment.class.getName(), R.string.ga_provider_detail_screen_name);
		result.put(MatchmakerActivity.class.getName(), R.string.ga_provider_search_screen_name);
		result.put(GetStartedFragment.class.getName(), R.string.ga_intake_get_started_screen_name);
		result.put(YourVisitFragment.class.getName(), R.string.ga_intake_your_visit_screen_name);
		result.put(ChoosePharmacyFragment.class.getName(), R.string.ga_intake_pharmacy_location_screen_name);
		result.put(ChoosePharmacyMapFragment.class.getName(), R.string.ga_intake_pharmacy_map_screen_name);
		result.put(ShowDisclaimerDialogFragment.class.getName(), R.string.ga_intake_show_disclaimers_screen_name);
		result.put(ShowHealthSummaryActivity.class.getName(), R.string.ga_intake_health_summary_screen_name);
		result.put(MedicalHistoryFragment.class.getName(), R.string.ga_intake_medical_history_screen_name);
		result.put(MedicationsFragment.class.getName(), R.string.ga_intake_medications_screen_name);
		result.put(VitalsFragment.class.getName(), R.string.ga_intake_vitals_screen_name);
		result.put(ReviewInsuranceFragment.class.getName(), R.string.ga_intake_review_insurance_screen_name);
		result.put(CostCheckBeforeEngagementActivity.class.getName(), R.string.ga_intake_cost_check_screen_name);
		result.put(PaymentInfoActivity.class.getName(), R.string.ga_intake_payment_screen_name);
		result.put(SecurityCodesActivity.class.getName(), R.string.ga_intake_security_code_screen_name);
		result.put(WaitingRoomActivity.class.getName(), R.string.ga_waiting_room_screen_name);
		result.put(SettingsActivity.class.getName(), R.string.ga_settings_screen_name);
		result.put(MyAccountActivity.MyAccountFragment.class.getName(), R.string.ga_settings_my_account_screen_name);
		result.put(MyDependentsActivity.MyDependentsFragment.class.getName(), R.string.ga_settings_my_dependents_screen_name);
		result.put(AddDependentFragment.class.getName(), R.string.ga_add_child_screen_name);
		result.put(MyHealthPlanActivity.MyHealthPlanFragment.class.getName(), R.string.ga_settings_insurance_screen_name);
		result.put(EDICheckActivity.class.getName(), R.string.ga_edi_check_screen_name);
		result.put(ChangeLocationActivity.ChangeLocationFragment.class.getName(), R.string.ga_change_location_screen_name);
		result.put(GroupKeyActivity.GroupKeyFragment.class.getName(), R.string.ga_settings_service_key_screen_name);
		result.put(FAQActivity.FAQFragment.class.getName(), R.string.ga_settings_faq_screen_name);
		result.put(AboutActivity.AboutFragment.class.getName(), R.string.ga_settings_about_screen_name);
		
		return Collections.unmodifiableMap(result);
	}
	
	@Override
	public void initializeTracking(Application application) {
		LogUtil.d(LOG_TAG, "initializeTracking called");
		String trackingId = application.getResources().getString(R.string.ga_tracking_id);
		appName = application.getResources().getString(R.string.app_name);
		eventCategory = application.getResources().getString(R.string.ga_event_category);
		// A blank tracking id leaves tracker as it was, which is null on the first call, so
		// tracking stays off even though appName and eventCategory were still set above.
		if (!Utils.isBlank(trackingId)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(application);
			tracker = analytics.newTracker(trackingId);
			// IP anonymization is set on the tracker, so it applies to every hit it sends from
			// here on.
			tracker.setAnonymizeIp(true);
		}
	}

	@Override
	public void destroyTracking() {
		// Only the tracker is cleared; later calls send nothing until initializeTracking runs
		// again.
		tracker = null;
	}

	@Override
	public void trackAppLaunchFromSplash(Activity activity, Intent intent) {
		LogUtil.d(LOG_TAG, "tracking app launch from splash activity");
		if(tracker != null) {
			// The launch event is sent first, so the campaign parameters from the launch intent's
			// data URI attach to the hit after it, not to the launch event itself.
			trackEvent("Application", appName);
			Uri referral = intent.getData();
			if(referral != null) tracker.setCampaignParamsOnNextHit(referral);
		}
	}

	@Override
	public void trackAppLaunchFromBase(Activity activity) {
		String className = activity.getClass().getName();
		LogUtil.d(LOG_TAG, "tracking app launch from base activity " + className);
		// Only activities whose exact class is in SCREEN_NAME_MAP produce a hit; any other
		// activity is logged and skipped.
		if(tracker != null && SCREEN_NAME_MAP.containsKey(className)) {
			int resId = SCREEN_NAME_MAP.get(className);
			trackScreenHit(activity.getResources().getString(resId));
		}
	}

	@Override
	public void trackScreen(Fragment fragment) {
		String className = fragment.getClass().getName();
		LogUtil.d(LOG_TAG, "tracking screen in fragment " + className);
		// Same lookup as for activities, keyed on the fragment's runtime class name.
		if(tracker != null && SCREEN_NAME_MAP.containsKey(className)) {
			int resId = SCREEN_NAME_MAP.get(className);
			trackScreenHit(fragment.getResources().getString(resId));
		}
	}

	@Override
	public void trackMainEnrollment(Identity identity) {
		if(tracker != null) {
			// The user id is set before the event so the enrollment hit and the hits after it
			// carry it; setUserId skips a null identity or marketing id, and the event is still
			// sent in that case.
			setUserId(identity);
			trackEvent(GA_EVENT_ACTION_ENROLLMENT_COMPLETE, GA_EVENT_LABEL_ADULT);
		}
	}

	@Override
	public void trackChildEnrollment() {
		if(tracker != null) {
			trackEvent(GA_EVENT_ACTION_ENROLLMENT_COMPLETE, GA_EVENT_LABEL_CHILD);
		}
	}

	@Override
	public void trackFirstAvailable(Practice practice) {
		LogUtil.d(LOG_TAG, "tracking first available clicked");
		if(tracker != null) {
			trackEvent(GA_EVENT_ACTION_FIRST_AVAILBLE, practice.getName());
		}
	}

	@Override
	public void trackFirstAvailableSearch(EngagementResource engagementResource) {
		LogUtil.d(LOG_TAG, "tracking first available search result");
		if(tracker != null) {
			// Up to three events share the First Available Search action: one labelled with the
			// search result, one carrying the provider-contacted count as value, and one carrying
			// the search duration as value. The duration event is skipped when
			// Utils.calculateDuration returns null.
			trackEvent(GA_EVENT_ACTION_FIRST_AVAILBLE, engagementResource.getFirstAvailableSearchResult());
			trackEvent(GA_EVENT_ACTION_FIRST_AVAILBLE, GA_EVENT_FIRST_AVAILABKLE_PROVIDER_ASK_COUNT_LABEL, engagementResource.getFirstAvailProvAskCount());
			Long searchTime = Utils.calculateDuration(engagementResource.getFirstAvailSearchStartTm(), engagementResource.getFirstAvailSearchEndTm());
			if(searchTime != null) trackEvent(GA_EVENT_ACTION_FIRST_AVAILBLE, GA_EVENT_FIRST_AVAILABKLE_SEARCH_DURATION_LABEL, searchTime);
		}
	}

	@Override
	public void trackFirstAvailableSearchCancelled() {
		LogUtil.d(LOG_TAG, "tracking first available search  cancelled");
		if(tracker != null) {
			trackEvent(GA_EVENT_ACTION_FIRST_AVAILBLE, GA_EVENT_FIRST_AVAILABKLE_SEARCH_CANCELLED_LABEL);
		}
	}

	@Override
	public void trackVisit(EngagementInfo engagementData, AnalyticsData visitData) {
		LogUtil.d(LOG_TAG, "tracking visit");
		// A null visitData sends nothing, and the engagement argument is not read here.
		if(tracker != null && visitData != null) {
			// processAnalyticsData also accepts a null array and then sends nothing.
			processAnalyticsData(visitData.getAnalyticsData());
		}
	}

	@Override
	public void trackVisitStarted(EngagementInfo engagementData) {
		LogUtil.d(LOG_TAG, "tracking visit started");
		if(tracker != null) {
			// Two hits: the first is labelled Child when the engagement has a dependent and Adult
			// otherwise; the second is labelled with the current time as formatted by
			// Utils.formatRFCDateTime.
			trackEvent(GA_EVENT_ACTION_VISIT_START, ((engagementData.getDependent() != null) ? GA_EVENT_LABEL_CHILD : GA_EVENT_LABEL_ADULT));
			trackEvent(GA_EVENT_ACTION_VISIT_START, Utils.formatRFCDateTime(new Date()));
		}
	}

	@Override
	public void trackVisitRating(int providerRating, int engagementRating) {
		LogUtil.d(LOG_TAG, "tracking visit rating");
		if(tracker != null) {
			// A rating of 0 is treated as not given and sends no event. For example, (4, 0) sends
			// one Provider Rating event with label "4" and value 4, and no General Rating event.
			if(providerRating != 0) {
				String label = Integer.toString(providerRating);
				trackEvent(GA_EVENT_ACTION_PROVIDER_RATING, label, (long)providerRating);
			}
			if(engagementRating != 0) {
				String label = Integer.toString(engagementRating);
				trackEvent(GA_EVENT_ACTION_GENERAL_RATING, label, (long)engagementRating);
			}		
		}
	}

	@Override
	public void trackShareFacebook() {
		LogUtil.d(LOG_TAG, "tracking share facebook");
		if(tracker != null) {
			trackEvent(GA_EVENT_ACTION_SHARE, GA_EVENT_LABEL_FACEBOOK);
		}
	}

	@Override
	public void trackShareTwitter() {
		LogUtil.d(LOG_TAG, "tracking share twitter");
		if(tracker != null) {
			trackEvent(GA_EVENT_ACTION_SHARE, GA_EVENT_LABEL_TWITTER);
		}
	}

	@Override
	public void trackVisitDone(EngagementInfo engagementData, WrapUp wrapupData) {
		if(tracker != null) {
			// Each entry in the wrap-up's analytics array becomes one event.
			processAnalyticsData(wrapupData.getAnalyticsData());
		}
	}

	@Override
	public void trackAutoTransferAccepted() {
		if(tracker != null) {
			trackEvent(GA_EVENT_ACTION_AUTO_TRANSFER, GA_EVENT_LABEL_ACCEPTED);
		}
	}

	@Override
	public void trackAutoTransferSuggested() {
		if(tracker != null) {
			trackEvent(GA_EVENT_ACTION_AUTO_TRANSFER, GA_EVENT_LABEL_SUGGESTED);
		}
	}

	@Override
	public void trackDeclineAndTransfer() {
		if(tracker != null) {
			trackEvent(GA_EVENT_ACTION_DECLINE_AND_TRANSFER, GA_EVENT_LABEL_ACCEPTED);
		}
	}

	@Override
	public void trackAppointmentScheduled(Dependent forDependent) {
		if(tracker != null) {
			// A non-null dependent gives the Child label; a null one gives Adult.
			if(forDependent != null) {
				trackEvent(GA_EVENT_ACTION_APPOINTMENT_SCHEDULED, GA_EVENT_LABEL_CHILD);
			} else {
				trackEvent(GA_EVENT_ACTION_APPOINTMENT_SCHEDULED, GA_EVENT_LABEL_ADULT);
			}
		}
	}

	@Override
	public void trackSucessfulLogin() {
		if(tracker != null) {
		// Three events in order: Login Complete with no label, Login Success labelled with the app
		// name, and Platform labelled Android.
		trackEvent(GA_EVENT_ACTION_LOGIN_COMPLETE);
		trackEvent(GA_EVENT_ACTION_LOGIN_SUCCESS, appName);
		trackEvent(GA_EVENT_ACTION_PLATFORM, GA_EVENT_LABEL_ANDROID);
		}
	}
	
	@Override
	public void setUserId(Identity identity) {
		// If any of the three is null nothing is set; once set, the value stays on the tracker for
		// all later hits until it is replaced.
		if(tracker != null && identity != null && identity.getMarketingId() != null) {
			LogUtil.d(LOG_TAG, "setting tracking user id");
			tracker.set(GA_USER_ID,identity.getMarketingId());
		}
	}

	/**
	 * The screen name is set on the tracker before sending, so the screen-view hit carries it, and
	 * so do later hits until another name is set.
	 */
	private void trackScreenHit(String screenName) {
		if(tracker != null) {
			LogUtil.d(LOG_TAG, "tracking screen hit for " + screenName);
			tracker.setScreenName(screenName);
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}

	/**
	 * Each AnalyticsEventData becomes one event with its own action, label and value. A null array
	 * sends nothing, and a null label or value within an entry is left off that hit.
	 */
	private void processAnalyticsData(AnalyticsEventData[] analyticsData) {
		if(analyticsData != null) {
			for (AnalyticsEventData analyticsEventData : analyticsData) {
				trackEvent(analyticsEventData.getAction(), analyticsEventData.getLabel(), analyticsEventData.getValue());
			}
		}
	}

	/**
	 * The shorter overloads pass null for whatever is missing, and the three-argument trackEvent
	 * then leaves those fields off the hit.
	 */
	private void trackEvent(String eventAction) {
		trackEvent(eventAction, null, null);
	}

	private void trackEvent(String eventAction, String eventLabel) {
		trackEvent(eventAction, eventLabel, null);
	}

	/**
	 * Every event uses eventCategory and is marked non-interaction, so these hits do not count as
	 * user interaction in Google Analytics.
	 */
	private void trackEvent(String eventAction, String eventLabel, Long eventValue) {
		if(tracker != null) {
			LogUtil.d(LOG_TAG, "tracking event for action=" + eventAction + " label=" + eventLabel + " value=" + eventValue);
			HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
			.setCategory(eventCategory)
			.setAction(eventAction)
			.setNonInteraction(true);
			// Label and value are set only when non-null, so a missing one is absent from the hit
			// rather than sent as an empty field.
			if(eventLabel != null) builder.setLabel(eventLabel);
			if(eventValue != null) builder.setValue(eventValue);
			tracker.send(builder.build());
		}
	}	
}
