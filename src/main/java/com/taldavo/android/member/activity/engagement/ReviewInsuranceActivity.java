/*
 * Runs the step between choosing a practice and starting a video visit: it may show an insurance
 * review screen, fetches the engagement cost, and then routes the user to a cost-check wait
 * screen, an eligibility error dialog, the payment screen, or straight to the waiting room.
 * onCreate reads the intent extras and chooses one of three starts: hand the engagement info on as
 * its own cost info, request the cost, or add ReviewInsuranceFragment. Headless responder
 * fragments do the network work and report back through the listener methods here. The shared
 * engagementInfo field carries the cost info into every later step. A cost-check result is stored
 * in onActivityResult and acted on in onPostResume.
 */
package com.taldavo.android.member.activity.engagement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.healthplan.HealthPlanFragment;
import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;
import com.taldavo.android.member.activity.setup.EDIHealthPlanFeedControlledActivity;
import com.taldavo.android.member.activity.setup.HealthPlanCardImageActivity;
import com.taldavo.android.member.entities.AnalyticsData;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.Subscription;
import com.taldavo.android.member.entities.appointment.Appointment;
import com.taldavo.android.member.entities.billing.EligibilityExceptionType;
import com.taldavo.android.member.entities.engagement.SpeedPass;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.EligibilityRequest;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementCostInfo;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.fragment.GetEngagementCostResponderFragment;
import com.taldavo.android.member.fragment.HealthPlanCardImageResponderFragment;
import com.taldavo.android.member.fragment.MatchmakerCancelRequestResponderFragment;
import com.taldavo.android.member.fragment.StartVidyoEngagementResponderFragment;
import com.taldavo.android.member.fragment.UpdateHealthPlanResponderFragment;
import com.taldavo.android.member.restws.RestClientEnrollmentError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.tracking.EventTrackerCollection;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

/**
 * Show the review insurance fragment and pass the user's choice to responder fragments.
 */
public class ReviewInsuranceActivity extends BaseApplicationFragmentActivity
        implements ReviewInsuranceFragment.ReviewInsuranceListener, HealthPlanCardImageResponderFragment.OnHealthPlanCardImageRetrievedListener,
        UpdateHealthPlanResponderFragment.OnHealthPlanUpdatedListener,
        HealthPlanFragment.OnHealthPlanListener, GetEngagementCostResponderFragment.OnGetEngagementCostListener,
        StartVidyoEngagementResponderFragment.OnStartVidyoEngagementListener, CustomAlertDialogFragment.CustomAlertDialogListener,
        MatchmakerCancelRequestResponderFragment.OnMatchmakerCancelRequestListener {

    /**
     * Request code for the cost-check screen. It is an Integer so that equals can compare it with
     * the nullable activityResult field and with the autoboxed requestCode.
     */
    private static final Integer CHECK_COST_STATUS = 100;                        // reason to check on EngagementCost status again
    private static final String HEALTH_PLAN_CARD_IMAGE_RESPONDER_TAG = "HealthPlanCardImageResponderFragment";
    /**
     * Dialog ids that onPositiveClick compares against; a positive click on either one closes this
     * activity.
     */
    private static final int ENGAGEMENT_EXPIRED_DIALOG = 0;
    private static final int ENGAGEMENT_INVALID_DISPOSITION_DIALOG = 1;
    /**
     * Fragment tags for the simple error dialogs; the same tag is reused for every message of that
     * kind.
     */
    private static final String INSURANCE_ERROR_DIALOG_TAG = "EnrollmentErrorDialog";
    private static final String ENGAGEMENT_ERROR_DIALOG_TAG = "EngagementErrorDialog";
    private static final String ENGAGEMENT_INVALID_DISPOSITION_DIALOG_TAG = "EngagementInvalidDispositionDialog";
    /**
     * Tag for the matchmaker cancel confirmation dialog built in confirmAndCancel.
     */
    private static final String VERIFY_CANCEL_TAG = "verifyCancelTag";

    /**
     * Extra keys shared by both makeIntent overloads and onCreate. ENGAGEMENT_INFO is also used to
     * read the cost-check result and to pass the engagement to VisitEndedActivity.
     */
    private static final String ENGAGEMENT_INFO = "engagementInfo";
    private static final String APPOINTMENT = "appointment";
    private static final String MATCH_MAKER_FLOW = "matchMakerFlow";
    private static final String ELIGIBILITY_INFO_ERROR_DIALOG_TAG = "EligibilityInfoErrorDialog";
    private static final String SPEED_PASS = "speedPass";

    /**
     * The engagement being started; onGetEngagementCost stores the returned cost info into it
     * before any routing.
     */
    private EngagementInfo engagementInfo;
    private Appointment appointment;
    /**
     * Request code of the last RESULT_OK activity result, or null when none is pending;
     * onPostResume consumes and clears it together with activityResultData.
     */
    private Integer activityResult;
    private Intent activityResultData;
    private boolean matchMakerFlow;
    /**
     * Null when the first makeIntent overload was used, and in that case the waiting room video is
     * shown.
     */
    private SpeedPass speedPass;

    /**
     * Create an intent for flows which do not go through the speed pass series of screens.
     *
     * @param context        the context
     * @param engagementInfo engagement info of the practice entered
     * @param appointment    appointment requested
     * @param matchMakerFlow true if the user is arriving at this activity from the matchmaker screen, false if not
     * @return an intent configured with extras
     */
    public static Intent makeIntent(final Context context, final EngagementInfo engagementInfo,
                                    final Appointment appointment, final boolean matchMakerFlow) {
        // The speed pass extra is never set here, so onCreate reads a null speedPass.
        Intent intent = new Intent(context, ReviewInsuranceActivity.class);
        intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
        // The appointment extra is left out when it is null, so getParcelableExtra returns null
        // for it in onCreate.
        if (appointment != null) {
            intent.putExtra(APPOINTMENT, appointment);
        }
        intent.putExtra(MATCH_MAKER_FLOW, matchMakerFlow);
        return intent;
    }

    /**
     * Create an intent for flows which do go through the speed pass series of screens.
     *
     * @param context        the context
     * @param speedPass      states if this user is speed pass eligible given the practice information.
     * @param engagementInfo engagement info of the practice entered
     * @param appointment    appointment requested
     * @param matchMakerFlow true if the user is arriving at this activity from the matchmaker screen, false if not
     * @return an intent configured with extras
     */
    public static Intent makeIntent(final Context context,
                                    final SpeedPass speedPass,
                                    final EngagementInfo engagementInfo,
                                    final Appointment appointment,
                                    final boolean matchMakerFlow) {
        // Same extras as the other overload plus the speed pass, which is put even when it is
        // null.
        Intent intent = new Intent(context, ReviewInsuranceActivity.class);
        intent.putExtra(SPEED_PASS, speedPass);
        intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
        if (appointment != null) {
            intent.putExtra(APPOINTMENT, appointment);
        }
        intent.putExtra(MATCH_MAKER_FLOW, matchMakerFlow);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }
        final MemberAppData memberAppData = MemberAppData.getInstance();
        // Without both a device token and an account key, login is requested and no extras are
        // read, so every field keeps its default.
        if (memberAppData.getDeviceToken() != null && memberAppData.getAccountKey() != null) {
            final Intent intent = getIntent();
            this.engagementInfo = intent.getParcelableExtra(ENGAGEMENT_INFO);
            this.appointment = intent.getParcelableExtra(APPOINTMENT);
            this.matchMakerFlow = intent.getBooleanExtra(MATCH_MAKER_FLOW, false);
            this.speedPass = intent.getParcelableExtra(SPEED_PASS);
            // Each branch runs only on a first creation. On recreation the fragment manager
            // restores fragments that were already added, and no new cost request is sent.
            if (savedInstanceState == null && !memberAppData.getInstallationConfiguration().isShowHealthPlanInfo()) {
                // When the installation hides health plan info, the review screen is skipped and
                // the engagement info itself is passed as the cost info, so routing depends on the
                // cost status it already carries.
                onGetEngagementCost(engagementInfo); // just pass along the original engagement info.
            } else if (savedInstanceState == null && matchMakerFlow && memberAppData.getMemberInfo().isHP()) {
                // Health Plan members in the Match Maker flow skip the review; only matchmaker conversations need the engagement cost checked
                if (engagementInfo.isMatchmakerConversation()) {
                    // Asks the server for the cost; the result arrives in onGetEngagementCost or
                    // onGetEngagementCostError.
                    getEngagementCost();
                } else {
                    onGetEngagementCost(engagementInfo); // just pass along the original engagement info.
                }
            } else if (savedInstanceState == null) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Subscription subscription;
                boolean isDependent;
                Member member = MemberAppData.getInstance().getMemberInfo();
                // A dependent visit reviews the dependent's subscription; otherwise the member's
                // own subscription is shown.
                if (engagementInfo.getDependent() != null) {
                    isDependent = true;
                    subscription = engagementInfo.getDependent().getSubscription();
                } else {
                    isDependent = false;
                    subscription = member.getSubscription();
                }
                ReviewInsuranceFragment fragment = ReviewInsuranceFragment.newInstance(subscription, isDependent, matchMakerFlow);
                // Added to the root content view with no tag; the fragment reports back through
                // the ReviewInsuranceListener methods.
                ft.add(android.R.id.content, fragment);
                ft.commit();
            }
        } else {
            // The false argument is passed as is; the fields stay unset on this path.
            requestLogin(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every successful result is only stored here, and handling waits for onPostResume, when
        // the activity has resumed and can show dialogs and commit fragments.
        if (resultCode == RESULT_OK) {
            LogUtil.d(LOG_TAG, "on activity result called");
            this.activityResult = requestCode;
            this.activityResultData = data;
        } else if (CHECK_COST_STATUS.equals(requestCode) && resultCode == RESULT_CANCELED) {
            finish();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // for now only handle the check costs activity result.
        LogUtil.d(LOG_TAG, "onPostResume called");
        // Only the cost-check request code is acted on; any other stored result is dropped by the
        // clearing below.
        if (CHECK_COST_STATUS.equals(this.activityResult)) {

            LogUtil.d(LOG_TAG, "handling check eligibility result");
            // Reads the engagement info sent back by the cost-check screen, which replaces the
            // field's copy for this routing step.
            EngagementInfo engagement = activityResultData.getParcelableExtra(ENGAGEMENT_INFO);
            // Same eligibility test as in onGetEngagementCost: the request error string is
            // compared with the string form of either inaccurate subscriber info type.
            if (EligibilityExceptionType.INACCURATE_PRIMARY_SUBSCRIBER_INFO.toString().equals(engagement.getEligRequestError())
                    || EligibilityExceptionType.INACCURATE_DEPENDENT_SUBSCRIBER_INFO.toString().equals(engagement.getEligRequestError())) {
                showEligibilityDataErrorDialog(engagement);
            } else {
                showPaymentOrStartEngagement(engagement);
            }
        }
        // handled so clear it
        this.activityResult = null;
        this.activityResultData = null;
    }


    /**
     * Called when the user wants to see health plan information
     *
     * @param healthPlanId ID for the plan in question
     */
    @Override
    public void onHealthPlanInfoClicked(String healthPlanId) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Remove any old responders
        Fragment prev = fragmentManager.findFragmentByTag(HEALTH_PLAN_CARD_IMAGE_RESPONDER_TAG);
        if (prev != null) {
            ft.remove(prev);
        }

        // Create and add a new responder
        HealthPlanCardImageResponderFragment responder = HealthPlanCardImageResponderFragment.newInstance(healthPlanId);
        // Added without a container as a headless fragment; it delivers the image URL to
        // onHealthPlanCardImageRetrieved.
        ft.add(responder, HEALTH_PLAN_CARD_IMAGE_RESPONDER_TAG);
        ft.commit();
    }

    /**
     * Called when the user presses the continue button -- health plan members go straight to the cost check, others update their health plan first.
     *
     * @param originalSubscription the subscription to continue with
     */
    @Override
    public void onReviewInsuranceContinue(Subscription originalSubscription) {
        MemberAppData memberAppData = MemberAppData.getInstance();
        // Members for whom isHP is true have their plan unchanged by Continue, so they go straight
        // to the cost request.
        if (memberAppData.getMemberInfo().isHP()) {
            // plan is unchanged with the "Continue" option. notify parent
            getEngagementCost();
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // Updates the plan for the engagement's dependent when there is one. Success comes
            // back through onHealthPlanUpdated or onHealthPlanNotModified, and failure through the
            // error callbacks below.
            UpdateHealthPlanResponderFragment fragment =
                    UpdateHealthPlanResponderFragment.newInstance(originalSubscription, engagementInfo.getDependent(), true);
            ft.add(fragment, "UpdateHealthPlanResponder");
            ft.commit();
        }
    }

    @Override
    public void onHealthPlanCardImageRetrieved(String imageUrl) {
        LogUtil.d(LOG_TAG, "onHealthPlanCardImageRetrieved Called");
        startActivity(HealthPlanCardImageActivity.makeIntent(this, imageUrl));
    }

    @Override
    public void onHealthPlanUpdated(final Subscription newSubscription) {
        // Both the updated and the not-modified outcomes continue to the cost request; the new
        // subscription is not used here.
        getEngagementCost();
    }

    @Override
    public void onHealthPlanNotModified() {
        getEngagementCost();
    }

    @Override
    public void onHealthPlanUpdatedError(final Subscription newSubscription, final RestClientEnrollmentError error) {
        LogUtil.d(LOG_TAG, "onHealthPlanUpdatedError Called");
        // Only two reasons are handled: a feed-controlled plan opens its own screen, and an
        // enrollment error shows a dialog. Any other reason shows nothing.
        RestClientErrorReason reason = error.getOlcError();
        if (reason == RestClientErrorReason.VALIDATION_HP_FEED_CONTROLLED) {
            Intent intent = new Intent(this, EDIHealthPlanFeedControlledActivity.class);
            startActivity(intent);
        } else if (reason == RestClientErrorReason.VALIDATION_ENROLLMENT_ERROR) {
            // Uses the server message when it is non-empty, otherwise the generic health plan
            // update error text.
            CustomAlertDialogFragment.showSimpleDialog(this, INSURANCE_ERROR_DIALOG_TAG, TextUtils.isEmpty(error.getMessage())
                    ? getString(R.string.health_plan_update_error) : error.getMessage());
        }
    }

    @Override
    public void onHealthPlanUpdatedPerformEligibilityCheck(Subscription newSubscription, EligibilityRequest request) {
        // A request for an eligibility check is answered with the update error dialog, and no cost
        // request is made.
        CustomAlertDialogFragment.showSimpleDialog(this, INSURANCE_ERROR_DIALOG_TAG, R.string.health_plan_update_error);
    }

    @Override
    public void onGetEngagementCost(final EngagementCostInfo costInfo) {
        // Stored first so that the cost-check, payment and start steps all receive the cost info.
        engagementInfo.setEngagementCostInfo(costInfo);
        // Statuses are compared as strings, and a null status falls through to the eligibility
        // checks. For example, "PROCESSING" opens the cost-check screen, while null with no
        // eligibility error leads to the payment or start decision.
        if (costInfo.getCostCalculationStatus() != null && costInfo.getCostCalculationStatus().equals("FAILED")) {
            final InstallationConfiguration config = MemberAppData.getInstance().getInstallationConfiguration();
            final String phoneNumber = config.getCsrPhoneNumber();
            // The installation's CSR phone number is formatted into the error message.
            final String message = getString(R.string.retrieving_costs_error, phoneNumber);

            CustomAlertDialogFragment.showSimpleDialog(this, ENGAGEMENT_ERROR_DIALOG_TAG, message);
        } else if (costInfo.getCostCalculationStatus() != null && costInfo.getCostCalculationStatus().equals("PROCESSING")) {
            Intent intent = CostCheckBeforeEngagementActivity.makeIntent(this, engagementInfo);
            // The result comes back through onActivityResult and is handled in onPostResume.
            startActivityForResult(intent, CHECK_COST_STATUS);
        } else if (EligibilityExceptionType.INACCURATE_PRIMARY_SUBSCRIBER_INFO.toString().equals(engagementInfo.getEligRequestError())
                || EligibilityExceptionType.INACCURATE_DEPENDENT_SUBSCRIBER_INFO.toString().equals(engagementInfo.getEligRequestError())) {
            showEligibilityDataErrorDialog(engagementInfo);
        } else {
            // A practice that is no longer available takes priority over payment; after the user
            // confirms, they are sent back to the practice list.
            if (costInfo.isPracticeNotAvailable()) {
                LogUtil.w(LOG_TAG, "Selected practice is no longer available.  Returning to practices list, refreshed");
                // Return to the practice list with a refresh
                CustomAlertDialogFragment.showSimpleDialog(this, "practiceNotAvailable", R.string.edi_practice_not_available,
                        new CustomAlertDialogFragment.CustomAlertDialogListener() {
                            @Override
                            public void onPositiveClick(int id) {
                                // With FLAG_ACTIVITY_CLEAR_TOP, an existing practice list instance
                                // in the task is brought forward and the activities above it are
                                // closed; this activity then finishes as well.
                                Intent intent = ShowPracticeProvidersActivity.makeIntent(ReviewInsuranceActivity.this, null);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            }

                            @Override
                            public void onNegativeClick(int id) {
                                // do nothing
                            }
                        });
            } else {
                // The normal path: no failure, no pending calculation and no eligibility error.
                showPaymentOrStartEngagement(engagementInfo);
            }
        }
    }

    @Override
    public void onGetEngagementCostError(RestClientErrorReason error) {
        // Only PROVIDER_OFFLINE is handled, by replacing this screen with the visit-ended screen;
        // other reasons leave the user here.
        if (error == RestClientErrorReason.PROVIDER_OFFLINE) {
            // If a provider has gone offline during this process, bring up the Visit Ended screen
            Intent intent = new Intent(this, VisitEndedActivity.class);
            intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onStartVidyoEngagement(final EngagementInfo engagementInfo, final AnalyticsData analyticsData) {
        // notify the event tracking collection that a visit is being initiated.
        final MemberAppData memberAppData = MemberAppData.getInstance();
        final EventTrackerCollection eventTrackers = memberAppData.getEventTrackerCollection();
        // Tracking is skipped when there is no tracker collection or no engagement info, but the
        // waiting room still opens.
        if (eventTrackers != null && engagementInfo != null) {
            eventTrackers.trackVisit(engagementInfo, analyticsData);
        }

        // Launch the waiting room, skipping its video for speed pass eligible users
        boolean showWaitingRoomVideo = true;
        // With no speed pass the video is shown; with a speed pass, eligibility alone decides, and
        // an eligible user skips the video.
        if (speedPass != null) {
            if (speedPass.getSpeedPassEligible()) {
                showWaitingRoomVideo = false;
            } else {
                showWaitingRoomVideo = true;
            }
        }
        Intent intent = WaitingRoomActivity.makeIntent(this, engagementInfo, showWaitingRoomVideo);
        startActivity(intent);
        // Finished so that Back from the waiting room does not return to this screen.
        finish();
    }

    @Override
    public void onStartVidyoEngagementError(final EngagementInfo engagementInfo, @NonNull final RestClientErrorReason error) {
        // The invalid-disposition message shows the appointment's practice phone number when it is
        // present and not blank, otherwise the installation's CSR number.
        if (RestClientErrorReason.ENG_INVALID_DISPOSITION.equals(error)) {
            final Appointment appointment = getIntent().getParcelableExtra(APPOINTMENT);
            final String phoneNumber;
            if (appointment != null && !Utils.isBlank(appointment.getPracticePhoneNumber())) {
                phoneNumber = appointment.getPracticePhoneNumber();
            } else {
                phoneNumber = MemberAppData.getInstance().getInstallationConfiguration().getCsrPhoneNumber();
            }
            final String message = getString(R.string.appointment_error_invalid, phoneNumber);
            CustomAlertDialogFragment.showSimpleDialog(this, ENGAGEMENT_INVALID_DISPOSITION_DIALOG_TAG, Utils.fromHtml(message));
        } else if (RestClientErrorReason.MATCHMAKER_NO_TICKET_AVAILABLE.equals(error)
                || RestClientErrorReason.PROVIDER_BUSY.equals(error)
                || RestClientErrorReason.PROVIDER_NOT_AVAILABLE.equals(error)
                || RestClientErrorReason.PROVIDER_OFFLINE.equals(error)
                || RestClientErrorReason.PROVIDER_NOT_LICENSED_FOR_MEMBER_STATE.equals(error)
                || RestClientErrorReason.WAITING_ROOM_ACCESS_DENIED.equals(error)) {

            // Each listed availability error shows the provider's full name in a one-button
            // dialog, and the user stays on this screen.
            final Provider provider = engagementInfo.getProvider();
            final String providerName = provider.getFirstName() + " " + provider.getLastName();
            final String errorString = getString(R.string.provider_not_available, providerName);
            final CustomAlertDialogBuilderParams dialogParams = new CustomAlertDialogBuilderParams();
            dialogParams.buildOneButtonDialog(Utils.fromHtml(errorString), R.string.misc_ok, false);
            CustomAlertDialogFragment.CustomAlertDialogListener handler = new CustomAlertDialogFragment.CustomAlertDialogListener() {
                @Override
                public void onPositiveClick(int id) {
                    // do nothing - going back to review insurance screen
                }

                @Override
                public void onNegativeClick(int id) {
                    // do nothing since this dialog has no negative button
                }
            };
            CustomAlertDialogFragment.showDialog(this, "provider_not_available", dialogParams, handler);
        } else {
            // Any other error shows the generic network error with the app name formatted in.
            final String genericErrorString =
                    Utils.formatMessage(this, getString(R.string.error_network_other), getResources().getString(R.string.app_name));
            CustomAlertDialogFragment.showSimpleDialog(this, ENGAGEMENT_ERROR_DIALOG_TAG, genericErrorString);
        }
    }

    @Override
    public void onPositiveClick(final int dialogId) {
        // Ids 0 and 1 close the activity; any other id does nothing.
        switch (dialogId) {
            case ENGAGEMENT_EXPIRED_DIALOG:
            case ENGAGEMENT_INVALID_DISPOSITION_DIALOG:
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public void onNegativeClick(final int dialogId) {
        // do nothing
    }

    /**
     * The responder sends the cost request for the current engagementInfo and reports to
     * onGetEngagementCost or onGetEngagementCostError.
     */
    private void getEngagementCost() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment responderFragment = GetEngagementCostResponderFragment.newInstance(engagementInfo);
        ft.add(responderFragment, "GetEngagementCostResponderFragment");

        ft.commit();
    }

    private void showEligibilityDataErrorDialog(final EngagementInfo engagementInfo) {

        final InstallationConfiguration config = MemberAppData.getInstance().getInstallationConfiguration();
        final String phoneNumber = config.getCsrPhoneNumber();
        final String message;
        // A dependent id selects the dependent wording; otherwise the primary subscriber message
        // is used, with the CSR phone number formatted into either one.
        if (engagementInfo.getDependentId() != null) {
            message = getString(R.string.edi_error_dependent_eligibility_info, phoneNumber);
        } else {
            message = getString(R.string.edi_error_eligibility_info, phoneNumber);
        }
        // The HTML message is rendered and then turned back into a plain String for the dialog
        // builder.
        String styledText = Utils.fromHtml(message).toString();

        final CustomAlertDialogBuilderParams dialogArgs = new CustomAlertDialogBuilderParams();
        // Confirm is the positive button and only dismisses the dialog, leaving the user here;
        // Skip is the negative button and continues to payment or start.
        dialogArgs.buildTwoButtonDialog(styledText,
                R.string.misc_confirm_info, R.string.misc_skip, false);
        CustomAlertDialogFragment.CustomAlertDialogListener handler = new CustomAlertDialogFragment.CustomAlertDialogListener() {
            @Override
            public void onPositiveClick(int id) {
                // dismiss dialog
            }

            @Override
            public void onNegativeClick(int id) {
                showPaymentOrStartEngagement(engagementInfo);
            }
        };
        CustomAlertDialogFragment.showDialog(this, ELIGIBILITY_INFO_ERROR_DIALOG_TAG, dialogArgs, handler);

    }

    /**
     * Determine if the payment info screen should be shown or just start the engagement.
     *
     * @param engagementInfo engagement info to start or pay for
     */
    private void showPaymentOrStartEngagement(final EngagementInfo engagementInfo) {
        // Starts directly only when all three hold: zero cost, no residency check and no deferred
        // billing. For example, a zero-cost visit with deferred billing enabled still goes to the
        // payment screen.
        if (engagementInfo.isZeroCostEngagement() && !engagementInfo.isResidencyCheckRequired() && !engagementInfo.getEnabledDeferredBilling()) {
            // if this engagement is zero cost, doesn't require residency check and has no deferred billing, then just start it
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The responder reports to onStartVidyoEngagement or onStartVidyoEngagementError.
            StartVidyoEngagementResponderFragment responder = StartVidyoEngagementResponderFragment.newInstance(engagementInfo, true);
            ft.add(responder, "StartVidyoEngagementResponderFragment");
            // commitAllowingStateLoss does not throw if the state was already saved, which matters
            // because this runs from dialog callbacks and from onPostResume.
            ft.commitAllowingStateLoss();
        } else {
            // this activity is no longer visible
            setVisible(false);
            // The payment screen receives the same engagement, appointment and matchmaker flag,
            // and this activity finishes behind it.
            Intent intent = PaymentInfoActivity.makeIntent(ReviewInsuranceActivity.this, engagementInfo, appointment, matchMakerFlow);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // In the matchmaker flow, Back asks for confirmation before cancelling; otherwise it
        // simply closes the screen.
        if( matchMakerFlow )
            confirmAndCancel();
        else
            finish();
    }

    @Override
    public void onMatchmakerRequestCanceled(boolean bFinishAfterCancel)
    {
        // Finishes whatever the flag says.
        Log.i( LOG_TAG, "matchmaker request canceled" );
        finish();
    }

    // cancel if the user confirms cancel
    private void confirmAndCancel()
    {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // Remove the old dialog if present
        Fragment verifyCancelFragment = getSupportFragmentManager().findFragmentByTag( VERIFY_CANCEL_TAG );
        if ( verifyCancelFragment != null) {
            ft.remove(verifyCancelFragment);
        }

        final CustomAlertDialogBuilderParams dialogArgs = new CustomAlertDialogBuilderParams();
        dialogArgs.buildTwoButtonDialog( getString( R.string.matchmaker_search_cancel_verify ),
                R.string.matchmaker_search_cancel_button, R.string.matchmaker_search_goback_button,
                true);

        // Only the positive, cancel button acts; the go-back button just closes the dialog.
        CustomAlertDialogFragment.CustomAlertDialogListener handler = new CustomAlertDialogFragment.CustomAlertDialogListener() {
            @Override
            public void onPositiveClick(int id) {
                cancelMatchmakerFlow();
            }

            @Override
            public void onNegativeClick(int id) {
                // dismiss dialog, do nothing else.
            }
        };
        CustomAlertDialogFragment.showDialog(this, VERIFY_CANCEL_TAG, dialogArgs, handler);

    }

    private void cancelMatchmakerFlow() {
        // Only a matchmaker conversation needs a cancel request sent; otherwise the screen just
        // closes.
        if (engagementInfo.isMatchmakerConversation()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // Remove any old MatchmakerCancelResponderFragments
            Fragment prev = fragmentManager.findFragmentByTag("matchmakerCancelRequestResponder");
            if (prev != null) {
                ft.remove(prev);
            }
            // Create and add a new MatchmakerCancelRequestResponderFragment
            Fragment responderFragment = MatchmakerCancelRequestResponderFragment.newInstance(engagementInfo.getDependent(), true);
            ft.add(android.R.id.content, responderFragment, "matchmakerCancelRequestResponder");
            ft.commitAllowingStateLoss();
        } else {
            finish();
        }
    }

}
