/*
 * Drives the form a member completes before a visit with a provider, and then starts or updates
 * the visit from what they entered. The activity builds the screen only when a device token and
 * account key are present, adding a menu fragment, a polling fragment when there is no
 * appointment, and the form fragment. The form reads its provider, appointment, review connection
 * and transfer identity from its arguments, chooses sections by the provider's mobile availability
 * and the review connection's flags, and checks its inputs in a fixed order when Continue is
 * pressed. It then commits a headless responder fragment for a phone or video engagement. The
 * activity receives that responder's callbacks and moves on to payment, an eligibility check, a
 * direct start, the declined screen or an error dialog, and both classes share the extra keys and
 * request codes declared at the top.
 */
package com.taldavo.android.member.activity.engagement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.SplashActivity;
import com.taldavo.android.member.activity.appointments.ShowAppointmentsActivity;
import com.taldavo.android.member.activity.photo.EditPhotoActivity;
import com.taldavo.android.member.activity.photo.TakePhotoActivity;
import com.taldavo.android.member.amwell.R;
import com.taldavo.android.member.entities.Admittance;
import com.taldavo.android.member.entities.AnalyticsData;
import com.taldavo.android.member.entities.IVREngagement.IVREngagementInfo;
import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.appointment.Appointment;
import com.taldavo.android.member.entities.engagement.EngagementResource;
import com.taldavo.android.member.entities.engagement.Topic;
import com.taldavo.android.member.entities.healthSummary.HealthSummaryResponse;
import com.taldavo.android.member.entities.pharmacies.Pharmacy;
import com.taldavo.android.member.entities.provider.engage.Engage;
import com.taldavo.android.member.entities.provider.reviewConnection.Disclaimer;
import com.taldavo.android.member.entities.provider.reviewConnection.ReviewConnection;
import com.taldavo.android.member.entities.providers.MobileAvailability;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.fragment.DependentHealthSummaryResponderFragment;
import com.taldavo.android.member.fragment.HealthSummaryResponderFragment;
import com.taldavo.android.member.fragment.IVREngagementResponderFragment;
import com.taldavo.android.member.fragment.MemberUpdatesPollingResponderFragment;
import com.taldavo.android.member.fragment.MenuFragment;
import com.taldavo.android.member.fragment.ReviewConnectionResponderFragment;
import com.taldavo.android.member.fragment.StartIVREngagementResponderFragment;
import com.taldavo.android.member.fragment.StartVidyoEngagementResponderFragment;
import com.taldavo.android.member.fragment.VidyoEngagementResponderFragment;
import com.taldavo.android.member.fragment.VidyoEngagementUpdateResponderFragment;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.PhoneNumberFormatter;
import com.taldavo.android.member.util.Utils;

import java.security.InvalidParameterException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The responder fragments that the form commits are attached to this activity and report back
 * through these interfaces. A success callback either opens the next screen and finishes, adds the
 * next responder in a chain, or refreshes the form. The two health summary callbacks open a screen
 * without finishing.
 */
public class BeforeYouBeginActivity extends BaseApplicationFragmentActivity implements
        DependentHealthSummaryResponderFragment.OnDependentHealthSummaryUpdatedListener,
        HealthSummaryResponderFragment.OnHealthSummaryUpdatedListener,
        IVREngagementResponderFragment.OnIVREngagementCreatedListener,
        StartIVREngagementResponderFragment.OnIVREngagementStartedListener,
        VidyoEngagementResponderFragment.OnVidyoEngagementCreatedListener,
        VidyoEngagementUpdateResponderFragment.OnVidyoEngagementUpdatedListener,
        StartVidyoEngagementResponderFragment.OnStartVidyoEngagementListener,
        ReviewConnectionResponderFragment.OnReviewConnectionUpdatedListener,
        CustomAlertDialogFragment.CustomAlertDialogListener {

    private static final String LOG_TAG = BeforeYouBeginActivity.class.getName();

    /**
     * These keys name this activity's intent extras and the form fragment's arguments. The same
     * keys are reused as extras on the intents this screen starts, so renaming one changes all
     * three uses at once.
     */
    private static final String PROVIDER = "provider";
    private static final String APPOINTMENT = "appointment";
    private static final String REVIEW_CONNECTION = "reviewConnection";
    private static final String ENGAGEMENT_INFO = "engagementInfo";
    private static final String TRANSFER_FROM_ENGAGEMENT_IDENTITY = "transferFromEngagementIdentity";
    private static final String IVR_ENGAGEMENT_INFO = "ivrEngagementInfo";
    /**
     * Request codes for startActivityForResult calls made by the form fragment. Its
     * onActivityResult acts only on SELECT_PHARMACY_REQUEST_CODE with RESULT_OK.
     */
    private static final int SELECT_PHARMACY_REQUEST_CODE = 1001;
    private static final int ADD_PHOTO_REQUEST_CODE = 1003;
    private static final int EDIT_PHOTO_REQUEST_CODE = 1004;
    private static final String ENGAGEMENT_ERROR_DIALOG_TAG = "EngagementErrorDialog";
    /**
     * Dialog ids passed to CustomAlertDialogFragment.newInstance and read back in onPositiveClick,
     * where both ids lead to the appointments list. The tags let getFragmentTransaction find and
     * replace an earlier copy of the same dialog.
     */
    private static final int ENGAGEMENT_EXPIRED_DIALOG = 0;
    private static final String ENGAGEMENT_EXPIRED_DIALOG_TAG = "EngagementExpiredDialog";
    private static final int ENGAGEMENT_INVALID_DISPOSITION_DIALOG = 1;
    private static final String ENGAGEMENT_INVALID_DISPOSITION_DIALOG_TAG = "EngagementInvalidDispositionDialog";
    private static final String ENGAGEMENT_SELECT_PHARMACY_DIALOG_TAG = "EngagementSelectPharmacyDialog";

    /**
     * Set from the intent in onCreate. The engagement callbacks use them to fill the extras for
     * the payment and eligibility-check screens. appointment is null when the intent came from a
     * makeIntent overload that takes a Provider.
     */
    Appointment appointment;
    Provider provider;

	/**
	 * With no APPOINTMENT extra, onCreate adds the polling fragment and Continue creates a new
	 * engagement rather than updating one.
	 */
	public static Intent makeIntent(Context context, Provider provider, ReviewConnection reviewConnection) {
        Intent intent = new Intent(context, BeforeYouBeginActivity.class);
        intent.putExtra(PROVIDER, provider);
        intent.putExtra(REVIEW_CONNECTION, reviewConnection);
        return intent;
    }

	/**
	 * Takes the provider from the appointment itself, so the appointment must not be null. The
	 * APPOINTMENT extra makes onCreate skip the polling fragment and makes Continue update the
	 * appointment's engagement.
	 */
	public static Intent makeIntent(Context context, Appointment appointment, ReviewConnection reviewConnection) {
        Intent intent = new Intent(context, BeforeYouBeginActivity.class);
        intent.putExtra(PROVIDER, appointment.getProvider());
        intent.putExtra(APPOINTMENT, appointment);
        intent.putExtra(REVIEW_CONNECTION, reviewConnection);
        return intent;
    }

    /**
     * A non-null transfer identity makes Continue require a valid callback number. For video
     * visits it is also set on the engagement resource.
     */
    public static Intent makeIntent(Context context, Provider provider, ReviewConnection reviewConnection,
                                    Identity transferFromEngagementIdentity) {
        Intent intent = new Intent(context, BeforeYouBeginActivity.class);
        intent.putExtra(PROVIDER, provider);
        intent.putExtra(REVIEW_CONNECTION, reviewConnection);
        intent.putExtra(TRANSFER_FROM_ENGAGEMENT_IDENTITY, transferFromEngagementIdentity);
        return intent;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The support action bar can be null, so the home icon is hidden only when a bar exists.
        if(getSupportActionBar() != null) {
        	getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        final MemberAppData memberAppData = MemberAppData.getInstance();
		// Without both a device token and an account key the form is never built; the splash
		// screen is started instead and this activity finishes.
		if ((memberAppData.getDeviceToken() != null) && (memberAppData.getAccountKey() != null)) {
			// Setup Fragments
			final Intent intent = getIntent();
            // These fields are read again on every create, including after rotation, so the
            // engagement callbacks still have the provider and appointment after recreation.
            provider = intent.getParcelableExtra(PROVIDER);
            appointment = intent.getParcelableExtra(APPOINTMENT);
            final ReviewConnection reviewConnection = intent.getParcelableExtra(REVIEW_CONNECTION);
            final Identity transferFromEngagementIdentity = intent.getParcelableExtra(TRANSFER_FROM_ENGAGEMENT_IDENTITY);
            // Fragments are added only on the first create. After recreation the fragment manager
            // restores them, and the form fragment also keeps its instance because it retains
            // itself.
            if (savedInstanceState == null) {
    			 final FragmentManager fm = getSupportFragmentManager();
    			FragmentTransaction ft = fm.beginTransaction();
    			MenuFragment menu = new MenuFragment();
                // The menu fragment is added without a container, so it has no view in this
                // screen's layout.
                ft.add(menu, "MenuFragment");

                if (appointment == null) {
                    // Only add the MemberUpdatesPollingResponderFragment if the user isn't launching
                    // this Activity from a scheduled appointment.
                    final MemberUpdatesPollingResponderFragment memberUpdatesPollingResponderFragment = new MemberUpdatesPollingResponderFragment();
                    ft.add(memberUpdatesPollingResponderFragment, "memberUpdatesPollingResponder");
                }
    			final Fragment fragment = BeforeYouBeginFragment.newInstance(provider, appointment,
                        transferFromEngagementIdentity, reviewConnection);
    			// The form fills android.R.id.content. onReviewConnectionUpdated finds it again by
    			// that id, so it must remain the fragment in that container.
    			ft.add(android.R.id.content, fragment);
    			ft.commit();
            }
		} else {
			final Intent intent = SplashActivity.makeIntent(this, false);
			startActivity(intent);
			finish();
		}
    }

    /**
     * Calling super keeps the fragment support code able to pass results back to the form
     * fragment, which starts the pharmacy picker itself and handles that result there.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The form's member health summary responder lands here. The summary screen is opened without
     * finishing, so back returns to the form with its inputs intact.
     */
    @Override
    public void onHealthSummaryUpdated(HealthSummaryResponse healthSummaryResponse) {
        final Intent intent = new Intent(this, ShowHealthSummaryActivity.class);
        intent.putExtra("healthSummaryResponse", healthSummaryResponse);
        startActivity(intent);
    }

    /**
     * The dependent version of the callback above; the form picks it when the review connection
     * carries a dependent id.
     */
    @Override
    public void onDependentHealthSummaryUpdated(HealthSummaryResponse healthSummaryResponse) {
        final Intent intent = new Intent(this, ShowHealthSummaryActivity.class);
        intent.putExtra("healthSummaryResponse", healthSummaryResponse);
        startActivity(intent);
    }

    /**
     * Hands a refreshed review connection to the form, which re-reads its pharmacy and rebuilds
     * its sections. If no fragment sits in the content container yet, the update is only logged
     * and dropped.
     */
    @Override
    public void onReviewConnectionUpdated(ReviewConnection reviewConnection) {
        LogUtil.d(LOG_TAG, "onReviewConnectionUpdated");

        final FragmentManager fm = getSupportFragmentManager();
        BeforeYouBeginFragment beforeYouBeginFrag = (BeforeYouBeginFragment) fm.findFragmentById(android.R.id.content);
        if (beforeYouBeginFrag!=null) {
            beforeYouBeginFrag.updateReviewConnection(reviewConnection);
        } else {
            LogUtil.d(LOG_TAG, "Fragment not found");
        }
    }

    /**
     * This is the last step of a video visit. Only the engagement info goes to the video screen,
     * and this screen finishes so back does not return to the form.
     */
    @Override
    public void onStartVidyoEngagement(EngagementInfo engagementInfo, AnalyticsData analyticsData) {
        final Intent intent = new Intent(this, VideoEngagementActivity.class);
        intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
        startActivity(intent);
        finish();
    }

    /**
     * The dialog is chosen by error reason. Expired and invalid-disposition dialogs carry an id
     * and this activity as listener, so their OK button leads to the appointments list. Any other
     * reason shows a generic network error that has no listener, which leaves the member on the
     * form.
     */
    @Override
    public void onStartVidyoEngagementError(EngagementInfo engagementInfo, RestClientErrorReason reason) {
        final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();

        if (RestClientErrorReason.ENG_EXPIRED.equals(reason)) {
            // The appointment is read from the intent here, not from the field. The message names
            // the practice phone only when the appointment has one.
            final Appointment appointment = this.getIntent().getParcelableExtra(APPOINTMENT);
            String messageText;
            if (appointment != null && appointment.getPracticePhoneNumber() != null) {
                // Both message variants go through Html.fromHtml, so these string resources may
                // hold markup.
                messageText = getString(R.string.appointment_error_expired_call, appointment.getPracticePhoneNumber());
            } else {
                messageText = getString(R.string.appointment_error_expired);
            }
            final FragmentTransaction ft = getFragmentTransaction(ENGAGEMENT_EXPIRED_DIALOG_TAG);
            // Create and show the dialog.
            params.buildOneButtonDialog(Html.fromHtml(messageText), R.string.misc_ok, false);
            final CustomAlertDialogFragment dialogFragment = CustomAlertDialogFragment.newInstance(ENGAGEMENT_EXPIRED_DIALOG, params);
            dialogFragment.setListener(this);
            dialogFragment.show(ft, ENGAGEMENT_EXPIRED_DIALOG_TAG);
        } else if (RestClientErrorReason.ENG_INVALID_DISPOSITION.equals(reason)) {
            // The number shown is the support phone number from the installation configuration,
            // not the practice's number.
            final String messageText = getString(R.string.appointment_error_invalid,
                    MemberAppData.getInstance().getInstallationConfiguration().getCsrPhoneNumber());
            final FragmentTransaction ft = getFragmentTransaction(ENGAGEMENT_INVALID_DISPOSITION_DIALOG_TAG);
            // Create and show the dialog.
            params.buildOneButtonDialog(Html.fromHtml(messageText), R.string.misc_ok, false);
            final CustomAlertDialogFragment dialogFragment = CustomAlertDialogFragment.newInstance(ENGAGEMENT_INVALID_DISPOSITION_DIALOG, params);
            dialogFragment.setListener(this);
            dialogFragment.show(ft, ENGAGEMENT_INVALID_DISPOSITION_DIALOG_TAG);
        } else {
            // MessageFormat fills the resource's placeholder with the app name. This plain string
            // is not passed through Html.fromHtml, unlike the two dialogs above.
            final String messageText = MessageFormat.format(getResources().getString(R.string.error_network_other),
                    getResources().getString(R.string.app_name));
            final FragmentTransaction ft = getFragmentTransaction(ENGAGEMENT_ERROR_DIALOG_TAG);
            params.buildOneButtonDialog(messageText, R.string.misc_ok, false);
        	params.setTitleResId(R.string.error_general_title);
            CustomAlertDialogFragment.newInstance(params).show(ft, ENGAGEMENT_ERROR_DIALOG_TAG);
        }
    }

    /**
     * The cost calculation status is checked before the zero-cost flag, so the order decides the
     * route. A status of "PROCESSING" opens the eligibility-check screen even for a zero-cost
     * visit, and "FAILED" simply closes the screen. With a null status, a zero-cost visit that
     * needs no residency check starts at once; every other case goes to payment. The string
     * comparisons are exact, so "failed" in lower case would fall through to the later checks.
     */
    @Override
    public void onVidyoEngagementCreated(EngagementInfo engagementInfo) {
        if (engagementInfo.getCostCalculationStatus() != null
                && engagementInfo.getCostCalculationStatus().equals("FAILED")) {
            finish();
        } else if (engagementInfo.getCostCalculationStatus() != null
                && engagementInfo.getCostCalculationStatus().equals("PROCESSING")) {
            final Intent intent = new Intent(this, EDICheckBeforeEngagementActivity.class);
            intent.putExtra(PROVIDER, provider);
            intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
            // The appointment is forwarded only when present, so the next screen can tell an
            // appointment visit from an on-demand one.
            if (appointment != null) {
                intent.putExtra(APPOINTMENT, appointment);
            }
            startActivity(intent);
            finish();
        } else if (engagementInfo.isZeroCostEngagement() && !engagementInfo.isResidencyCheckRequired()) {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final FragmentTransaction ft = fragmentManager.beginTransaction();
            // Starting the visit is a second responder chained after creation. The created info
            // travels in its arguments under ENGAGEMENT_INFO, and its result arrives in
            // onStartVidyoEngagement.
            final StartVidyoEngagementResponderFragment responder = new StartVidyoEngagementResponderFragment();
            final Bundle args = new Bundle();
            args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
            responder.setArguments(args);
            ft.add(responder, "StartVidyoEngagementResponderFragment");
            // This callback can arrive after the activity has saved its state, where a plain
            // commit would throw IllegalStateException. commitAllowingStateLoss avoids the throw,
            // but the transaction can be lost if the activity is then recreated.
            ft.commitAllowingStateLoss();
        } else {
            final Intent intent = new Intent(this, PaymentInfoActivity.class);
            intent.putExtra(PROVIDER, provider);
            intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
            if (appointment != null) {
                intent.putExtra(APPOINTMENT, appointment);
            }
            startActivity(intent);
            finish();
        }
    }

    /**
     * Only PROVIDER_OFFLINE is handled. Any other reason leaves the form on screen so the member
     * can press Continue again.
     */
    @Override
    public void onVidyoEngagementCreatedError(EngagementInfo engagementInfo, RestClientErrorReason reason) {
        if (reason == RestClientErrorReason.PROVIDER_OFFLINE) {
            final Intent intent = new Intent(this, ProviderDeclinedActivity.class);
            intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Runs after an appointment's engagement is updated. It routes like onVidyoEngagementCreated,
     * but it does not check for a residency requirement and does not forward the APPOINTMENT
     * extra.
     */
    @Override
    public void onVidyoEngagementUpdated(EngagementInfo engagementInfo) {
        if (engagementInfo.getCostCalculationStatus() != null
                && engagementInfo.getCostCalculationStatus().equals("FAILED")) {
            finish();
        } else if (engagementInfo.getCostCalculationStatus() != null
                && engagementInfo.getCostCalculationStatus().equals("PROCESSING")) {
            final Intent intent = new Intent(this, EDICheckBeforeEngagementActivity.class);
            intent.putExtra(PROVIDER, provider);
            intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
            startActivity(intent);
            finish();
        } else if (engagementInfo.isZeroCostEngagement()) {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final FragmentTransaction ft = fragmentManager.beginTransaction();
            final StartVidyoEngagementResponderFragment responder = new StartVidyoEngagementResponderFragment();
            final Bundle args = new Bundle();
            args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
            responder.setArguments(args);
            ft.add(responder, "StartVidyoEngagementResponderFragment");
            // A plain commit is used here, so this transaction must run while the activity has not
            // yet saved its state.
            ft.commit();
        } else {
            final Intent intent = new Intent(this, PaymentInfoActivity.class);
            intent.putExtra(PROVIDER, provider);
            intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Offline providers go to the declined screen. Expired and invalid-disposition errors show the
     * same dialogs as onStartVidyoEngagementError, and other reasons are ignored.
     */
    @Override
    public void onVidyoEngagementUpdatedError(EngagementInfo engagementInfo, RestClientErrorReason reason) {
        if (reason == RestClientErrorReason.PROVIDER_OFFLINE) {
            final Intent intent = new Intent(this, ProviderDeclinedActivity.class);
            intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
            startActivity(intent);
            finish();
        } else if (RestClientErrorReason.ENG_EXPIRED.equals(reason)) {
            // The transaction is taken before the message is built. getFragmentTransaction only
            // removes a previous dialog with the same tag, so the order does not change the
            // result.
            final FragmentTransaction ft = getFragmentTransaction(ENGAGEMENT_EXPIRED_DIALOG_TAG);
            final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();

            final Appointment appointment = this.getIntent().getParcelableExtra(APPOINTMENT);
            String messageText;
            if (appointment != null && appointment.getPracticePhoneNumber() != null) {
                messageText = getString(R.string.appointment_error_expired_call, appointment.getPracticePhoneNumber());
            } else {
                messageText = getString(R.string.appointment_error_expired);
            }
            // Create and show the dialog.
            params.buildOneButtonDialog(Html.fromHtml(messageText), R.string.misc_ok, false);
            final CustomAlertDialogFragment dialogFragment = CustomAlertDialogFragment.newInstance(ENGAGEMENT_EXPIRED_DIALOG, params);
            dialogFragment.setListener(this);
            dialogFragment.show(ft, ENGAGEMENT_EXPIRED_DIALOG_TAG);
        } else if (RestClientErrorReason.ENG_INVALID_DISPOSITION.equals(reason)) {
            final FragmentTransaction ft = getFragmentTransaction(ENGAGEMENT_INVALID_DISPOSITION_DIALOG_TAG);
            final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
            final String messageText = getString(R.string.appointment_error_invalid,
                    MemberAppData.getInstance().getInstallationConfiguration().getCsrPhoneNumber());
            // Create and show the dialog.
            params.buildOneButtonDialog(Html.fromHtml(messageText), R.string.misc_ok, false);
            final CustomAlertDialogFragment dialogFragment = CustomAlertDialogFragment.newInstance(ENGAGEMENT_INVALID_DISPOSITION_DIALOG, params);
            dialogFragment.setListener(this);
            dialogFragment.show(ft, ENGAGEMENT_INVALID_DISPOSITION_DIALOG_TAG);
        }
    }

    /**
     * The phone visit has been started, so the member sees the confirmation screen and cannot
     * return to the form with back.
     */
    @Override
    public void onIVREngagementStarted(IVREngagementInfo ivrEngagementInfo) {
        final Intent intent = new Intent(this, PhoneConnectionCompleteActivity.class);
        intent.putExtra(IVR_ENGAGEMENT_INFO, ivrEngagementInfo);
        startActivity(intent);
        finish();
    }

    /**
     * A created phone engagement still has to be started. The start responder receives the created
     * info under IVR_ENGAGEMENT_INFO and answers through onIVREngagementStarted.
     */
    @Override
    public void onIVREngagementCreated(IVREngagementInfo ivrEngagementInfo) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction ft = fragmentManager.beginTransaction();
        final StartIVREngagementResponderFragment responder = new StartIVREngagementResponderFragment();
        final Bundle args = new Bundle();
        args.putParcelable(IVR_ENGAGEMENT_INFO, ivrEngagementInfo);
        responder.setArguments(args);
        ft.add(responder, "startIVREngagementResponderFragment");
        ft.commit();
    }

    /**
     * The declined screen reads an EngagementInfo, so a new one is made that carries only the
     * provider from the phone engagement info.
     */
    @Override
    public void onIVREngagementCreatedError(IVREngagementInfo ivrEngagementInfo, RestClientErrorReason reason) {
        if (reason == RestClientErrorReason.PROVIDER_OFFLINE) {
            final Intent intent = new Intent(this, ProviderDeclinedActivity.class);
            final EngagementInfo engagementInfo = new EngagementInfo();
            engagementInfo.setProvider(ivrEngagementInfo.getProvider());
            intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Only the expired and invalid-disposition dialogs register this activity as their listener.
     * FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing appointments screen in the
     * task before it is shown.
     */
    @Override
    public void onPositiveClick(int id) {
        switch (id) {
            case ENGAGEMENT_EXPIRED_DIALOG:
            case ENGAGEMENT_INVALID_DISPOSITION_DIALOG:
                final Intent intent = new Intent(this, ShowAppointmentsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
        }
    }

    @Override
    public void onNegativeClick(int id) {
    }

    /**
     * Starts a transaction for showing a dialog with this tag and removes any fragment already
     * under the tag, so a repeated error replaces the old dialog instead of stacking on it.
     * addToBackStack records the transaction, so back reverses it. The caller commits by passing
     * the transaction to DialogFragment.show.
     */
    private FragmentTransaction getFragmentTransaction(String tag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        return ft;
    }

    //******************** STATIC CLASSES ********************//

    public static class BeforeYouBeginFragment extends SherlockFragment {

        /**
         * Tags for the form's validation dialogs; each is also passed to getFragmentTransaction so
         * a repeated message replaces the old one.
         */
        private static final String CONFIRM_RELATIONSHIP_DIALOG_TAG = "ConfirmRelationshipDialog";
        private static final String CONSUMER_FEEDBACK_DIALOG_TAG = "ConsumerFeedbackDialog";
        private static final String TERMS_OF_USE_CHECKBOX_DIALOG_TAG = "TermsOfUseCheckboxDialog";
        private static final String PHOTO_DISCLAIMER_DIALOG_TAG = "PhotoDisclaimerDialog";

        /**
         * These fields live with the retained fragment. pharmacy and dependentId start from the
         * review connection. normalizedPhoneNumber is written by createOrUpdateEngagement just
         * before the engagement builders read it.
         */
        Appointment appointment;
        Provider provider;
        Pharmacy pharmacy;
        String dependentId;
        ReviewConnection reviewConnection;
        String normalizedPhoneNumber;
        Identity transferFromEngagementIdentity;
        int feedbackAnsweredIndex = -1; // -1 represents an invalid array index for feedback
                                        // answers
        Uri imageUri = null;

        /**
         * Any of the four values may be null; they are stored in the arguments bundle, which the
         * framework keeps across recreation.
         */
        static BeforeYouBeginFragment newInstance(Provider provider, Appointment appointment, Identity transferFromEngagementIdenity,
                                                  ReviewConnection reviewConnection) {
            BeforeYouBeginFragment fragment = new BeforeYouBeginFragment();

            Bundle args = new Bundle();
            args.putParcelable(PROVIDER, provider);
            args.putParcelable(APPOINTMENT, appointment);
            args.putParcelable(REVIEW_CONNECTION, reviewConnection);
            args.putParcelable(TRANSFER_FROM_ENGAGEMENT_IDENTITY, transferFromEngagementIdenity);

            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A retained instance is not created again on rotation, so this onCreate does not run
            // a second time. A pharmacy chosen earlier, the feedback index and the normalized
            // number therefore survive, while onCreateView still builds a fresh view.
            setRetainInstance(true);
            this.provider = getArguments().getParcelable(PROVIDER);
            this.appointment = getArguments().getParcelable(APPOINTMENT);
            this.transferFromEngagementIdentity = getArguments().getParcelable(TRANSFER_FROM_ENGAGEMENT_IDENTITY);

            this.reviewConnection = getArguments().getParcelable(REVIEW_CONNECTION);
            // With no review connection, pharmacy and dependentId stay null. A null dependentId
            // makes requestHealthSummary ask for the member's own summary.
            if (this.reviewConnection != null) {
                this.pharmacy = this.reviewConnection.getPharmacyInfo();
                this.dependentId = this.reviewConnection.getDependentId();
            }
        }



        @Override
        public void onResume() {
            // The form's views are found through the activity, which has them attached by the time
            // onResume runs.
            handleSoftKeyboardReturn();
            super.onResume();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.before_you_begin_fragment, container, false);
            // On each new view, including after rotation, updateView re-applies the retained state
            // to the fresh widgets.
            updateView(v);
            return v;
        }

        /**
         * Sets the visibility and listeners of each section it handles from the provider's mobile
         * availability and the review connection's flags. It runs for each new view and again from
         * updateReviewConnection, so it sets both the shown and hidden state of these sections.
         * Reads reviewConnection and provider without null checks, so both must be set before a
         * view is built.
         */
        private void updateView(View v) {

            final View phoneInfoForm = v.findViewById(R.id.before_you_begin_info_form);
            TextView phoneLabelView = (TextView) v.findViewById(R.id.before_you_begin_phone_label);
            View phoneInfoView = v.findViewById(R.id.before_you_begin_phone_info);

            View shareHealthSummaryView = v.findViewById(R.id.before_you_begin_shareHealthSummary_section);
            CheckBox shareHealthSummaryCheckBox = (CheckBox) v.findViewById(R.id.before_you_begin_shareHealthSummary_checkbox);
            TextView shareHealthSummaryLinkView = (TextView) v.findViewById(R.id.before_you_begin_shareHealthSummary_link);

            final View discussSectionView = v.findViewById(R.id.before_you_begin_discuss_section);
            final TextView discussText = (TextView) v.findViewById(R.id.before_you_begin_discuss);
            View pharmacySectionView = v.findViewById(R.id.before_you_begin_pharmacy_section);
            View choosePharmacyView = v.findViewById(R.id.before_you_begin_choose_pharmacy);
            View pharmacyInfoView = v.findViewById(R.id.before_you_begin_pharmacy_info);

            final View consumerFeedbackLayout = v.findViewById(R.id.before_you_begin_consumer_feedback_layout);
            final TextView consumerFeedbackText = (TextView) v.findViewById(R.id.before_you_begin_consumer_feedback_text);

            final View consumerFeedbackView = v.findViewById(R.id.before_you_begin_consumer_feedback_view_filter);

            final View phoneNumberCallBackView = v.findViewById(R.id.before_you_begin_phone_number_callback_form);

            View emailSummarySectionView = v.findViewById(R.id.before_you_begin_emailSummary_section);

            View startView = null;

            final MemberAppData memAppData = MemberAppData.getInstance();
            PhoneNumberFormatter phoneFormatter = PhoneNumberFormatter
                    .getInstanceForLocale(Locale.getDefault());

            MemberAppData memberAppData = MemberAppData.getInstance();
            String accountKey = memberAppData.getAccountKey();

            // When the provider is reachable by phone, the app places the call: the member's
            // number and PIN are shown, the discuss box is hidden and the email summary option
            // appears. Otherwise the member types a topic and a callback number.
            if (MobileAvailability.PHONE_AVAILABLE == provider.getMobileAvailability()) {
                phoneInfoForm.setVisibility(View.VISIBLE);
                phoneLabelView.setText(getString(R.string.rcd_appWillCall, getString(R.string.app_name)));
                phoneLabelView.setVisibility(View.VISIBLE);
                phoneInfoView.setVisibility(View.VISIBLE);

                phoneNumberCallBackView.setVisibility(View.GONE);

                final EditText phoneNumEditText = (EditText) v.findViewById(R.id.before_you_begin_phone_number);

                String sourcePhoneNum = null;
                // The number on file in the review connection prefills the field in display
                // format.
                if (this.reviewConnection.getPhoneNumber() != null) {
                    sourcePhoneNum = this.reviewConnection.getPhoneNumber();
                }

                if (sourcePhoneNum != null) {
                    phoneNumEditText.setText(phoneFormatter.displayStringForDigits(sourcePhoneNum));
                }
                startView = phoneNumEditText;

                // setText inside afterTextChanged fires this watcher again, and the
                // isInAfterTextChanged flag turns that nested call into a no-op. A full number is
                // shown formatted, and an extra digit beyond the format's count is trimmed by
                // dropping the last character of the formatted text. When the text got shorter
                // than the last formatted text, it is kept as typed so separators can be deleted;
                // for example, if the last formatted text had 6 characters and a deletion leaves
                // 5, no reformatting happens. Any other edit is reformatted. The cursor is always
                // moved to the end.
                phoneNumEditText.addTextChangedListener(new TextWatcher() {
                    boolean isInAfterTextChanged = false;
                    String oldText = "";
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                    public void afterTextChanged(Editable phoneNumEditable) {
                        if(!isInAfterTextChanged) {
                            isInAfterTextChanged = true;
                            String text = phoneNumEditable.toString();
                            String digits = phoneFormatter.normalizedRawPhoneNumberForDigits(text);
                            String phoneNumStr = phoneFormatter.displayStringForDigits(text);
                            String mask = phoneFormatter.getMask();
                            if(digits.length() == mask.length()) {
                                phoneNumEditText.setText(phoneNumStr);
                            } else if(digits.length() > phoneFormatter.countDigitsInFormat().intValue()){
                                String temp = phoneNumStr.substring(0, phoneNumStr.length() - 1);
                                phoneNumEditText.setText(temp);
                            } else if(oldText.length() > text.length()) {
                                oldText = text;
                                phoneNumEditText.setText(text);
                            } else {
                                oldText = phoneNumStr;
                                phoneNumEditText.setText(phoneNumStr);
                            }
                            phoneNumEditText.setSelection(phoneNumEditText.getText().length());
                            isInAfterTextChanged = false;
                        }
                    }
                });

                // On focus loss the field is checked first for any text and then for a valid
                // number. The error's message formats in the digit count of the locale's number
                // format. This only marks the field; Continue checks it again.
                phoneNumEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Confirm there's phone number text.
                        if (!hasFocus) {
                            Utils.validateHasText(getActivity(), (EditText) v, R.string.rcd_validation_phoneNumber_text, 1);

                            PhoneNumberFormatter phoneFormatter = PhoneNumberFormatter.getInstanceForLocale(Locale.getDefault());
                            String digits = phoneNumEditText.getText().toString();
                            boolean isPhoneValid = phoneFormatter.isValidPhoneNumber(digits, false);
                            if (!isPhoneValid) {
                                String phoneNumInvalidTxt = getString(R.string.rcd_validation_followup_phoneNumber_text);
                                String phoneNumInvalidTitle = MessageFormat.format(phoneNumInvalidTxt, phoneFormatter.countDigitsInFormat());
                                phoneNumEditText.setError(phoneNumInvalidTitle);
                            }
                        }
                    }
                });

                final TextView phonePinView = (TextView) v.findViewById(R.id.before_you_begin_phone_pin);
                // The PIN comes from the review connection and is sent unchanged as part of the
                // phone engagement.
                phonePinView.setText(getString(R.string.rcd_myPin, this.reviewConnection.getPin()));

                discussSectionView.setVisibility(View.GONE);
                emailSummarySectionView.setVisibility(View.VISIBLE);
            } else {
                phoneLabelView.setVisibility(View.GONE);
                phoneInfoView.setVisibility(View.GONE);

                discussSectionView.setVisibility(View.VISIBLE);
                // An appointment visit gets its own hint for the topic box; otherwise the layout's
                // hint stays.
                if (this.appointment != null) {
                    discussText.setHint(R.string.hint_edittext_discuss_appiontment);
                }

                emailSummarySectionView.setVisibility(View.GONE);

                final EditText callbackEditText = (EditText) v.findViewById(R.id.before_you_begin_phone_number_callback);

                // This watcher formats the callback field by the same rules as the phone number
                // watcher in the branch above, using its own guard flag and last formatted text.
                callbackEditText.addTextChangedListener(new TextWatcher() {
                    boolean isInAfterTextChanged = false;
                    String oldText = "";
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                    public void afterTextChanged(Editable callbackEditable) {
                        if(!isInAfterTextChanged) {
                            isInAfterTextChanged = true;
                            String text = callbackEditable.toString();
                            String digits = phoneFormatter.normalizedRawPhoneNumberForDigits(text);
                            String phoneNumStr = phoneFormatter.displayStringForDigits(text);
                            String mask = phoneFormatter.getMask();
                            if(digits.length() == mask.length()) {
                                callbackEditText.setText(phoneNumStr);
                            } else if(digits.length() > phoneFormatter.countDigitsInFormat().intValue()){
                                String temp = phoneNumStr.substring(0, phoneNumStr.length() - 1);
                                callbackEditText.setText(temp);
                            } else if(oldText.length() > text.length()) {
                                oldText = text;
                                callbackEditText.setText(text);
                            } else {
                                oldText = phoneNumStr;
                                callbackEditText.setText(phoneNumStr);
                            }
                            callbackEditText.setSelection(callbackEditText.getText().length());
                            isInAfterTextChanged = false;
                        }
                    }
                });

                // Same focus-loss check as the phone number field, but its invalid-number message
                // uses the plain phone validation string.
                callbackEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Confirm there's phone number text.
                        if (!hasFocus) {
                            Utils.validateHasText(getActivity(), (EditText) v, R.string.rcd_validation_phoneNumber_text, 1);

                            PhoneNumberFormatter phoneFormatter = PhoneNumberFormatter.getInstanceForLocale(Locale.getDefault());
                            String digits = callbackEditText.getText().toString();
                            boolean isPhoneValid = phoneFormatter.isValidPhoneNumber(digits, false);
                            if (!isPhoneValid) {
                                String phoneNumInvalidTxt = getString(R.string.rcd_validation_phoneNumber_text);
                                String phoneNumInvalidTitle = MessageFormat.format(phoneNumInvalidTxt, phoneFormatter.countDigitsInFormat());
                                callbackEditText.setError(phoneNumInvalidTitle);
                            }
                        }
                    }
                });
            }

            // The pharmacy section needs four things: a prescribing provider, a current residence,
            // prescriptions not disabled for that residence, and an account key.
            // createOrUpdateEngagement repeats these four conditions before it prompts for a
            // pharmacy, so the two places must change together.
            if (this.reviewConnection.isProviderCanPrescribe() && memAppData.getCurrentResidence() != null
                    && !memAppData.getCurrentResidence().isRxDisabled() && accountKey != null ) {
                showPharmacy(v);
            } else {
                // A missing residence is logged with an exception attached so the log carries a
                // stack trace. The form still loads with the pharmacy section hidden.
                if (memAppData.getCurrentResidence() == null) {
                    final String msg = "Member does not have active residence information";
                    LogUtil.e(getTag(), msg, new InvalidParameterException(msg));
                }
                pharmacySectionView.setVisibility(View.GONE);
                choosePharmacyView.setVisibility(View.GONE);
                pharmacyInfoView.setVisibility(View.GONE);
            }

            if (this.reviewConnection.isFeedbackShown()) {
                consumerFeedbackText.setText(this.reviewConnection.getFeedbackQuestion());
                // The feedback view handed over here must be the Spinner in the layout, because
                // buildConsumerFeedbackDropDown casts it.
                buildConsumerFeedbackDropDown(consumerFeedbackView);
            } else {
                consumerFeedbackLayout.setVisibility(View.GONE);
            }

            // Hidden and disabled by default. The engagement builders count the box only when it
            // is enabled, so a hidden box never shares the summary even if it is checked.
            shareHealthSummaryView.setVisibility(View.GONE);
            shareHealthSummaryCheckBox.setEnabled(false);

            if (accountKey != null) {
                // Sharing is offered when electronic prescribing is on for the installation or the
                // member has health history. The image next to the box opens the summary itself.
                if (MemberAppData.getInstance().getInstallationConfiguration().isElectronicRxEnabled() || this.reviewConnection.isHasHealthHistory()) {
                    shareHealthSummaryView.setVisibility(View.VISIBLE);
                    shareHealthSummaryCheckBox.setEnabled(true);
                    ImageView imageHealthSummary = (ImageView) v.findViewById(R.id.before_you_begin_shareHealthSummary_image);
                    imageHealthSummary.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            BeforeYouBeginFragment.this.requestHealthSummary();
                        }
                    });
                }
            } else {
                shareHealthSummaryView.setVisibility(View.GONE);
                shareHealthSummaryCheckBox.setEnabled(false);
            }


            Admittance admittance = this.reviewConnection.getAdmittance();
            View confirmRelationshipSection = v.findViewById(R.id.before_you_begin_confirmRelationship_section);
            CheckBox confirmRelationshipCheckbox = (CheckBox) v.findViewById(R.id.before_you_begin_confirmRelationship_checkbox);
            TextView confirmRelationshipCheckboxText = (TextView) v.findViewById(R.id.before_you_begin_confirmRelationship_checkbox_text);

            // When no admittance or no confirmation is required, the checkbox is disabled.
            // createOrUpdateEngagement skips the confirmation step for a disabled box.
            if (admittance != null && admittance.isMustConfirmRelationship()) {
                confirmRelationshipSection.setVisibility(View.VISIBLE);
                String providerName = provider.getFirstName() + " " + provider.getLastName();
                confirmRelationshipCheckboxText.setText(getString(R.string.rcd_haveExistingRelationship, providerName));
                confirmRelationshipCheckbox.setEnabled(true);
            } else {
                confirmRelationshipSection.setVisibility(View.GONE);
                confirmRelationshipCheckbox.setEnabled(false);
            }

            ImageView imageTOU = (ImageView) v.findViewById(R.id.before_you_begin_image_TOU);
            // The terms image opens the disclaimers whose acceptance the terms checkbox stands
            // for.
            imageTOU.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDisclaimers();
                }
            });

            final Button btnContinue = (Button) v.findViewById(R.id.before_you_begin_btnContinue);
            btnContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Moving focus to the discuss field makes a phone field that had focus run its
                    // focus-loss check before the full validation in createOrUpdateEngagement.
                    // This only works when the discuss field can take focus.
                    discussText.requestFocus();
                    createOrUpdateEngagement();
                }
            });
        }

        /**
         * Puts a placeholder at position 0 ahead of the review connection's answers, so each list
         * position is one more than its answer's index. With answers {"A", "B"}, the list is
         * [placeholder, "A", "B"], and picking "B" at position 2 stores index 1, which is "B". The
         * spinner starts on the placeholder and reports position 0, which stores -1, the value
         * createOrUpdateEngagement treats as unanswered.
         */
        private void buildConsumerFeedbackDropDown(View view) {
            final Spinner feedbackSpinner = (Spinner) view;

            final String[] choices = this.reviewConnection.getFeedbackResponses();
            final List<String> listData = new ArrayList<String>();
            listData.add(getResources().getString(R.string.before_you_begin_consumer_feedback_question_placeholderText));
            for (String s : choices) {
                listData.add(s);
            }
            SpinnerAdapter sprAdapter = new SpinnerAdapter(getActivity(), listData);
            feedbackSpinner.setAdapter(sprAdapter);

            feedbackSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    BeforeYouBeginFragment.this.feedbackAnsweredIndex = pos - 1;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            view.setVisibility(View.VISIBLE);
        }

        /**
         * Replaces the review connection and rebuilds the view from it. When the new connection is
         * not null, its pharmacy info replaces any pharmacy chosen earlier, even a null one.
         * dependentId is not refreshed here.
         */
        public void updateReviewConnection(ReviewConnection reviewConnection) {
            this.reviewConnection = reviewConnection;
            if (this.reviewConnection != null) {
                this.pharmacy = this.reviewConnection.getPharmacyInfo();
            }
            updateView(this.getView());
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Only a successful pharmacy pick is applied. A cancelled picker leaves the current
            // pharmacy as it was.
            if (requestCode == SELECT_PHARMACY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                final Pharmacy pharmacy = data.getParcelableExtra("pharmacy");
                updatePharmacy(pharmacy);
            }
        }

        /**
         * Stores the chosen pharmacy and redraws only the pharmacy section on the current view.
         */
        public void updatePharmacy(Pharmacy pharmacy) {
            this.pharmacy = pharmacy;
            showPharmacy(getView());
        }

        /**
         * Shows either a prompt to choose a pharmacy or the chosen pharmacy's details. Both states
         * open the picker when tapped. The address line joins whichever address parts exist:
         * address1 "A" and address2 "B" give "A, B", only address2 "B" gives "B", and neither
         * gives an empty line.
         */
        private void showPharmacy(View view) {
            View pharmacySectionView = view.findViewById(R.id.before_you_begin_pharmacy_section);
            View choosePharmacyView = view.findViewById(R.id.before_you_begin_choose_pharmacy);
            View pharmacyInfoView = view.findViewById(R.id.before_you_begin_pharmacy_info);

            if (this.pharmacy == null) {
                pharmacySectionView.setVisibility(View.VISIBLE);
                choosePharmacyView.setVisibility(View.VISIBLE);
                choosePharmacyView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        showChoosePharmacy();
                    }
                });
                pharmacyInfoView.setVisibility(View.GONE);
            } else {
                TextView pharmacyNameView = (TextView) view.findViewById(R.id.before_you_begin_pharmacy_name);
                TextView pharmacyAddress1View = (TextView) view.findViewById(R.id.before_you_begin_pharmacy_address1);
                TextView pharmacyCityStateZipView = (TextView) view.findViewById(R.id.before_you_begin_pharmacy_cityStateZip);

                pharmacySectionView.setVisibility(View.VISIBLE);
                choosePharmacyView.setVisibility(View.GONE);
                pharmacyInfoView.setVisibility(View.VISIBLE);

                pharmacyNameView.setText(this.pharmacy.getName());
                String address;
                if (this.pharmacy.getAddress1() != null) {
                    if (this.pharmacy.getAddress2() != null) {
                        address = this.pharmacy.getAddress1() + ", " + this.pharmacy.getAddress2();
                    } else {
                        address = this.pharmacy.getAddress1();
                    }
                } else if (this.pharmacy.getAddress2() != null) {
                    address = this.pharmacy.getAddress2();
                } else {
                    address = "";
                }
                pharmacyAddress1View.setText(address);
                pharmacyCityStateZipView.setText(this.pharmacy.getCity() + ", " + this.pharmacy.getState() + " " + this.pharmacy.getZipCode());
                pharmacyInfoView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        showChoosePharmacy();
                    }
                });
            }
        }

        /**
         * Started from the fragment, so the result comes back to this fragment's onActivityResult
         * under SELECT_PHARMACY_REQUEST_CODE. The account key is added only when one exists.
         */
        private void showChoosePharmacy() {
            MemberAppData memberAppData = MemberAppData.getInstance();
            final Intent nextIntent = new Intent(BeforeYouBeginFragment.this.getActivity(), ChoosePharmacyActivity.class);
            nextIntent.putExtra(PROVIDER, provider);
            final String accountKey = memberAppData.getAccountKey();
            if (accountKey != null) {
                nextIntent.putExtra("accountKey", accountKey);
            }
            startActivityForResult(nextIntent, SELECT_PHARMACY_REQUEST_CODE);
        }

        /**
         * Opens the photo capture screen under ADD_PHOTO_REQUEST_CODE.
         */
        public void addPhoto() {
            final Intent nextIntent = new Intent(BeforeYouBeginFragment.this.getActivity(), TakePhotoActivity.class);
            startActivityForResult(nextIntent, ADD_PHOTO_REQUEST_CODE);
        }

        /**
         * Hands the current image to the photo editor under EDIT_PHOTO_REQUEST_CODE.
         */
        public void editPhoto() {
            final Intent nextIntent = new Intent(BeforeYouBeginFragment.this.getActivity(), EditPhotoActivity.class);
            nextIntent.putExtra("imageUri", imageUri);
            startActivityForResult(nextIntent, EDIT_PHOTO_REQUEST_CODE);
        }

        /**
         * getActivity() is cast to BeforeYouBeginActivity to reuse its dialog transaction helper,
         * so this fragment works only inside that activity.
         */
        public void showAddPhotoDisclaimer() {
            final FragmentTransaction ft = ((BeforeYouBeginActivity)getActivity()).getFragmentTransaction(PHOTO_DISCLAIMER_DIALOG_TAG);
            final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
            params.buildOneButtonDialog(R.string.photoInfo_rcd_disclaimer, R.string.misc_ok, false);
            params.setTitleResId(R.string.rcd_share_information);
            CustomAlertDialogFragment.newInstance(params).show(ft, PHOTO_DISCLAIMER_DIALOG_TAG);
        }


        /**
         * TextUtils.isEmpty treats a null and an empty dependent id alike, and either one requests
         * the member's own summary. Both responders use the same tag, and their results arrive in
         * the activity's health summary callbacks. Nothing happens without an account key.
         */
        private void requestHealthSummary() {
            final MemberAppData memberAppData = MemberAppData.getInstance();
            final String accountKey = memberAppData.getAccountKey();
            if (accountKey != null) {
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Fragment responder;
                if (TextUtils.isEmpty(dependentId)) {
                    responder = HealthSummaryResponderFragment.newInstance(accountKey);
                } else {
                    responder = DependentHealthSummaryResponderFragment.newInstance(accountKey, dependentId);
                }
                ft.add(responder, "HealthSummaryResponderFragment");
                ft.commit();
            }
        }

        /**
         * A disclaimers dialog that is already showing under this tag is left alone, so repeated
         * taps do not stack copies.
         */
        private void showDisclaimers() {
            FragmentManager fm = getFragmentManager();
            final String dialogTag = "showDisclaimersDialog";
            Fragment prev = fm.findFragmentByTag(dialogTag);
            if (prev == null) {
                ShowDisclaimersActivity.ShowDisclaimersDialogFragment.newInstance(this.reviewConnection.getDisclaimers()).show(fm, dialogTag);
            }
        }

        /**
         * Checks the inputs in a fixed order and stops at the first failure, which shows an inline
         * error or a dialog: the phone number for phone providers without an appointment, the
         * feedback answer, the callback number, the terms box, the relationship box, and finally
         * the pharmacy prompt. normalizedPhoneNumber comes from whichever number check ran last.
         * For a phone provider with an appointment, the first check is skipped and the callback
         * check runs because the appointment is not null.
         */
        public void createOrUpdateEngagement() {
            MemberAppData memberAppData = MemberAppData.getInstance();
            String accountKey  = memberAppData.getAccountKey();

            PhoneNumberFormatter phoneFormatter = PhoneNumberFormatter.getInstanceForLocale(Locale.getDefault());

            if (MobileAvailability.PHONE_AVAILABLE == provider.getMobileAvailability() && appointment == null){
                
                final EditText phoneNumEditText = (EditText) getView().findViewById(R.id.before_you_begin_phone_number);
                final String digits = phoneNumEditText.getText().toString();
                boolean isPhoneValid = phoneFormatter.isValidPhoneNumber(digits, false);
                if (!isPhoneValid) {
                    String phoneNumInvalidTxt = getString(R.string.rcd_validation_phoneNumber_text);
                    String phoneNumInvalidTitle = MessageFormat.format(phoneNumInvalidTxt, phoneFormatter.countDigitsInFormat());
                    phoneNumEditText.setError(phoneNumInvalidTitle);
                    phoneNumEditText.requestFocus();
                    return;
                }
                // Only the digits are kept for the request; the field keeps its formatted text.
                normalizedPhoneNumber = phoneFormatter.normalizedRawPhoneNumberForDigits(digits);
            }
            // An index of -1 means the spinner still shows the placeholder, so the member is asked
            // to answer before anything is sent.
            if (this.reviewConnection.isFeedbackShown() && this.feedbackAnsweredIndex == -1) {
                final FragmentTransaction ft = ((BeforeYouBeginActivity)getActivity()).getFragmentTransaction(CONSUMER_FEEDBACK_DIALOG_TAG);
                final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
                params.buildOneButtonDialog(R.string.before_you_begin_consumer_feedback_error, R.string.misc_ok, false);
                params.setTitleResId(R.string.before_you_begin_consumer_feedback_title);
                final DialogFragment dialogFragment = CustomAlertDialogFragment.newInstance(params);
                dialogFragment.show(ft, CONSUMER_FEEDBACK_DIALOG_TAG);
                
            } else {
                // The callback number is required for web and on-call providers, for any
                // appointment, and for transfers, whatever the provider's availability.
                if ((MobileAvailability.WEB_AVAILABLE == provider.getMobileAvailability()) || (MobileAvailability.ON_CALL == provider.getMobileAvailability()) || appointment != null || transferFromEngagementIdentity != null) {
                    
                    final EditText phoneNumberCallback = (EditText) getView().findViewById(R.id.before_you_begin_phone_number_callback);
                    String digits = phoneNumberCallback.getText().toString();
                    boolean isPhoneValid = phoneFormatter.isValidPhoneNumber(digits, false);
                    if (!isPhoneValid) {
                        String phoneNumInvalidTxt = getString(R.string.rcd_validation_followup_phoneNumber_text);
                        String phoneNumInvalidTitle = MessageFormat.format(phoneNumInvalidTxt, phoneFormatter.countDigitsInFormat());
                        phoneNumberCallback.setError(phoneNumInvalidTitle);
                        phoneNumberCallback.requestFocus();
                        return;
                    }
                    normalizedPhoneNumber = phoneFormatter.normalizedRawPhoneNumberForDigits(digits);
                }
                final CheckBox touCheckBox = (CheckBox) getView().findViewById(R.id.before_you_begin_checkbox_TOU);
                if (!touCheckBox.isChecked()) {
                    final FragmentTransaction ft = ((BeforeYouBeginActivity)getActivity()).getFragmentTransaction(TERMS_OF_USE_CHECKBOX_DIALOG_TAG);
                    final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
                    params.buildOneButtonDialog(R.string.rcd_validation_terms_text, R.string.misc_ok, false);
                    params.setTitleResId(R.string.rcd_validation_terms_title);
                    final DialogFragment dialogFragment = CustomAlertDialogFragment.newInstance(params);
                    dialogFragment.show(ft, TERMS_OF_USE_CHECKBOX_DIALOG_TAG);
                    
                } else {
                    String providerName = provider.getFirstName() + " " + provider.getLastName();

                    CheckBox confirmRelationshipCheckBox = (CheckBox) getView().findViewById(
                            R.id.before_you_begin_confirmRelationship_checkbox);
                    // The relationship box counts only when updateView enabled it, which it does
                    // only when the admittance requires confirmation.
                    if (confirmRelationshipCheckBox.isEnabled() && !confirmRelationshipCheckBox.isChecked()) {
                        final FragmentTransaction ft = ((BeforeYouBeginActivity)getActivity()).getFragmentTransaction(CONFIRM_RELATIONSHIP_DIALOG_TAG);
                        final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
                        params.buildOneButtonDialog(getString(R.string.rcd_validation_existingRelationship_text, providerName), R.string.misc_ok, false);
                        params.setTitleResId(R.string.rcd_validation_existingRelationship_title);
                        final DialogFragment dialogFragment = CustomAlertDialogFragment.newInstance(params);
                        dialogFragment.show(ft, CONFIRM_RELATIONSHIP_DIALOG_TAG);
                        
                    } else if ( pharmacy == null && this.reviewConnection.isProviderCanPrescribe() && memberAppData.getCurrentResidence() != null
                            && !memberAppData.getCurrentResidence().isRxDisabled()&& accountKey != null ) {
                        //isProviderCanPrescribe
                        final FragmentTransaction ft = ((BeforeYouBeginActivity)getActivity()).getFragmentTransaction(ENGAGEMENT_SELECT_PHARMACY_DIALOG_TAG);
                        final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
                        // Yes closes the prompt and opens the picker without creating the visit,
                        // so the member presses Continue again after picking. No goes on without a
                        // pharmacy.
                        params.buildTwoButtonDialog(getString(R.string.rcd_validation_choose_pharmacy_text, providerName),
                                R.string.misc_yes, R.string.misc_no, false);
                        final CustomAlertDialogFragment dialogFragment = CustomAlertDialogFragment.newInstance(params);
                        dialogFragment.setListener(new CustomAlertDialogFragment.CustomAlertDialogListener() {

                            @Override
                            public void onPositiveClick(int id) {
                                dialogFragment.dismiss();
                                showChoosePharmacy();
                            }

                            @Override
                            public void onNegativeClick(int id) {
                                actuallyCreateOrUpdateEngagement(accountKey);
                            }
                        });
                        
                        dialogFragment.show(ft, ENGAGEMENT_SELECT_PHARMACY_DIALOG_TAG);
                    } else {
                        actuallyCreateOrUpdateEngagement(accountKey);
                    }
                }
            }
        }

        /**
         * One transaction holds the responder. An appointment means its existing engagement is
         * updated; otherwise a new one is created.
         */
        private void actuallyCreateOrUpdateEngagement(String accountKey) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            if (appointment != null) {
            	updateEngagement(ft, accountKey);
            } else {
                createEngagement(ft, accountKey);
            }

            ft.commit();
        }

        /**
         * Builds the request and adds its responder to the caller's transaction, which the caller
         * commits. The feedback answer is taken by the stored index, which
         * createOrUpdateEngagement has already checked is not -1 when feedback is shown. Phone
         * providers get an Engage request for the phone responder; others get an engagement
         * resource for the video responder. The review connection must hold at least one
         * disclaimer, since the first is sent as the privacy disclaimer.
         */
        public void createEngagement(FragmentTransaction ft, String accountKey) {
	        String feedbackQuestion = null;
	        String feedbackAnswer = null;
	        boolean shareHealthSummary = false;
	        boolean confirmedRelationship = false;

	        final CheckBox shareHealthSummaryCheckBox = (CheckBox) getView().findViewById(R.id.before_you_begin_shareHealthSummary_checkbox);
	        // A box counts only when enabled and checked, so a hidden section never adds its
	        // value.
	        if (shareHealthSummaryCheckBox.isEnabled() && shareHealthSummaryCheckBox.isChecked()) {
	            shareHealthSummary = true;
	        }
	        
	        final CheckBox confirmRelationshipCheckBox = (CheckBox) getView().findViewById(R.id.before_you_begin_confirmRelationship_checkbox);
	        if (confirmRelationshipCheckBox.isEnabled() && confirmRelationshipCheckBox.isChecked()) {
	            confirmedRelationship = true;
	        }

	        if (this.reviewConnection.isFeedbackShown()) {
	            feedbackQuestion = this.reviewConnection.getFeedbackQuestion();
	            final String[] feedbackAnswers = this.reviewConnection.getFeedbackResponses();
	            feedbackAnswer = feedbackAnswers[this.feedbackAnsweredIndex];
	        }
	        
	        Fragment responderFragment;
	        String fragmentTag;

	        if (MobileAvailability.PHONE_AVAILABLE == provider.getMobileAvailability()) {
	            final Engage engage = new Engage();
	            engage.setPhoneNumber(normalizedPhoneNumber);
	            
	            final List<String> disclaimerIdList = new ArrayList<String>();
	            // Every disclaimer's encrypted id is sent, in the review connection's order.
	            for (Disclaimer disclaimer : this.reviewConnection.getDisclaimers()) {
	            	disclaimerIdList.add(disclaimer.getId().getEncryptedId());                
	            }
	            engage.setDisclaimerIds( disclaimerIdList.toArray(new String[disclaimerIdList.size()]));
	            
	            // The email summary box is read only for phone providers, the only case where
	            // updateView shows it.
	            final CheckBox emailSummaryCheckBox = (CheckBox) getView().findViewById(R.id.before_you_begin_emailSummary_checkbox);

	            engage.setPin(this.reviewConnection.getPin());
	            engage.setFeedbackQuestion(feedbackQuestion);
	            engage.setFeedbackAnswer(feedbackAnswer);
	            engage.setEmailReport(emailSummaryCheckBox.isChecked());
	            engage.setShareHealthSummary(shareHealthSummary);
	            engage.setConfirmRelationship(confirmedRelationship);
	            if (imageUri != null) {
	                engage.setAttachedImageFilename(imageUri.toString());
	            }
	            engage.setPrivacyDisclaimer(this.reviewConnection.getDisclaimers()[0]);
	            responderFragment = IVREngagementResponderFragment.newInstance(provider, engage);
	            fragmentTag = "IVREngagementResponderFragment";
	        } else {
	            final ArrayList<String> disclaimerIdList = new ArrayList<String>();
	            for (Disclaimer disclaimer : this.reviewConnection.getDisclaimers()) {
	            	disclaimerIdList.add(disclaimer.getId().getEncryptedId());
	            }
	            final TextView topicText = (TextView) getView().findViewById(R.id.before_you_begin_discuss);
	            final String topic = topicText.getText().toString();
	            String transferFromEngagementId = null;
	            if (transferFromEngagementIdentity != null) {
	                transferFromEngagementId = transferFromEngagementIdentity.getEncryptedId();
	            }
	            responderFragment = VidyoEngagementResponderFragment.newInstance(provider,
	                    engagement(confirmedRelationship, topic, shareHealthSummary, feedbackQuestion, feedbackAnswer));
	            fragmentTag = "VidyoEngagementResponderFragment";
	        }
			ft.add(responderFragment, fragmentTag); 
		}

        /**
         * Always sends a video update with the appointment attached, whatever the provider's
         * mobile availability. It collects the checkbox and feedback values by the same rules as
         * createEngagement.
         */
        public void updateEngagement(FragmentTransaction ft, String accountKey) {
            String feedbackQuestion = null;
            String feedbackAnswer = null;
            boolean shareHealthSummary = false;
            boolean confirmedRelationship = false;

            final CheckBox shareHealthSummaryCheckBox = (CheckBox) getView().findViewById(R.id.before_you_begin_shareHealthSummary_checkbox);
            if (shareHealthSummaryCheckBox.isEnabled() && shareHealthSummaryCheckBox.isChecked()) {
                shareHealthSummary = true;
            }

            final CheckBox confirmRelationshipCheckBox = (CheckBox) getView().findViewById(R.id.before_you_begin_confirmRelationship_checkbox);
            if (confirmRelationshipCheckBox.isEnabled() && confirmRelationshipCheckBox.isChecked()) {
                confirmedRelationship = true;
            }

            if (this.reviewConnection.isFeedbackShown()) {
                feedbackQuestion = this.reviewConnection.getFeedbackQuestion();
                final String[] feedbackAnswers = this.reviewConnection.getFeedbackResponses();
                feedbackAnswer = feedbackAnswers[this.feedbackAnsweredIndex];
            }

            final ArrayList<String> disclaimerIdList = new ArrayList<String>();
            for (Disclaimer disclaimer : this.reviewConnection.getDisclaimers()) {
                disclaimerIdList.add(disclaimer.getId().getEncryptedId());
            }
            final TextView topicText = (TextView) getView().findViewById(R.id.before_you_begin_discuss);
            final String topic = topicText.getText().toString();
            final Fragment responderFragment = VidyoEngagementUpdateResponderFragment.newInstance(provider,
                    engagement(confirmedRelationship, topic, shareHealthSummary, feedbackQuestion, feedbackAnswer), appointment);
            // This responder uses the same tag string as the one createEngagement adds for a new
            // video visit.
            final String fragmentTag = "VidyoEngagementResponderFragment";
            ft.add(responderFragment, fragmentTag);
        }

        /**
         * The visit as the engagement responders take it. The first of the review connection's
         * disclaimers is the one accepted with the terms of use checkbox.
         */
        private EngagementResource engagement(boolean confirmedRelationship, String topic, boolean shareHealthSummary,
                                              String feedbackQuestion, String feedbackAnswer) {
            final EngagementResource engagement = new EngagementResource();
            engagement.setDependentId(dependentId);
            engagement.setPhoneNumber(normalizedPhoneNumber);
            engagement.setConfirmRelationship(confirmedRelationship);
            engagement.setOtherTopic(topic);
            // No predefined topics are sent; what the member typed goes in otherTopic.
            engagement.setTopics(new ArrayList<Topic>());
            engagement.setShareHealthSummary(shareHealthSummary);
            engagement.setTransferFromEngagementIdentity(transferFromEngagementIdentity);
            engagement.setFeedbackQuestion(feedbackQuestion);
            engagement.setFeedbackAnswer(feedbackAnswer);
            engagement.setPrivacyDisclaimer(this.reviewConnection.getDisclaimers()[0]);
            return engagement;
        }

        /**
         * When a phone field has focus as the form resumes, the soft keyboard is shown for it.
         * Focus then moves to the discuss field and back, so the field briefly loses focus and
         * runs its focus-loss check; this happens only when the discuss field can take focus.
         */
        private void handleSoftKeyboardReturn() {

            // Get EditText views for later use.
            final TextView discussText = (TextView) getActivity().findViewById(R.id.before_you_begin_discuss);
            final EditText phoneNumEditText = (EditText) getActivity().findViewById(R.id.before_you_begin_phone_number);
            final EditText callbackEditText = (EditText) getActivity().findViewById(R.id.before_you_begin_phone_number_callback);

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);

            if(callbackEditText.hasFocus()) {
                imm.showSoftInput(callbackEditText, 0);
                discussText.requestFocus();
                callbackEditText.requestFocus();
            } else if(phoneNumEditText.hasFocus()) {
                imm.showSoftInput(phoneNumEditText, 0);
                discussText.requestFocus();
                phoneNumEditText.requestFocus();
            }
        }

        /**
         * The placeholder at position 0 can never be picked from the list. isEnabled turns it off,
         * and areAllItemsEnabled returning false makes the list ask isEnabled for each row.
         */
        public class SpinnerAdapter extends ArrayAdapter<String> {

            private final List<String> spinnerData;

            public SpinnerAdapter(Context context, List<String> objects) {
                super(context, R.layout.multiline_consumer_feedback_spinner, objects);
                this.spinnerData = objects;
            }

            @Override
            public boolean isEnabled(int position) {
                // Only position 0, the placeholder, is disabled.
                return position >= 1;
            }

            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view;
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

                // The placeholder row is drawn from an empty layout, so it is blank in the open
                // list while the closed spinner still shows its text.
                if (position == 0) {
                    view = vi.inflate(R.layout.empty_spinner_dropdown_row, parent, false);
                } else {
                    view = vi.inflate(R.layout.multiline_consumer_feedback_dropdown_item, parent, false);
                    TextView spinnerLine = (TextView) view.findViewById(android.R.id.text1);
                    spinnerLine.setText(spinnerData.get(position));
                }
                return view;
            }
        }

    }

}
