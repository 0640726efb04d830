/*
 * An enrollment screen for a new member. The activity first adds a headless address-fetching
 * fragment, and when that reports done it adds the retained form fragment and a health plan
 * fragment. The form fragment checks fields as they lose focus and again when Done is pressed. It
 * then fills a NewAccount and adds a headless enrollment responder fragment, whose outcomes arrive
 * in the activity's listener methods. Those methods branch on the error reason to show alerts or
 * start follow-up screens. Screens started for a result only record their outcome in
 * onActivityResult, and onPostResume acts on it; a successful enrollment ends in
 * startNextActivity, which finishes this screen.
 */
package com.taldavo.android.member.activity.setup;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.activity.appointments.CheckForAppointmentActivity;
import com.taldavo.android.member.activity.engagement.ShowDisclaimerDialogFragment;
import com.taldavo.android.member.activity.healthplan.HealthPlanFragment;
import com.taldavo.android.member.activity.healthplan.HealthPlanFragment.OnHealthPlanListener;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.Disclaimer;
import com.taldavo.android.member.entities.enrollment.EnrolledAccount;
import com.taldavo.android.member.entities.enrollment.NewAccount;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.EligibilityRequest;
import com.taldavo.android.member.fragment.DatePickerDialogFragment;
import com.taldavo.android.member.fragment.DatePickerDialogFragment.DatePickerDialogFragmentListener;
import com.taldavo.android.member.fragment.HealthPlanCardImageResponderFragment;
import com.taldavo.android.member.fragment.HealthPlanCardImageResponderFragment.OnHealthPlanCardImageRetrievedListener;
import com.taldavo.android.member.fragment.MemberDisclaimerResponderFragment;
import com.taldavo.android.member.fragment.MemberDisclaimerResponderFragment.GetDisclaimerListener;
import com.taldavo.android.member.fragment.MemberEnrollmentResponderFragment;
import com.taldavo.android.member.fragment.MemberEnrollmentResponderFragment.OnMemberEnrollmentListener;
import com.taldavo.android.member.location.FetchAddressResponderFragment;
import com.taldavo.android.member.restws.RestClientEnrollmentError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.util.CountryStateSpinnerHelper;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.CustomAlertDialogFragment.CustomAlertDialogListener;
import com.taldavo.android.member.util.GroupKeyHelper;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Implements the listeners of the address, card image, health plan, enrollment and disclaimer
 * fragments, so those fragments' callbacks land on this activity rather than on the form fragment.
 */
public class TellUsAboutYourselfActivity extends BaseApplicationFragmentActivity
        implements FetchAddressResponderFragment.FetchAddressListener,
        OnHealthPlanCardImageRetrievedListener, OnHealthPlanListener,
        OnMemberEnrollmentListener,
        GetDisclaimerListener {

    // fragment tags
    private static final String MEMBER_ENROLLMENT_RESPONDER_TAG = "MemberEnrollmentResponderFragment";
    /**
     * Used to find and replace the one card image responder, so a second click never leaves two
     * lookups registered under this tag.
     */
    private static final String HEALTH_PLAN_CARD_IMAGE_RESPONDER_TAG = "HealthPlanCardImageResponderFragment";

    /**
     * Tags passed to CustomAlertDialogFragment to name each alert; several are shared, for example
     * EMAIL_IN_USE_DIALOG_TAG by the matched and error callbacks, and ENROLLMENT_ERROR_DIALOG_TAG
     * by two branches of onMemberEnrollmentError.
     */
    private static final String ELIGIBILITY_INFO_ERROR_DIALOG_TAG = "EligibilityInfoErrorDialog";
    private static final String MEMBER_UNDERAGE_DEPENDENT_FEATURE_DIALOG_TAG = "MemberUnderageDependentFeatureDialog";
    private static final String EMAIL_IN_USE_DIALOG_TAG = "EmailInUseDialog";
    private static final String ENROLLMENT_ERROR_DIALOG_TAG = "EnrollmentErrorDialog";
    private static final String BAD_PASSWORD_DIALOG_TAG = "BadPasswordDialog";
    private static final String GROUP_KEYS_DIALOG_TAG = "GroupKeysDialog";
    /**
     * Shared by the disclaimer dialog shown in handle and by the alert the Done handler shows when
     * the terms box is unchecked.
     */
    private static final String TERMS_OF_USE_DIALOG_TAG = "TermsOfUseDialog";
    private static final String STATE_ERROR_DIALOG_TAG = "StateErrorDialog";
    private static final String GENDER_ERROR_DIALOG_TAG = "GenderErrorDialog";

    // bundle keys
    private static final String ELIGIBILITY_REQUEST = "eligibilityRequest";
    /**
     * Intent extra keys; onPostResume reads the eligibility request and account back from the
     * returned result data under these same names, so the screens started for a result must return
     * them under these keys.
     */
    private static final String NEW_ACCOUNT = "newAccount";
    /**
     * Fragment saved-state keys: the unconfirmed picker date in milliseconds, the typed group
     * keys, and the index of the group key field that had focus.
     */
    private static final String TEMP_DOB = "tempDob";
    private static final String TEMP_SERVICEKEY = "tempServiceKey";
    private static final String TEMP_SERVICEKEYINDEX = "tempServiceKeyIndex";

    private static final String LOG_TAG = TellUsAboutYourselfActivity.class.getName();

    /**
     * Request codes for startActivityForResult; onActivityResult stores the code as is, and
     * onPostResume compares with equals so that a null activityResult before any result simply
     * matches neither code.
     */
    private static final Integer CHECK_ELIGIBILITY = 1;
    private static final Integer ERROR_BEST_EFFORT = 2;

    // result bundle
    private Integer activityResult;
    private Intent activityResultData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(LOG_TAG, "onCreate returned");
        // Set before the layout is built so the inherited base activity sees the flag as false for
        // this screen.
        this.isReauthenticationRequired = false;
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayShowHomeEnabled(false);
        }
        setContentView(R.layout.tell_us_about_yourself);
        // Only on first creation; after recreation the fragment manager restores the headless
        // address fragment itself, and adding another would give two.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment fragment = new FetchAddressResponderFragment();
            // Added without a container, so it has no view; when it finishes it calls
            // onFetchAddressDone, which creates the rest of the screen.
            ft.add(fragment, "FetchAdressResponder");
            ft.commit();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        LogUtil.d(LOG_TAG, "onPostResume called");
        // The deferred result is handled here, after the activity has resumed and fragment
        // transactions can be committed. For an eligibility check, the request and account are
        // read back from the returned data, and any existing enrollment responder is replaced by
        // one built from the account and the request id.
        if (CHECK_ELIGIBILITY.equals(this.activityResult)) {
            EligibilityRequest eligibilityRequest = this.activityResultData.getParcelableExtra(ELIGIBILITY_REQUEST);
            NewAccount newAccount = this.activityResultData.getParcelableExtra(NEW_ACCOUNT);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment responderFragment = fm.findFragmentByTag(MEMBER_ENROLLMENT_RESPONDER_TAG);
            if (responderFragment != null) {
                ft.remove(responderFragment);
            }
            responderFragment = MemberEnrollmentResponderFragment.newInstance(newAccount, eligibilityRequest.getEligibilityRequestId());
            ft.add(responderFragment, MEMBER_ENROLLMENT_RESPONDER_TAG);
            ft.commit();
        } else if (ERROR_BEST_EFFORT.equals(this.activityResult)) {
            // The best-effort error screen returned OK, so enrollment is treated as done and the
            // flow moves on.
            this.startNextActivity();
        }
        // Runs on every resume, so a result is consumed once and later resumes do nothing.
        this.activityResult = 0;
        this.activityResultData = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Only OK results are stored; a cancelled screen leaves activityResult at 0, and the next
        // onPostResume does nothing.
        if (resultCode == RESULT_OK) {
            LogUtil.d(LOG_TAG, "on activity result called");
            // activity will be resumed immediately after onActivityResult()
            this.activityResult = requestCode;
            this.activityResultData = data;
        }
    }

    @Override
    public void onHealthPlanInfoClicked(String healthPlanId) {
        // Removal of the previous responder and addition of the new one happen in one transaction.
        // The new responder looks up the card image for the plan id and delivers it to
        // onHealthPlanCardImageRetrieved.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // ensure only one retriever fragment
        Fragment prev = fm.findFragmentByTag(HEALTH_PLAN_CARD_IMAGE_RESPONDER_TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        HealthPlanCardImageResponderFragment responder = HealthPlanCardImageResponderFragment.newInstance(healthPlanId);
        ft.add(responder, HEALTH_PLAN_CARD_IMAGE_RESPONDER_TAG);
        ft.commit();
    }

    @Override
    public void onFetchAddressDone() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment aboutYouFragment = fm.findFragmentByTag("AboutYouFragment");
        Fragment healthPlanFragment = fm.findFragmentById(R.id.health_plan_fragment);
        FragmentTransaction ft = fm.beginTransaction();
        // The null checks keep the form and the health plan fragment from being added twice, for
        // example when this callback runs again after recreation.
        if (aboutYouFragment == null) {
            // Added by tag with no container: the form fragment binds to views already in the
            // activity layout rather than inflating its own.
            aboutYouFragment = TellUsAboutYourselfFragment.newInstance();
            ft.add(aboutYouFragment, "AboutYouFragment");
        }
        if (healthPlanFragment == null) {
            healthPlanFragment = HealthPlanFragment.newInstance(null, false);
            ft.add(R.id.health_plan_fragment, healthPlanFragment);
        }
        ft.commit();
    }

    @Override
    public void onMemberEnrollmentCreated(NewAccount newAccount, EnrolledAccount enrolledAccount) {
        LogUtil.d(LOG_TAG, "onMemberEnrollmentCreated Called");
        // check for edi error
        RestClientErrorReason exception = null;
        if (enrolledAccount.getEligibilityError() != null) {
            // valueOf needs the server string to match an enum constant name exactly. A name with
            // no matching constant is logged and the normal flow continues.
            try {
                exception = RestClientErrorReason.valueOf(enrolledAccount.getEligibilityError());
            } catch (IllegalArgumentException e) {
                LogUtil.d(LOG_TAG, "unknown eligibilityError : " + enrolledAccount.getEligibilityError());
            }
        }
        // Only VALIDATION_ELIG_EXCEPTION opens the best-effort screen; no error, an unknown name
        // or any other reason goes straight to the next activity.
        if (exception == RestClientErrorReason.VALIDATION_ELIG_EXCEPTION) {
        	// best efforts, show message, then continue
            Intent intent = new Intent(this, EDIHealthPlanErrorBestEffortActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(NEW_ACCOUNT, newAccount);
            // When this screen returns OK, onActivityResult records ERROR_BEST_EFFORT and
            // onPostResume then calls startNextActivity.
            this.startActivityForResult(intent, ERROR_BEST_EFFORT);
        } else {
            // continue with flow
            this.startNextActivity();
        }
    }

    @Override
    public void onMemberEnrollmentAccountMatched(RestClientEnrollmentError error) {
        LogUtil.d(LOG_TAG, "onMemberEnrollmentAccountMatched Called");

        // check for matches
        RestClientErrorReason exception = error.getOlcError();
        String membershipLevel = error.getMembershipLevel();

        // check for email in use
        if (exception == RestClientErrorReason.VALIDATION_EMAIL_IN_USE) {
            CustomAlertDialogFragment.showSimpleDialog(this, EMAIL_IN_USE_DIALOG_TAG, R.string.enrollment_validation_emailInUse);
        } else {
            Intent intent;
            if (exception == RestClientErrorReason.VALIDATION_PARTIAL_MATCH_FOUND) {
                intent = new Intent(this, PartialMatchActivity.class);
            } else if (exception == RestClientErrorReason.VALIDATION_MULTIPLE_MATCHES_FOUND) {
                intent = new Intent(this, MultipleMatchActivity.class);
            } else if (exception == RestClientErrorReason.VALIDATION_MEMBER_ENROLLED
                    && membershipLevel.equals("MOBILE_ENROLLED")) {
                // Reached only when the reason is VALIDATION_MEMBER_ENROLLED and the level string
                // equals "MOBILE_ENROLLED" exactly. A member enrolled at any other level, and any
                // unlisted reason, falls through to the web-enrolled screen.
                intent = new Intent(this, ExistingAccountMobileEnrolledActivity.class);
            } else {
            	// AccountAlreadyPresent or catchall
                intent = new Intent(this, ExistingAccountWebEnrolledActivity.class);
            }
            // This activity is not finished, so going back returns to the filled-in form.
            this.startActivity(intent);
        }
    }

    @Override
    public void onMemberEnrollmentError(NewAccount newAccount, RestClientEnrollmentError error) {
        LogUtil.d(LOG_TAG, "onMemberEnrollmentError Called");
        RestClientErrorReason reason = error.getOlcError();
        if (reason == RestClientErrorReason.VALIDATION_BAD_ELIG_INFO) {
            // Bad eligibility data gets a two-button dialog that can resend the enrollment while
            // skipping the eligibility step.
            this.showEligibilityDataErrorDialog(newAccount);
        } else if (reason == RestClientErrorReason.AUTH_DTC_NOT_ALLOWED) {
            Intent intent = new Intent(this, AccountNotFoundBecauseNoDTCActivity.class);
            this.startActivity(intent);
        } else if (reason == RestClientErrorReason.VALIDATION_HP_FEED_CONTROLLED) {
            Intent intent = new Intent(this, EDIHealthPlanFeedControlledActivity.class);
            this.startActivity(intent);
        } else if (reason == RestClientErrorReason.VALIDATION_MEMBER_UNDERAGE) {
            // For an underage member the error's message carries the age, which
            // Utils.formatMessage places into the dependents text.
            String age = error.getMessage();
            String message = Utils.formatMessage(this,
                    this.getString(R.string.tell_us_about_yourself_dob_under_age_error_dependents_text),
                    age);
            CustomAlertDialogFragment.showSimpleDialog(this, MEMBER_UNDERAGE_DEPENDENT_FEATURE_DIALOG_TAG, message);
        } else if (reason == RestClientErrorReason.VALIDATION_EMAIL_IN_USE) {
            CustomAlertDialogFragment.showSimpleDialog(this, EMAIL_IN_USE_DIALOG_TAG, R.string.enrollment_validation_emailInUse);
        } else if (reason == RestClientErrorReason.VALIDATION_ENROLLMENT_ERROR) {
            // The server's message is shown when it is non-empty; a null or empty message falls
            // back to the generic enrollment error text.
            CustomAlertDialogFragment.showSimpleDialog(this, ENROLLMENT_ERROR_DIALOG_TAG,
                    TextUtils.isEmpty(error.getMessage()) ? 
                            this.getString(R.string.tell_us_about_yourself_enrollment_error) : error.getMessage());
        } else if (error.getOlcError() == RestClientErrorReason.VALIDATION_BAD_PASSWORD) {
            // Each password rule failure is followed by a line break, so {"tooShort", "noDigit"}
            // becomes "tooShort<br/>noDigit<br/>". That is placed into the resource string and
            // rendered as HTML.
            String[] errors = error.getPasswordErrors();
            StringBuilder content = new StringBuilder();
            for (String item : errors) {
               content.append(item).append("<br/>");
            }
            Spanned message = Utils.fromHtml(
                    this.getString(R.string.tell_us_about_yourself_bad_password_error, content.toString()));
            CustomAlertDialogFragment.showSimpleDialog(this, BAD_PASSWORD_DIALOG_TAG, message);
        } else if (error.getOlcError() == RestClientErrorReason.VALIDATION_BAD_GROUP_KEY) {
            // The bad keys go to GroupKeyHelper together with the same group key container the
            // form fragment fills, so the flagged entries are shown in place rather than in an
            // alert.
            GroupKeyHelper.handleBadGroupKeys(this, (ViewGroup) this.findViewById(R.id.tell_us_about_yourself_group_keys),
                    error.getBadGroupKeys());
        } else {
            // Any reason not matched above, including a null reason, gets the generic enrollment
            // error alert.
            CustomAlertDialogFragment.showSimpleDialog(this, ENROLLMENT_ERROR_DIALOG_TAG,
                    R.string.tell_us_about_yourself_enrollment_error);
        }

    }

    @Override
    public void onMemberEnrollmentPerformEligibilityCheck(
            NewAccount newAccount,
            EligibilityRequest eligibilityRequest) {
        LogUtil.d(LOG_TAG, "onMemberEnrollmentPerformEligibilityCheck Called");
        Intent intent = new Intent(this, EDICheckActivity.class);
        intent.putExtra(ELIGIBILITY_REQUEST, eligibilityRequest);
        intent.putExtra(NEW_ACCOUNT, newAccount);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivityForResult(intent, CHECK_ELIGIBILITY);
    }

    @Override
    public void onHealthPlanCardImageRetrieved(String cardImage) {
        LogUtil.d(LOG_TAG, "onHealthPlanCardImageRetrieved Called");
        Intent intent = HealthPlanCardImageActivity.makeIntent(this, cardImage);
        this.startActivity(intent);
    }

    // start next activity
    private void startNextActivity() {
        Intent intent = new Intent(this, CheckForAppointmentActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);
        this.finish();
    }

    // show eligibility error dialog and skip on no
    private void showEligibilityDataErrorDialog(final NewAccount newAccount) {
        // get installation configuration
        InstallationConfiguration installationConfiguration = MemberAppData.getInstance().getInstallationConfiguration();
        String csrPhoneNumber = installationConfiguration.getCsrPhoneNumber();

        // format message
        String messageText = this.getString(R.string.edi_error_eligibility_info, csrPhoneNumber);

        // build dialog
        CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.buildTwoButtonDialog(
                Utils.fromHtml(messageText),
                R.string.misc_confirm_info,
                R.string.misc_skip,
                false);

        // define action
        CustomAlertDialogListener listener = new CustomAlertDialogListener() {

            @Override
            public void onPositiveClick(int id) {
                // close dialog, no action
            }

            @Override
            public void onNegativeClick(int id) {
                // skip edi
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Fragment responderFragment = fm.findFragmentByTag(MEMBER_ENROLLMENT_RESPONDER_TAG);
                if (responderFragment != null) {
                    ft.remove(responderFragment);
                }
                responderFragment = MemberEnrollmentResponderFragment.newInstance(newAccount, true);
                ft.add(responderFragment, MEMBER_ENROLLMENT_RESPONDER_TAG);
                ft.commit();
            }
        };

        // The listener passed here receives the button clicks for the dialog shown under
        // ELIGIBILITY_INFO_ERROR_DIALOG_TAG.
        CustomAlertDialogFragment.showDialog(this, ELIGIBILITY_INFO_ERROR_DIALOG_TAG, params, listener);
    }

    /**
     * Shows a DisclaimerDialogFragment with the content argument
     * @param disclaimer disclaimer containing the content to show
     */
    @Override
    public void handle(Disclaimer disclaimer) {
        // The disclaimer comes from the responder that the terms-of-use icon adds;
        // DialogFragment.show commits its own transaction on this manager.
        FragmentManager fm = getSupportFragmentManager();
        final ShowDisclaimerDialogFragment disclaimerDialog = ShowDisclaimerDialogFragment.newInstance(disclaimer);
        disclaimerDialog.show(fm, TERMS_OF_USE_DIALOG_TAG);
    }

    /**
     * Retained form fragment with no layout of its own: onCreateView finds every widget in the
     * activity's layout through getActivity(). It validates input and builds the NewAccount that
     * createAccount hands to the enrollment responder.
     */
    public static class TellUsAboutYourselfFragment extends TrackingFragment {

        /**
         * Saved-state keys for the selected positions of the location and address state spinners;
         * buildListeners reads them back with a default of -1.
         */
        private static final String SAVE_STATE_SELECTION_INDEX = "state_selection_index";
        private static final String SAVE_STATEADDRESS_SELECTION_INDEX = "stateaddress_selection_index";

        /**
         * Confirmed birth date, set only by the picker's onDateSet and null until then;
         * validateDOB and createAccount read it.
         */
        private Calendar dateOfBirth;
        private NewAccount newAccount;
        private DateFormat dobFormat = null;
        /**
         * Date the picker shows while the user scrolls but has not confirmed. It is saved across
         * recreation so a reopened picker starts there, and is cleared when a date is set.
         */
        private Calendar tempDob = null;
        /**
         * Health plan fragment in the activity's container, looked up by id; Done uses it for
         * subscriber validation and createAccount takes the subscription from it.
         */
        private HealthPlanFragment fragment;

        /**
         * Typed group keys and the index of the key field that had focus, captured in
         * onSaveInstanceState and used by displayOptionalEnrollmentFields to rebuild and refocus
         * the fields; -1 means none to refocus.
         */
        private String[] userGroupKeys = null;
        private int groupKeyIndex = -1;

        /**
         * Focus sink for the Done button: moving focus here makes the field being edited lose
         * focus, so its trim-and-validate listener runs before the full check.
         */
        private EditText hiddenFieldText;
        private EditText firstNameText;
        private EditText middleInitialText;
        private EditText lastNameText;
        private EditText emailText;
        private EditText emailConfirmText;
        private EditText passwordText;
        private EditText dateOfBirthText;
        private RadioGroup genderRadioGroup;
        private Spinner locationStateSpinner;
        private Spinner locationCountrySpinner;
        private Button doneBtn;
        private LinearLayout addressForm;
        private EditText address1Text;
        private EditText address2Text;
        private EditText cityText;
        private Spinner addressStateSpinner;
        private Spinner addressCountrySpinner;
        private EditText zipCodeText;
        private CheckBox touCheckBox;
        private ImageView touInfoIcon;
        private LinearLayout optionalForm;
        private RelativeLayout groupKeysLayout;
        private LinearLayout groupKeys;
        private ImageView groupKeysIcon;
        private LinearLayout optionalHeaderLayout;

        private ScrollView scrollView;
        /**
         * Intrinsic height of the banner drawable; focusing the first name scrolls to this y
         * offset, and it stays 0 when the layout has no banner.
         */
        private int bannerHeight;
        private View healthPlanView;
        private InstallationConfiguration installationConfig;
        /**
         * Pair the country and state spinners. The location pair is always built in
         * buildListeners; the address pair is built only when the address form is shown.
         */
        CountryStateSpinnerHelper spinnerHelper = null;
        CountryStateSpinnerHelper addressSpinnerHelper = null;



        static TellUsAboutYourselfFragment newInstance() {
            return new TellUsAboutYourselfFragment();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Keeps this instance across configuration changes, so onCreate runs once. newAccount,
            // dateOfBirth and the other fields survive recreation while the widget references are
            // looked up again in onCreateView.
            setRetainInstance(true);
            this.newAccount = new NewAccount();
            MemberAppData memAppData = MemberAppData.getInstance();
            installationConfig = memAppData.getInstallationConfiguration();
            // The account and configuration are set before the superclass call, so they exist by
            // the time later lifecycle methods run.
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            // date of birth
            if (tempDob != null) {
                // Only an unconfirmed date is saved; a confirmed dateOfBirth survives through the
                // retained instance instead.
                outState.putLong(TEMP_DOB, tempDob.getTimeInMillis());
            }

            // save index of service key in progress
            this.userGroupKeys = GroupKeyHelper.getGroupKeys(groupKeys);

            if (userGroupKeys != null && userGroupKeys.length > 0) {
                outState.putStringArray(TEMP_SERVICEKEY, userGroupKeys);
                // Child i of the container is assumed to be the field for key i; the first focused
                // child gives the index saved with the keys.
                for (int i = 0; i < userGroupKeys.length; i++) {
                    if (groupKeys.getChildAt(i).isFocused()) {
                        this.groupKeyIndex = i;
                        break;
                    }
                }
                outState.putInt(TEMP_SERVICEKEYINDEX, this.groupKeyIndex);
            }

            // The country spinners are not saved here; only the state positions are, and
            // buildListeners restores them by index.
            outState.putInt(SAVE_STATE_SELECTION_INDEX, locationStateSpinner.getSelectedItemPosition());
            outState.putInt(SAVE_STATEADDRESS_SELECTION_INDEX, addressStateSpinner.getSelectedItemPosition());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Runs each time the activity is recreated, rebinding every widget field to the new
            // activity's views.
            FragmentManager fm = getFragmentManager();
            fragment = (HealthPlanFragment) fm.findFragmentById(R.id.health_plan_fragment);

            scrollView = (ScrollView) getActivity().findViewById(R.id.tell_us_about_yourself_scrollview);
            ImageView bannerView = (ImageView) getActivity().findViewById(R.id.tell_us_about_yourself_banner);
            if (bannerView != null) {
                // When there is no banner view, bannerHeight keeps its previous value, initially
                // 0.
                bannerHeight = bannerView.getDrawable().getIntrinsicHeight();
            }
            healthPlanView = getActivity().findViewById(R.id.health_plan_fragment);
            optionalForm = (LinearLayout) getActivity().findViewById(R.id.tell_us_about_yourself_optional_form);
            optionalHeaderLayout = (LinearLayout) getActivity().findViewById(R.id.tell_us_about_yourself_optional_header_layout);

            //Initialize EditText fields
            hiddenFieldText = (EditText) getActivity().findViewById(R.id.tell_us_about_yourself_hidden_field);
            firstNameText = (EditText) getActivity().findViewById(R.id.tell_us_about_yourself_first_name);
            middleInitialText = (EditText) getActivity().findViewById(R.id.tell_us_about_yourself_middle_initial);
            lastNameText = (EditText) getActivity().findViewById(R.id.tell_us_about_yourself_last_name);
            emailText = (EditText) getActivity().findViewById(R.id.tell_us_about_yourself_email);
            emailConfirmText = (EditText) getActivity().findViewById(R.id.tell_us_about_yourself_email_reentry);
            passwordText = (EditText) getActivity().findViewById(R.id.tell_us_about_yourself_password);
            dateOfBirthText = (EditText) getActivity().findViewById(R.id.tell_us_about_yourself_dob);
            genderRadioGroup = (RadioGroup) getActivity().findViewById(R.id.tell_us_about_yourself_genderRadioGroup);
            locationStateSpinner = (Spinner) getActivity().findViewById(R.id.tell_us_about_yourself_location_state_view_filter);
            locationCountrySpinner = (Spinner) getActivity().findViewById(R.id.tell_us_about_yourself_location_country_view_filter);

            doneBtn = (Button) getActivity().findViewById(R.id.tell_us_about_yourself_btnDone);

            addressForm = (LinearLayout) getActivity().findViewById(R.id.tell_us_about_yourself_address_form);
            address1Text = (EditText) getActivity().findViewById(R.id.tell_us_about_yourself_address1);
            address2Text = (EditText) getActivity().findViewById(R.id.tell_us_about_yourself_address2);
            cityText = (EditText) getActivity().findViewById(R.id.tell_us_about_yourself_city);
            addressStateSpinner = (Spinner) getActivity().findViewById(R.id.tell_us_about_yourself_address_state_filter);
            addressCountrySpinner = (Spinner) getActivity().findViewById(R.id.tell_us_about_yourself_address_country_filter);
            zipCodeText = (EditText) getActivity().findViewById(R.id.tell_us_about_yourself_zip_code);

            touCheckBox = (CheckBox) getActivity().findViewById(R.id.tell_us_about_yourself_checkbox_TOU);
            touInfoIcon = (ImageView) getActivity().findViewById(R.id.tell_us_about_yourself_image_TOU);

            this.dobFormat = Utils.getDateFormat(getActivity());

            groupKeysLayout = (RelativeLayout) getActivity().findViewById(R.id.tell_us_about_yourself_group_keys_layout);
            groupKeys = (LinearLayout) getActivity().findViewById(R.id.tell_us_about_yourself_group_keys);
            groupKeysIcon = (ImageView) getActivity().findViewById(R.id.tell_us_about_yourself_image_group_key);

            // restore dob and group keys
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey(TEMP_DOB)) {
                    tempDob = Calendar.getInstance();
                    tempDob.setTimeInMillis(savedInstanceState.getLong(TEMP_DOB));
                }

                if (savedInstanceState.containsKey(TEMP_SERVICEKEY)) {
                    this.userGroupKeys = savedInstanceState.getStringArray(TEMP_SERVICEKEY);
                    if (savedInstanceState.containsKey(TEMP_SERVICEKEYINDEX)) {
                        this.groupKeyIndex = savedInstanceState.getInt(TEMP_SERVICEKEYINDEX);
                    }

                }
            }

            // Order matters: the group key fields must be rebuilt and refocused from the restored
            // keys before buildListeners decides whether the first name gets focus.
            displayOptionalEnrollmentFields();
            buildListeners(savedInstanceState);

            return getView();

        }

        @Override
        public void onStart() {
            super.onStart();
            FragmentManager fm = getFragmentManager();
            // Looked up again on each start, because this instance outlives activity recreation
            // while the health plan fragment in the container can be a new object.
            fragment = (HealthPlanFragment) fm.findFragmentById(R.id.health_plan_fragment);
        }


        @SuppressLint("NewApi")
        private void displayOptionalEnrollmentFields() {

            if (this.installationConfig.isShowEmployerCode()) {
                optionalForm.setVisibility(View.VISIBLE);
                optionalHeaderLayout.setVisibility(View.VISIBLE);
                groupKeysLayout.setVisibility(View.VISIBLE);
                groupKeys.setVisibility(View.VISIBLE);
                groupKeysIcon.setVisibility(View.VISIBLE);

                // Fields are cleared first so rebuilding after recreation does not duplicate them.
                // One field is added per restored key, then one more is always added with no
                // value.
                groupKeys.removeAllViews();
                if (this.userGroupKeys != null && this.userGroupKeys.length > 0) {
                    for (int i = 0; i < this.userGroupKeys.length; i++) {
                        GroupKeyHelper.addGroupKeyEditText(this.getActivity(), groupKeys, this.userGroupKeys[i]);
                    }
                }

                // add text edit fields for group key
                GroupKeyHelper.addGroupKeyEditText(this.getActivity(), groupKeys);

                if (this.groupKeyIndex != -1) {
                    // Refocuses the key field that had focus when state was saved, using the saved
                    // index as the child position.
                    groupKeys.getChildAt(groupKeyIndex).requestFocus();
                }

            }

            // The health plan view is explicitly hidden when not configured; the Done handler
            // still calls the health plan fragment's validators either way.
            if (this.installationConfig.isShowHealthPlanInfo()) {
                optionalForm.setVisibility(View.VISIBLE);
                optionalHeaderLayout.setVisibility(View.VISIBLE);
                healthPlanView.setVisibility(View.VISIBLE);
            } else {
                healthPlanView.setVisibility(View.GONE);
            }

            // The same configuration flag also decides whether the middle initial gets a focus
            // listener, is validated and is sent in createAccount.
            if (this.useMiddleInitial()) {
                middleInitialText.setVisibility(View.VISIBLE);
            }

            // Address fields are only made visible here; the address spinner helper, listeners and
            // validation depend on the same useAddress flag.
            if (this.useAddress()) {
                addressForm.setVisibility(View.VISIBLE);
                address1Text.setVisibility(View.VISIBLE);
                address2Text.setVisibility(View.VISIBLE);
                cityText.setVisibility(View.VISIBLE);
                addressStateSpinner.setVisibility(View.VISIBLE);
                addressCountrySpinner.setVisibility(View.VISIBLE);
                zipCodeText.setVisibility(View.VISIBLE);
            }

        }

        private boolean confirmTextMatch(EditText text1, EditText text2) {
            Locale supportedLocale = Utils.getSupportedLocale(getContext());
            String s1Text = text1.getText().toString().toLowerCase(supportedLocale);
            String s2Text = text2.getText().toString().toLowerCase(supportedLocale);
            return s1Text.equals(s2Text);
        }

        @SuppressLint("ClickableViewAccessibility")
        private void buildListeners(Bundle savedInstanceState) {

            // Requests the soft keyboard be shown when the window opens; gaining focus on the date
            // field later switches the mode to hidden.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            // A group key field being refocused keeps focus; otherwise the first name starts with
            // focus.
            if (this.groupKeyIndex == -1) {
                firstNameText.requestFocus();
            }

            //First name
            firstNameText.setOnFocusChangeListener(new OnFocusChangeListener() {


                public void onFocusChange(View v, boolean hasFocus) {
                    // When focus is lost check that the text field
                    // has valid values.
                    if (!hasFocus) {
                        // Leaving the field trims the text in place before validation, so "  Ann "
                        // is stored as "Ann".
                        String trimmed = firstNameText.getText().toString().trim();
                        firstNameText.setText(trimmed);
                        Utils.validateFirstName(getActivity(), (EditText) v, R.string.enrollment_validation_firstName);
                    } else {
                        // Gaining focus scrolls the scroll view down by bannerHeight, moving the
                        // banner out of view.
                        scrollView.scrollTo(0, bannerHeight);
                    }
                }
            });

            //last name
            lastNameText.setOnFocusChangeListener(new OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    // When focus is lost check that the text field
                    // has valid values.
                    if (!hasFocus) {
                        String trimmed = lastNameText.getText().toString().trim();
                        lastNameText.setText(trimmed);
                        Utils.validateLastName(getActivity(), (EditText) v, R.string.enrollment_validation_lastName);
                    }
                }
            });

            if (this.useMiddleInitial()) {
                //Middle initial
                middleInitialText.setOnFocusChangeListener(new OnFocusChangeListener() {

                    public void onFocusChange(View v, boolean hasFocus) {
                        // When focus is lost check that the text field
                        // has valid values.
                        if (!hasFocus) {
                            String trimmed = middleInitialText.getText().toString().trim();
                            middleInitialText.setText(trimmed);
                            Utils.validateMiddleInitial(getActivity(), (EditText) v, R.string.enrollment_validation_middleInitial);
                        }
                    }
                });
            }

            //email
            emailText.setOnFocusChangeListener(new OnFocusChangeListener() {

                public void onFocusChange(View v, boolean hasFocus) {
                    // When focus is lost check that the text field
                    // has valid values.
                    if (!hasFocus) {
                        Locale supportedLocale = Utils.getSupportedLocale(getContext());
                        String trimmed = emailText.getText().toString().trim().toLowerCase(supportedLocale);
                        emailText.setText(trimmed);
                        Utils.validateEmail(getActivity(), (EditText) v, R.string.enrollment_validation_email);
                    }
                }
            });

            //email confirmation
            emailConfirmText.setOnFocusChangeListener(new OnFocusChangeListener() {

                public void onFocusChange(View v, boolean hasFocus) {
                    // When focus is lost check that the text field
                    // has valid values.
                    if (!hasFocus) {
                        Locale supportedLocale = Utils.getSupportedLocale(getContext());
                        String trimmed = emailConfirmText.getText().toString().trim().toLowerCase(supportedLocale);
                        emailConfirmText.setText(trimmed);
                        // A mismatch sets the error only on the confirmation field; a match clears
                        // the errors on both fields.
                        if(!confirmTextMatch(emailText, emailConfirmText)) {
                            emailConfirmText.setError(getString(R.string.tell_us_about_yourself_email_reentry_error));
                        } else {
                            emailText.setError(null);
                            emailConfirmText.setError(null);
                        }
                    }
                }
            });
            passwordText.setOnFocusChangeListener(new OnFocusChangeListener() {

                public void onFocusChange(View v, boolean hasFocus) {
                    // When focus is lost check that the text field
                    // has valid values.
                    if (!hasFocus) {
                        String trimmed = passwordText.getText().toString().trim();
                        passwordText.setText(trimmed);
                        // Password is trimmed before the text check, so a password of only spaces
                        // becomes empty.
                        Utils.validateHasText(getActivity(), passwordText, R.string.tell_us_about_yourself_password_error, 1);
                    }
                }
            });

            // DOB - prevent keyboard, open date picker on click
            dateOfBirthText.setFocusable(true);
            dateOfBirthText.setFocusableInTouchMode(true);
            dateOfBirthText.setKeyListener(null);
            dateOfBirthText.setCursorVisible(false);
            dateOfBirthText.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    // Display the date picker only on ACTION_UP;
                    // the event is not consumed
                    Utils.hideKeyboard(getActivity(), v);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        showDatePickerDialog();
                        // Touch and gaining focus both call showDatePickerDialog. The picker
                        // removes any earlier dialog under its tag, so the two paths do not stack
                        // two pickers.
                        v.performClick();
                    }

                    // Returning false lets the EditText handle the touch itself, so it can take
                    // focus as usual.
                    return false;
                }
            });
            dateOfBirthText.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (getActivity() == null || getActivity().isFinishing()) {
                        // break out if there's no context to act upon
                        return;
                    }

                    // The keyboard is hidden on both gaining and losing focus; gaining focus also
                    // sets the window mode to keep it hidden while the picker is open.
                    Utils.hideKeyboard(getActivity(), v);
                    if (hasFocus) {
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                        showDatePickerDialog();
                    } else {
                        // On leaving the field, the confirmed dateOfBirth is validated, not the
                        // text, which the picker writes.
                        Utils.validateDOB(getActivity(), dateOfBirth, dateOfBirthText, R.string.enrollment_validation_dob);
                    }
                }
            });

            // using address for state spinner
            Address geoLocationAddress = MemberAppData.getInstance().getGeoLocationAddress();

            int savedStateSelectionIndex = -1;
            if (savedInstanceState != null) {
                savedStateSelectionIndex = savedInstanceState.getInt(SAVE_STATE_SELECTION_INDEX, -1);
            } // else no state has been selected

            spinnerHelper = new CountryStateSpinnerHelper(this.getActivity(),
                    locationCountrySpinner,
                    locationStateSpinner,
                    true);
            // A saved position of 0 or more wins over the geolocated address, so a user's choice
            // survives recreation.
            if (savedStateSelectionIndex > -1) {
                spinnerHelper.setStateSelectionIndex(savedStateSelectionIndex);
            } else {
                spinnerHelper.setGeoLocationAddress(geoLocationAddress);
            }

            // The address helper and field listeners exist only when the address form is enabled;
            // the Done handler and createAccount read addressSpinnerHelper behind the same check.
            if (this.useAddress()) {

                int savedStateAddressSelectionIndex = -1;
                if (savedInstanceState != null) {
                    savedStateAddressSelectionIndex = savedInstanceState.getInt(SAVE_STATEADDRESS_SELECTION_INDEX, -1);
                } // else no state has been selected

                addressSpinnerHelper = new CountryStateSpinnerHelper(this.getActivity(),
                        addressCountrySpinner,
                        addressStateSpinner,
                        false);
                // Same rule as the location spinner: a saved position first, otherwise the
                // geolocated address.
                if (savedStateAddressSelectionIndex > -1) {
                    addressSpinnerHelper.setStateSelectionIndex(savedStateAddressSelectionIndex);
                } else {
                    addressSpinnerHelper.setGeoLocationAddress(geoLocationAddress);
                }

                // address 1
                address1Text.setOnFocusChangeListener(new OnFocusChangeListener() {

                    public void onFocusChange(View v, boolean hasFocus) {
                        // When focus is lost check that the text field
                        // has valid values.
                        if (!hasFocus) {
                            // Both address lines are trimmed on leaving; the last argument differs
                            // between the first and second line.
                            String trimmed = address1Text.getText().toString().trim();
                            address1Text.setText(trimmed);
                            Utils.validateAddress(getActivity(), (EditText) v, R.string.enrollment_validation_address, true);
                        }
                    }
                });

                // address 2
                address2Text.setOnFocusChangeListener(new OnFocusChangeListener() {

                    public void onFocusChange(View v, boolean hasFocus) {
                        // When focus is lost check that the text field
                        // has valid values.
                        if (!hasFocus) {
                            String trimmed = address2Text.getText().toString().trim();
                            address2Text.setText(trimmed);
                            Utils.validateAddress(getActivity(), (EditText) v, R.string.enrollment_validation_address, false);
                        }
                    }
                });

                // city
                cityText.setOnFocusChangeListener(new OnFocusChangeListener() {

                    public void onFocusChange(View v, boolean hasFocus) {
                        // When focus is lost check that the text field
                        // has valid values.
                        if (!hasFocus) {
                            // City is trimmed and checked with validateCity on focus loss, while
                            // the Done check uses validateHasText for it.
                            String trimmed = cityText.getText().toString().trim();
                            cityText.setText(trimmed);
                            Utils.validateCity(getActivity(), cityText, R.string.enrollment_validation_city);
                        }
                    }
                });

                // zip code
                zipCodeText.setOnFocusChangeListener(new OnFocusChangeListener() {

                    public void onFocusChange(View v, boolean hasFocus) {
                        // When focus is lost check that the text field
                        // has valid values.
                        if (!hasFocus) {
                            // Zip code is trimmed before validateZipCode checks it.
                            String trimmed = zipCodeText.getText().toString().trim();
                            zipCodeText.setText(trimmed);
                            Utils.validateZipCode(getActivity(), zipCodeText, R.string.enrollment_validation_zip_code);
                        }
                    }
                });

            }

            // Terms of Use view
            touInfoIcon.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Adds a headless disclaimer responder; the activity's handle(Disclaimer)
                    // implements its listener and shows the terms. The commit allows state loss,
                    // so a click arriving after state is saved does not throw.
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    MemberDisclaimerResponderFragment frag = new MemberDisclaimerResponderFragment();
                    ft.add(frag, "MEMBER_DISCLAIMER_RESPONDER_FRAGMENT");
                    ft.commitAllowingStateLoss();
                }
            });

            //Group key help text.
            groupKeysIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Shows the group key help text in a one-button alert under
                    // GROUP_KEYS_DIALOG_TAG.
                    CustomAlertDialogFragment.showSimpleDialog(getActivity(), GROUP_KEYS_DIALOG_TAG, R.string.group_key_hintText);
                }
            });

            // done button; validates and attempts to create the account
            doneBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // remove focus from any field that has it
                    hiddenFieldText.requestFocus();

                    // Checks run in this order: names and birth date, gender, location state,
                    // address state, address with email and password, subscriber fields, health
                    // plan info, then the terms box. The first failure stops with its own message
                    // or error.
                    if (validateNewAccountInfo()) {
                        // -1 means no gender radio button is checked.
                        if (genderRadioGroup.getCheckedRadioButtonId() == -1) {
                            CustomAlertDialogFragment.showSimpleDialog(getActivity(), GENDER_ERROR_DIALOG_TAG, R.string.tell_us_about_yourself_gender_error_text);
                        } else if (spinnerHelper.getCountryCode() != null 
                                && spinnerHelper.getStateCode() != null) {
                            // With the address form shown, a missing address country or state
                            // stops here with its own alert.
                            if (useAddress() 
                                    && (addressSpinnerHelper.getCountryCode() == null
                                    || addressSpinnerHelper.getStateCode() == null)) {
                                CustomAlertDialogFragment.showSimpleDialog(getActivity(), STATE_ERROR_DIALOG_TAG, R.string.address_state_alertdialog);
                            } else {
                                if (validateAddressEmailAndPassword()) {
                                    // validate health plan fields
                                    if (fragment.validateSubscriberId()
                                            && fragment.validateSubscriberSuffix()
                                            && fragment.validatePrimarySubscriberDob()) {
                                        if (fragment.isHealthPlanInfoValid()) {
                                            if(touCheckBox.isChecked()) {
                                                // Reached only when every earlier check passes and
                                                // the terms box is checked.
                                                createAccount();
                                            } else {
                                                CustomAlertDialogFragment.showSimpleDialog(getActivity(), TERMS_OF_USE_DIALOG_TAG, R.string.tell_us_about_yourself_tou_error);
                                            }
                                        } else {
                                            fragment.displayHealthPlanInfoErrors();
                                        }
                                    }
                                }
                            }
                        } else {
                            CustomAlertDialogFragment.showSimpleDialog(TellUsAboutYourselfFragment.this.getActivity(),
                                    STATE_ERROR_DIALOG_TAG, R.string.state_alertdialog);
                        }
                    }
                }
            });
        }

        // validates name and date of birth
        private boolean validateNewAccountInfo() {
            // Only the first failing field is validated and focused, because later checks sit in
            // else branches. With a bad first and last name, only the first name is flagged.
            boolean infoValid = true;

            // FIRST NAME
            if (!Utils.validateFirstName(getActivity(), firstNameText, R.string.enrollment_validation_firstName)) {
                infoValid = false;
                firstNameText.requestFocus();
            }
            // MIDDLE INITIAL
            else if (this.useMiddleInitial() && !Utils.validateMiddleInitial(this.getActivity(), middleInitialText,
                    R.string.enrollment_validation_middleInitial)) {
                if (infoValid) {
                    middleInitialText.requestFocus();
                }
                infoValid = false;
            }

            // LAST NAME
            else if (!Utils.validateLastName(this.getActivity(), lastNameText, R.string.enrollment_validation_lastName)) {
                if (infoValid) {
                    lastNameText.requestFocus();
                }
                infoValid = false;
            }
            // DATE OF BIRTH
            else if (!Utils.validateDOB(getActivity(), dateOfBirth, dateOfBirthText, R.string.enrollment_validation_dob)) {
                if (infoValid) {
                    dateOfBirthText.requestFocus();
                }
                infoValid = false;
            }

            return infoValid;
        }

        // validates address, email and password in the order
        // they are displayed on screen
        private boolean validateAddressEmailAndPassword() {
            // Address failures return at once. Email, confirmation and password form an else-if
            // chain, so only the first failure among them is reported.
            boolean infoValid = true;
            // if address is shown
            if (this.useAddress()) {

                // ADDRESS LINE 1
                if (!Utils.validateAddress(getActivity(), address1Text, R.string.enrollment_validation_address, true)) {
                    if (infoValid) {
                        address1Text.requestFocus();
                    }
                    // Address checks run only when the address form is shown and return at the
                    // first bad field, so email is not checked until the address passes.
                    return false;
                }

                // ADDRESS LINE 2
                else if (!Utils.validateAddress(getActivity(), address2Text, R.string.enrollment_validation_address, false)) {
                    if (infoValid) {
                        address2Text.requestFocus();
                    }
                    return false;
                }

                // CITY
                else if (!Utils.validateHasText(getActivity(), cityText, R.string.enrollment_validation_city, 1)) {
                    if (infoValid) {
                        cityText.requestFocus();
                    }
                    return false;
                }

                // ZIP CODE NOTE: the spinner is not validated
                else if (!Utils.validateZipCode(getActivity(), zipCodeText, R.string.enrollment_validation_zip_code)) {
                    if (infoValid) {
                        zipCodeText.requestFocus();
                    }
                    return false;
                }

            }

            // EMAIL
            if (!Utils.validateEmail(getActivity(), emailText, R.string.enrollment_validation_email)) {
                if (infoValid) {
                    emailText.requestFocus();
                }
                infoValid = false;
            } else if (!confirmTextMatch(emailText, emailConfirmText)) {
            	// A mismatch sets the same error as the confirmation field's focus listener and
            	// moves focus to it.
            	emailConfirmText.setError(getString(R.string.tell_us_about_yourself_email_reentry_error));
                emailConfirmText.requestFocus();
                infoValid = false;
            }

            // PASSWORD
            else if (!Utils.validateHasText(getActivity(), passwordText, R.string.tell_us_about_yourself_password_error, 1)) {
                if (infoValid) {
                    passwordText.requestFocus();
                }
                infoValid = false;
            }
 
            // True only when every shown address field, the email, the matching confirmation and
            // the password all passed.
            return infoValid;

        }

        /**
         * Launches DatePickerDialogFragment
         */
        private void showDatePickerDialog() {
            // DialogFragment.show() will take care of adding the fragment
            // in a transaction.  We also want to remove any currently showing
            // dialog, so make our own transaction and take care of that here.
            FragmentManager fm = getFragmentManager();
            // Removal of an earlier picker and the show of the new one use the same transaction.
            FragmentTransaction ft = fm.beginTransaction();
            Fragment prev = fm.findFragmentByTag("datePickerDialog");
            if (prev != null) {
                ft.remove(prev);
            }
            DatePickerDialogFragment datePickerFragment = DatePickerDialogFragment.newInstance();
            // The picker is told not to allow dates after today.
            datePickerFragment.setAllowFutureDates(false);
            // The picker starts at the unconfirmed date if there is one, else the confirmed birth
            // date, else its own default.
            Calendar tempDob = this.tempDob != null ? this.tempDob :
                this.dateOfBirth != null ? this.dateOfBirth : null;
            if (tempDob != null) {
                datePickerFragment.setInitialDate(tempDob);
            }
            datePickerFragment.setListener(new DatePickerDialogFragmentListener() {

                @Override
                public void onDateSet(DatePicker view, Calendar date) {
                    // Confirming clears the unconfirmed date, stores the chosen Calendar and
                    // writes it to the field in the locale date format.
                    TellUsAboutYourselfFragment.this.tempDob = null;
                    dateOfBirth = date;
                    String dobText = dobFormat.format(date.getTime());
                    dateOfBirthText.setText(dobText);
                }

                @Override
                public void onDateChanged(Calendar date) {
                    // Each scroll in the picker updates tempDob, which onSaveInstanceState saves,
                    // so recreation reopens on the same day.
                    TellUsAboutYourselfFragment.this.tempDob = date;
                }
            });
            datePickerFragment.show(ft, "datePickerDialog");
            // Runs the transaction at once, so the new dialog can be found by tag on the next call
            // and removed instead of stacked.
            fm.executePendingTransactions();
        }

        // create member account via server
        // calls the web service for enrollment
        private void createAccount() {
            // Fills the retained NewAccount from the current fields; ignoreExisting is the string
            // "false", not a boolean.
            newAccount.setIgnoreExisting("false");
            newAccount.setFirstName(firstNameText.getText().toString());
            newAccount.setLastName(lastNameText.getText().toString());
            newAccount.setEmail(emailText.getText().toString());
            newAccount.setPassword(passwordText.getText().toString());

            // The group keys are read from the container at submit time, so keys typed since the
            // last save are included.
            newAccount.setGroupKeys(GroupKeyHelper.getGroupKeys(groupKeys));
            newAccount.setState(spinnerHelper.getStateCode());
            newAccount.setCountry(spinnerHelper.getCountryCode());

            // The birth date is sent as year-month-day, for example 5 March 1990 becomes
            // "1990-03-05".
            String dobISO = (String) android.text.format.DateFormat.format("yyyy-MM-dd", dateOfBirth);
            newAccount.setDob(dobISO);

            String gender;
            int checkedGenderRadioButton = genderRadioGroup.getCheckedRadioButtonId();
            // Maps the checked radio button to "MALE" or "FEMALE". "UNKNOWN" covers any other id,
            // though Done requires a checked button before getting here.
            if (checkedGenderRadioButton ==
                    R.id.tell_us_about_yourself_maleRadioButton) {
                gender = "MALE";
            } else if (checkedGenderRadioButton ==
                    R.id.tell_us_about_yourself_femaleRadioButton) {
                gender = "FEMALE";
            } else {
                gender = "UNKNOWN";
            }

            newAccount.setGender(gender);

            // create subscription using data captured from UI
            newAccount.setSubscription(fragment.getSubscription());

            // Optional middle initial and address values are set only when those sections are
            // enabled; otherwise the account keeps whatever it held.
            if (this.useMiddleInitial()) {
                newAccount.setMiddleInitial(middleInitialText.getText().toString());
            }
            if (this.useAddress()) {
                newAccount.setAddress1(address1Text.getText().toString());
                newAccount.setAddress2(address2Text.getText().toString());
                newAccount.setCity(cityText.getText().toString());
                newAccount.setAddressStateCode(addressSpinnerHelper.getStateCode());
                newAccount.setAddressCountryCode(addressSpinnerHelper.getCountryCode());
                newAccount.setZipCode(zipCodeText.getText().toString());
            }


            // The responder sends the account and reports back through the activity's enrollment
            // listener methods. The commit allows state loss, like the terms-of-use click.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment responderFragment = MemberEnrollmentResponderFragment.newInstance(newAccount);
            ft.add(responderFragment, MEMBER_ENROLLMENT_RESPONDER_TAG);
            ft.commitAllowingStateLoss();
        }

        private boolean useMiddleInitial() {
            // Read on each call from the installation configuration captured in onCreate.
            return this.installationConfig.isShowMiddleInitialOnEnrollment();
        }

        private boolean useAddress() {
            // The address form, its listeners, its validation and its values in createAccount all
            // depend on this one flag.
            return this.installationConfig.isShowAddressOnEnrollment();
        }
    }
}
