/*
 * Offers a returning member the chance to start a new visit by reusing details from an earlier
 * one, and routes the result into cost checking, eligibility correction, payment or the video
 * waiting room. onCreate reads the extras and the retained engagement resource, then fills the
 * layout; a member with dependents confirms first, and only then do the two buttons switch to the
 * copy-info and no-thanks actions. The copy-info button adds a headless responder fragment whose
 * callbacks (onSpeedPassEngagementCreated, onEngagementRetrieved, onStartVidyoEngagement and their
 * error variants) pick the next screen. A cost-check result is stored in onActivityResult and
 * acted on in onPostResume, and these two steps share the activityResult and activityResultData
 * fields.
 */
package com.taldavo.android.member.activity.providers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.engagement.CostCheckBeforeEngagementActivity;
import com.taldavo.android.member.activity.engagement.MatchmakerActivity;
import com.taldavo.android.member.activity.engagement.PaymentInfoActivity;
import com.taldavo.android.member.activity.engagement.ReviewInsuranceActivity;
import com.taldavo.android.member.activity.engagement.VisitEndedActivity;
import com.taldavo.android.member.activity.engagement.WaitingRoomActivity;
import com.taldavo.android.member.entities.AnalyticsData;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.appointment.Appointment;
import com.taldavo.android.member.entities.billing.EligibilityExceptionType;
import com.taldavo.android.member.entities.engagement.EngagementResource;
import com.taldavo.android.member.entities.engagement.SpeedPass;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.fragment.CreateSpeedPassEngagementResponderFragment;
import com.taldavo.android.member.fragment.EngagementBuilderResponderFragment;
import com.taldavo.android.member.fragment.StartVidyoEngagementResponderFragment;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.tracking.EventTrackerCollection;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.util.ArrayList;

/**
 * Acts as the listener for the three responder fragments this activity adds, so their network
 * results come back as the callback methods below.
 */
public class SpeedPassActivity extends BaseApplicationFragmentActivity implements CreateSpeedPassEngagementResponderFragment.OnCreateSpeedPassEngagementListener,
        EngagementBuilderResponderFragment.OnEngagementBuilderListener,
        StartVidyoEngagementResponderFragment.OnStartVidyoEngagementListener {
    private static final String APPOINTMENT = "appointment";

    public static final String SPEED_PASS_RESPONDER_TAG = "SpeedPassResponderFragment";

    private static final String ELIGIBILITY_INFO_ERROR_DIALOG_TAG = "EligibilityInfoErrorDialog";

    private static final String ENGAGEMENT_ERROR_DIALOG_TAG = "EngagementErrorDialog";

    private static final String ENGAGEMENT_EXPIRED_DIALOG_TAG = "EngagementExpiredDialog";

    private static final String ENGAGEMENT_INVALID_DISPOSITION_DIALOG_TAG = "EngagementInvalidDispositionDialog";

    public static final String CREATE_SPEED_PASS_ENGAGEMENT_RESPONDER_TAG = "createSpeedPassEngagementResponderFragment";

    public static final String ENGAGEMENT_BUILDER_RESPONDER_TAG = "engagementBuilderResponderFragment";

    /**
     * Result set when the member declines the speed pass; a value of 2 is distinct from RESULT_OK
     * (-1) and RESULT_CANCELED (0), so the caller can tell a decline apart from both.
     */
    public static final int RESULT_CODE_NOT_SPEED_PASS = 2;

    protected static final String DUAL_PANE = "dualPane";
    protected static final String PROVIDER = "provider";
    protected static final String DEPENDENT = "dependent";
    protected static final String ONDEMAND_SPECIALTY = "onDemandSpecialty";
    protected static final String SELECT_PROVIDER = "selectProvider";
    private static final String PRACTICE = "practice";
    protected static final String ENGAGEMENT_INFO = "engagementInfo";



    private Appointment appointment = null;


    public static final int SPEED_PASS_CODE_START_VISIT = 1;

    private static final String SPEED_PASS = "speedPass";



    /**
     * Holds a successful request code and its data between onActivityResult and onPostResume; both
     * are cleared after each resume, so a result is acted on at most once.
     */
    private Integer activityResult;
    private Intent activityResultData;

    /**
     * Request code for CostCheckBeforeEngagementActivity; as an Integer it is compared with
     * equals, which boxes the int request code, so 1000 matches 1000.
     */
    private static final Integer CHECK_COST_STATUS = 1000;

    /**
     * Creates an {@link Intent} to start this {@link Activity}.
     *
     * @param context    the context from which this intent is being created
     * @return an {@link Intent} to start this {@link Activity}
     */
    public static Intent makeIntent(final Context context, final Boolean dualPane, final SpeedPass speedPass, boolean selectProvider, final Provider provider, final OnDemandSpecialty onDemandSpecialty, final Practice practice) {
        // Each extra key written here is read back in onCreate with the same constant, so the keys
        // must stay paired.
        final Intent intent = new Intent(context, SpeedPassActivity.class);
        intent.putExtra(DUAL_PANE, dualPane);
        intent.putExtra(SPEED_PASS, speedPass);
        intent.putExtra(PROVIDER, provider);
        intent.putExtra(ONDEMAND_SPECIALTY, onDemandSpecialty);
        intent.putExtra(SELECT_PROVIDER, selectProvider);
        intent.putExtra(PRACTICE, practice);

        return intent;
    }

    boolean dualPane;
    Provider provider;
    private OnDemandSpecialty onDemandSpecialty;
    boolean isSelectProvider;
    private Practice practice;
    private SpeedPass speedPass;
    /**
     * Survives configuration changes through onRetainCustomNonConfigurationInstance, and is
     * replaced whenever onEngagementRetrieved delivers a new resource.
     */
    private EngagementResource engagementResource;
    /**
     * Set only from the speed pass, so a non-null value also means speedPass is non-null; later
     * code relies on this when it reads the dependent.
     */
    String engagementId;
    boolean wasVisitCancelled;
    boolean wasVisitWaived;
    String dependentName;
    boolean hasDependents;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
            this.getSupportActionBar().setHomeButtonEnabled(true);
        }

        Intent intent = this.getIntent();
        this.dualPane = intent.getBooleanExtra(DUAL_PANE, false);
        this.provider = intent.getParcelableExtra(PROVIDER);
        this.onDemandSpecialty = intent.getParcelableExtra(ONDEMAND_SPECIALTY);
        this.isSelectProvider = intent.getBooleanExtra(SELECT_PROVIDER, false);
        this.practice = intent.getParcelableExtra(PRACTICE);
        this.speedPass = intent.getParcelableExtra(SPEED_PASS);

        // Restores the engagement resource kept across a rotation; on a fresh start this returns
        // null.
        this.engagementResource = (EngagementResource) this.getLastCustomNonConfigurationInstance();

        // Copies the speed pass flags into fields so the click handlers and callbacks can read
        // them without touching the parcel again.
        if (this.speedPass != null){
            this.engagementId = this.speedPass.getEngagementId().getEncryptedId();
            this.wasVisitCancelled = this.speedPass.getEngagementCancelled();
            this.wasVisitWaived = this.speedPass.getEngagementCostWaived();
            this.hasDependents = this.speedPass.getHasDependents();
            if (this.speedPass.getDependent() != null){
                this.dependentName = this.speedPass.getDependent().getFirstName();
            }
        }

        // Without an engagement id, no layout is set and no speed pass is offered.
        if (this.engagementId != null){
            this.setContentView(R.layout.speed_pass_fragment);
            this.setTitle(R.string.speed_pass_title);
            // With dependents, a confirmation step comes first; its Continue button later gets a
            // new label and listener from setSpeedPassCopyInformation, so the same button triggers
            // two different actions in turn.
            if (this.hasDependents){

                String welcomeBackMssg = getString(R.string.welcome_back_text);
                if (this.dependentName != null) {
                    // Names the dependent in the greeting when the earlier visit was for one;
                    // otherwise the generic welcome text stays.
                    welcomeBackMssg = String.format(Utils.getSupportedLocale(this), getString(R.string.welcome_back_dependent_text), this.dependentName);
                }

                final TextView welcomeBackText = (TextView) this.findViewById(R.id.speed_pass_welcome_back);
                welcomeBackText.setText(welcomeBackMssg);
                welcomeBackText.setVisibility(View.VISIBLE);

                final Button continueSpeedPassBtn = (Button) this.findViewById(R.id.continue_speed_pass_button);
                final Button dismissSpeedPassButton = (Button) this.findViewById(R.id.dismiss_speed_pass_button);
                continueSpeedPassBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        welcomeBackText.setVisibility(View.GONE);
                        // Hides the dependent greeting and moves to the copy-info step, which
                        // relabels and rewires both buttons.
                        setSpeedPassCopyInformation();
                    }
                });

                dismissSpeedPassButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Declining here returns RESULT_CODE_NOT_SPEED_PASS, the same result as
                        // the No Thanks button on the next step.
                        SpeedPassActivity.this.setResult(RESULT_CODE_NOT_SPEED_PASS);
                        SpeedPassActivity.this.finish();
                    }
                });
            } else {
                setSpeedPassCopyInformation();
            }
        } else {
            // no engagement ID, so there is nothing to offer a speed pass for
            LogUtil.d(LOG_TAG, "Trying to check for speed pass eligibility on a null engagement");
        }

    }

    /**
     * Shows the "you were here" text and rebinds the continue and dismiss buttons to copy-info and
     * no-thanks. It is reached directly when there are no dependents, or after the member confirms
     * in the dependent step.
     */
    private void setSpeedPassCopyInformation(){

        MemberAppData memAppData = MemberAppData.getInstance();

        // Only members without dependents get the greeting with their own first name here; in the
        // dependent flow the greeting has already been shown and then hidden.
        if (!this.hasDependents){
            final TextView welcomeBackText = (TextView) this.findViewById(R.id.speed_pass_welcome_back);
            String welcomeBackMssg = String.format(Utils.getSupportedLocale(this), getString(R.string.welcome_back_member_text), memAppData.getMemberInfo().getFirstName());
            welcomeBackText.setText(welcomeBackMssg);
            welcomeBackText.setVisibility(View.VISIBLE);
        }

        final TextView youWereHereText = (TextView) this.findViewById(R.id.speed_pass_you_were_here);
        youWereHereText.setVisibility(View.VISIBLE);
        String youWereHere = getString(R.string.you_were_here_text);
        // Uses the dependent's name only when there are dependents and the name is known;
        // otherwise it falls back to the plain text.
        if (this.hasDependents && this.dependentName != null) {
            youWereHere = String.format(Utils.getSupportedLocale(this), getString(R.string.you_were_here_dependent_text), this.dependentName);
        }
        youWereHereText.setText(youWereHere);

        final Button copyInfoButton = (Button) this.findViewById(R.id.continue_speed_pass_button);
        copyInfoButton.setText(getString(R.string.copy_info_text));
        copyInfoButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // code to get new engagement resource.
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Fragment responderFragment;
                // A select-provider flow creates the engagement against the given provider;
                // otherwise an engagement is built for an on-demand specialty. When neither
                // applies (no select-provider flag and no specialty), the tap does nothing.
                if (SpeedPassActivity.this.isSelectProvider){
                    // Any older responder with the same tag is removed in the same transaction
                    // before the new one is added, so only one request of each kind is tied to
                    // that tag.
                    responderFragment = fm.findFragmentByTag(
                            CREATE_SPEED_PASS_ENGAGEMENT_RESPONDER_TAG);
                    if (responderFragment != null) {
                        ft.remove(responderFragment);
                    }
                    responderFragment = CreateSpeedPassEngagementResponderFragment.newInstance(provider, engagementId, engagementResource);
                    ft.add(responderFragment, CREATE_SPEED_PASS_ENGAGEMENT_RESPONDER_TAG);
                    ft.commit();
                } else {
                    LogUtil.d(LOG_TAG, "Start matchmaker from Speed pass");
                    if (SpeedPassActivity.this.onDemandSpecialty != null) {
                        // speedPass is non-null here, because this code is reached only when
                        // engagementId was read from it; the dependent may still be null for the
                        // member's own visit.
                        final Dependent dependent = SpeedPassActivity.this.speedPass.getDependent();
                        ArrayList<String> guestEmails = null;
                        responderFragment = fm.findFragmentByTag(
                                ENGAGEMENT_BUILDER_RESPONDER_TAG);
                        if (responderFragment != null) {
                            ft.remove(responderFragment);
                        }

                        responderFragment = EngagementBuilderResponderFragment
                                .newInstance(onDemandSpecialty, dependent, memAppData.getMemberInfo().getPhoneNumber(), guestEmails);
                        ft.add(responderFragment, ENGAGEMENT_BUILDER_RESPONDER_TAG);
                        ft.commit();
                    }
                }
            }
        });

        // Same dismiss button as in onCreate, now relabelled; it still ends the activity with
        // RESULT_CODE_NOT_SPEED_PASS.
        Button noThanksButton = (Button) this.findViewById(R.id.dismiss_speed_pass_button);
        noThanksButton.setText(getString(R.string.no_thanks_text));
        noThanksButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                SpeedPassActivity.this.setResult(RESULT_CODE_NOT_SPEED_PASS);
                SpeedPassActivity.this.finish();
            }
        });

    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return this.engagementResource;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful result is only recorded here and handled in onPostResume. A cancelled cost
        // check instead ends this activity at once, and other cancelled results are ignored.
        if (resultCode == RESULT_OK) {
            LogUtil.d(LOG_TAG, "on activity result called");
            activityResult = requestCode;
            activityResultData = data;
        } else if (CHECK_COST_STATUS.equals(requestCode)){
            if (resultCode == RESULT_CANCELED) {
                this.finish();
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        LogUtil.d(LOG_TAG, "onPostResume called");
        this.getSupportFragmentManager();
        // Handles the cost-check result after resume, when the dialog and fragment transactions
        // below can run. It uses the same eligibility-error test as onSpeedPassEngagementCreated.
        if (CHECK_COST_STATUS.equals(activityResult)) {
            // we have check costs to bring in our result for EDI request status
            LogUtil.d(LOG_TAG, "handling check eligibility result");
            EngagementInfo engagementInfo = activityResultData.getParcelableExtra(ENGAGEMENT_INFO);
            // need to check if the error was an bad eligibility
            if (EligibilityExceptionType.INACCURATE_PRIMARY_SUBSCRIBER_INFO.toString().equals(engagementInfo.getEligRequestError()) || EligibilityExceptionType.INACCURATE_DEPENDENT_SUBSCRIBER_INFO.toString().equals(engagementInfo.getEligRequestError())) {
                showEligibilityDataErrorDialog(engagementInfo);
            } else {
                // otherwise if it's one of the other costs or no error show payment
                showPaymentOrStartEngagement(engagementInfo);
            }
        }

        // Clears the stored result so a later resume does not handle the same cost check again.
        activityResult = null;
        activityResultData = null;
    }

    /**
     * Picks the next step for a newly created engagement. FAILED cost calculation shows an error
     * dialog, PROCESSING hands off to the cost-check screen for a result, and an inaccurate
     * subscriber error offers correction. Any other case, including a null status with no
     * eligibility error, goes on to payment or a direct start.
     */
    @Override
    public void onSpeedPassEngagementCreated(final EngagementInfo engagementInfo) {

        // Attaches the chosen provider so later screens and the provider-unavailable message can
        // read its name from the engagement info.
        engagementInfo.setProvider(this.provider);
        // The status is compared as a string and checked for null first, so a missing status skips
        // both the FAILED and PROCESSING branches.
        if (engagementInfo.getCostCalculationStatus() != null && engagementInfo.getCostCalculationStatus().equals("FAILED")) {
            final InstallationConfiguration installationConfiguration = MemberAppData.getInstance().getInstallationConfiguration();
            final String csrPhoneNumber = installationConfiguration.getCsrPhoneNumber();
            // The CSR phone number from the installation configuration is put into the message so
            // the member has someone to call; OK closes the activity.
            String messageText = this.getString(R.string.retrieving_costs_error, csrPhoneNumber);
            CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
                @Override
                public void onPositiveClick(int id) {
                    SpeedPassActivity.this.finish();
                }

                @Override
                public void onNegativeClick(int id) {

                }
            };
            CustomAlertDialogFragment.showSimpleDialog(this, ENGAGEMENT_ERROR_DIALOG_TAG, messageText, listener);
        } else if(engagementInfo.getCostCalculationStatus() != null && engagementInfo.getCostCalculationStatus().equals("PROCESSING")) {
            // The cost-check screen's outcome returns through onActivityResult with
            // CHECK_COST_STATUS and is acted on in onPostResume.
            Intent intent = CostCheckBeforeEngagementActivity.makeIntent(this, engagementInfo);

            startActivityForResult(intent, CHECK_COST_STATUS);
        } else if (EligibilityExceptionType.INACCURATE_PRIMARY_SUBSCRIBER_INFO.toString().equals(engagementInfo.getEligRequestError()) || EligibilityExceptionType.INACCURATE_DEPENDENT_SUBSCRIBER_INFO.toString().equals(engagementInfo.getEligRequestError())) {
            showEligibilityDataErrorDialog(engagementInfo);
        } else {
            showPaymentOrStartEngagement(engagementInfo);
        }



    }

    /**
     * Offers to fix insurance details after an inaccurate-subscriber eligibility error. Confirm
     * opens the insurance review, and Skip carries on to payment or start as if there were no
     * error.
     */
    private void showEligibilityDataErrorDialog(final EngagementInfo engagementInfo) {
        final InstallationConfiguration installationConfiguration = MemberAppData.getInstance()
                .getInstallationConfiguration();
        final String csrPhoneNumber = installationConfiguration.getCsrPhoneNumber();
        String messageText;
        // A dependent id on the engagement means the error concerns the dependent, so the message
        // for dependents is used.
        if (engagementInfo.getDependentId() != null) {
            // if this is a dependents eligibility error let them know that on the UI
            messageText = this.getString(R.string.edi_error_dependent_eligibility_info, csrPhoneNumber);
        } else {
            messageText = this.getString(R.string.edi_error_eligibility_info, csrPhoneNumber);
        }
        CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        // Message text is HTML, converted with Utils.fromHtml; the two buttons map to the positive
        // and negative callbacks below.
        params.buildTwoButtonDialog(Utils.fromHtml(messageText), R.string.misc_confirm_info, R.string.misc_skip, false);
        CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
            @Override
            public void onPositiveClick(int id) {
                startReviewInsuranceActivity(engagementInfo);
            }


            @Override
            public void onNegativeClick(int id) {
                showPaymentOrStartEngagement(engagementInfo);
            }
        };
        CustomAlertDialogFragment.showDialog(this, ELIGIBILITY_INFO_ERROR_DIALOG_TAG, params, listener);
    }

    /**
     * Passes the speed pass and whether this is an on-demand visit on to the review screen, then
     * finishes this activity.
     */
    private void startReviewInsuranceActivity(final EngagementInfo engagementInfo) {
        final Intent intent = ReviewInsuranceActivity.makeIntent(this, this.speedPass, engagementInfo, this.appointment, this.onDemandSpecialty != null);
        this.startActivity(intent);
        this.finish();
    }


    /**
     * Only a visit that costs nothing, needs no residency check and has deferred billing off
     * starts straight away. Every other visit goes to the payment screen.
     */
    private void showPaymentOrStartEngagement(EngagementInfo engagementInfo) {
        if(engagementInfo.isZeroCostEngagement() && !engagementInfo.isResidencyCheckRequired() && !engagementInfo.getEnabledDeferredBilling()) {

            FragmentManager fm = this.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // The responder fragment starts the video engagement and reports back through
            // onStartVidyoEngagement or onStartVidyoEngagementError.
            StartVidyoEngagementResponderFragment responder = StartVidyoEngagementResponderFragment.newInstance(engagementInfo, true);
            ft.add(responder, "StartVidyoEngagementResponderFragment");
            // Commits allowing state loss, because this can run from a dialog click or from
            // onPostResume.
            ft.commitAllowingStateLoss();

        } else {
            // Hides this window before handing off to the payment screen and finishing.
            this.setVisible(false);
            final Intent intent = PaymentInfoActivity.makeIntent(this, engagementInfo, this.appointment, this.onDemandSpecialty != null, this.speedPass);
            this.startActivity(intent);
            this.finish();
        }
    }

    @Override
    public void onSpeedPassEngagementCreatedError(final EngagementInfo engagementInfo, final RestClientErrorReason reason) {
        // Only PROVIDER_OFFLINE is handled here, by sending the member to the visit-ended screen;
        // other reasons cause no action in this method.
        if (reason == RestClientErrorReason.PROVIDER_OFFLINE){
            final Intent intent = new Intent(this, VisitEndedActivity.class);
            intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onStartVidyoEngagement(final EngagementInfo engagementInfo, final AnalyticsData visitAnalyticsData) {
        final MemberAppData memberAppData = MemberAppData.getInstance();
        final EventTrackerCollection eventTrackers = memberAppData.getEventTrackerCollection();
        // The visit is tracked only when both the tracker collection and the engagement info
        // exist; the waiting room opens either way.
        if (eventTrackers != null) {
            if (engagementInfo != null) {
                eventTrackers.trackVisit(engagementInfo, visitAnalyticsData);
            }
        }
        final Intent intent = WaitingRoomActivity.makeIntent(this, engagementInfo, false);
        startActivity(intent);
        finish();
    }

    @Override
    public void onStartVidyoEngagementError(final EngagementInfo engagementInfo, final RestClientErrorReason reason) {
        // Maps the failure reason to a dialog. Expired and invalid-disposition errors prefer the
        // practice phone from an "appointment" intent extra, and the availability reasons name the
        // provider. Anything else gets a generic network message with the app name.
        String messageText;
        if (RestClientErrorReason.ENG_EXPIRED.equals(reason)) {
            // Show an error reply saying that we cannot start the visit because it expired
            // If we can, we want to show the message with the practice's phone number so the member can call the practice
            final Appointment appointment = this.getIntent().getParcelableExtra(APPOINTMENT);
            // A missing appointment or a blank practice number gives the expired message without a
            // phone number.
            if (appointment != null && !Utils.isBlank(appointment.getPracticePhoneNumber())) {
                messageText = this.getString(R.string.appointment_error_expired_call, appointment.getPracticePhoneNumber());
            } else {
                messageText = this.getString(R.string.appointment_error_expired);
            }

            CustomAlertDialogFragment.showSimpleDialog(this, ENGAGEMENT_EXPIRED_DIALOG_TAG, Utils.fromHtml(messageText));
        } else if (RestClientErrorReason.ENG_INVALID_DISPOSITION.equals(reason)) {
            // Show an error reply saying that we cannot start the visit because it is in an invalid state
            // If we can, we want to show the message with the practice's phone number so the member can call the practice
            final Appointment appointment = this.getIntent().getParcelableExtra(APPOINTMENT);
            String phoneNumber;
            // Unlike the expired case, this message always carries a number, using the CSR number
            // from the installation configuration when no practice number exists.
            if (appointment != null && !Utils.isBlank(appointment.getPracticePhoneNumber())) {
                phoneNumber = appointment.getPracticePhoneNumber();
            } else {
                final InstallationConfiguration installationConfiguration = MemberAppData.getInstance()
                        .getInstallationConfiguration();
                phoneNumber = installationConfiguration.getCsrPhoneNumber();
            }
            CustomAlertDialogFragment.showSimpleDialog(this, ENGAGEMENT_INVALID_DISPOSITION_DIALOG_TAG,
                    Utils.fromHtml(this.getString(R.string.appointment_error_invalid, phoneNumber)));
        } else if (RestClientErrorReason.MATCHMAKER_NO_TICKET_AVAILABLE.equals(reason)
                || RestClientErrorReason.PROVIDER_BUSY.equals(reason)
                || RestClientErrorReason.PROVIDER_NOT_AVAILABLE.equals(reason)
                || RestClientErrorReason.PROVIDER_OFFLINE.equals(reason)
                || RestClientErrorReason.PROVIDER_NOT_LICENSED_FOR_MEMBER_STATE.equals(reason)
                || RestClientErrorReason.WAITING_ROOM_ACCESS_DENIED.equals(reason)) {

            // Show a message notifying the member that the provider is not available
            final Provider p = engagementInfo.getProvider();
            // Builds the name as first and last name joined by a space, for example "Ana" and
            // "Ruiz" give "Ana Ruiz". It relies on the provider set on the engagement info.
            final String providerName = p.getFirstName() + " " + p.getLastName();
            messageText = this.getString(R.string.provider_not_available, providerName);
            CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
            params.buildOneButtonDialog(Utils.fromHtml(messageText), R.string.misc_ok, false);
            CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
                @Override
                public void onPositiveClick(int id) {
                    // nothing; dialog is cancelled
                }

                @Override
                public void onNegativeClick(int id) {

                }
            };
            CustomAlertDialogFragment.showDialog(this, ENGAGEMENT_ERROR_DIALOG_TAG, params, listener);
        } else {
            // The generic error text is formatted with the app name.
            messageText = Utils.formatMessage(this, this.getString(R.string.error_network_other),
                    this.getResources().getString(R.string.app_name));
            CustomAlertDialogFragment.showSimpleDialog(this, ENGAGEMENT_ERROR_DIALOG_TAG, messageText);
        }
    }


    /**
     * Stores the retrieved engagement resource. Only an on-demand visit with no chosen provider
     * goes on to the matchmaker; otherwise the resource is just kept for later requests.
     */
    @Override
    public void onEngagementRetrieved(EngagementResource engagement) {
        LogUtil.d(LOG_TAG, "onEngagementRetrieved Called");
        this.engagementResource = engagement;
        if (this.provider == null && this.onDemandSpecialty != null){
            // this is from speed pass and we need go to matchmaker
            final Intent intent = MatchmakerActivity.makeIntent(this.getApplicationContext(), this.engagementResource, this.speedPass);
            // CLEAR_TOP clears activities above an existing matchmaker in the back stack, and this
            // activity then finishes itself.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            this.finish();
        }
    }
}
