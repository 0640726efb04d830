/*
 * Lets the user edit a dependent of the member account. onCreate reads the dependent from the
 * intent and adds a headless EditDependentFragment that binds to views in this activity's layout,
 * a HealthPlanFragment in the health_plan_fragment container, and a polling responder. On save,
 * the form validates its fields, copies them into the dependent and adds an
 * EditDependentResponderFragment under a fixed tag. The outcome comes back through
 * onEditDependentAdded, onEditDependentError or onPerformEligibilityCheck. Child screens started
 * for result only record their result in onActivityResult, and onPostResume acts on it and clears
 * it; success ends with RESULT_OK and the dependent in the result extras.
 */
package com.taldavo.android.member.activity.dependent;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.activity.healthplan.HealthPlanFragment;
import com.taldavo.android.member.activity.setup.AccessNotEnabledActivity;
import com.taldavo.android.member.activity.setup.EDICheckActivity;
import com.taldavo.android.member.activity.setup.EDIHealthPlanErrorBestEffortActivity;
import com.taldavo.android.member.activity.setup.EDIHealthPlanFeedControlledActivity;
import com.taldavo.android.member.activity.setup.HealthPlanCardImageActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.Subscription;
import com.taldavo.android.member.entities.enrollment.Relationship;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.member.EligibilityRequest;
import com.taldavo.android.member.fragment.DatePickerDialogFragment;
import com.taldavo.android.member.fragment.EditDependentResponderFragment;
import com.taldavo.android.member.fragment.HealthPlanCardImageResponderFragment;
import com.taldavo.android.member.fragment.MemberUpdatesPollingResponderFragment;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * This Activity is for editing a dependent of the current member account.
 */

public class EditDependentActivity extends BaseApplicationFragmentActivity implements EditDependentResponderFragment.OnEditDependentListener,
        HealthPlanCardImageResponderFragment.OnHealthPlanCardImageRetrievedListener, HealthPlanFragment.OnHealthPlanListener {

    /**
     * The full class name, used as the tag for debug logging.
     */
    private static final String LOG_TAG = EditDependentActivity.class.getName();

    /**
     * Tags for the headless responder fragments. Whenever one is added, any fragment already under
     * the same tag is removed in the same transaction, so at most one responder per tag is live.
     */
    private static final String EDIT_DEPENDENT_RESPONDER_TAG = "EditDependentResponderFragment";
    private static final String HEALTH_PLAN_CARD_IMAGE_RESPONDER_TAG = "HealthPlanCardImageResponderFragment";

    /**
     * Tags passed to CustomAlertDialogFragment, one per kind of alert shown from this screen.
     */
    private static final String ELIGIBILITY_INFO_ERROR_DIALOG_TAG = "EligibilityInfoErrorDialog";
    private static final String DEPENDENT_OVERAGE_DIALOG_TAG = "DependentOverageDialog";
    private static final String ENROLLMENT_ERROR_DIALOG_TAG = "EnrollmentErrorDialog";
    private static final String GENERAL_ERROR_DIALOG_TAG = "GeneralErrorDialog";
    private static final String GENDER_ERROR_DIALOG_TAG = "GenderErrorDialog";
    private static final String INVALID_DOB_DIALOG_TAG = "InvalidDobDialog";

    /**
     * Shared extra keys. DEPENDENT is used for this activity's intent, the fragment arguments,
     * child intents and result data alike, so child screens must send the dependent back under the
     * same key.
     */
    private static final String DEPENDENT = "dependent";
    private static final String ELIGIBILITY_REQUEST = "eligibilityRequest";
    /**
     * Request codes for startActivityForResult. They are Integer so onPostResume can compare them
     * with equals against activityResult, which may still be null.
     */
    private static final Integer CHECK_ELIGIBILITY = 1;
    private static final Integer ERROR_BEST_EFFORT = 2;

    /**
     * Holds the request code and data of the last RESULT_OK result until onPostResume consumes
     * them.
     */
    private Integer activityResult;
    private Intent activityResultData;

    /**
     * Bundle key for the date the open picker is showing but the user has not confirmed, stored as
     * epoch milliseconds.
     */
    private static final String TEMP_DOB = "tempDob";

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Finishes the base activity setup before the action bar and content view are configured.
        super.onCreate(savedInstanceState);
        LogUtil.d(LOG_TAG, "onCreate returned");
        // The support action bar may be absent, so the up button is only enabled when one exists.
        if ( (getSupportActionBar()) != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The layout must contain every view EditDependentFragment looks up and the
        // health_plan_fragment container.
        setContentView(R.layout.add_dependent);

        // Only on first creation. After recreation the fragment manager restores these fragments
        // itself, so adding them again would create duplicates.
        if (savedInstanceState == null) {
            // The launching intent must carry extras with the dependent under DEPENDENT. Without
            // extras, getExtras() returns null and this line throws.
            Dependent dependent = getIntent().getExtras().getParcelable(DEPENDENT);

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            // Added with a tag but no container: the fragment has no layout of its own and works
            // on the activity's views.
            Fragment fragment = EditDependentFragment.newInstance(dependent);
            ft.add(fragment, EditDependentFragment.TAG);

            // The health plan section starts from the dependent's current subscription;
            // saveAccount later reads the edited subscription back from this fragment.
            Fragment healthPlanFragment = HealthPlanFragment.newInstance(dependent.getSubscription(), true);
            ft.add(R.id.health_plan_fragment, healthPlanFragment);

            MemberUpdatesPollingResponderFragment memberUpdatesPollingResponderFragment = new MemberUpdatesPollingResponderFragment();
            ft.add(memberUpdatesPollingResponderFragment, "memberUpdatesPollingResponder");
            ft.commit();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.taldavo.android.member.activity.BaseApplicationFragmentActivity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up button behaves like the back button. The item is still passed to the
        // base class.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /*
    * (non-Javadoc)
    *
    * @see com.taldavo.android.member.activity.BaseApplicationFragmentActivity#onPostResume()
    */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        LogUtil.d(LOG_TAG, "onPostResume called");

        // Results are handled here rather than in onActivityResult because onActivityResult can
        // run before the activity is resumed. At that point committing a fragment transaction can
        // fail once state has been saved; by onPostResume the fragments are resumed.
        if (CHECK_ELIGIBILITY.equals(activityResult)) {
            // After eligibility check
            EligibilityRequest eligibilityRequest = activityResultData.getParcelableExtra(ELIGIBILITY_REQUEST);
            // The result data from the eligibility check must carry both the eligibility request
            // and the dependent. A missing request makes the responder creation below throw.
            Dependent dependent = activityResultData.getParcelableExtra(DEPENDENT);

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            // Drops any earlier edit responder so the resubmission under the same tag is the only
            // one.
            Fragment responderFragment = fm.findFragmentByTag(EDIT_DEPENDENT_RESPONDER_TAG);
            if (responderFragment != null) {
                ft.remove(responderFragment);
            }

            // Resubmits the edit, this time tied to the completed eligibility request's id.
            responderFragment = EditDependentResponderFragment.newInstance(dependent, eligibilityRequest.getEligibilityRequestId());
            ft.add(responderFragment, EDIT_DEPENDENT_RESPONDER_TAG);
            ft.commit();
        } else if (ERROR_BEST_EFFORT.equals(activityResult)) {

            // When the best-effort error screen returns OK, the dependent it sends back is
            // returned to this activity's caller as a success.
            Intent intent = new Intent();
            Dependent dependent = activityResultData.getParcelableExtra(DEPENDENT);
            intent.putExtra(DEPENDENT, dependent);
            setResult(RESULT_OK, intent);
            finish();
        }
        // Clears the recorded result so a later resume does not replay it. 0 matches neither
        // request code.
        activityResult = 0;
        activityResultData = null;
    }

    /*
    * (non-Javadoc)
    *
    * @see com.taldavo.android.member.activity.BaseApplicationFragmentActivity#onActivityResult(int, int, android.content.Intent)
    */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are recorded. Cancelled or other results leave any earlier
        // recorded state as it is.
        if (resultCode == RESULT_OK) {
            LogUtil.d(LOG_TAG, "on activity result called");
            activityResult = requestCode;
            activityResultData = data;
        }
    }

    /*
 * (non-Javadoc)
 *
 * @see
 * com.taldavo.android.member.activity.healthplan.HealthPlanFragment.OnHealthPlanListener
 * #onHealthPlanInfoClicked(java.lang.String)
 */
    @Override
    public void onHealthPlanInfoClicked(String healthPlanId) {
        // Shows the plan's card image. It replaces any pending card-image responder with a new one
        // for this plan id; the image arrives in onHealthPlanCardImageRetrieved.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment prev = fm.findFragmentByTag(HEALTH_PLAN_CARD_IMAGE_RESPONDER_TAG);
        if (prev != null) {
            ft.remove(prev);
        }

        HealthPlanCardImageResponderFragment responder = HealthPlanCardImageResponderFragment.newInstance(healthPlanId);
        ft.add(responder, HEALTH_PLAN_CARD_IMAGE_RESPONDER_TAG);
        ft.commit();
    }

    /*
 * (non-Javadoc)
 *
 * @see com.taldavo.android.member.fragment.EditDependentResponderFragment.
 * OnEditDependentListener#onEditDependentError(com.taldavo.android.member.entities.member.Dependent ,
 * com.taldavo.android.member.restws.RestClientError)
 */
    @Override
    public void onEditDependentError(Dependent dependent, RestClientError error) {

        // Maps the server's error reason to a reaction. Bad eligibility data offers a
        // confirm-or-skip dialog. Two reasons open dedicated screens on top of this one. Overage
        // and enrollment errors show message dialogs, and any other reason shows the generic
        // enrollment error.
        LogUtil.d(LOG_TAG, "onEditDependentError Called");
        RestClientErrorReason reason = error.getOlcError();
        if (reason == RestClientErrorReason.VALIDATION_BAD_ELIG_INFO) {
            showEligibilityDataErrorDialog(dependent);

        } else if (reason == RestClientErrorReason.AUTH_DTC_NOT_ALLOWED) {
            Intent intent = new Intent(this, AccessNotEnabledActivity.class);
            startActivity(intent);
        } else if (reason == RestClientErrorReason.VALIDATION_HP_FEED_CONTROLLED) {
            Intent intent = new Intent(this, EDIHealthPlanFeedControlledActivity.class);
            startActivity(intent);
        } else if (reason == RestClientErrorReason.VALIDATION_DEPENDENT_OVERAGE) {
            // For overage errors the error message carries the age, which is inserted into the
            // localized overage text.
            String age = error.getMessage();
            Resources res = getResources();
            String message = Utils.formatMessage(this, res.getString(R.string.add_dependent_validation_dob_overage), age);

            CustomAlertDialogFragment.showSimpleDialog(this, DEPENDENT_OVERAGE_DIALOG_TAG, message);
        } else if (reason == RestClientErrorReason.VALIDATION_ENROLLMENT_ERROR) {
            // A server-supplied message is preferred. A null or empty one falls back to the
            // generic enrollment error text.
            final String errorMessage = TextUtils.isEmpty(error.getMessage()) ? getString(R.string.add_dependent_enrollment_error) : error
                    .getMessage();
            CustomAlertDialogFragment.showSimpleDialog(this, ENROLLMENT_ERROR_DIALOG_TAG, errorMessage);
        } else {
            CustomAlertDialogFragment.showSimpleDialog(this, GENERAL_ERROR_DIALOG_TAG, R.string.add_dependent_enrollment_error);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.taldavo.android.member.fragment.EditDependentResponderFragment.
     * OnEditDependentListener#onEditDependentAdded(com.taldavo.android.member.entities.member.Dependent ,
     * com.taldavo.android.member.restws.RestClientErrorReason)
     */
    @Override
    public void onEditDependentAdded(Dependent dependent, RestClientErrorReason eligibilityError) {
        // Called once the edit is accepted. An eligibility exception still counts as saved but
        // first routes through the best-effort screen; onPostResume finishes with its returned
        // dependent. Any other value, including null, finishes immediately.
        LogUtil.d(LOG_TAG, "onEditDependentAdded Called");

        if (RestClientErrorReason.VALIDATION_ELIG_EXCEPTION == eligibilityError) {
            Intent intent = new Intent(this, EDIHealthPlanErrorBestEffortActivity.class);
            intent.putExtra(DEPENDENT, dependent);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, ERROR_BEST_EFFORT);
        } else {
            Intent intent = new Intent();
            intent.putExtra(DEPENDENT, dependent);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.taldavo.android.member.fragment.EditDependentResponderFragment.
     * OnEditDependentListener#onPerformEligibilityCheck(com.taldavo.android.member.entities.member.Dependent ,
     * com.taldavo.android.member.entities.member.EligibilityRequest)
     */
    @Override
    public void onPerformEligibilityCheck(Dependent dependent, EligibilityRequest eligibilityRequest) {
        // Opens the eligibility check screen for result. If it returns OK, onPostResume resubmits
        // the edit with the request's id.
        LogUtil.d(LOG_TAG, "onPerformEligibilityCheck Called");
        Intent intent = new Intent(this, EDICheckActivity.class);
        intent.putExtra(ELIGIBILITY_REQUEST, eligibilityRequest);
        intent.putExtra(DEPENDENT, dependent);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, CHECK_ELIGIBILITY);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.taldavo.android.member.fragment.
     * HealthPlanCardImageResponderFragment.OnHealthPlanCardImageRetrievedListener#onHealthPlanCardImageRetrieved(java.lang.String)
     */
    @Override
    public void onHealthPlanCardImageRetrieved(String cardImage) {
        // Opens a screen showing the retrieved card image string.
        LogUtil.d(LOG_TAG, "onHealthPlanCardImageRetrieved Called");
        Intent intent = HealthPlanCardImageActivity.makeIntent(this, cardImage);
        startActivity(intent);
    }

    /**
     * Builds the bad-eligibility dialog. Its HTML message includes the CSR phone number from the
     * installation configuration. The positive "confirm info" button does nothing beyond closing,
     * leaving the user on the form to correct data. The negative "skip" button resubmits the same
     * dependent through a fresh responder created with the flag set to true.
     */
    private void showEligibilityDataErrorDialog(Dependent dependent) {

        MemberAppData memData = MemberAppData.getInstance();
        InstallationConfiguration config = memData.getInstallationConfiguration();
        String csrPhone = config.getCsrPhoneNumber();

        String errorMessage = getString(R.string.edi_error_dependent_eligibility_info, csrPhone);
        CharSequence msg = Utils.fromHtml(errorMessage);

        CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();

        params.buildTwoButtonDialog(msg, R.string.misc_confirm_info, R.string.misc_skip, false);

        CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
            @Override
            public void onPositiveClick(int dialogId) {
                // Do Nothing
            }

            @Override
            public void onNegativeClick(int dialogId) {

                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                Fragment responderFragment = fm.findFragmentByTag(EDIT_DEPENDENT_RESPONDER_TAG);
                if (responderFragment != null) {
                    ft.remove(responderFragment);
                }

                responderFragment = EditDependentResponderFragment.newInstance(dependent, true);
                ft.add(responderFragment, EDIT_DEPENDENT_RESPONDER_TAG);
                ft.commit();
            }
        };

        CustomAlertDialogFragment.showDialog(this, ELIGIBILITY_INFO_ERROR_DIALOG_TAG, params, listener);
    }

    /**
     * Fragment on the Edit Dependent screen, which is backed by EditDependentResponderFragment
     */
    public static class EditDependentFragment extends TrackingFragment {

        /**
         * Installation configuration read once in onCreate. It decides whether the middle initial
         * field and the optional health plan section are used.
         */
        private InstallationConfiguration installationConfig;
        /**
         * The activity's HealthPlanFragment, found by container id. Save-time subscriber
         * validation and the saved subscription both go through it.
         */
        private HealthPlanFragment fragment;

        /**
         * Tag under which the activity adds this fragment.
         */
        private static final String TAG = "EditDependentFragment";
        // UI Views

        private LinearLayout optionalForm;
        /**
         * Optional health plan layouts. They are made visible only when the configuration enables
         * health plan info.
         */
        private LinearLayout optionalHeaderLayout;

        /**
         * Focus target used by saveDependent. Moving focus here makes the field being edited lose
         * focus, so its trim-and-validate listener runs before validation.
         */
        private EditText hiddenFieldText;
        private EditText firstNameText;
        private EditText middleInitialText;
        private EditText lastNameText;
        private EditText dateOfBirthText;

        private RadioGroup genderRadioGroup;
        private RadioButton maleButton;
        private RadioButton femaleButton;
        private Button saveBtn;

        /**
         * The confirmed birth date that validation and saving read. It survives rotation because
         * the instance is retained.
         */
        private Calendar dateOfBirth;
        /**
         * Date scrolled to in an open picker but not yet confirmed. It is saved to the bundle and
         * reused as the picker's start date.
         */
        private Calendar tempDob = null;

        /**
         * The dependent from the arguments. saveAccount writes the edited values into this same
         * object before submitting it.
         */
        private Dependent dependent;

        /**
         * Creates an instance of this fragment for an in-progress dependent
         *
         * @param dependent Dependent
         * @return the fragment
         */
        static EditDependentFragment newInstance(Dependent dependent) {
            // Passes the dependent through the arguments bundle so it is available again when the
            // fragment is re-created.
            EditDependentFragment fragment = new EditDependentFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable(DEPENDENT, dependent);
            fragment.setArguments(bundle);
            return fragment;
        }

        /*
 * (non-Javadoc)
 *
 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
 */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Retaining the instance keeps the fields across configuration changes. onCreate then
            // runs again only when the fragment is rebuilt from scratch, which is when the saved
            // tempDob is read back.
            setRetainInstance(true);
            dependent = getArguments().getParcelable(DEPENDENT);

            MemberAppData memAppData = MemberAppData.getInstance();
            installationConfig = memAppData.getInstallationConfiguration();

            if (savedInstanceState != null) {
                // Restores the unconfirmed picker date from epoch milliseconds into a calendar in
                // the default time zone.
                if (savedInstanceState.containsKey(TEMP_DOB)) {
                    tempDob = Calendar.getInstance();
                    tempDob.setTimeInMillis(savedInstanceState.getLong(TEMP_DOB));
                }
            }

            super.onCreate(savedInstanceState);
        }

        /* (non-Javadoc)
         * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            // Only an open picker's unconfirmed date is saved. The confirmed date lives in the
            // retained field.
            super.onSaveInstanceState(outState);
            if (tempDob != null) {
                outState.putLong(TEMP_DOB, tempDob.getTimeInMillis());
            }
        }

        /*
 * (non-Javadoc)
 *
 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater ,
 * android.view.ViewGroup, android.os.Bundle)
 */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // Looks up views in the activity's layout instead of inflating any. This runs on every
            // view creation, so listeners are rebound to the new views after rotation.
            optionalForm = (LinearLayout) getActivity().findViewById(R.id.add_dependent_optional_form);
            optionalHeaderLayout = (LinearLayout) getActivity().findViewById(R.id.add_dependent_optional_header_layout);

            hiddenFieldText = (EditText) getActivity().findViewById(R.id.add_dependent_hidden_field);
            firstNameText = (EditText) getActivity().findViewById(R.id.add_dependent_first_name);
            middleInitialText = (EditText) getActivity().findViewById(R.id.add_dependent_middle_initial);
            lastNameText = (EditText) getActivity().findViewById(R.id.add_dependent_last_name);
            dateOfBirthText = (EditText) getActivity().findViewById(R.id.add_dependent_dob);

            genderRadioGroup = (RadioGroup) getActivity().findViewById(R.id.add_dependent_genderRadioGroup);
            maleButton = (RadioButton) getActivity().findViewById(R.id.add_dependent_maleRadioButton);
            femaleButton = (RadioButton) getActivity().findViewById(R.id.add_dependent_femaleRadioButton);
            saveBtn = (Button) getActivity().findViewById(R.id.add_dependent_btn);

            FragmentManager fm = getFragmentManager();
            // The HealthPlanFragment is added in the same transaction as this one, so it is found
            // by its container id here.
            fragment = (HealthPlanFragment) fm.findFragmentById(R.id.health_plan_fragment);

            // Populate the required account info fields, show the middle initial field based on config

            this.setupRequiredFields();

            // Show the optional health plan section if enabled in config

            this.setupEnrollmentFields();

            // getView() is still unset while onCreateView runs, so the fragment contributes no
            // view of its own.
            return getView();
        }

        /**
         * Touching either gender button re-validates all required text fields so their errors
         * appear. It returns false so the button still handles the touch and becomes checked.
         */
        private View.OnTouchListener requiredFieldTouchListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                Utils.validateFirstName(getActivity(), firstNameText, R.string.add_dependent_validation_firstName);
                if (useMiddleInitial()) {
                    Utils.validateMiddleInitial(getActivity(), middleInitialText, R.string.add_dependent_validation_middleInitial);
                }
                Utils.validateLastName(getActivity(), lastNameText, R.string.add_dependent_validation_lastName);
                Utils.validateDOB(getActivity(), dateOfBirth, dateOfBirthText, R.string.add_dependent_validation_dob);
                return false;
            }
        };

        /**
         * Validation runs in order: the form fields, then subscriber id, then suffix; each later
         * check runs only if the earlier ones pass. If the primary subscriber birth date fails,
         * nothing more happens here. Invalid plan info shows the plan's errors. Only when
         * everything passes is the account saved.
         */
        private void saveDependent() {
            hiddenFieldText.requestFocus();
            if (validateNewAccountInfo() && (fragment.validateSubscriberId()) && (fragment.validateSubscriberSuffix()) ) {
                if (!fragment.validatePrimarySubscriberDob()) {
                } else if (!fragment.isHealthPlanInfoValid()) {
                    fragment.displayHealthPlanInfoErrors();
                } else {
                    saveAccount();
                }
            }
        }

        /**
         * Prefills the required fields from the dependent, enables them and clears stale errors.
         * When a text field loses focus, its value is trimmed and then validated.
         */
        private void setupRequiredFields() {
            firstNameText.setText(dependent.getFirstName());
            firstNameText.setEnabled(true);
            firstNameText.setFocusable(true);
            firstNameText.setFocusableInTouchMode(true);
            firstNameText.setError(null);
            firstNameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        // Trimming before validation means stray leading or trailing spaces
                        // neither fail the check nor get saved.
                        String trimmed = firstNameText.getText().toString().trim();
                        firstNameText.setText(trimmed);
                        Utils.validateFirstName(getActivity(), (EditText) v, R.string.add_dependent_validation_firstName);
                    }
                }
            });

            // When the middle initial is not configured, the field keeps the layout's visibility
            // and is neither prefilled nor saved.
            if (useMiddleInitial()) {
                middleInitialText.setVisibility(View.VISIBLE);
                middleInitialText.setText(dependent.getMiddleInitial());
                middleInitialText.setEnabled(true);
                middleInitialText.setFocusable(true);
                middleInitialText.setFocusableInTouchMode(true);
                middleInitialText.setError(null);
                middleInitialText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            String trimmed = middleInitialText.getText().toString().trim();
                            middleInitialText.setText(trimmed);
                            Utils.validateMiddleInitial(getActivity(), (EditText) v, R.string.add_dependent_validation_middleInitial);
                        }
                    }
                });
            }

            lastNameText.setText(dependent.getLastName());
            lastNameText.setEnabled(true);
            lastNameText.setFocusable(true);
            lastNameText.setFocusableInTouchMode(true);
            lastNameText.setError(null);
            lastNameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        String trimmed = lastNameText.getText().toString().trim();
                        lastNameText.setText(trimmed);
                        Utils.validateLastName(getActivity(), (EditText) v, R.string.add_dependent_validation_lastName);
                    }
                }
            });

            // The stored birth date must parse. It seeds dateOfBirth, which validation and the
            // picker read, unless the retained instance already holds one. The text shows dateOfBirth.
            Date formattedDate = Utils.convertDateString(getContext(), dependent.getDob());
            // The same app date format is used for the initial text and for dates picked later.
            java.text.DateFormat f = Utils.getDateFormat(getActivity());
            if (dateOfBirth == null) {
                dateOfBirth = Calendar.getInstance();
                dateOfBirth.setTime(formattedDate);
            }
            // The text always reflects dateOfBirth, so after rotation it shows the retained date
            // rather than the stored one.
            String formattedText = f.format(dateOfBirth.getTime());

            dateOfBirthText.setText(formattedText);
            dateOfBirthText.setEnabled(true);
            dateOfBirthText.setFocusable(true);
            dateOfBirthText.setFocusableInTouchMode(true);
            // With no key listener and no cursor the field cannot be typed in; the birth date
            // changes only through the picker.
            dateOfBirthText.setKeyListener(null);
            dateOfBirthText.setCursorVisible(false);
            // Every touch hides the keyboard, but the picker opens only on ACTION_UP, so one tap
            // opens it once. Returning false lets the field still take focus. If the focus
            // listener also opens a picker, the previous one is replaced rather than stacked.
            dateOfBirthText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Utils.hideKeyboard(getActivity(), v);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        showDatePickerDialog();
                    }
                    return false;
                }
            });
            // Gaining focus opens the picker. Losing focus closes it and validates the birth date.
            dateOfBirthText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    Utils.hideKeyboard(getActivity(), v);
                    if (hasFocus) {
                        showDatePickerDialog();
                    } else {
                        dismissDatePickerDialog();
                        Utils.validateDOB(getActivity(), dateOfBirth, dateOfBirthText, R.string.add_dependent_validation_dob);
                    }
                }
            });

            maleButton.setOnTouchListener(requiredFieldTouchListener);
            femaleButton.setOnTouchListener(requiredFieldTouchListener);
            maleButton.setEnabled(true);
            femaleButton.setEnabled(true);

            // "M" or "MALE" selects male; any other value checks female. A gender is therefore
            // always selected after setup. A null gender throws here.
            if (dependent.getGender().equals("M") || dependent.getGender().equals("MALE")) {
                maleButton.setChecked(true);
            } else {
                femaleButton.setChecked(true);
            }

            // Labels the button "done"; a click runs the full validate-and-save path.
            saveBtn.setText(getActivity().getString(R.string.misc_done));
            saveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveDependent();
                }
            });
        }

        /**
         * This only ever makes the section visible. When the setting is off, the layout's default
         * visibility stands.
         */
        private void setupEnrollmentFields() {
            if (this.installationConfig.isShowHealthPlanInfo()) {
                optionalForm.setVisibility(View.VISIBLE);
                optionalHeaderLayout.setVisibility(View.VISIBLE);
            }
        }

        /**
         * The else-if chain stops at the first failing check, so each call marks or focuses at
         * most one problem. For example, a valid first name and an empty last name focus the last
         * name and return false, and the birth date is not checked.
         */
        private boolean validateNewAccountInfo() {
            boolean infoValid = true;
            if (!Utils.validateFirstName(getActivity(), firstNameText, R.string.add_dependent_validation_firstName)) {
                infoValid = false;
                firstNameText.requestFocus();
            }
            else if ( (useMiddleInitial()) && (!Utils.validateMiddleInitial(getActivity(), middleInitialText, R.string
                    .add_dependent_validation_middleInitial))) {
                if (infoValid) {
                    middleInitialText.requestFocus();
                }
                infoValid = false;
            }
            else if (!Utils.validateLastName(getActivity(), lastNameText, R.string.add_dependent_validation_lastName)) {
                if (infoValid) {
                    lastNameText.requestFocus();
                }
                infoValid = false;
            }
            else if (!Utils.validateDOB(getActivity(), dateOfBirth, dateOfBirthText, R.string.add_dependent_validation_dob)) {
                if (infoValid) {
                    dateOfBirthText.requestFocus();
                }
                infoValid = false;
            }
            else if (dateOfBirth.after(Calendar.getInstance())) {
                if (infoValid) {
                    CustomAlertDialogFragment.showSimpleDialog(getActivity(), INVALID_DOB_DIALOG_TAG, R.string
                            .add_dependent_validation_dob_invalid);
                }
                infoValid = false;
            }
            else if (genderRadioGroup.getCheckedRadioButtonId() == -1) {
                if (infoValid) {
                    CustomAlertDialogFragment.showSimpleDialog(getActivity(), GENDER_ERROR_DIALOG_TAG, R.string.add_dependent_gender_error_text);
                }
                infoValid = false;
            }
            return infoValid;
        }

        /**
         * True when the subscription has no health plan, or when its subscriber first name, last
         * name or birth date is null or empty.
         */
        private boolean shouldPrefillPrimarySubscriberFields() {

            Subscription sub = dependent.getSubscription();
            return (sub.getHealthPlan() == null) || (TextUtils.isEmpty(sub.getSubscriberFirstName())) || (TextUtils.isEmpty(sub.getSubscriberLastName())) || (TextUtils
                    .isEmpty(sub.getSubscriberDateOfBirth()));
        }

        /**
         * Replaces any open picker with a new one that disallows future dates. It starts on the
         * unconfirmed date if there is one, otherwise on the confirmed birth date, otherwise on
         * the picker's own default.
         */
        private void showDatePickerDialog() {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            Fragment prev = fm.findFragmentByTag("datePickerDialog");
            if (prev != null) {
                ft.remove(prev);
            }

            DatePickerDialogFragment datePickerFragment = DatePickerDialogFragment.newInstance();
            datePickerFragment.setAllowFutureDates(false);
            // This local shadows the field; the field itself is updated only by the listener
            // callbacks below.
            Calendar tempDob = null;
            if (this.tempDob != null) {
                tempDob = this.tempDob;
            } else if (this.dateOfBirth != null) {
                tempDob = this.dateOfBirth;
            }
            if (tempDob != null) {
                datePickerFragment.setInitialDate(tempDob);
            }
            datePickerFragment.setListener(new DatePickerDialogFragment.DatePickerDialogFragmentListener() {
                @Override
                public void onDateSet(DatePicker view, Calendar date) {
                    // The callback can arrive after the fragment is detached. In that case nothing
                    // is changed, and the unconfirmed date is kept.
                    if (getActivity() != null) {
                        // Confirming a date clears the unconfirmed one, commits the new birth date
                        // and shows it formatted.
                        EditDependentFragment.this.tempDob = null;
                        dateOfBirth = date;
                        java.text.DateFormat f = Utils.getDateFormat(getActivity());
                        String dobText = f.format(date.getTime());
                        dateOfBirthText.setText(dobText);
                    }

                }

                @Override
                public void onDateChanged(Calendar date) {
                    // Records each scroll so a rotation or reopening resumes from the same
                    // unconfirmed date.
                    EditDependentFragment.this.tempDob = date;
                }
            });

            datePickerFragment.show(ft, "datePickerDialog");
            // Runs the show transaction at once, so a dismiss that follows immediately can find
            // the dialog by tag.
            fm.executePendingTransactions();
        }

        /**
         * The unconfirmed date is cleared only when a picker was actually open.
         * dismissAllowingStateLoss avoids an exception when state has already been saved.
         */
        private void dismissDatePickerDialog() {
            DatePickerDialogFragment fragment = (DatePickerDialogFragment) getFragmentManager().findFragmentByTag("datePickerDialog");
            if (fragment != null) {
                tempDob = null;
                fragment.dismissAllowingStateLoss();
            }
        }

        /**
         * Copies the form into the dependent, then submits it through a fresh responder fragment.
         * The outcome arrives in the activity's listener callbacks.
         */
        private void saveAccount() {
            dependent.setFirstName(firstNameText.getText().toString());
            // Without the configured middle initial, the dependent keeps its previous value.
            if (useMiddleInitial()) {
                dependent.setMiddleInitial(middleInitialText.getText().toString());
            }
            dependent.setLastName(lastNameText.getText().toString());

            // The birth date is stored as an ISO date string; for example, 5 March 2010 becomes
            // "2010-03-05".
            String dobISO = (String) DateFormat.format("yyyy-MM-dd", dateOfBirth);
            dependent.setDob(dobISO);

            String gender;
            // Maps the checked button to "MALE" or "FEMALE". "UNKNOWN" is used if neither id
            // matches.
            int checkedGenderRadioButton = genderRadioGroup.getCheckedRadioButtonId();
            if (checkedGenderRadioButton == R.id.add_dependent_maleRadioButton) {
                gender = "MALE";
            } else if (checkedGenderRadioButton == R.id.add_dependent_femaleRadioButton) {
                gender = "FEMALE";
            } else {
                gender = "UNKNOWN";
            }
            dependent.setGender(gender);

            // Takes the subscription as edited in the health plan section.
            dependent.setSubscription(this.fragment.getSubscription());

            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            // This local shadows the HealthPlanFragment field, which was already read above.
            Fragment fragment = fm.findFragmentByTag(EDIT_DEPENDENT_RESPONDER_TAG);

            if (fragment != null) {
                ft.remove(fragment);
            }

            Fragment responderFragment = EditDependentResponderFragment.newInstance(dependent);
            ft.add(responderFragment, EDIT_DEPENDENT_RESPONDER_TAG);
            ft.commit();
        }

        /**
         * Orders relationships by the natural order of their warehouse values. A null warehouse
         * value in the first argument throws.
         */
        public class RelationshipComparator implements Comparator<Relationship> {
            @Override
            public int compare(Relationship r1, Relationship r2) {
                return r1.getWarehouseValue().compareTo(r2.getWarehouseValue());
            }
        }

        /**
         * Reads the middle initial setting from the configuration loaded in onCreate.
         */
        private boolean useMiddleInitial() {
            return installationConfig.isShowMiddleInitialOnEnrollment();
        }


        /**
         * Adapter whose first entry is a placeholder. The placeholder cannot be selected and drops
         * down as an empty row. Later entries use the dropdown layout with their text in text1.
         */
        public class SpinnerAdapter extends ArrayAdapter<String> {

            private final List<String> spinnerData;

            public SpinnerAdapter(Context context, List<String> spinnerData) {
                super(context, R.layout.form_filter_spinner, spinnerData);
                this.spinnerData = spinnerData;
            }

            @Override
            public boolean isEnabled(int position) {
                return (position >= 1);             // Disable the first item in the drop down
            }

            @Override
            public boolean areAllItemsEnabled() {
                // Must be false because isEnabled differs by position.
                return false;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View view;
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Position 0 gets the empty row layout; every other position shows its string from
                // spinnerData.
                if (position == 0) {
                    view = vi.inflate(R.layout.empty_spinner_dropdown_row, parent, false);

                } else {
                    view = vi.inflate(R.layout.form_filter_dropdown, parent, false);
                    TextView spinnerLine = (TextView) view.findViewById(android.R.id.text1);
                    spinnerLine.setText(spinnerData.get(position));
                }
                return view;
            }
        }
    }
}
