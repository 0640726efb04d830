/*
 * Runs an on-demand visit search and turns the matched provider into a started engagement. On a
 * fresh start it shows the search fragment. startSearching adds a create-request responder, and
 * when the request is created a polling responder reports provider events back through the
 * listener callbacks. A provider reported as available is not shown at once: it is parked in
 * availableProvider and shown by MatchmakerHandler once matchMakerMaxDelay has passed since
 * initialTime. After the member continues, createEngagement goes down the speed pass or regular
 * path, which then leads to a cost check, eligibility dialog, payment, insurance review or waiting
 * room. Search state is kept in the saved instance bundle so a recreated activity can pick up
 * where it left off.
 */
package com.taldavo.android.member.activity.engagement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.AnalyticsData;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.appointment.Appointment;
import com.taldavo.android.member.entities.billing.EligibilityExceptionType;
import com.taldavo.android.member.entities.engagement.EngagementResource;
import com.taldavo.android.member.entities.engagement.SpeedPass;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.fragment.CreateSpeedPassEngagementResponderFragment;
import com.taldavo.android.member.fragment.MatchmakerCancelRequestResponderFragment;
import com.taldavo.android.member.fragment.MatchmakerCreateRequestResponderFragment;
import com.taldavo.android.member.fragment.MatchmakerPollingResponderFragment;
import com.taldavo.android.member.fragment.MatchmakerProcessPermissionFeedbackRequestResponderFragment;
import com.taldavo.android.member.fragment.StartVidyoEngagementResponderFragment;
import com.taldavo.android.member.fragment.VidyoEngagementResponderFragment;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.tracking.EventTrackerCollection;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.lang.ref.WeakReference;

/**
 * Handles On Demand Visit matchmaking
 */
public class MatchmakerActivity extends BaseApplicationFragmentActivity implements
        MatchmakerCreateRequestResponderFragment.OnMatchmakerCreateRequestListener,
        MatchmakerPollingResponderFragment.OnMatchmakerPollingListener,
        MatchmakerCancelRequestResponderFragment.OnMatchmakerCancelRequestListener,
        MatchmakerProcessPermissionFeedbackRequestResponderFragment.OnMatchmakerProcessPermissionFeedbackRequestListener,
        VidyoEngagementResponderFragment.OnVidyoEngagementCreatedListener,
        MatchmakerSearchFragment.OnMatchmakerSearchListener,
        MatchmakerProvidersExhaustedFragment.OnMatchmakerProvidersExhaustedListener,
        MatchmakerRequestGoneFragment.OnMatchmakerRequestRestartListener,
        CreateSpeedPassEngagementResponderFragment.OnCreateSpeedPassEngagementListener,
        StartVidyoEngagementResponderFragment.OnStartVidyoEngagementListener {
    private static final String LOG_TAG = MatchmakerActivity.class.getName();

    /**
     * Written into engagementResource before each trackFirstAvailableSearch call: Available by
     * onMatchmakerRequestProviderAvailable, Most Available by onProviderAvailable, Ask Me by
     * onProviderAccepted and None Available by onProviderListExhausted.
     */
    public static final String FIRST_AVAILABLE_RESULT_AVAILABLE = "Available";
    public static final String FIRST_AVAILABLE_RESULT_MOST_AVAILABLE = "Most Available";
    public static final String FIRST_AVAILABLE_RESULT_ASK_ME = "Ask Me";
    public static final String FIRST_AVAILABLE_RESULT_NONE_AVAILABLE = "None Available";

    /**
     * The engagement
     */
    public static final String ENGAGEMENT = "engagement";

    /**
     * Request data shared with every responder fragment; the callbacks write search times, result
     * tags, privacy disclaimer and legal entity into it before it is tracked or handed to
     * engagement creation. It is read from the intent in onCreate and is not put into the saved
     * bundle.
     */
    private EngagementResource engagementResource;

    /**
     * Bundle key for contactPolicy; the public constants below are the two values the field can be
     * given.
     */
    private static final String CONTACT_POLICY = "contactPolicy";
    /**
     * The automatic contact policy
     */
    public static final String CONTACT_POLICY_AUTOMATIC = "AUTOMATIC";
    /**
     * The approval required contact policy
     */
    public static final String CONTACT_POLICY_APPROVAL_REQUIRED = "APPROVAL_REQUIRED";

    private static final String LAST_PROVIDER = "lastProvider";
    /**
     * Public extra key, also used by the three-argument makeIntent.
     */
    public static final String SPEED_PASS = "isSpeedPass";
    /**
     * Null when the activity was launched through the two-argument makeIntent; createEngagement
     * and onStartVidyoEngagement branch on it.
     */
    private SpeedPass speedPass;

    /**
     * Starts as AUTOMATIC and is replaced only by startSearching(String); the search fragment,
     * create request and exhausted fragment all receive it.
     */
    private String contactPolicy = CONTACT_POLICY_AUTOMATIC;
    /**
     * Provider the engagement will be created for. It is set when a provider is shown, and cleared
     * when a search restarts or contact permission is refused.
     */
    private Provider lastProvider = null;
    /**
     * Pending provider waiting out the display delay; non-null only between a provider-available
     * callback and showAvailableProvider, cancelSearching or onDestroy clearing the message.
     */
    private Provider availableProvider;
    private ProviderInfo availableProviderInfo;
    private static final String IS_CURRENTLY_SEARCHING = "isCurrentlySearching";
    /**
     * True from onMatchmakerRequestCreated until killPollingTimer; together with
     * hasBeenShownAProvider it decides whether Back asks for confirmation.
     */
    private boolean isCurrentlySearching = false;
    private static final String IS_PROVIDER_SHOWING = "isProviderShowing";
    /**
     * Set as soon as a provider is reported, even while its display is still delayed, so Back
     * already asks to cancel at that point.
     */
    private boolean hasBeenShownAProvider = false;

    /**
     * Both fragment references are re-found by tag in onCreate after recreation, because the
     * fragment manager restores the fragments but not these fields.
     */
    private MatchmakerSearchFragment searchFragment = null;
    private MatchmakerPollingResponderFragment matchmakerPollingResponderFragment = null;

    private static final String TASK_EXISTS_DIALOG = "taskExistsDialog";
    private static final String VERIFY_CANCEL_TAG = "verifyCancelTag";

    /**
     * Extra key for EngagementInfo results, also used when launching VisitEndedActivity.
     */
    private static final String ENGAGEMENT_INFO = "engagementInfo";
    /**
     * Extra read from the launching intent by onStartVidyoEngagementError; when it is absent the
     * error messages fall back to the general texts.
     */
    private static final String APPOINTMENT = "appointment";

    /**
     * Request code for the cost check activity. It is an Integer so that equals can be called on
     * it against a possibly-null activityResult without a null check.
     */
    private static final Integer CHECK_COST_STATUS = 1000;
    /**
     * Set in onActivityResult and consumed in onPostResume, so dialogs and fragment transactions
     * run only after the activity state is resumed.
     */
    private Integer activityResult;
    private Intent activityResultData;

    private static final String ELIGIBILITY_INFO_ERROR_DIALOG_TAG = "EligibilityInfoErrorDialog";
    private static final String ENGAGEMENT_EXPIRED_DIALOG_TAG = "EngagementExpiredDialog";
    private static final String ENGAGEMENT_INVALID_DISPOSITION_DIALOG_TAG = "EngagementInvalidDispositionDialog";
    private static final String ENGAGEMENT_ERROR_DIALOG_TAG = "EngagementErrorDialog";
    /**
     * Minimum time in ms from startSearching until an available provider is shown;
     * getRemainingTime turns it into the handler delay.
     */
    private static long matchMakerMaxDelay = 4000;
    public static final String INITIAL_TIME = "initialTime";
    /**
     * SystemClock.uptimeMillis() stamp taken by startSearching; it is saved and restored so the
     * delay keeps counting from the same start across recreation.
     */
    private long initialTime;
    MatchmakerHandler mMatchMakerHandler;
    /**
     * Only message code MatchmakerHandler acts on; other codes are ignored.
     */
    public static final int MESSAGE_PROVIDER_AVAILABLE = 0;
    public static final String AVAILABLE_PROVIDER_INFO = "availableProviderInfo";
    public static final String AVAILABLE_PROVIDER = "availableProvider";

    public static final String CREATE_SPEED_PASS_ENGAGEMENT_RESPONDER_TAG = "createSpeedPassEngagementResponderFragment";

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Intent extras are read on every creation, while search state comes from the bundle only
        // when recreating.
        super.onCreate(savedInstanceState);
        LogUtil.d(LOG_TAG, "onCreate called");
        if (getSupportActionBar() != null) {
            // Hides the home icon in the action bar.
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }
        Intent intent = getIntent();
        engagementResource = intent.getParcelableExtra(ENGAGEMENT);
        // Stays null when the extra is missing, which createEngagement treats as a regular visit.
        speedPass = intent.getParcelableExtra(SPEED_PASS);
        // The handler is created before the restore branch so a pending provider can be
        // rescheduled on it below.
        mMatchMakerHandler = new MatchmakerHandler(this);
        if (savedInstanceState == null) {
            // Fresh start: only the search screen is added here; the server request is made later
            // by startSearching.
            showSearchingFragment();
        } else {
            // Restores every field written by onSaveInstanceState, under the same keys.
            isCurrentlySearching = savedInstanceState.getBoolean(IS_CURRENTLY_SEARCHING);
            hasBeenShownAProvider = savedInstanceState.getBoolean(IS_PROVIDER_SHOWING);
            lastProvider = savedInstanceState.getParcelable(LAST_PROVIDER);
            contactPolicy = savedInstanceState.getString(CONTACT_POLICY);
            initialTime = savedInstanceState.getLong(INITIAL_TIME);
            availableProvider = savedInstanceState.getParcelable(AVAILABLE_PROVIDER);
            availableProviderInfo = savedInstanceState.getParcelable(AVAILABLE_PROVIDER_INFO);
            // Handler messages do not survive recreation, so a provider that arrived but was not
            // yet shown gets a new message for whatever is left of the delay. For example, if 3000
            // ms have passed, it shows after 1000 ms; if 5000 ms have passed, it shows at once.
            if((availableProvider != null) && (availableProviderInfo != null) && (mMatchMakerHandler != null)) {
                mMatchMakerHandler.removeMessages(MESSAGE_PROVIDER_AVAILABLE);
                mMatchMakerHandler.sendEmptyMessageDelayed(MESSAGE_PROVIDER_AVAILABLE, getRemainingTime());
            }
            FragmentManager fm = getSupportFragmentManager();
            // Tags match those used in showSearchingFragment and startPolling.
            searchFragment = (MatchmakerSearchFragment) fm.findFragmentByTag("MatchmakerSearchFragment");
            matchmakerPollingResponderFragment = (MatchmakerPollingResponderFragment) fm.findFragmentByTag("matchmakerPollingResponder");
        }
    }

    /**
     * Runs from MatchmakerHandler once the delay is over and relies on searchFragment being set.
     * Moving the provider into lastProvider lets createEngagement use it, and clearing the pending
     * pair stops onSaveInstanceState from scheduling it again.
     */
    private void showAvailableProvider() {
        searchFragment.showProviderAccepted(availableProvider, availableProviderInfo);
        lastProvider = availableProvider;
        availableProvider = null;
        availableProviderInfo = null;
    }

    /**
     * Factory method to return a intent for this activity
     * @param context The context
     * @param engagementResource The engagement
     * @return The intent
     */
    public static Intent makeIntent(Context context, EngagementResource engagementResource) {
        // Clears the privacy disclaimer on the passed object before packing it; the provider
        // callbacks fill it in later from ProviderInfo. The caller's instance is changed as well.
        Intent intent = new Intent(context, MatchmakerActivity.class);
        engagementResource.setPrivacyDisclaimer(null);
        intent.putExtra(ENGAGEMENT, engagementResource);
        return intent;
    }

    /**
     * Factory method to return a intent for this activity
     * @param context The context
     * @param engagementResource The engagement
     * @param pass The speed pass
     * @return The intent
     */
    public static Intent makeIntent(Context context, EngagementResource engagementResource, SpeedPass pass) {
        // Unlike the two-argument version, this keeps the disclaimer and adds the speed pass,
        // which switches createEngagement to the speed pass path.
        Intent intent = new Intent(context, MatchmakerActivity.class);
        intent.putExtra(ENGAGEMENT, engagementResource);
        intent.putExtra(SPEED_PASS, pass);
        return intent;
    }

    /**
     * Call this to save state prior to destruction
     * @param out The bundle to save or restore from
     */
    @Override
    public void onSaveInstanceState(Bundle out) {
        // The pending provider pair is saved too, so onCreate can reschedule its display;
        // engagementResource and speedPass are not saved because onCreate reads them again from
        // the intent.
        super.onSaveInstanceState(out);
        if (out != null) {
            out.putString(CONTACT_POLICY, contactPolicy);
            out.putParcelable(LAST_PROVIDER, lastProvider);
            out.putBoolean(IS_CURRENTLY_SEARCHING, isCurrentlySearching);
            out.putBoolean(IS_PROVIDER_SHOWING, hasBeenShownAProvider);
            out.putLong(INITIAL_TIME, initialTime);
            out.putParcelable(AVAILABLE_PROVIDER, availableProvider);
            out.putParcelable(AVAILABLE_PROVIDER_INFO, availableProviderInfo);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        Log.d(LOG_TAG, "matchmaker activity back pressed");
        // While a search runs or after a provider was reported, Back opens the cancel confirmation
        // instead of leaving. Confirming cancels the server request and then finishes.
        if (isCurrentlySearching || hasBeenShownAProvider) {
            Log.d(LOG_TAG, "cancel search");
            confirmAndCancel(true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        Log.d(LOG_TAG, "matchmaker activity ondestroy");
        // Stops polling and drops any queued display message, so the handler cannot show a
        // provider on a destroyed activity; onCreate reschedules that display from the bundle if
        // the activity is recreated.
        killPollingTimer();
        hasBeenShownAProvider = false;
        if(mMatchMakerHandler != null) {
            mMatchMakerHandler.removeMessages(MESSAGE_PROVIDER_AVAILABLE);
        }
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        LogUtil.d(LOG_TAG, "onPostResume called");
        getSupportFragmentManager();
        // Only the cost check result is acted on: eligibility data errors open the eligibility
        // dialog, and anything else goes to payment or starts the engagement. A RESULT_OK for any
        // other request code is stored but dropped here.
        if (CHECK_COST_STATUS.equals(activityResult)) {
            LogUtil.d(LOG_TAG, "handling check eligibility result");
            EngagementInfo info = activityResultData.getParcelableExtra(ENGAGEMENT_INFO);
            // Check for eligibility data errors
            if (EligibilityExceptionType.INACCURATE_PRIMARY_SUBSCRIBER_INFO.toString().equals(info.getEligRequestError())
                    || EligibilityExceptionType.INACCURATE_DEPENDENT_SUBSCRIBER_INFO.toString().equals(info.getEligRequestError())) {
                showEligibilityDataErrorDialog(info);
            } else {
                showPaymentOrStartEngagement(info);
            }
        }
        // Cleared after every resume so each result is handled once.
        activityResult = null;
        activityResultData = null;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any successful result is only recorded here; the work is deferred to onPostResume.
        if (resultCode == Activity.RESULT_OK) {
            LogUtil.d(LOG_TAG, "on activity result called");
            activityResult = requestCode;
            activityResultData = data;
        } else if (CHECK_COST_STATUS.equals(requestCode) && (resultCode == Activity.RESULT_CANCELED)) {
            finish();
        }
    }

    /**
     * Returns how much of matchMakerMaxDelay is left, never below zero. With initialTime 10000 and
     * now 11500, elapsed is 1500, so it returns 2500; at now 15000 the raw value is -1000, so it
     * returns 0.
     */
    private long getRemainingTime()
    {
        long remainingTime = 0;
        long timeToWait;
        long elapsedTime;
        long currentTime;

        currentTime = SystemClock.uptimeMillis();
        elapsedTime = currentTime - initialTime;
        remainingTime = matchMakerMaxDelay - elapsedTime;
        timeToWait = (remainingTime < 0) ? 0: remainingTime;
        return timeToWait;
    }

    /**
     * Starts searching for matches
     *
     * @param contactPolicy The contact policy to employ
     */
    public void startSearching(String contactPolicy) {
        // Stores the policy so later restarts (exhausted restart, request gone) reuse it through
        // the no-argument overload.
        this.contactPolicy = contactPolicy;
        startSearching();
    }

    /**
     * Starts searching for matches
     */
    public void startSearching() {
        // Clears the previous provider, replaces any earlier create responder so only one request
        // is in flight, and stamps initialTime so the display delay counts from here. The outcome
        // arrives in onMatchmakerRequestCreated or onMatchmakerRequestCreateError.
        lastProvider = null;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentByTag("matchmakerCreateRequestResponder");
        if (fragment != null) {
            ft.remove(fragment);
        }
        Fragment responderFragment = MatchmakerCreateRequestResponderFragment.newInstance(contactPolicy, engagementResource);
        ft.add(responderFragment, "matchmakerCreateRequestResponder");
        ft.commit();
        initialTime = SystemClock.uptimeMillis();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMatchmakerRequestCreated(String firstAvailSearchStartTm) {
        Log.i(LOG_TAG, "matchmaker request created");
        // Polling starts only once the server has created the request.
        isCurrentlySearching = true;
        engagementResource.setFirstAvailSearchStartTm(firstAvailSearchStartTm);
        startPolling();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMatchmakerRequestCreateError(int statusCode) {
        // Only status 409 gets a dialog; any other failure code shows nothing here and leaves the
        // current screen in place.
        if (statusCode == 409) {
            CustomAlertDialogFragment.showSimpleDialog(this, TASK_EXISTS_DIALOG,
                    getString(R.string.matchmaker_create_error_task_exists));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMatchmakerRequestProviderAvailable(Provider provider, ProviderInfo providerInfo, String providerSearchType, String firstAvailSearchStartTm, String firstAvailSearchEndTm) {
        // Handles a provider that is available straight from the create request. This path does
        // not start polling or set isCurrentlySearching; it tags the result as Available, tracks
        // it and schedules the delayed display.
        Log.d(LOG_TAG, "Provider available - " + provider.fullName());
        engagementResource.setPrivacyDisclaimer(providerInfo.getPrivacyDisclaimer());
        engagementResource.setLegalEntity(providerInfo.getLegalEntity());
        engagementResource.setMatchmakerConversation(false);
        engagementResource.setProviderSearchType(providerSearchType);
        engagementResource.setFirstAvailSearchStartTm(firstAvailSearchStartTm);
        engagementResource.setFirstAvailSearchEndTm(firstAvailSearchEndTm);
        engagementResource.setFirstAvailableSearchResult(FIRST_AVAILABLE_RESULT_AVAILABLE);
        {
            // The block only scopes the tracker local.
            EventTrackerCollection mEventTrackerCollection = MemberAppData.getInstance().getEventTrackerCollection();
            mEventTrackerCollection.trackFirstAvailableSearch(engagementResource);
        }

        // Removing the earlier message keeps at most one display queued, so a second provider
        // reported within the delay replaces the first.
        availableProvider = provider;
        availableProviderInfo = providerInfo;
        hasBeenShownAProvider = true;
        if(mMatchMakerHandler != null) {
            mMatchMakerHandler.removeMessages(MESSAGE_PROVIDER_AVAILABLE);
            mMatchMakerHandler.sendEmptyMessageDelayed(MESSAGE_PROVIDER_AVAILABLE, getRemainingTime());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onProviderAvailable(Provider provider, ProviderInfo providerInfo, String providerSearchType, Long firstAvailProvAskCount, String firstAvailSearchEndTm) {
        // Stops polling first so no more provider events arrive, then follows the same
        // delayed-display path as the create-time case, but tagged Most Available and with the ask
        // count recorded.
        Log.d(LOG_TAG, "Provider available - " + provider.fullName());
        killPollingTimer();
        engagementResource.setPrivacyDisclaimer(providerInfo.getPrivacyDisclaimer());
        engagementResource.setLegalEntity(providerInfo.getLegalEntity());
        engagementResource.setMatchmakerConversation(false);
        engagementResource.setProviderSearchType(providerSearchType);
        engagementResource.setFirstAvailProvAskCount(firstAvailProvAskCount);
        engagementResource.setFirstAvailSearchEndTm(firstAvailSearchEndTm);
        // tag for Most-Available
        engagementResource.setFirstAvailableSearchResult(FIRST_AVAILABLE_RESULT_MOST_AVAILABLE);
        {
            EventTrackerCollection mEventTrackerCollection = MemberAppData.getInstance().getEventTrackerCollection();
            mEventTrackerCollection.trackFirstAvailableSearch(engagementResource);
        }
        availableProvider = provider;
        availableProviderInfo = providerInfo;
        hasBeenShownAProvider = true;
        if(mMatchMakerHandler != null) {
            mMatchMakerHandler.removeMessages(MESSAGE_PROVIDER_AVAILABLE);
            mMatchMakerHandler.sendEmptyMessageDelayed(MESSAGE_PROVIDER_AVAILABLE, getRemainingTime());
        }
    }

    /**
     * Replaces any existing polling responder. The field keeps the new one so killPollingTimer and
     * onMatchmakerProcessPermissionFeedbackRequested can reach it.
     */
    private void startPolling() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentByTag("matchmakerPollingResponder");
        if (fragment != null) {
            ft.remove(fragment);
        }
        matchmakerPollingResponderFragment = MatchmakerPollingResponderFragment.newInstance(engagementResource.getDependent(),
                engagementResource.getOnDemandSpecialty());
        ft.add(matchmakerPollingResponderFragment, "matchmakerPollingResponder");
        ft.commit();
    }

    /**
     * Called only on a fresh start; after recreation the fragment is found again by this tag in
     * onCreate.
     */
    private void showSearchingFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        searchFragment = MatchmakerSearchFragment.newInstance(contactPolicy, engagementResource.getOnDemandSpecialty());
        ft.add(android.R.id.content, searchFragment, "MatchmakerSearchFragment");
        ft.commit();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onProviderListExhausted(Long firstAvailProvAskCount, String firstAvailSearchEndTm) {
        // Records the None Available result and tracks it, stops polling, then lays the exhausted
        // screen over the content. That screen's finish and restart buttons come back through
        // onExhaustedFinishClick and onExhaustedRestartClick.
        engagementResource.setFirstAvailProvAskCount(firstAvailProvAskCount);
        engagementResource.setFirstAvailSearchEndTm(firstAvailSearchEndTm);
        engagementResource.setFirstAvailableSearchResult(FIRST_AVAILABLE_RESULT_NONE_AVAILABLE);
        EventTrackerCollection mEventTrackerCollection = MemberAppData.getInstance().getEventTrackerCollection();
        mEventTrackerCollection.trackFirstAvailableSearch(engagementResource);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        killPollingTimer();
        // Passes whether a provider was reported during this search.
        Fragment fragment = MatchmakerProvidersExhaustedFragment.newInstance(contactPolicy, hasBeenShownAProvider);
        ft.add(android.R.id.content, fragment, "MatchmakerProvidersExhaustedFragment");
        ft.commit();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTicketAcquired() {
        // Only logged; the polling callbacks below it have empty bodies.
        Log.i(LOG_TAG, "ticket acquired");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAwaitingContactPermission(Provider provider, ProviderInfo providerInfo) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onContactingProvider(Provider provider, ProviderInfo providerInfo) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onProviderAccepted(Provider provider, ProviderInfo providerInfo, String providerSearchType, Long firstAvailProvAskCount, String firstAvailSearchEndTm) {
        // Unlike the available paths, an accepted provider is shown at once with no delay. It
        // marks the engagement as a matchmaker conversation and always tags the result Ask Me.
        Log.d(LOG_TAG, "Provider accepted - " + provider.fullName());
        killPollingTimer();
        engagementResource.setPrivacyDisclaimer(providerInfo.getPrivacyDisclaimer());
        engagementResource.setLegalEntity(providerInfo.getLegalEntity());
        engagementResource.setMatchmakerConversation(true);
        engagementResource.setProviderSearchType(providerSearchType);
        engagementResource.setFirstAvailProvAskCount(firstAvailProvAskCount);
        engagementResource.setFirstAvailSearchEndTm(firstAvailSearchEndTm);
        // Always ask me if a conversation began
        engagementResource.setFirstAvailableSearchResult(FIRST_AVAILABLE_RESULT_ASK_ME);
        {
            EventTrackerCollection mEventTrackerCollection = MemberAppData.getInstance().getEventTrackerCollection();
            mEventTrackerCollection.trackFirstAvailableSearch(engagementResource);
        }
        searchFragment.showProviderAccepted(provider, providerInfo);
        hasBeenShownAProvider = true;
        lastProvider = provider;
    }

    /**
     * Cancels the matchmaker request
     *
     * @param bFinishAfterCancel if true, call finish() after we have completed the cancel
     */
    public void cancelSearching(boolean bFinishAfterCancel) {
        // Stops polling and drops any pending provider and its queued message, so nothing is shown
        // after the member cancels; it then tracks the cancel and sends it through a fresh
        // responder. The activity finishes only when onMatchmakerRequestCanceled reports back with
        // the flag set.
        Log.i(LOG_TAG, "canceling matchmaker request");
        killPollingTimer();
        hasBeenShownAProvider = false;
        if(mMatchMakerHandler != null) {
            mMatchMakerHandler.removeMessages(MESSAGE_PROVIDER_AVAILABLE);
        }
        availableProvider = null;
        availableProviderInfo = null;
        EventTrackerCollection mEventTrackerCollection = MemberAppData.getInstance().getEventTrackerCollection();
        mEventTrackerCollection.trackFirstAvailableSearchCancelled();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentByTag("matchmakerCancelRequestResponder");
        if (fragment != null) {
            ft.remove(fragment);
        }
        Fragment responderFragment = MatchmakerCancelRequestResponderFragment.newInstance(
                engagementResource.getDependent(), bFinishAfterCancel);
        ft.add(responderFragment, "matchmakerCancelRequestResponder");
        // commitAllowingStateLoss lets the cancel go through even when it is triggered after state
        // has been saved, for example from a dialog click.
        ft.commitAllowingStateLoss();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMatchmakerRequestCanceled(boolean bFinishAfterCancel) {
        Log.i(LOG_TAG, "matchmaker request canceled");
        // Finishing waits for the server to confirm the cancel, so the request is not left open.
        if (bFinishAfterCancel) {
            finish();
        }
    }

    private void killPollingTimer() {
        // The flag is cleared even when no polling responder exists, so Back stops asking for
        // confirmation.
        isCurrentlySearching = false;
        if (matchmakerPollingResponderFragment != null) {
            matchmakerPollingResponderFragment.killPollingTimer();
        }
    }

    /**
     * Process the provider contact permission response
     *
     * @param bApproved True to continue the contact attempt, false otherwise
     * @param provider  The provider we asked about
     */
    public void processPermissionFeedback(boolean bApproved, Provider provider) {
        // A refusal clears lastProvider so that a later createEngagement is not made for the
        // refused provider. Either answer is sent through a replaced responder, whose success
        // calls onMatchmakerProcessPermissionFeedbackRequested.
        if (!bApproved) {
            lastProvider = null;
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentByTag(
                "matchmakerProcessPermissionFeedbackRequestResponder");
        if (fragment != null) {
            ft.remove(fragment);
        }
        Fragment responderFragment = MatchmakerProcessPermissionFeedbackRequestResponderFragment
                .newInstance(engagementResource.getDependent(), bApproved, provider);
        ft.add(responderFragment, "matchmakerProcessPermissionFeedbackRequestResponder");
        ft.commit();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMatchmakerProcessPermissionFeedbackRequested() {
        Log.i(LOG_TAG, "matchmaker permission feedback requested");
        // Sends a new poll on the current polling responder right after the feedback is stored.
        matchmakerPollingResponderFragment.sendRequest();
    }

    /**
     * creates the appropriate engagement based on whether the visit is a SpeedPass visit or not
     */
    public void createEngagement() {
        // An eligible speed pass creates the engagement from the pass's encrypted engagement id,
        // with results in onSpeedPassEngagementCreated or onSpeedPassEngagementCreatedError.
        // Otherwise a regular engagement is created, with results in onVidyoEngagementCreated or
        // onVidyoEngagementCreatedError. Both use lastProvider.
        if ((speedPass != null) && speedPass.getSpeedPassEligible()) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment responderFragment = fm.findFragmentByTag(CREATE_SPEED_PASS_ENGAGEMENT_RESPONDER_TAG);
            if (responderFragment != null) {
                ft.remove(responderFragment);
            }
            responderFragment = CreateSpeedPassEngagementResponderFragment.newInstance(lastProvider, speedPass.getEngagementId().getEncryptedId(), engagementResource);
            ft.add(responderFragment, CREATE_SPEED_PASS_ENGAGEMENT_RESPONDER_TAG);
            ft.commit();
        } else {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment responderFragment
                    = VidyoEngagementResponderFragment.newInstance(lastProvider, engagementResource);
            ft.add(responderFragment, "VidyoEngagementResponderFragment");
            ft.commit();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSpeedPassEngagementCreated(final EngagementInfo info) {
        // Attaching lastProvider lets onStartVidyoEngagementError name the provider later. Status
        // FAILED shows an error that finishes on OK; PROCESSING starts the cost check, whose
        // result is handled in onPostResume; any other value, null included, goes straight to the
        // eligibility check.
        info.setProvider(lastProvider);

        // if the cost calculation failed, show an error; if it is still processing, check the costs first
        if ((info.getCostCalculationStatus() != null) && info.getCostCalculationStatus().equals("FAILED")) {
            InstallationConfiguration config = MemberAppData.getInstance().getInstallationConfiguration();
            String phoneNumber = config.getCsrPhoneNumber();
            // The message includes the customer service phone number from the installation
            // configuration.
            String msg = getString(R.string.retrieving_costs_error, phoneNumber);

            // show an error and finish the activity
            CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
                @Override
                public void onPositiveClick(int id) {
                    finish();
                }

                @Override
                public void onNegativeClick(int id) {
                }
            };
            CustomAlertDialogFragment.showSimpleDialog(this, ENGAGEMENT_ERROR_DIALOG_TAG, msg, listener);
        } else if (info.getCostCalculationStatus() != null && info.getCostCalculationStatus().equals("PROCESSING")) {
            Intent intent = CostCheckBeforeEngagementActivity.makeIntent(this, info);
            // A cancel from this activity finishes the matchmaker in onActivityResult; RESULT_OK
            // is handled in onPostResume.
            startActivityForResult(intent, CHECK_COST_STATUS);
        } else {
            // Check for eligibility data errors
            if (EligibilityExceptionType.INACCURATE_PRIMARY_SUBSCRIBER_INFO.toString().equals(info.getEligRequestError())
                    || EligibilityExceptionType.INACCURATE_DEPENDENT_SUBSCRIBER_INFO.toString().equals(info.getEligRequestError())) {
                showEligibilityDataErrorDialog(info);
            } else {
                showPaymentOrStartEngagement(info);
            }
        }
    }

    /**
     * Chooses the dependent or primary subscriber text by whether the info has a dependent id.
     * Confirm leads to insurance review and closes this activity; Skip continues to payment or
     * starts the engagement as if there were no error.
     */
    private void showEligibilityDataErrorDialog(final EngagementInfo info) {
        InstallationConfiguration config = MemberAppData.getInstance().getInstallationConfiguration();
        String phoneNumber = config.getCsrPhoneNumber();
        String message;
        if (info.getDependentId() != null) {
            message = getString(R.string.edi_error_dependent_eligibility_info, phoneNumber);
        } else {
            message = getString(R.string.edi_error_eligibility_info, phoneNumber);
        }
        CustomAlertDialogBuilderParams builderParams = new CustomAlertDialogBuilderParams();
        builderParams.buildTwoButtonDialog(Utils.fromHtml(message), R.string.misc_confirm_info, R.string.misc_skip, false);
        CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
            @Override
            public void onPositiveClick(int id) {
                startReviewInsuranceActivity(info);
            }

            @Override
            public void onNegativeClick(int id) {
                showPaymentOrStartEngagement(info);
            }
        };
        CustomAlertDialogFragment.showDialog(this, ELIGIBILITY_INFO_ERROR_DIALOG_TAG, builderParams, listener);
    }

    /**
     * Starts the review insurance activity
     * @param info the engagement info
     */
    private void startReviewInsuranceActivity(final EngagementInfo info) {
        // Passes the speed pass so the review screen has the same context; this activity is
        // finished because the flow continues there.
        Intent intent = ReviewInsuranceActivity.makeIntent(this, speedPass, info, null, true);
        startActivity(intent);
        finish();
    }

    /**
     * Start payment info or the engagement
     * @param info engagement info
     */
    private void showPaymentOrStartEngagement(EngagementInfo info) {
        // The engagement starts directly only when it is free, needs no residency check and has no
        // deferred billing. For example, a zero-cost visit that needs a residency check still goes
        // to the payment screen.
        if (info.isZeroCostEngagement() && !info.isResidencyCheckRequired() && !info.getEnabledDeferredBilling()) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            StartVidyoEngagementResponderFragment responder = StartVidyoEngagementResponderFragment.newInstance(info, true);
            ft.add(responder, "StartVidyoEngagementResponderFragment");
            // Allows state loss because this can run from onPostResume or from a dialog click.
            ft.commitAllowingStateLoss();
        } else {
            // Hides the window before handing off to payment and finishing, so this screen is not
            // seen during the switch.
            setVisible(false);
            Intent intent = PaymentInfoActivity.makeIntent(this, info, null, true, speedPass);
            startActivity(intent);
            finish();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSpeedPassEngagementCreatedError(EngagementInfo info, RestClientErrorReason reason) {
        // Only PROVIDER_OFFLINE is acted on, by showing the visit-ended screen; any other reason
        // leaves the current screen as it is.
        if (reason == RestClientErrorReason.PROVIDER_OFFLINE) {
            Intent intent = new Intent(this, VisitEndedActivity.class);
            intent.putExtra(ENGAGEMENT_INFO, info);
            startActivity(intent);
            finish();
        }
    }

    // ######################## VidyoEngagementCreate Responder Methods

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStartVidyoEngagement(EngagementInfo engagementInfo, AnalyticsData analyticsData) {
        // Track the visit
        EventTrackerCollection eventTrackers = MemberAppData.getInstance().getEventTrackerCollection();
        // The tracker collection and the info are both checked before tracking; navigation happens
        // either way.
        if ((eventTrackers != null) && (engagementInfo != null)) {
            eventTrackers.trackVisit(engagementInfo, analyticsData);
        }
        // The waiting room skips the video only for an eligible speed pass; a null speedPass or an
        // ineligible pass both keep it.
        boolean showVideo = true;
        if (speedPass != null) {
            if (speedPass.getSpeedPassEligible()) {
                showVideo = false;
            } else {
                showVideo = true;
            }
        }
        Intent intent = WaitingRoomActivity.makeIntent(this, engagementInfo, showVideo);
        startActivity(intent);
        finish();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStartVidyoEngagementError(EngagementInfo engagementInfo, RestClientErrorReason reason) {
        // Reasons fall into four groups: expired, invalid disposition, provider or ticket
        // unavailable, and everything else. Each shows a dialog and leaves the activity open.
        if (RestClientErrorReason.ENG_EXPIRED.equals(reason)) {
            // The practice phone number from the appointment extra is used when present and not
            // blank; otherwise the message has no number.
            Appointment appt = getIntent().getParcelableExtra(APPOINTMENT);
            String errorMessage;
            if ((appt != null) && !Utils.isBlank(appt.getPracticePhoneNumber())) {
                errorMessage = getString(R.string.appointment_error_expired_call, appt.getPracticePhoneNumber());
            } else {
                errorMessage = getString(R.string.appointment_error_expired);
            }
            CustomAlertDialogFragment.showSimpleDialog(this, ENGAGEMENT_EXPIRED_DIALOG_TAG,
                    Utils.fromHtml(errorMessage));
        } else if (RestClientErrorReason.ENG_INVALID_DISPOSITION.equals(reason)) {
            // Falls back to the customer service number when there is no usable practice number.
            Appointment appt = getIntent().getParcelableExtra(APPOINTMENT);
            String practicePhoneNumber;
            if ((appt != null) && !Utils.isBlank(appt.getPracticePhoneNumber())) {
                practicePhoneNumber = appt.getPracticePhoneNumber();
            } else {
                practicePhoneNumber
                        = MemberAppData.getInstance().getInstallationConfiguration().getCsrPhoneNumber();
            }
            CustomAlertDialogFragment.showSimpleDialog(this, ENGAGEMENT_INVALID_DISPOSITION_DIALOG_TAG,
                    Utils.fromHtml(getString(R.string.appointment_error_invalid, practicePhoneNumber)));
        } else if (RestClientErrorReason.MATCHMAKER_NO_TICKET_AVAILABLE.equals(reason)
                || RestClientErrorReason.PROVIDER_BUSY.equals(reason)
                || RestClientErrorReason.PROVIDER_NOT_AVAILABLE.equals(reason)
                || RestClientErrorReason.PROVIDER_OFFLINE.equals(reason)
                || RestClientErrorReason.PROVIDER_NOT_LICENSED_FOR_MEMBER_STATE.equals(reason)
                || RestClientErrorReason.WAITING_ROOM_ACCESS_DENIED.equals(reason) ) {
            // Uses the provider stored on the info; on the speed pass path that is the
            // lastProvider set in onSpeedPassEngagementCreated. The OK button has no action, so
            // the member stays on the search screen.
            Provider p = engagementInfo.getProvider();
            String providerName = p.getFirstName() + " " + p.getLastName();
            String msg = getString(R.string.provider_not_available, providerName);
            CustomAlertDialogBuilderParams builderParams = new CustomAlertDialogBuilderParams();
            builderParams.buildOneButtonDialog(Utils.fromHtml(msg), R.string.misc_ok, false);
            CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
                @Override
                public void onPositiveClick(int id) {
                }

                @Override
                public void onNegativeClick(int id) {

                }
            };
            CustomAlertDialogFragment.showDialog(this, ENGAGEMENT_ERROR_DIALOG_TAG, builderParams, listener);
        } else {
            // Any other reason shows the general network error, formatted with the app name.
            String errorMessage = Utils.formatMessage(this, getString(R.string.error_network_other),
                    getResources().getString(R.string.app_name));
            CustomAlertDialogFragment.showSimpleDialog(this, ENGAGEMENT_ERROR_DIALOG_TAG, errorMessage);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onVidyoEngagementCreated(EngagementInfo engagementInfo) {
        // A regular engagement always goes to insurance review next, and this activity closes.
        Intent intent = ReviewInsuranceActivity.makeIntent(this, engagementInfo, null, true);
        startActivity(intent);
        finish();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onVidyoEngagementCreatedError(EngagementInfo info, RestClientErrorReason reason) {
        Log.d(LOG_TAG, "onVidyoEngagementCreatedError - reason = " + reason);
        // A provider that went offline leads to the visit-ended screen, and a lost ticket shows
        // the request-gone screen with a restart option; any other reason is only logged.
        if (reason == RestClientErrorReason.PROVIDER_OFFLINE) {
            Log.e(LOG_TAG, "handling vidyoengagementcreatederror - showing VisitEndedActivity");
            Intent intent = new Intent(this, VisitEndedActivity.class);
            intent.putExtra(ENGAGEMENT_INFO, info);
            startActivity(intent);
            finish();
        } else if (reason == RestClientErrorReason.MATCHMAKER_NO_TICKET_AVAILABLE) {
            Log.e(LOG_TAG, "handling vidyoengagementcreatederror - ticket expired");
            onRequestGone();
        }
    }

    // ############### MatchmakerSearchFragment callbacks

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMatchmakerSearchContinueClick() {
        // Continue on the shown provider creates the engagement for lastProvider.
        createEngagement();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPermissionFeedbackClick(boolean approved, Provider provider) {
        // Passes the member's contact approval for the shown provider on to
        // processPermissionFeedback.
        processPermissionFeedback(approved, provider);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMatchmakerCancelClick() {
        // Asks before cancelling, and finishes once the cancel is confirmed.
        confirmAndCancel(true);
    }

    // ############### MatchmakerProvidersExhaustedFragment callbacks

    /**
     * {@inheritDoc}
     */
    @Override
    public void onExhaustedFinishClick() {
        // Leaves without sending a cancel, since polling was already stopped when providers ran
        // out.
        finish();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onExhaustedRestartClick() {
        // Restarts with the stored contactPolicy and resets the display delay.
        startSearching();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMatchMakerSearchStart(String contactPolicy) {
        // The search fragment supplies the chosen policy when the member starts the search.
        startSearching(contactPolicy);
    }

    @Override
    public void onRequestGone() {
        // Lays the request-gone screen over the content; its restart comes back through
        // onMatchmakerRequestRestart.
        Log.d(LOG_TAG, "on request gone - showing fragment");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = MatchmakerRequestGoneFragment.newInstance();
        ft.add(android.R.id.content, fragment, "MatchmakerRequestGoneFragment");
        ft.commit();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMatchmakerRequestRestart() {
        // Restarts the search with the stored contactPolicy and a new initialTime.
        startSearching();
    }

    // ////////////////////Private helper methods
    private FragmentTransaction getFragmentTransaction(String tag) {
        // Begins a transaction that removes any fragment under the tag and adds itself to the back
        // stack; the transaction is returned without being committed.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        return ft;
    }

    private void confirmAndCancel(final boolean bFinishAfterCancel) {
        // The cancel dialog is then shown under the same tag it was cleared for.
        getFragmentTransaction(VERIFY_CANCEL_TAG);

        CustomAlertDialogBuilderParams builderParams = new CustomAlertDialogBuilderParams();
        // The positive button cancels the search and the negative one goes back to it.
        builderParams.buildTwoButtonDialog(getString(R.string.matchmaker_search_cancel_verify),
                R.string.matchmaker_search_cancel_button, R.string.matchmaker_search_goback_button, true);
        CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {

            @Override
            public void onPositiveClick(int id) {
                // Passes the caller's flag through, so finishing happens only after the server
                // confirms the cancel.
                cancelSearching(bFinishAfterCancel);
            }

            @Override
            public void onNegativeClick(int id) {

            }
        };
        CustomAlertDialogFragment.showDialog(this, VERIFY_CANCEL_TAG, builderParams, listener);
    }

    /**
     * Static, and holding the activity only weakly, so a delayed message still in the queue does
     * not keep a destroyed activity reachable. It is created in onCreate on the main thread, so it
     * binds to that looper and runs showAvailableProvider on the UI thread.
     */
    private static class MatchmakerHandler extends Handler {
        private WeakReference<MatchmakerActivity> mActivity;

        public MatchmakerHandler(MatchmakerActivity activity) {
            mActivity = new WeakReference<MatchmakerActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Does nothing if the activity has already been collected or the message code is not
            // MESSAGE_PROVIDER_AVAILABLE.
            MatchmakerActivity activity=mActivity.get();
            if( (activity != null) && (msg.what == MESSAGE_PROVIDER_AVAILABLE) )
            {
                activity.showAvailableProvider();
            }
        }
    }
}
