/*
 * Runs the last enrollment step: the activity hosts a retained form fragment that gathers email,
 * an optional email confirmation, a password, optional group keys, a residence state and country,
 * and acceptance of the terms of use. When the form passes its checks, the fragment adds a
 * headless CompleteEnrollmentResponderFragment. Its outcome comes back to the activity through
 * onEnrollmentCompleted or onEnrollmentCompletedError. On success the activity adds a second
 * responder that fetches account info, then either returns RESULT_OK or starts the next screen,
 * and finishes. The two classes share the intent extras, which the fragment's Done handler reads
 * directly, and the MemberAppData singleton.
 */
package com.taldavo.android.member.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.AfterLoginActivity;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.activity.appointments.StartAppointmentActivity;
import com.taldavo.android.member.activity.engagement.ShowDisclaimerDialogFragment;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.UriType;
import com.taldavo.android.member.entities.engagement.Disclaimer;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.member.UnenrolledMember;
import com.taldavo.android.member.entities.states.State;
import com.taldavo.android.member.fragment.CompleteEnrollmentResponderFragment;
import com.taldavo.android.member.fragment.GetAccountInfoResponderFragment;
import com.taldavo.android.member.fragment.MemberDisclaimerResponderFragment;
import com.taldavo.android.member.restws.RestClientEnrollmentError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.util.CountryStateSpinnerHelper;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.GroupKeyHelper;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.util.Date;
import java.util.List;

/**
 * Shows the final page during enrollment that collects email, password, and terms of use
 */
public class CompleteEnrollmentActivity extends BaseApplicationFragmentActivity implements CompleteEnrollmentResponderFragment.OnEnrollmentCompletedListener,
                                                                                   GetAccountInfoResponderFragment.OnAccountInfoRetrievedListener,
                                                                                   MemberDisclaimerResponderFragment.GetDisclaimerListener {

    /**
     * Tag passed to both LogUtil and Log in this activity.
     */
    private static final String               LOG_TAG                          = CompleteEnrollmentActivity.class.getName();

    /**
     * Intent extra key for the login name. It is never copied into fragment arguments; the Done
     * handler reads it from the hosting activity's intent.
     */
    private static final String               USERNAME                         = "username";

    /**
     * Intent extra key for the current password, which is read the same way as USERNAME and sent
     * along with the new password.
     */
    private static final String               OLD_PASSWORD                     = "oldPassword";

    /**
     * Serves as both an intent extra key and a fragment argument key, because onCreate forwards
     * the intent value into the fragment's arguments under the same name.
     */
    private static final String               MISSING_LEGAL_RESIDENCY          = "missingLegalResidency";

    /**
     * Serves as both an intent extra key and a fragment argument key. The value is read back with
     * getParcelable, so it must be a Parcelable.
     */
    private static final String               UNENROLLED_MEMBER                = "unenrolledMember";

    /**
     * Saved-state keys for the typed group key texts and the position of the group key row that
     * had focus. The index is written only when the keys are written.
     */
    private static final String               TEMP_SERVICEKEY                  = "tempServiceKey";
    private static final String               TEMP_SERVICEKEYINDEX             = "tempServiceKeyIndex";

    /**
     * Tags for the headless responder fragments: the enrollment submit responder and the account
     * info responder.
     */
    private static final String               UPDATE_MEMBER_AUTH_RESPONDER_TAG = "UpdateMemberAuthenticationResponderFragment";
    private static final String               ACCOUNT_INFO_RESPONDER_TAG       = "AccountInfoResponder";

    /**
     * Dialog tags passed to show and showSimpleDialog, one per kind of dialog this screen can
     * raise.
     */
    private static final String               TERMS_OF_USE_DIALOG_TAG          = "TermsOfUseDialog";
    private static final String               COMPLETE_ENROLLMENT_ERROR_DIALOG_TAG = "CompleteEnrollmentErrorDialog";
    private static final String               BAD_PASSWORD_DIALOG_TAG          = "BadPasswordDialog";
    private static final String               EMAIL_IN_USE_DIALOG_TAG          = "EmailInUseDialog";

    /**
     * Tag for the help dialog that the fragment's group key info icon opens.
     */
    private static final String               GROUP_KEYS_DIALOG_TAG            = "GroupKeysDialog";

    /**
     * Packs the four launch values into extras. The fragment later dereferences the unenrolled
     * member without a null check, so callers must supply one.
     */
    public static Intent makeIntent(final Context context, final String userName, final String oldPassword,
            final boolean missingLegalResidency, final UnenrolledMember unenrolledMember) {
        Intent intent = new Intent(context, CompleteEnrollmentActivity.class);
        intent.putExtra(USERNAME, userName);
        intent.putExtra(OLD_PASSWORD, oldPassword);
        intent.putExtra(MISSING_LEGAL_RESIDENCY, missingLegalResidency);
        intent.putExtra(UNENROLLED_MEMBER, unenrolledMember);
        return intent;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(LOG_TAG, "onCreate Called");

        // The action bar can be absent, so it is checked before its home icon is hidden.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        // The intent values are passed to the fragment as arguments rather than being read by the
        // fragment from the intent.
        boolean missingLegalResidency = getIntent().getBooleanExtra(MISSING_LEGAL_RESIDENCY, false);
        UnenrolledMember unenrolledMember = (UnenrolledMember) getIntent().getParcelableExtra(UNENROLLED_MEMBER);

        // On recreation the fragment manager restores the fragment already in
        // android.R.id.content. Adding another one here would stack a second form over it.
        if (savedInstanceState == null) {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            Fragment createAccountfragment = CompleteEnrollmentActivityFragment.newInstance(missingLegalResidency,
                    unenrolledMember);
            transaction.add(android.R.id.content, createAccountfragment);
            transaction.commit();
        }
    }

    /**
     * Back does not return to the previous enrollment page. It always calls the base class's
     * requestLogin with false.
     */
    @Override
    public void onBackPressed() {
        LogUtil.d(LOG_TAG, "onBackPressed Called");
        requestLogin(false);
    }

    /**
     * Success callback from the submit responder. It reads the account key from the MemberAppData
     * singleton and adds a headless GetAccountInfoResponderFragment, whose result arrives in
     * onAccountInfoRetrieved.
     */
    @Override
    public void onEnrollmentCompleted() {
        MemberAppData memAppData = MemberAppData.getInstance();
        String accountKey = memAppData.getAccountKey();

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        Fragment fragment = manager.findFragmentByTag(ACCOUNT_INFO_RESPONDER_TAG);
        fragment = GetAccountInfoResponderFragment.newInstance(accountKey);
        transaction.add(fragment, ACCOUNT_INFO_RESPONDER_TAG);
        transaction.commit();
    }

    @Override
    public void onAccountInfoRetrieved(Member result) {
        Log.d(LOG_TAG, "onAccountInfoRetrieved Called");
        // getCallingActivity is non-null only when this activity was started with
        // startActivityForResult.
        if (getCallingActivity() != null) {
            // Started for a result: report success instead of moving on to another activity
            setResult(RESULT_OK);
        } else {
            // When the activity was started normally, the next screen depends on how the app was
            // launched: an appointment launch goes to StartAppointmentActivity, and any other
            // launch goes to AfterLoginActivity.
            MemberAppData memAppData = MemberAppData.getInstance();
            UriType uriType = memAppData.getLaunchedUriType();
            Intent i;
            if (uriType.getLaunchedURI() == UriType.APP_START_FROM_APPOINTMENT) {
                // The engagement id is taken from the launch URI's parameter map and cast to
                // String.
                String engagementId = (String) uriType.getParams().get("engagementId");
                i = StartAppointmentActivity.makeIntent(this, engagementId, true);
            } else {
                i = new Intent(this, AfterLoginActivity.class);
            }
            startActivity(i);
        }
        // Runs in both branches, so this screen leaves the back stack whether it reported a result
        // or opened another activity.
        finish();
    }

    /**
     * Called when the disclaimer responder, which the terms-of-use info icon starts, delivers its
     * Disclaimer. The disclaimer is shown as a dialog.
     */
    @Override
    public void handle(final Disclaimer disclaimer) {
        FragmentManager fm = getSupportFragmentManager();
        ShowDisclaimerDialogFragment.newInstance(disclaimer).show(fm, TERMS_OF_USE_DIALOG_TAG);

    }

    /**
     * Maps the server's enrollment error reason to feedback. An email in use, a bad password and a
     * bad group key each get specific handling; every other reason gets one generic dialog.
     */
    @Override
    public void onEnrollmentCompletedError(RestClientEnrollmentError error) {

        // Get Error Data from Rest Client
        RestClientErrorReason olcErrorReason = error.getOlcError();

        // Take Action Based On Error
        if (olcErrorReason == RestClientErrorReason.VALIDATION_EMAIL_IN_USE) {
            CustomAlertDialogFragment.showSimpleDialog(this, EMAIL_IN_USE_DIALOG_TAG, getString(R.string.enrollment_validation_emailInUse));

        } else if (olcErrorReason == RestClientErrorReason.VALIDATION_BAD_PASSWORD) {
            // Each password rule message is followed by an HTML line break, so ["Too short",
            // "Needs digit"] becomes "Too short<br/>Needs digit<br/>". That text is inserted into
            // the format string and rendered through Utils.fromHtml.
            String[] passwordErrors = error.getPasswordErrors();

            // Build HTML Errors For Alert
            StringBuilder errorLabelBuilder = new StringBuilder();
            for (String mError : passwordErrors) {
                errorLabelBuilder.append(mError).append("<br/>");
            }
            String errorMessage = errorLabelBuilder.toString();

            // Display Error String
            Spanned alertHtml = Utils.fromHtml(getString(R.string.tell_us_about_yourself_bad_password_error, errorMessage));
            CustomAlertDialogFragment.showSimpleDialog(this, BAD_PASSWORD_DIALOG_TAG, alertHtml);

        } else if (olcErrorReason == RestClientErrorReason.VALIDATION_BAD_GROUP_KEY) {
            // The group key container is found through the activity's view tree. That finds the
            // fragment's LinearLayout because the fragment was added into android.R.id.content.
            GroupKeyHelper.handleBadGroupKeys(this, (ViewGroup)findViewById(R.id.complete_enrollment_group_keys), error.getBadGroupKeys());
        } else {
            // All other errors are generic errors.
            CustomAlertDialogFragment.showSimpleDialog(this, COMPLETE_ENROLLMENT_ERROR_DIALOG_TAG,
                    getString(R.string.complete_enrollment_error));
        }
    }

    /**
     * Holds the form's views and the field state. It is retained across configuration changes, and
     * its submit and disclaimer responders report back to the host activity.
     */
    public static class CompleteEnrollmentActivityFragment extends TrackingFragment {

        /**
         * Saved-state key for the residence state spinner position.
         */
        private static final String SAVE_STATE_SELECTION_INDEX = "state_selection_index";

        /**
         * Tags for the missing-country and missing-state alert dialogs raised by the Done handler.
         */
        private static final String STATE_COUNTRY_DIALOG_TAG   = "CountryCodeDialog";
        private static final String STATE_CODE_DIALOG_TAG      = "StateCodeDialog";

        /**
         * Has the same value as the activity's tag, but here it labels the dialog shown when the
         * terms-of-use box is unchecked.
         */
        private static final String TERMS_OF_USE_DIALOG_TAG = "TermsOfUseDialog";

        ImageView groupKeysIcon;

        EditText  emailText;
        EditText  confirmEmailText;
        EditText  passwordText;

        boolean   missingLegalResidency             = false;
        /**
         * Starts false. The email watcher sets it true, and once true it is never reset in this
         * class. When true, validation requires the confirmation field to match.
         */
        boolean   confirmEmailEnabled               = false;

        CheckBox  touCheckBox;
        ImageView touInfoIcon;

        LinearLayout groupKeys;
        /**
         * Group key texts captured at save time, used by onCreateView to rebuild the key rows.
         * groupKeyIndex is the focused row, and -1 means none.
         */
        private String[] userGroupKeys;
        private int groupKeyIndex = -1;

        List<State>            states;
        private Spinner         locationCountrySpinner;
        private Spinner         locationStateSpinner;

        /**
         * Read from the arguments in onCreateView. It must be non-null because its name, date of
         * birth and email are read without checks.
         */
        UnenrolledMember unenrolledMember;

        /**
         * Static factory method that creates a new instance of this class.
         */
        static CompleteEnrollmentActivityFragment newInstance(final boolean missingLegalResidency,
                                                              final UnenrolledMember unenrolledMember) {
            // Create a new Fragment instance in which args to control the action performed are passed to the Fragment instance
            CompleteEnrollmentActivityFragment fragment = new CompleteEnrollmentActivityFragment();
            // Values are stored in arguments so that they survive the fragment being recreated by
            // the framework.
            Bundle args = new Bundle();
            args.putBoolean(MISSING_LEGAL_RESIDENCY, missingLegalResidency);
            args.putParcelable(UNENROLLED_MEMBER, unenrolledMember);
            // Now add args to the fragment
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            // A retained instance keeps its fields across configuration changes and is not
            // re-created then. The bundle branch below therefore matters only when the fragment is
            // truly re-created.
            setRetainInstance(true);
            MemberAppData memAppData = MemberAppData.getInstance();
            states = memAppData.getInstallationConfiguration().getLegalResidences();

            // The focus index is restored only alongside the keys, matching how
            // onSaveInstanceState writes them.
            if(savedInstanceState != null && savedInstanceState.containsKey(TEMP_SERVICEKEY)) {
                userGroupKeys = savedInstanceState.getStringArray(TEMP_SERVICEKEY);
                if (savedInstanceState.containsKey(TEMP_SERVICEKEYINDEX)) {
                    groupKeyIndex = savedInstanceState.getInt(TEMP_SERVICEKEYINDEX);
                }
            }

            super.onCreate(savedInstanceState);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Current key texts are read back from the row container. The loop then looks for the
            // focused row. For example, with keys ["A","B"] and the second row focused, index 1 is
            // saved. If no row has focus, the previous groupKeyIndex is written unchanged.
            userGroupKeys = GroupKeyHelper.getGroupKeys(groupKeys);
            if (userGroupKeys != null && userGroupKeys.length > 0) {
                outState.putStringArray(TEMP_SERVICEKEY, userGroupKeys);

                for (int i = 0; i < userGroupKeys.length; i++) {
                    if (groupKeys.getChildAt(i).isFocused()) {
                        groupKeyIndex = i;
                        break;
                    }
                }
                outState.putInt(TEMP_SERVICEKEYINDEX, groupKeyIndex);
            }

            // This is written on every save. It relies on onCreateView having already set the
            // spinner.
            outState.putInt(SAVE_STATE_SELECTION_INDEX, locationStateSpinner.getSelectedItemPosition());
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            // The arguments are read again on every view creation, so the retained fields always
            // match what the activity passed.
            if (getArguments() != null) {
                missingLegalResidency = getArguments().getBoolean(MISSING_LEGAL_RESIDENCY, false);
                unenrolledMember = (UnenrolledMember) getArguments().getParcelable(UNENROLLED_MEMBER);
            }

            View view = inflater.inflate(R.layout.complete_enrollment, container, false);

            // Member name & DOB
            TextView fullNameText = (TextView) view.findViewById(R.id.complete_enrollment_fullname);
            TextView dobText      = (TextView) view.findViewById(R.id.complete_enrollment_dob);
            // The date of birth arrives as a string. It is parsed to a Date and then formatted
            // into the date-of-birth display string.
            String fullName = Utils.getFullName(getActivity(), unenrolledMember.getFirstName(), unenrolledMember.getMiddleInitial(), unenrolledMember.getLastName());
            fullNameText.setText(fullName);
            Date dob = Utils.convertDateString(getContext(), unenrolledMember.getDob());
            String dobFormat = getString(R.string.complete_enrollment_dob);
            String dobString = Utils.formatMessage(getContext(), dobFormat, dob);
            dobText.setText(dobString);

            // Retrieve Views
            emailText               = (EditText) view.findViewById(R.id.complete_enrollment_email);
            confirmEmailText        = (EditText) view.findViewById(R.id.complete_enrollment_confirm_email);
            passwordText            = (EditText) view.findViewById(R.id.complete_enrollment_password);
            groupKeysIcon           = (ImageView) view.findViewById(R.id.complete_enrollment_image_group_key);
            groupKeys               = (LinearLayout) view.findViewById(R.id.complete_enrollment_group_keys);
            touCheckBox             = (CheckBox) view.findViewById(R.id.complete_enrollment_checkbox_TOU);
            touInfoIcon             = (ImageView) view.findViewById(R.id.complete_enrollment_image_TOU);
            locationStateSpinner    = (Spinner) view.findViewById(R.id.complete_enrollment_location_state_view_filter);
            locationCountrySpinner  = (Spinner) view.findViewById(R.id.complete_enrollment_location_country_view_filter);

            // The group code section is hidden when the installation configuration turns off
            // employer codes. Otherwise one row is rebuilt per saved key and one more row is added
            // without a value. For example, saved ["K1"] gives two rows.
            if (!MemberAppData.getInstance().getInstallationConfiguration().isShowEmployerCode()) {
                view.findViewById(R.id.complete_enrollment_group_code_section).setVisibility(View.GONE);
            } else {
                if (userGroupKeys != null && userGroupKeys.length > 0) {
                    for(int i = 0; i < userGroupKeys.length; i++) {
                        GroupKeyHelper.addGroupKeyEditText(getActivity(), groupKeys, userGroupKeys[i]);
                    }
                }

                GroupKeyHelper.addGroupKeyEditText(getActivity(), groupKeys);

                // Saved keys fill the first rows, so the saved index points at the same row again.
                if (groupKeyIndex != -1) {
                    groupKeys.getChildAt(groupKeyIndex).requestFocus();
                }
            }

            // Create Next Button
            Button doneBtn = (Button) view.findViewById(R.id.complete_enrollment_done_btn);

            // Hide Email Text Views If Email Supplied
            if (!Utils.isBlank(unenrolledMember.getEmail())) {
                // The prefilled email is set before the watcher below is attached, so it does not
                // reveal the confirmation field.
                emailText.setText(unenrolledMember.getEmail());
                confirmEmailText.setVisibility(View.GONE);
                confirmEmailEnabled = false;
            }

            // Require email confirmation once the email field has changed.
            emailText.addTextChangedListener(new TextWatcher() {
                private String textBefore;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    textBefore = s.toString();
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (!s.toString().equalsIgnoreCase(textBefore)) {
                        confirmEmailText.setVisibility(View.VISIBLE);
                        confirmEmailEnabled = true;
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            emailText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        // On leaving the field, the email is trimmed and lowercased before
                        // validation. Because this replaces the whole text, the watcher sees it,
                        // but it only reveals confirmation if trimming changed the text; lowercasing
                        // alone does not.
                        String email = emailText.getText().toString().trim().toLowerCase(Utils.getSupportedLocale(getContext()));
                        emailText.setText(email);
                        Utils.validateEmail(getActivity(), (EditText) v, R.string.enrollment_validation_email);
                    }
                }
            });

            // On leaving the confirmation field, its text is trimmed and lowercased the same way
            // as the email. The field is flagged only on a mismatch, and the flag is cleared later
            // by validateEmailAndPasswords when the values match.
            confirmEmailText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        String confirmEmail = confirmEmailText.getText().toString().trim().toLowerCase(Utils.getSupportedLocale(getContext()));
                        confirmEmailText.setText(confirmEmail);

                        // Check The Data Submitted Is The Same
                        boolean emailTextMatchResult = confirmTextMatch(emailText.getText().toString(), confirmEmailText.getText().toString());

                        if (!emailTextMatchResult) {
                            // Notify the user that the email addresses do not match
                            confirmEmailText.setError(getString(R.string.enrollment_validation_email_mismatch));
                        }
                    }
                }
            });

            // Load Countries
            final CountryStateSpinnerHelper spinnerHelper = new CountryStateSpinnerHelper(getActivity(), locationCountrySpinner,
                    locationStateSpinner, true);

            // Check if a selection list was restored
            if (savedInstanceState != null && savedInstanceState.containsKey(SAVE_STATE_SELECTION_INDEX)) {
                int savedStateSelectionIndex = savedInstanceState.getInt(SAVE_STATE_SELECTION_INDEX, -1);
                if (savedStateSelectionIndex > -1) {
                    spinnerHelper.setStateSelectionIndex(savedStateSelectionIndex);
                }
            }

            // Adds a headless disclaimer responder. Because the activity implements
            // GetDisclaimerListener, the fetched disclaimer reaches the activity's handle method.
            // commitAllowingStateLoss keeps a tap made after state has been saved from throwing.
            touInfoIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();

                    MemberDisclaimerResponderFragment frag = new MemberDisclaimerResponderFragment();
                    transaction.add(frag, "MEMBER_DISCLAIMER_RESPONDER_FRAGMENT");
                    transaction.commitAllowingStateLoss();
                }
            });

            groupKeysIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CustomAlertDialogFragment.showSimpleDialog(getActivity(), GROUP_KEYS_DIALOG_TAG, R.string.group_key_hintText);
                }
            });

            // Add Button Listener
            doneBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The username and old password come from the host activity's intent extras,
                    // not from this fragment's arguments.
                    String username             = getActivity().getIntent().getStringExtra(USERNAME);
                    String email                = emailText.getText().toString().trim();
                    String oldPassword          = getActivity().getIntent().getStringExtra(OLD_PASSWORD);
                    String newPassword          = passwordText.getText().toString().trim();
                    String legalResidenceState  = spinnerHelper.getStateCode();
                    String legalResidenceCountry  = spinnerHelper.getCountryCode();

                    // Validate Form
                    boolean validData = validateEmailAndPasswords();

                    if (validData && legalResidenceState == null) {
                        CustomAlertDialogFragment.showSimpleDialog(getActivity(), STATE_CODE_DIALOG_TAG, R.string.address_state_alertdialog);
                        validData = false;
                    } else if (validData && legalResidenceCountry == null) {
                        CustomAlertDialogFragment.showSimpleDialog(getActivity(), STATE_COUNTRY_DIALOG_TAG, R.string.address_country_alertdialog);
                        validData = false;
                    } else if (!touCheckBox.isChecked()) {
                        CustomAlertDialogFragment.showSimpleDialog(getActivity(), TERMS_OF_USE_DIALOG_TAG, R.string.tell_us_about_yourself_tou_error);
                        validData = false;
                    }

                    // Group keys are read fresh from the rows. The responder's success or error is
                    // delivered to the activity's onEnrollmentCompleted or
                    // onEnrollmentCompletedError.
                    if (validData) {
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();

                        CompleteEnrollmentResponderFragment fragment = CompleteEnrollmentResponderFragment.newInstance(username, email, oldPassword, newPassword,
                                legalResidenceState, legalResidenceCountry, GroupKeyHelper.getGroupKeys(groupKeys));
                        transaction.add(fragment, UPDATE_MEMBER_AUTH_RESPONDER_TAG);
                        transaction.commit();
                    }
                }
            });
            return view;
        }

        /**
         * Does validation checks to ensure that the email addresses and passwords fields are valid
         *
         * @return true if all checked fields are valid
         */
        private boolean validateEmailAndPasswords() {
            // Some simple form field validation
            boolean infoValid = true;
            // If an error exists, we'll set focus to the first field with an
            // issue
            // Validate email
            if (!Utils.validateEmail(getActivity(), emailText, R.string.enrollment_validation_email)) {
                if (infoValid) {
                    emailText.requestFocus();
                }
                infoValid = false;
            }
            // The match check runs only after the email has been edited. On a mismatch it takes
            // focus even if the email field failed first.
            if (confirmEmailEnabled) {
                boolean emailTextMatchResult = confirmTextMatch(emailText.getText().toString(), confirmEmailText.getText().toString());
                if (emailTextMatchResult) {
                    confirmEmailText.setError(null);
                } else {
                    confirmEmailText.setError(getString(R.string.enrollment_validation_email_mismatch));
                    confirmEmailText.requestFocus();
                    infoValid = false;
                }
            }

            // Validate password
            if (!Utils.validateHasText(getActivity(), passwordText, R.string.enrollment_validation_password, 1)) {
                // Password focus is skipped when a group key row's focus was restored, so that row
                // keeps the cursor.
                if (infoValid) {
                    if (groupKeyIndex == -1)
                        passwordText.requestFocus();
                }
                infoValid = false;
            }

            return infoValid;
        }

        private boolean confirmTextMatch(String s1, String s2) {
            s1 = s1.toLowerCase(Utils.getSupportedLocale(getContext()));
            s2 = s2.toLowerCase(Utils.getSupportedLocale(getContext()));
            return s1.equals(s2);
        }
    }
}
