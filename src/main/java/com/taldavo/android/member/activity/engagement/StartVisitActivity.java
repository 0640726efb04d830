package com.taldavo.android.member.activity.engagement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.CompoundButton;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.activity.healthplan.HealthPlanFragment;
import com.taldavo.android.member.activity.setup.EDIHealthPlanFeedControlledActivity;
import com.taldavo.android.member.activity.setup.HealthPlanCardImageActivity;
import com.taldavo.android.member.entities.Admittance;
import com.taldavo.android.member.entities.AnalyticsData;
import com.taldavo.android.member.entities.IVREngagement.IVREngagementInfo;
import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.Subscription;
import com.taldavo.android.member.entities.appointment.Appointment;
import com.taldavo.android.member.entities.billing.EligibilityExceptionType;
import com.taldavo.android.member.entities.engagement.Allergies;
import com.taldavo.android.member.entities.engagement.Conditions;
import com.taldavo.android.member.entities.engagement.DocumentRecord;
import com.taldavo.android.member.entities.engagement.EngagementResource;
import com.taldavo.android.member.entities.engagement.Medication;
import com.taldavo.android.member.entities.engagement.Medications;
import com.taldavo.android.member.entities.engagement.Topic;
import com.taldavo.android.member.entities.engagement.Vitals;
import com.taldavo.android.member.entities.healthSummary.HealthSummaryResponse;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.member.Dependents;
import com.taldavo.android.member.entities.member.EligibilityRequest;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.pharmacies.Pharmacy;
import com.taldavo.android.member.entities.providers.MobileAvailability;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.fragment.DependentHealthSummaryResponderFragment;
import com.taldavo.android.member.fragment.EngagementBuilderResponderFragment;
import com.taldavo.android.member.fragment.HealthPlanCardImageResponderFragment;
import com.taldavo.android.member.fragment.HealthSummaryResponderFragment;
import com.taldavo.android.member.fragment.IVREngagementResponderFragment;
import com.taldavo.android.member.fragment.MedicationsResponderFragment;
import com.taldavo.android.member.fragment.StartIVREngagementResponderFragment;
import com.taldavo.android.member.fragment.StartVidyoEngagementResponderFragment;
import com.taldavo.android.member.fragment.UpdateHealthPlanResponderFragment;
import com.taldavo.android.member.fragment.UpdateMemberHealthHistoryResponderFragment;
import com.taldavo.android.member.fragment.UpdateMemberMedicationsResponderFragment;
import com.taldavo.android.member.fragment.UpdateMemberVitalsResponderFragment;
import com.taldavo.android.member.fragment.UploadDocumentResponderFragment;
import com.taldavo.android.member.fragment.VidyoEngagementResponderFragment;
import com.taldavo.android.member.fragment.VidyoEngagementUpdateResponderFragment;
import com.taldavo.android.member.location.FetchAddressResponderFragment;
import com.taldavo.android.member.restws.RestClientEnrollmentError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.tracking.EventTrackerCollection;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.CustomAlertDialogFragment.CustomAlertDialogListener;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class StartVisitActivity extends BaseApplicationFragmentActivity
    implements GetStartedFragment.GetStartedListener, FetchAddressResponderFragment.FetchAddressListener,
    EngagementBuilderResponderFragment.OnEngagementBuilderListener,
    YourVisitFragment.YourVisitListener, HealthSummaryListener,
    UpdateMemberHealthHistoryResponderFragment.OnMemberHealthHistoryUpdatedListener,
    MedicalHistoryFragment.MedicalHistoryListener, MedicationsFragment.MedicationsListener,
    VitalsFragment.VitalsListener, MedicationsResponderFragment.OnMedicationsRetrievedListener,
    UpdateMemberMedicationsResponderFragment.OnMemberMedicationsUpdatedListener,
    DependentHealthSummaryResponderFragment.OnDependentHealthSummaryUpdatedListener,
    HealthSummaryResponderFragment.OnHealthSummaryUpdatedListener, ReviewInsuranceFragment.ReviewInsuranceListener,
    HealthPlanCardImageResponderFragment.OnHealthPlanCardImageRetrievedListener,
    UpdateHealthPlanResponderFragment.OnHealthPlanUpdatedListener, HealthPlanFragment.OnHealthPlanListener,
    IVREngagementResponderFragment.OnIVREngagementCreatedListener,
    StartIVREngagementResponderFragment.OnIVREngagementStartedListener,
    VidyoEngagementResponderFragment.OnVidyoEngagementCreatedListener,
    StartVidyoEngagementResponderFragment.OnStartVidyoEngagementListener,
    VidyoEngagementUpdateResponderFragment.OnVidyoEngagementUpdatedListener,
    UpdateMemberVitalsResponderFragment.OnMemberVitalsUpdatedListener,
    CustomAlertDialogFragment.CustomAlertDialogListener, UploadDocumentResponderFragment.UploadAttachmentListener {

    // Request code for CostCheckBeforeEngagementActivity. It is boxed as an Integer so that
    // equals() works both with the int requestCode, which is autoboxed, and with the nullable
    // activityResult field.
    private static final Integer CHECK_COST_STATUS = 1000;
    // Request code for MedicationsListActivity; an OK result carries the chosen medication under
    // the MEDICATION key.
    private static final Integer MEDICATIONS_LIST_RESULT = 1010;

    // Intent extra keys. The makeIntent overloads and onCreate must use the same strings, or
    // onCreate reads null or false defaults.
    private static final String ONDEMAND_SPECIALTY = "onDemandSpecialty";
    private static final String PROVIDER = "provider";
    private static final String ENGAGEMENT_INFO = "engagementInfo";
    private static final String IVR_ENGAGEMENT_INFO = "ivrEngagementInfo";
    private static final String DEPENDENTS = "dependents";
    private static final String APPOINTMENT = "appointment";
    private static final String OTHER_PROVIDERS_AVAILABLE = "otherProvidersAvailable";
    private static final String SHOW_FIRST_AVAILABLE = "showFirstAvailable";
    private static final String SPEED_PASS_OFFERED = "speedPassOffered";
    // Tag for the health plan card image responder, so that a previous instance can be found and
    // removed before a new fetch.
    private static final String HEALTH_PLAN_CARD_IMAGE_RESPONDER_TAG = "HealthPlanCardImageResponderFragment";
    // Tags for the alert dialogs shown by this activity; a tag identifies the dialog inside the
    // fragment manager.
    private static final String ELIGIBILITY_INFO_ERROR_DIALOG_TAG = "EligibilityInfoErrorDialog";
    private static final String ENGAGEMENT_EXPIRED_DIALOG_TAG = "EngagementExpiredDialog";
    private static final String ENGAGEMENT_INVALID_DISPOSITION_DIALOG_TAG = "EngagementInvalidDispositionDialog";
    private static final String ENGAGEMENT_ERROR_DIALOG_TAG = "EngagementErrorDialog";
    private static final String MEDICATIONS_NOT_FOUND_DIALOG = "MedicationsNotFoundDialogTag";
    private static final String MEDICATION = "medication";
    private static final String INSURANCE_ERROR_DIALOG_TAG = "EnrollmentErrorDialog";

    // Dialog ids given to CustomAlertDialogFragment.newInstance; onPositiveClick switches on them
    // to decide whether to finish the activity.
    private static final int ENGAGEMENT_EXPIRED_DIALOG = 0;
    private static final int ENGAGEMENT_INVALID_DISPOSITION_DIALOG = 1;
    // Extra key for the id of the engagement a transferred visit comes from; only the transfer
    // overload of makeIntent sets it.
    private static final String TRANSFER_FROM_ENGAGEMENT_ID = "transferFromEngagementId";

    private static final String HEALTH_SUMMARY_UNCHECKED_DIALOG_TAG = "HealthSummaryUncheckedDialog";

    protected static final String LOG_TAG = StartVisitActivity.class.getName();

    // When this is non-null the flow takes the specialty path: the engagement is built from the
    // specialty, and after vitals the flow goes to matchmaking instead of creating an engagement
    // for a provider.
    private OnDemandSpecialty onDemandSpecialty;
    // Specialty intents put no provider extra, so this can be null; the specialty path leaves
    // through startMatchmaker before createOrUpdateEngagement reads it.
    private Provider provider;
    // Non-null only for appointment intents; it makes createOrUpdateEngagement update the existing
    // engagement instead of creating one, and it is passed on to payment and insurance screens.
    private Appointment appointment;
    private Identity transferFromEngagementId;
    // The engagement under construction. It is null until onEngagementRetrieved accepts a built
    // engagement. Every later screen callback reads or writes it, so those callbacks depend on it
    // having been set first.
    private EngagementResource engagementResource;
    // Request code of a pending OK result, stored by onActivityResult and consumed and reset to
    // null by onPostResume.
    private Integer activityResult;
    // Intent returned with the pending result in activityResult; it is cleared together with that
    // field.
    private Intent activityResultData;
    private boolean otherProvidersAvailable;
    private boolean speedPassOffered;

    // Provider intent for the signed-in member only: the dependents list holds just the member,
    // adding dependents is turned off, and no showFirstAvailable extra is set, so onCreate reads
    // false.
    public static Intent makeIntent(final Context context, final Provider provider,
                                    final boolean otherProvidersAvailable,
                                    final boolean speedPassOffered) {
        final MemberAppData memberAppData = MemberAppData.getInstance();
        final Intent intent = new Intent(context, StartVisitActivity.class);
        intent.putExtra(PROVIDER, provider);
        final Dependents dependents = new Dependents();
        dependents.setCanAddDependents(false);
        final Dependent member = new Dependent(memberAppData.getMemberInfo());
        dependents.setMember(member);
        intent.putExtra(DEPENDENTS, dependents);
        intent.putExtra(OTHER_PROVIDERS_AVAILABLE, otherProvidersAvailable);
        intent.putExtra(SPEED_PASS_OFFERED, speedPassOffered);
        return intent;
    }

    // Like the member-only provider overload, except that a caller's dependents list is used when
    // given; null falls back to a list holding only the signed-in member, with adding turned off.
    public static Intent makeIntent(final Context context, final Provider provider,
        final Dependents dependents, final boolean otherProvidersAvailable, final boolean speedPassOffered) {
        final Intent intent = new Intent(context, StartVisitActivity.class);
        intent.putExtra(PROVIDER, provider);
        intent.putExtra(OTHER_PROVIDERS_AVAILABLE, otherProvidersAvailable);
        if (dependents != null) {
            intent.putExtra(DEPENDENTS, dependents);
        } else {
            final Dependents memberOnly = new Dependents();
            memberOnly.setCanAddDependents(false);
            final MemberAppData memberAppData = MemberAppData.getInstance();
            final Dependent member = new Dependent(memberAppData.getMemberInfo());
            memberOnly.setMember(member);
            intent.putExtra(DEPENDENTS, memberOnly);
        }
        intent.putExtra(SPEED_PASS_OFFERED, speedPassOffered);
        return intent;
    }

    // Specialty intent. OTHER_PROVIDERS_AVAILABLE is fixed at false and no speed-pass or
    // showFirstAvailable extras are set, so onCreate reads both as false.
    public static Intent makeIntent(final Context context, final OnDemandSpecialty onDemandSpecialty,
                                    final Dependents dependents) {
        final Intent intent = new Intent(context, StartVisitActivity.class);
        intent.putExtra(ONDEMAND_SPECIALTY, onDemandSpecialty);
        intent.putExtra(OTHER_PROVIDERS_AVAILABLE, false);
        if (dependents != null) {
            intent.putExtra(DEPENDENTS, dependents);
        } else {
            final Dependents memberOnly = new Dependents();
            memberOnly.setCanAddDependents(false);
            final MemberAppData memberAppData = MemberAppData.getInstance();
            final Dependent member = new Dependent(memberAppData.getMemberInfo());
            memberOnly.setMember(member);
            intent.putExtra(DEPENDENTS, memberOnly);
        }
        return intent;
    }

    // Specialty intent that also carries showFirstAvailable and speedPassOffered; a null
    // dependents list falls back to the member-only list.
    public static Intent makeIntent(final Context context, final OnDemandSpecialty onDemandSpecialty,
                                    final Dependents dependents, final boolean showFirstAvailable,
                                    final boolean speedPassOffered) {
        final Intent intent = new Intent(context, StartVisitActivity.class);
        intent.putExtra(ONDEMAND_SPECIALTY, onDemandSpecialty);
        intent.putExtra(OTHER_PROVIDERS_AVAILABLE, false);
        intent.putExtra(SHOW_FIRST_AVAILABLE, showFirstAvailable);
        if (dependents != null) {
            intent.putExtra(DEPENDENTS, dependents);
        } else {
            final Dependents memberOnly = new Dependents();
            memberOnly.setCanAddDependents(false);
            final MemberAppData memberAppData = MemberAppData.getInstance();
            final Dependent member = new Dependent(memberAppData.getMemberInfo());
            memberOnly.setMember(member);
            intent.putExtra(DEPENDENTS, memberOnly);
        }
        intent.putExtra(SPEED_PASS_OFFERED, speedPassOffered);
        return intent;
    }

    // Appointment intent. The provider is taken from the appointment. The appointment's dependent,
    // when present, becomes the only existing entry in the dependents list; otherwise the list
    // holds the signed-in member. Adding dependents is always turned off.
    public static Intent makeIntent(final Context context, final Appointment appointment) {
        final MemberAppData memberAppData = MemberAppData.getInstance();
        final Intent intent = new Intent(context, StartVisitActivity.class);
        intent.putExtra(APPOINTMENT, appointment);
        intent.putExtra(PROVIDER, appointment.getProvider());
        intent.putExtra(OTHER_PROVIDERS_AVAILABLE, false);
        final Dependents dependents = new Dependents();
        dependents.setCanAddDependents(false);
        if (appointment != null && appointment.getDependent() != null) {
            final List<Dependent> dependentList = new ArrayList<Dependent>();
            dependentList.add(appointment.getDependent());
            dependents.setExisting(dependentList);
        } else {
            final Dependent member = new Dependent(memberAppData.getMemberInfo());
            dependents.setMember(member);
        }
        intent.putExtra(DEPENDENTS, dependents);
        return intent;
    }



    // Transfer intent: a new visit with the given provider that carries the id of the engagement
    // being transferred from. A non-null dependent becomes the only existing entry; otherwise the
    // member is used.
    public static Intent makeIntent(final Context context, final Provider provider, final Identity transferFromEngagementId, final Dependent dependent) {

        final MemberAppData memberAppData = MemberAppData.getInstance();
        final Intent intent = new Intent(context, StartVisitActivity.class);
        intent.putExtra(PROVIDER, provider);
        intent.putExtra(OTHER_PROVIDERS_AVAILABLE, false);
        final Dependents dependents = new Dependents();
        dependents.setCanAddDependents(false);
            if (dependent != null) {
                final List<Dependent> dependentList = new ArrayList<Dependent>();
                dependentList.add(dependent);
                dependents.setExisting(dependentList);
            } else {
                final Dependent member = new Dependent(memberAppData.getMemberInfo());
                dependents.setMember(member);
            }
        intent.putExtra(DEPENDENTS, dependents);
        intent.putExtra(TRANSFER_FROM_ENGAGEMENT_ID, transferFromEngagementId);
        return intent;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the home icon in the action bar, when there is one.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        final MemberAppData memberAppData = MemberAppData.getInstance();
        // Without a device token and account key the user is sent to log in, and none of the
        // fields are read, so they stay null.
        if (memberAppData.getDeviceToken() == null || memberAppData.getAccountKey() == null) {
            requestLogin(false);
        } else {
            final Intent intent = getIntent();
            // Extras the chosen makeIntent overload did not set come back as null, or as false for
            // the booleans.
            provider = intent.getParcelableExtra(PROVIDER);
            onDemandSpecialty = intent.getParcelableExtra(ONDEMAND_SPECIALTY);
            final Dependents dependents = intent.getParcelableExtra(DEPENDENTS);
            appointment = intent.getParcelableExtra(APPOINTMENT);
            transferFromEngagementId = intent.getParcelableExtra(TRANSFER_FROM_ENGAGEMENT_ID);
            otherProvidersAvailable = intent.getBooleanExtra(OTHER_PROVIDERS_AVAILABLE, false);
            final boolean showFirstAvailable = intent.getBooleanExtra(SHOW_FIRST_AVAILABLE, false);
            speedPassOffered = intent.getBooleanExtra(SPEED_PASS_OFFERED, false);

            // Screens are added only on first creation. On recreation the fragment manager
            // restores GetStartedFragment and the address responder itself, and adding them again
            // would attach duplicates.
            if (savedInstanceState == null) {
                final FragmentManager fm = getSupportFragmentManager();
                final FragmentTransaction ft = fm.beginTransaction();

                final Fragment fragment = GetStartedFragment.newInstance(provider, onDemandSpecialty,
                    dependents, showFirstAvailable);
                ft.add(android.R.id.content, fragment);

                // Headless fragment with no view, added by tag. Its completion callback,
                // onFetchAddressDone, does nothing here.
                final Fragment fetchLocationFragment = new FetchAddressResponderFragment();
                ft.add(fetchLocationFragment, "fetchLocationFragment");

                ft.commit();
            }

            // Picks up the engagement handed over by onRetainCustomNonConfigurationInstance of the
            // previous instance. This is null on a fresh start and after the process is recreated,
            // because the handover survives only configuration changes.
            engagementResource = (EngagementResource)getLastCustomNonConfigurationInstance();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return engagementResource;
    }

    /*
     * Records any activity results that may have occurred. If there are any, the results
     * are handled in onPostResume.
     *
     * @see android.support.v4.app.FragmentActivity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // OK results are only recorded here, because fragment transactions and dialogs are
        // committed in onPostResume, after the fragment state has been restored. Only the last OK
        // result before a resume is kept.
        if (resultCode == Activity.RESULT_OK) {
            LogUtil.d(LOG_TAG, "on activity result called");
            activityResult = requestCode;
            activityResultData = data;
        } else if (CHECK_COST_STATUS.equals(requestCode) && resultCode == Activity.RESULT_CANCELED) {
            finish();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        LogUtil.d(LOG_TAG, "onPostResume called");

        final FragmentManager fm = getSupportFragmentManager();
        if (CHECK_COST_STATUS.equals(activityResult)) {
            LogUtil.d(LOG_TAG, "handling check eligibility result");
            // The cost check activity returns the updated EngagementInfo under ENGAGEMENT_INFO,
            // and it takes the same eligibility branch as onVidyoEngagementCreated.
            final EngagementInfo eInfo = activityResultData.getParcelableExtra(ENGAGEMENT_INFO);

            if (EligibilityExceptionType.INACCURATE_PRIMARY_SUBSCRIBER_INFO.toString().equals(eInfo.getEligRequestError())
                    || EligibilityExceptionType.INACCURATE_DEPENDENT_SUBSCRIBER_INFO.toString().equals(eInfo.getEligRequestError())) {
                showEligibilityDataErrorDialog(eInfo);
            } else {
                showPaymentOrStartEngagement(eInfo);
            }
        } else if (MEDICATIONS_LIST_RESULT.equals(activityResult)) {
            LogUtil.d(LOG_TAG, "handling medications list result");
            // Assumes MedicationsFragment is still the visible content, since the medication list
            // was opened from that screen through onMedicationsRetrieved.
            final MedicationsFragment fragment = (MedicationsFragment)fm.findFragmentById(android.R.id.content);
            final Medication m = activityResultData.getParcelableExtra(MEDICATION);
            fragment.addMedication(m);
        }

        // Cleared so that a later resume does not replay the same result.
        activityResult = null;
        activityResultData = null;
    }

    @Override
    public void onFetchAddressDone() {
        // do nothing
    }

    /* GetStartedFragment.GetStartedListener methods */

    @Override
    public void onHealthPlanInfoClicked(final String healthPlanId) {
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();

        // Any earlier responder with the same tag is removed in the same transaction, so one
        // responder stays attached per tag and each click starts a new fetch.
        final Fragment prev = fm.findFragmentByTag(HEALTH_PLAN_CARD_IMAGE_RESPONDER_TAG);
        if (prev != null) {
            ft.remove(prev);
        }

        final HealthPlanCardImageResponderFragment responder = HealthPlanCardImageResponderFragment
            .newInstance(healthPlanId);
        ft.add(responder, HEALTH_PLAN_CARD_IMAGE_RESPONDER_TAG);
        ft.commit();
    }

    @Override
    public void onGetStartedContinue(final Dependent dependent, final String phoneNumber,
                                     final ArrayList<String> guestEmails) {
        if (dependent != null) {
            LogUtil.d(LOG_TAG, "onGetStartedContinue Called for dependent");
        } else {
            LogUtil.d(LOG_TAG, "onGetStartedContinue Called");
        }
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();

        final EngagementBuilderResponderFragment fragment;
        // A specialty builds the engagement from the specialty alone. Otherwise the provider, the
        // transfer id (which may be null) and otherProvidersAvailable from the intent are used.
        if (onDemandSpecialty != null) {
            fragment = EngagementBuilderResponderFragment.newInstance(onDemandSpecialty, dependent, phoneNumber,
                guestEmails);
        } else {
            fragment = EngagementBuilderResponderFragment
                .newInstance(provider, dependent, transferFromEngagementId, phoneNumber, otherProvidersAvailable,
                    guestEmails);
        }
        ft.add(fragment, "EngagementBuilderResponderTag");
        ft.commit();
    }

    /* EngagementBuilderResponderFragment.OnEngagementBuilderListener methods */

    @Override
    public void onEngagementRetrieved(final EngagementResource engagement) {
        LogUtil.d(LOG_TAG, "onEngagementRetrieved Called");
        // first check if the request was blocked/warned
        final Admittance admittance = engagement.getAdmittance();
        // A "noRelationship" or "other" block reason, or a "poolConstrained" warning, stops the
        // flow with a dialog. The warning reuses the "other" message, and the user stays on the
        // get-started screen.
        if (admittance != null && "noRelationship".equals(admittance.getBlockReason())) {
            CustomAlertDialogFragment.showSimpleDialog(this, "error_block_no_relationship",
                R.string.providerDetails_block_noRelationship);
        } else if ((admittance != null) && "other".equals(admittance.getBlockReason())) {
            CustomAlertDialogFragment.showSimpleDialog(this, "error_block_other",
                R.string.providerDetails_block_other);
        } else if ((admittance != null) && "poolConstrained".equals(admittance.getWarning())) {
            CustomAlertDialogFragment.showSimpleDialog(this, "error_block_poolConstrained",
                R.string.providerDetails_block_other);
        } else {
            engagementResource = engagement;
            // The speed-pass flag comes from the intent and is stored on the engagement so that
            // later steps receive it along with the rest.
            engagementResource.setSpeedPassOffered(speedPassOffered);
            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();

            setTitle(R.string.your_visit_title);
            // The health summary option goes on the last health screen shown. It is true here only
            // when all four sections are disabled, making this screen the last one; if any section
            // is enabled, that later screen shows the option instead.
            final boolean showHealthSummary = !engagementResource.isAllergiesEnabled()
                && !engagementResource.isConditionsEnabled() && !engagementResource.isMedicationsEnabled()
                && !engagementResource.isVitalsEnabled();
            final YourVisitFragment fragment = YourVisitFragment.newInstance(engagementResource,
                                                                             provider,
                                                                             onDemandSpecialty,
                                                                             showHealthSummary);

            // The tag lets getYourVisitFragment find this screen for upload callbacks. The back
            // stack entry lets Back return to the get-started screen.
            ft.replace(android.R.id.content, fragment, YourVisitFragment.TAG);
            ft.addToBackStack(null);

            ft.commit();
        }
    }

    /* YourVisitFragment.YourVisitListener methods */

    @SuppressWarnings("squid:MethodCyclomaticComplexity")
    @Override
    public void onYourVisitContinue(final Pharmacy pharmacy, final List<Topic> topics, final String otherTopic,
                final ArrayList<String> triageAnswers,
                final Boolean shareHealthSummary,
                final Boolean emailSummary,
                final String feedbackAnswer) {
        LogUtil.d(LOG_TAG, "onYourVisitContinue Called");
        engagementResource.setPharmacy(pharmacy);
        engagementResource.setTopics(topics);
        engagementResource.setOtherTopic(otherTopic);
        engagementResource.setFeedbackAnswer(feedbackAnswer);
        engagementResource.setTriageAnswers(triageAnswers);
        // A null Boolean means the screen did not offer that choice, so any value set earlier is
        // kept.
        if (shareHealthSummary != null) {
            engagementResource.setShareHealthSummary(shareHealthSummary);
        }
        if (emailSummary != null) {
            engagementResource.setEmailSummary(emailSummary);
        }

        final FragmentManager fm = getSupportFragmentManager();
        showNextAfterYourVisit(fm);
    }

    /* HealthSummaryListener method */

    @Override
    public void requestHealthSummary() {
        final MemberAppData memberAppData = MemberAppData.getInstance();
        final String accountKey = memberAppData.getAccountKey();
        final String dependentId = engagementResource.getDependentId();
        // Without an account key nothing is requested and no result callback follows.
        if (accountKey != null) {
            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();

            final Fragment responder;
            // An empty or null dependent id means the member, so the member summary endpoint is
            // used.
            if (TextUtils.isEmpty(dependentId)) {
                responder = HealthSummaryResponderFragment.newInstance(accountKey);
            } else {
                responder = DependentHealthSummaryResponderFragment.newInstance(accountKey, dependentId);
            }
            ft.add(responder, "HealthSummaryResponderFragment");
            ft.commit();
        }
    }

    /* HealthSummaryResponderFragment.OnHealthSummaryUpdatedListener method */

    @Override
    public void onHealthSummaryUpdated(final HealthSummaryResponse healthSummaryResponse) {
        // Member summary result; the response is sent as the "healthSummaryResponse" extra that
        // ShowHealthSummaryActivity receives.
        final Intent intent = new Intent(this, ShowHealthSummaryActivity.class);
        intent.putExtra("healthSummaryResponse", healthSummaryResponse);
        startActivity(intent);
    }

    @Override
    public void onDependentHealthSummaryUpdated(final HealthSummaryResponse healthSummaryResponse) {
        final Intent intent = new Intent(this, ShowHealthSummaryActivity.class);
        intent.putExtra("healthSummaryResponse", healthSummaryResponse);
        startActivity(intent);
    }

    @Override
    public void onHealthSummaryUnChecked(final CompoundButton buttonView) {
        final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.buildTwoButtonDialog(getString(R.string.share_health_summary_warning),
            R.string.share_health_summary_warning_button_positive,
            R.string.share_health_summary_warning_button_negative, false);
        final CustomAlertDialogListener onClickListener = new CustomAlertDialogListener() {
            @Override
            public void onPositiveClick(final int dialogId) {
                // Do nothing
            }

            @Override
            public void onNegativeClick(final int dialogId) {
                // set checkbox back to "checked"
                buttonView.setChecked(true);
            }

        };
        CustomAlertDialogFragment.showDialog(this, HEALTH_SUMMARY_UNCHECKED_DIALOG_TAG, params, onClickListener);

    }

    /* MedicalHistoryFragment.MedicalHistoryListener methods */

    @Override
    public void onMedicalHistoryContinue(final Conditions conditions, final Allergies allergies, final Boolean shareHealthSummary) {
        if (conditions != null) {
            engagementResource.setConditions(conditions.getConditions());
        }
        if (allergies != null) {
            engagementResource.setAllergies(allergies.getAllergies());
        }
        if (shareHealthSummary != null) {
            engagementResource.setShareHealthSummary(shareHealthSummary);
        }

        final FragmentManager fm = getSupportFragmentManager();
        // The server is updated only when something was modified, and the flow then continues from
        // onMemberHealthHistoryUpdated. When nothing changed it moves straight to the next screen
        // without a network call.
        if ((conditions != null && conditions.hasModifiedConditions())
            || (allergies != null && allergies.hasModifiedAllergies())) {
            final FragmentTransaction ft = fm.beginTransaction();
            final UpdateMemberHealthHistoryResponderFragment fragment = UpdateMemberHealthHistoryResponderFragment
                .newInstance(engagementResource.getDependent(), conditions, allergies);
            ft.add(fragment, "UpdateMemberHealthHistoryFragment");
            ft.commit();
        } else {
            showNextAfterMedicalHistory(fm);
        }
    }

    /* UpdateMemberHealthHistoryResponderFragment.OnMemberHealthHistoryUpdatedListener methods */

    @Override
    public void onMemberHealthHistoryUpdated() {
        // Called after the health history has been saved; it continues the same chain that
        // onMedicalHistoryContinue uses when nothing needs saving.
        LogUtil.d(LOG_TAG, "onMemberHealthHistoryUpdated called");
        final FragmentManager fm = getSupportFragmentManager();
        showNextAfterMedicalHistory(fm);
    }

    /* MedicationsResponderFragment.OnMedicationsRetrievedListener method */

    @Override
    public void onMedicationsRetrieved(final Medications medications) {
        LogUtil.d(LOG_TAG, "onMedicationsRetrieved called");
        //Check for the case when the medications are retrieved without any items.
        if (medications.getItems() != null) {
            final Intent intent = MedicationsListActivity.makeIntent(this, medications);
            startActivityForResult(intent, MEDICATIONS_LIST_RESULT);
        } else {
            CustomAlertDialogFragment.showSimpleDialog(this, MEDICATIONS_NOT_FOUND_DIALOG, R.string.medications_not_found);
        }
    }

    /* MedicationsFragment.MedicationsListener methods */

    @Override
    public void onMedicationsContinue(final ArrayList<Medication> medicationList, final Boolean shareHealthSummary) {
        // Unlike medical history, medications are saved on every continue with no modification
        // check, and the chain resumes in onMemberMedicationsUpdated.
        engagementResource.setMedications(medicationList);
        if (shareHealthSummary != null) {
            engagementResource.setShareHealthSummary(shareHealthSummary);
        }

        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();

        final UpdateMemberMedicationsResponderFragment fragment = UpdateMemberMedicationsResponderFragment
            .newInstance(engagementResource.getDependent(), medicationList);
        ft.add(fragment, "UpdateMemberMedicationsResponderFragment");
        ft.commit();
    }

    /* UpdateMemberMedicationsResponderFragment.OnMemberMedicationsUpdatedListener methods */

    @Override
    public void onMemberMedicationsUpdated() {
        final FragmentManager fm = getSupportFragmentManager();
        showNextAfterMedications(fm);
    }

    /* VitalsFragment.VitalsListener methods */

    @Override
    public void onVitalsContinue(final Vitals vitals, final Boolean shareHealthSummary) {
        // Vitals are also saved on every continue; the next step waits for onMemberVitalsUpdated.
        engagementResource.setVitals(vitals);
        if (shareHealthSummary != null) {
            engagementResource.setShareHealthSummary(shareHealthSummary);
        }

        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();

        final UpdateMemberVitalsResponderFragment fragment = UpdateMemberVitalsResponderFragment
            .newInstance(engagementResource.getDependent(), vitals);
        ft.add(fragment, "UpdateMemberVitalsResponderFragment");
        ft.commit();

    }

    /* UpdateMemberVitalsResponderFragment.OnMemberVitalsUpdatedListener methods */

    @Override
    public void onMemberVitalsUpdated() {
        final FragmentManager fm = getSupportFragmentManager();
        showNextAfterVitals(fm);
    }


    /* ReviewInsuranceFragment.ReviewInsuranceListener methods */

    @Override
    public void onReviewInsuranceContinue(final Subscription subscription) {
        // Updates the reviewed plan for the visit's dependent, or for the member when
        // getDependent() is null. The outcome arrives in one of the health plan callbacks.
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();

        final UpdateHealthPlanResponderFragment fragment = UpdateHealthPlanResponderFragment
            .newInstance(subscription, engagementResource.getDependent(), true);
        ft.add(fragment, "UpdateHealthPlanResponder");
        ft.commit();
    }

    /* HealthPlanCardImageResponderFragment.OnHealthPlanCardImageRetrievedListener methods */

    @Override
    public void onHealthPlanCardImageRetrieved(final String cardImage) {
        LogUtil.d(LOG_TAG, "onHealthPlanCardImageRetrieved Called");
        final Intent intent = HealthPlanCardImageActivity.makeIntent(this, cardImage);
        startActivity(intent);
    }

    /*
     * UpdateHealthPlanResponderFragment.OnHealthPlanUpdatedListener methods
     */

    @Override
    public void onHealthPlanUpdated(final Subscription subscription) {
        // Both success outcomes continue to engagement creation, whether the plan changed or not.
        createOrUpdateEngagement();
    }

    @Override
    public void onHealthPlanNotModified() {
        createOrUpdateEngagement();
    }

    @Override
    public void onHealthPlanUpdatedError(final Subscription subscription, final RestClientEnrollmentError error) {
        LogUtil.d(LOG_TAG, "onHealthPlanUpdatedError Called");
        final RestClientErrorReason reason = error.getOlcError();
        if (reason == RestClientErrorReason.VALIDATION_HP_FEED_CONTROLLED) {
            final Intent intent = new Intent(this, EDIHealthPlanFeedControlledActivity.class);
            startActivity(intent);
        } else if (reason == RestClientErrorReason.VALIDATION_ENROLLMENT_ERROR) {
            CustomAlertDialogFragment.showSimpleDialog(this, INSURANCE_ERROR_DIALOG_TAG,
                TextUtils.isEmpty(error.getMessage())
                    ? getString(R.string.health_plan_update_error) : error.getMessage());
        }
    }

    @Override
    public void onHealthPlanUpdatedPerformEligibilityCheck(final Subscription subscription, final EligibilityRequest eligibilityRequest) {
        LogUtil.d(LOG_TAG, "onHealthPlanUpdatedPerformEligibilityCheck Called");
        CustomAlertDialogFragment.showSimpleDialog(this, INSURANCE_ERROR_DIALOG_TAG,
                R.string.health_plan_update_error);
    }

    @Nullable
    private YourVisitFragment getYourVisitFragment() {
        return (YourVisitFragment)getSupportFragmentManager().findFragmentByTag(YourVisitFragment.TAG);
    }

    @Override
    public void onDocumentUploadSuccess(final Uri documentUri, final DocumentRecord documentRecord) {
        final YourVisitFragment yourVisitFragment = getYourVisitFragment();
        if (yourVisitFragment != null) {
            yourVisitFragment.onPhotoUploadSuccess(documentUri, documentRecord);
        }
    }

    @Override
    public void onDocumentUploadFailure(final Uri documentUri,
            final UploadDocumentResponderFragment.UploadDocumentFailureReason failureReason) {
        final YourVisitFragment yourVisitFragment = getYourVisitFragment();
        if (yourVisitFragment != null) {
            yourVisitFragment.onPhotoUploadFailure(documentUri, failureReason);
        }
    }

    // First step of the screen chain; each showNext method either shows its screen or falls
    // through to the next one. Example: with conditions and vitals on and the others off, the
    // chain goes visit details, medical history (no summary), vitals (with summary), then
    // insurance or engagement.
    private void showNextAfterYourVisit(final FragmentManager fm) {
        if (engagementResource.getDependent() != null) {
            LogUtil.d(LOG_TAG, "showNextAfterYourVisit called for dependent");
        } else {
            LogUtil.d(LOG_TAG, "showNextAfterYourVisit called");
        }
        if (engagementResource.isAllergiesEnabled() || engagementResource.isConditionsEnabled()) {
            final FragmentTransaction ft = fm.beginTransaction();

            // Medical history carries the health summary option only when neither medications nor
            // vitals will follow.
            final boolean showHealthSummary = !engagementResource.isMedicationsEnabled()
                && !engagementResource.isVitalsEnabled();
            // The wrappers are built from the values already on the engagement, so going back and
            // forward again shows the earlier entries.
            final Conditions conditions = new Conditions(engagementResource.getConditions());
            final Allergies allergies = new Allergies(engagementResource.getAllergies());
            // The last argument tells the screen whether it is for a dependent.
            final MedicalHistoryFragment fragment = MedicalHistoryFragment.newInstance(conditions, allergies, onDemandSpecialty,
                    showHealthSummary, engagementResource.getDependent() != null);
            ft.replace(android.R.id.content, fragment);
            ft.addToBackStack(null);
            ft.commit();
        } else {
            showNextAfterMedicalHistory(fm);
        }
    }

    private void showNextAfterMedicalHistory(final FragmentManager fm) {
        if (engagementResource.getDependent() != null) {
            LogUtil.d(LOG_TAG, "showNextAfterMedicalHistory called for dependent");
        } else {
            LogUtil.d(LOG_TAG, "showNextAfterMedicalHistory called");
        }
        // Medications carry the health summary option only when vitals will not follow.
        if (engagementResource.isMedicationsEnabled()) {
            final FragmentTransaction ft = fm.beginTransaction();
            final boolean showHealthSummary = !engagementResource.isVitalsEnabled();

            final MedicationsFragment fragment = MedicationsFragment.newInstance(engagementResource.getMedications(),
                onDemandSpecialty, showHealthSummary, engagementResource.getDependent() != null);
            ft.replace(android.R.id.content, fragment);
            ft.addToBackStack(null);
            ft.commit();
        } else {
            showNextAfterMedications(fm);
        }
    }

    private void showNextAfterMedications(final FragmentManager fm) {
        if (engagementResource.getDependent() != null) {
            LogUtil.d(LOG_TAG, "showNextAfterMedications called for dependent");
        } else {
            LogUtil.d(LOG_TAG, "showNextAfterMedications called");
        }
        if (engagementResource.isVitalsEnabled()) {
            final FragmentTransaction ft = fm.beginTransaction();

            // Vitals is always the last health screen shown, so the health summary option is
            // passed as true.
            final VitalsFragment fragment = VitalsFragment.newInstance(engagementResource.getVitals(), onDemandSpecialty,
                    true, engagementResource.getDependent() != null);
            ft.replace(android.R.id.content, fragment);
            ft.addToBackStack(null);
            ft.commit();
        } else {
            showNextAfterVitals(fm);
        }
    }

    private void showNextAfterVitals(final FragmentManager fm) {
        // Reads the member info and installation configuration from the shared app data on each
        // call.
        final Member member = MemberAppData.getInstance().getMemberInfo();
        if (engagementResource.getDependent() != null) {
            LogUtil.d(LOG_TAG, "showNextAfterVitals called for dependent");
        } else {
            LogUtil.d(LOG_TAG, "showNextAfterVitals called");
        }
        final InstallationConfiguration installConfig = MemberAppData.getInstance().getInstallationConfiguration();
        // The specialty path stops here and hands the engagement to matchmaking; no insurance
        // review or engagement creation happens in this activity.
        if (onDemandSpecialty != null) {
            startMatchmaker();
        } else if (installConfig.isShowHealthPlanInfo() && !member.isHP()) {
            LogUtil.d(LOG_TAG, "showing review insurance");
            final FragmentTransaction ft = fm.beginTransaction();

            final Subscription subscription;
            final boolean isDependent;
            if (engagementResource.getDependent() != null) {
                // The subscription under review belongs to whoever the visit is for: the dependent
                // when set, otherwise the member.
                subscription = engagementResource.getDependent().getSubscription();
                isDependent = true;
            } else {
                subscription = member.getSubscription();
                isDependent = false;
            }

            final ReviewInsuranceFragment fragment = ReviewInsuranceFragment
                .newInstance(subscription, isDependent, (onDemandSpecialty != null));
            ft.replace(android.R.id.content, fragment);
            ft.addToBackStack(null);
            ft.commit();
        } else {
            createOrUpdateEngagement();
        }
    }

    /*
     * VidyoEngagementResponderFragment.OnVidyoEngagementCreatedListener methods
     */

    @SuppressWarnings("squid:MethodCyclomaticComplexity")
    @Override
    public void onVidyoEngagementCreated(final EngagementInfo engagementInfo) {
        if (engagementInfo.getCostCalculationStatus() != null && engagementInfo.getCostCalculationStatus().equals("FAILED")) {
            final InstallationConfiguration installationConfiguration =
                MemberAppData.getInstance().getInstallationConfiguration();

            final String csrPhoneNumber = installationConfiguration.getCsrPhoneNumber();
            final String messageText = getString(R.string.retrieving_costs_error, csrPhoneNumber);

            final CustomAlertDialogListener onClickListener = new CustomAlertDialogListener() {
                @Override
                public void onPositiveClick(final int dialogId) {
                    finish();
                }

                @Override
                public void onNegativeClick(final int dialogId) {
                    // Do nothing
                }
            };

            CustomAlertDialogFragment.showSimpleDialog(this, ENGAGEMENT_ERROR_DIALOG_TAG, messageText, onClickListener);
        } else if (engagementInfo.getCostCalculationStatus() != null
            && engagementInfo.getCostCalculationStatus().equals("PROCESSING")) {
            final Intent intent = CostCheckBeforeEngagementActivity.makeIntent(this, engagementInfo);
            startActivityForResult(intent, CHECK_COST_STATUS);
        } else {
            // The error strings are compared with enum names through toString(); a null error
            // matches neither value, so the flow goes on to payment or start.
            if (EligibilityExceptionType.INACCURATE_PRIMARY_SUBSCRIBER_INFO.toString()
                    .equals(engagementInfo.getEligRequestError())
                    || EligibilityExceptionType.INACCURATE_DEPENDENT_SUBSCRIBER_INFO.toString()
                    .equals(engagementInfo.getEligRequestError())) {
                showEligibilityDataErrorDialog(engagementInfo);
            } else {
                showPaymentOrStartEngagement(engagementInfo);
            }

        }
    }

    @SuppressWarnings("squid:MethodCyclomaticComplexity")
    private void showEligibilityDataErrorDialog(@NonNull final EngagementInfo engagementInfo) {
        String messageText;
        final InstallationConfiguration installationConfiguration =
                MemberAppData.getInstance().getInstallationConfiguration();

        final String csrPhoneNumber = installationConfiguration.getCsrPhoneNumber();
        if (engagementInfo.getDependentId() != null) {
            messageText = getString(R.string.edi_error_dependent_eligibility_info, csrPhoneNumber);
        } else {
            messageText = getString(R.string.edi_error_eligibility_info, csrPhoneNumber);
        }

        final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.buildTwoButtonDialog(Utils.fromHtml(messageText), R.string.misc_confirm_info, R.string.misc_skip, false);
        final CustomAlertDialogListener onConfirmClick = new CustomAlertDialogListener() {
            @Override
            public void onPositiveClick(final int dialogId) {
                // Confirm hands off to insurance review and ends this flow; Skip continues to
                // payment or start with the data unchanged.
                startReviewInsuranceActivity(engagementInfo);
            }

            @Override
            public void onNegativeClick(final int dialogId) {
                showPaymentOrStartEngagement(engagementInfo);
            }
        };
        CustomAlertDialogFragment.showDialog(this, ELIGIBILITY_INFO_ERROR_DIALOG_TAG, params, onConfirmClick);
    }

    private void startReviewInsuranceActivity(@NonNull final EngagementInfo engagementInfo) {
        // Passes the engagement, the appointment (which may be null) and whether the visit is for
        // a specialty, then finishes so the review screen replaces this one.
        final Intent checkEligibilityIntent = ReviewInsuranceActivity.makeIntent(this, engagementInfo, appointment, onDemandSpecialty != null);
        startActivity(checkEligibilityIntent);
        finish();
    }

    private void showPaymentOrStartEngagement(final EngagementInfo engagementInfo) {
        // The visit starts directly only when all three conditions hold, for example zero cost, no
        // deferred billing and no residency check. If any one differs, such as a nonzero cost, the
        // payment screen opens instead.
        if (!engagementInfo.getEnabledDeferredBilling() && engagementInfo.isZeroCostEngagement()
            && !engagementInfo.isResidencyCheckRequired()) {
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            final StartVidyoEngagementResponderFragment responder = StartVidyoEngagementResponderFragment
                .newInstance(engagementInfo, true);
            ft.add(responder, "StartVidyoEngagementResponderFragment");
            // commitAllowingStateLoss lets the commit go through even after the state has been
            // saved; the cost is that the responder is lost if the activity is later recreated.
            ft.commitAllowingStateLoss();
        } else {
            // The window is hidden before handing off to payment, and the activity then finishes.
            setVisible(false);
            final Intent intent = PaymentInfoActivity.makeIntent(this, engagementInfo,
                    appointment, onDemandSpecialty != null);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onVidyoEngagementCreatedError(final EngagementInfo engagementInfo,
                                              final RestClientErrorReason reason) {

        // Only PROVIDER_OFFLINE is handled: it opens the visit-ended screen with the engagement
        // info. Any other reason shows nothing here.
        if (reason == RestClientErrorReason.PROVIDER_OFFLINE) {

            final Intent intent = new Intent(this, VisitEndedActivity.class);
            intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
            startActivity(intent);
            finish();

        }
    }

    /*
     * StartVidyoEngagementResponderFragment.OnStartVidyoEngagementListener methods
     */


    @Override
    public void onStartVidyoEngagement(final EngagementInfo engagementInfo, final AnalyticsData data) {

            // The visit is tracked only when trackers are set up and the engagement info is
            // present; the hand-off to the waiting room happens either way.
            final MemberAppData memberAppData = MemberAppData.getInstance();
            final EventTrackerCollection eventTrackers = memberAppData.getEventTrackerCollection();

            if (eventTrackers != null && engagementInfo != null){

                eventTrackers.trackVisit(engagementInfo, data);
            }

        // The waiting room replaces this activity, ending the start flow.
        final Intent intent = WaitingRoomActivity.makeIntent(this, engagementInfo, true);
        startActivity(intent);
        finish();
    }

    @Override
    public void onStartVidyoEngagementError(final EngagementInfo engagementInfo,
                                            final RestClientErrorReason reason) {

        // An expired engagement includes the practice phone number when the appointment has a
        // non-blank one. The appointment is read from the same extra that onCreate stored in the
        // appointment field.
        if (RestClientErrorReason.ENG_EXPIRED.equals(reason)) {
            final Appointment appointment = getIntent().getParcelableExtra(APPOINTMENT);

            final String messageText;
            if (appointment != null && !Utils.isBlank(appointment.getPracticePhoneNumber())) {
                messageText = getString(R.string.appointment_error_expired_call, appointment.getPracticePhoneNumber());
            } else {
                messageText = getString(R.string.appointment_error_expired);
            }

            CustomAlertDialogFragment.showSimpleDialog(this, ENGAGEMENT_EXPIRED_DIALOG_TAG,
                Utils.fromHtml(messageText), this);
        } else if (RestClientErrorReason.ENG_INVALID_DISPOSITION.equals(reason)) {
            // Invalid disposition names the practice phone number when available, otherwise the
            // support number from the installation configuration.
            final Appointment appointment = getIntent().getParcelableExtra(APPOINTMENT);
            final String phoneNumber;
            if (appointment != null && !Utils.isBlank(appointment.getPracticePhoneNumber())) {
                phoneNumber = appointment.getPracticePhoneNumber();
            } else {
                final MemberAppData memberAppData = MemberAppData.getInstance();
                final InstallationConfiguration installConfig = memberAppData.getInstallationConfiguration();
                phoneNumber = installConfig.getCsrPhoneNumber();
            }
            final String engagementInvalidDispositionMessage = getString(R.string.appointment_error_invalid, phoneNumber);
            CustomAlertDialogFragment.showSimpleDialog(this,
                ENGAGEMENT_INVALID_DISPOSITION_DIALOG_TAG, Utils.fromHtml(engagementInvalidDispositionMessage), this);
        } else if (RestClientErrorReason.MATCHMAKER_NO_TICKET_AVAILABLE.equals(reason)
            || RestClientErrorReason.PROVIDER_BUSY.equals(reason)
            || RestClientErrorReason.PROVIDER_NOT_AVAILABLE.equals(reason)
            || RestClientErrorReason.PROVIDER_OFFLINE.equals(reason)
            || RestClientErrorReason.PROVIDER_NOT_LICENSED_FOR_MEMBER_STATE.equals(reason)
            || RestClientErrorReason.WAITING_ROOM_ACCESS_DENIED.equals(reason)) {
            // Build the message from the provider's name within the engagement info.
            final Provider p = engagementInfo.getProvider();
            final String providerName = p.getFirstName() + " " + p.getLastName();
            final String messageText = getString(R.string.provider_not_available, providerName);
            final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
            params.buildOneButtonDialog(Utils.fromHtml(messageText), R.string.misc_ok, false);
            final CustomAlertDialogListener onClickListener = new CustomAlertDialogListener() {
                @Override
                public void onPositiveClick(final int dialogId) {
                    //Do nothing
                }

                @Override
                public void onNegativeClick(final int dialogId) {
                    //Do nothing
                }

            };

            CustomAlertDialogFragment.showDialog(this, ENGAGEMENT_ERROR_DIALOG_TAG, params, onClickListener);
        } else {
            // Any other reason shows a generic network error that includes the app name.
            final String messageText = Utils.formatMessage(this,
                getString(R.string.error_network_other), getResources().getString(R.string.app_name));

            CustomAlertDialogFragment.showSimpleDialog(this,
                ENGAGEMENT_ERROR_DIALOG_TAG, messageText);
        }
    }

    /*
     * VidyoEngagementUpdateResponderFragment.OnVidyoEngagementUpdatedListener methods
     */

    @SuppressWarnings("squid:MethodCyclomaticComplexity")
    @Override
    public void onVidyoEngagementUpdated(final EngagementInfo engagementInfo) {
        if (engagementInfo.getCostCalculationStatus() != null && engagementInfo.getCostCalculationStatus().equals("FAILED")) {
            final InstallationConfiguration installationConfiguration =
                MemberAppData.getInstance().getInstallationConfiguration();

            final String csrPhoneNumber = installationConfiguration.getCsrPhoneNumber();
            final String messageText = getString(R.string.retrieving_costs_error, csrPhoneNumber);

            final CustomAlertDialogListener onClickListener = new CustomAlertDialogListener() {
                @Override
                public void onPositiveClick(final int dialogId) {
                    finish();
                }

                @Override
                public void onNegativeClick(final int dialogId) {
                    // Do nothing
                }
            };

            CustomAlertDialogFragment.showSimpleDialog(this, ENGAGEMENT_ERROR_DIALOG_TAG, messageText, onClickListener);
        } else if (engagementInfo.getCostCalculationStatus() != null
            && engagementInfo.getCostCalculationStatus().equals("PROCESSING")) {
            final Intent intent = CostCheckBeforeEngagementActivity.makeIntent(this, engagementInfo);
            startActivityForResult(intent, CHECK_COST_STATUS);
        } else {
            if (EligibilityExceptionType.INACCURATE_PRIMARY_SUBSCRIBER_INFO.toString()
                    .equals(engagementInfo.getEligRequestError())
                    || EligibilityExceptionType.INACCURATE_DEPENDENT_SUBSCRIBER_INFO.toString()
                    .equals(engagementInfo.getEligRequestError())) {
                showEligibilityDataErrorDialog(engagementInfo);
            } else {
                showPaymentOrStartEngagement(engagementInfo);
            }
        }
    }

    @Override
    public void onVidyoEngagementUpdatedError(final EngagementInfo engagementInfo,
                                              final RestClientErrorReason reason) {
        // PROVIDER_OFFLINE goes to the visit-ended screen. The two reasons below show dialogs
        // whose positive click finishes the activity. Other reasons show nothing.
        if (reason == RestClientErrorReason.PROVIDER_OFFLINE) {
            final Intent intent = new Intent(this, VisitEndedActivity.class);
            intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
            startActivity(intent);
            finish();
        } else if (RestClientErrorReason.ENG_EXPIRED.equals(reason)) {
            // getFragmentTransaction removes any earlier dialog with this tag. The id given to
            // newInstance makes onPositiveClick close the activity when the user taps OK.
            final FragmentTransaction ft = getFragmentTransaction(ENGAGEMENT_EXPIRED_DIALOG_TAG);
            final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
            final Appointment appointment = getIntent().getParcelableExtra(APPOINTMENT);

            final String messageText;
            if (appointment != null && !Utils.isBlank(appointment.getPracticePhoneNumber())) {
                messageText = getString(R.string.appointment_error_expired_call, appointment.getPracticePhoneNumber());
            } else {
                messageText = getString(R.string.appointment_error_expired);
            }

            params.buildOneButtonDialog(Utils.fromHtml(messageText), R.string.misc_ok, false);
            final CustomAlertDialogFragment dialogFragment = CustomAlertDialogFragment.newInstance(ENGAGEMENT_EXPIRED_DIALOG, params);
            dialogFragment.setListener(this);

            // show() adds the dialog to the prepared transaction and commits it, including its
            // back stack entry.
            dialogFragment.show(ft, ENGAGEMENT_EXPIRED_DIALOG_TAG);
        } else if (RestClientErrorReason.ENG_INVALID_DISPOSITION.equals(reason)) {
            // Same pattern as the expired case, with the practice phone number or the support
            // number in the message.
            final FragmentTransaction ft = getFragmentTransaction(ENGAGEMENT_INVALID_DISPOSITION_DIALOG_TAG);
            final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
            final Appointment appointment = getIntent().getParcelableExtra(APPOINTMENT);

            final String phoneNumber;
            if (appointment != null && !Utils.isBlank(appointment.getPracticePhoneNumber())) {
                phoneNumber = appointment.getPracticePhoneNumber();
            } else {
                final MemberAppData memberAppData = MemberAppData.getInstance();
                final InstallationConfiguration installConfig = memberAppData.getInstallationConfiguration();
                phoneNumber = installConfig.getCsrPhoneNumber();
            }
            final String messageText = getString(R.string.appointment_error_invalid, phoneNumber);

            params.buildOneButtonDialog(Utils.fromHtml(messageText), R.string.misc_ok, false);
            final CustomAlertDialogFragment dialogFragment = CustomAlertDialogFragment
                .newInstance(ENGAGEMENT_INVALID_DISPOSITION_DIALOG, params);
            dialogFragment.setListener(this);

            dialogFragment.show(ft, ENGAGEMENT_INVALID_DISPOSITION_DIALOG_TAG);
        }
    }

    /*
     * StartIVREngagementResponderFragment.OnIVREngagementStartedListener methods
     */

    @Override
    public void onIVREngagementStarted(final IVREngagementInfo ivrEngagementInfo) {
        // A started phone visit ends this flow on the confirmation screen, which receives the IVR
        // info under IVR_ENGAGEMENT_INFO.
        final Intent intent = new Intent(this, PhoneConnectionCompleteActivity.class);
        intent.putExtra(IVR_ENGAGEMENT_INFO, ivrEngagementInfo);
        startActivity(intent);
        finish();
    }

    /*
     * IVREngagementResponderFragment.OnIVREngagementCreatedListener methods
     */

    @Override
    public void onIVREngagementCreated(final IVREngagementInfo ivrEngagementInfo) {
        // Second IVR step: the created engagement is passed to the start responder through its
        // arguments bundle, and the result arrives in onIVREngagementStarted.
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        final StartIVREngagementResponderFragment responder = new StartIVREngagementResponderFragment();
        final Bundle args = new Bundle();
        args.putParcelable(IVR_ENGAGEMENT_INFO, ivrEngagementInfo);
        responder.setArguments(args);
        ft.add(responder, "startIVREngagementResponderFragment");
        ft.commit();
    }

    @Override
    public void onIVREngagementCreatedError(final IVREngagementInfo ivrEngagementInfo,
                                            final RestClientErrorReason reason) {
        if (reason == RestClientErrorReason.PROVIDER_OFFLINE) {
            final Intent intent = new Intent(this, VisitEndedActivity.class);
            final EngagementInfo engagementInfo = new EngagementInfo();
            engagementInfo.setProvider(ivrEngagementInfo.getProvider());
            intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
            startActivity(intent);
            finish();
        }
    }


    /*
     * CustomAlertDialogFragment.CustomAlertDialogListener methods
     */

    @Override
    public void onPositiveClick(final int dialogId) {

        switch (dialogId) {
            case ENGAGEMENT_EXPIRED_DIALOG:
                // The below statement closes the activity.
                finish();

                break;
            case ENGAGEMENT_INVALID_DISPOSITION_DIALOG:
                finish();

                break;

            default:
                break;
        }
    }

    @Override
    public void onNegativeClick(final int dialogId) {
        //Do Nothing
    }




    /**
     * Start Engagement
     */
    private void createOrUpdateEngagement() {
        if (appointment != null) {
            updateEngagement();
        } else if (MobileAvailability.PHONE_AVAILABLE.equals(provider.getMobileAvailability())) {
            createIVREngagement();
        } else {
            createEngagement();
        }
    }

    private void startMatchmaker() {
        final Intent intent = MatchmakerActivity.makeIntent(this, engagementResource);
        // With FLAG_ACTIVITY_CLEAR_TOP, if MatchmakerActivity is already in the task, the
        // activities above it are cleared and it is brought forward.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void createIVREngagement() {
        // Adds the phone engagement responder; its result arrives in onIVREngagementCreated or
        // onIVREngagementCreatedError.
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        final Fragment responderFragment = IVREngagementResponderFragment.newInstance(provider, engagementResource);
        ft.add(responderFragment, "IVREngagementResponderFragment");
        ft.commit();
    }

    private void createEngagement() {
        // Adds the video engagement responder; its result arrives in onVidyoEngagementCreated or
        // onVidyoEngagementCreatedError.
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        final Fragment responderFragment = VidyoEngagementResponderFragment.newInstance(provider, engagementResource);
        ft.add(responderFragment, "VidyoEngagementResponderFragment");
        ft.commit();
    }

    private void updateEngagement() {
        // Updates the appointment's engagement with the collected answers; the result arrives in
        // onVidyoEngagementUpdated or its error callback.
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        final Fragment responderFragment = VidyoEngagementUpdateResponderFragment.newInstance(provider,
                engagementResource, appointment);
        ft.add(responderFragment, "VidyoEngagementUpdateResponderFragment");
        ft.commit();
    }

    // Prepares a transaction for showing a dialog: any fragment already using the tag is removed
    // so dialogs do not pile up, and a back stack entry is added. The caller must commit it, which
    // DialogFragment.show does.
    private FragmentTransaction getFragmentTransaction(final String tag) {
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        final Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        return ft;
    }

    // Headless fragment that holds an EngagementResource. setRetainInstance(true) keeps the same
    // instance, and so the stored engagement, across configuration changes.
    public static class StartVisitStateFragment extends TrackingFragment {
        EngagementResource engagementResource;

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        public void setEngagementResource(final EngagementResource engagementResource) {
            this.engagementResource = engagementResource;
        }

        public EngagementResource getEngagementresource() {
            return engagementResource;
        }
    }
}
