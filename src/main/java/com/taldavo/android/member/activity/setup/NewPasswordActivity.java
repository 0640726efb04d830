/*
 * Collects a new password and its confirmation, plus a state when the account lacks a legal
 * residence, then updates the member's credentials and moves into the app. makeIntent packs the
 * username, the old password and the residency flag. The activity passes only the flag to its
 * single content fragment, which reads the username and old password back from the activity's
 * intent when Done is pressed. A valid submission adds an
 * UpdateMemberAuthenticationResponderFragment. Its success callback, onMemberAuthUpdated, adds a
 * GetAccountInfoResponderFragment for the stored account key. onAccountInfoRetrieved then starts
 * either the appointment screen or the normal startup screen and finishes this one.
 * onMemberAuthUpdatedError maps update errors to one-button alerts.
 */
package com.taldavo.android.member.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.appointments.StartAppointmentActivity;
import com.taldavo.android.member.amwell.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.UriType;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.states.State;
import com.taldavo.android.member.fragment.GetAccountInfoResponderFragment;
import com.taldavo.android.member.fragment.UpdateMemberAuthenticationResponderFragment;
import com.taldavo.android.member.restws.RestClientEnrollmentError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.util.CustomAlertDialogBuilder;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class NewPasswordActivity extends BaseApplicationFragmentActivity implements UpdateMemberAuthenticationResponderFragment.OnMemberAuthUpdatedListener,
        GetAccountInfoResponderFragment.OnAccountInfoRetrievedListener {
    private static final String LOG_TAG = NewPasswordActivity.class.getName();

    private static final String USERNAME = "username";
    private static final String OLD_PASSWORD = "oldPassword";

    /**
     * When true, the fragment shows the state spinner and requires a choice before submitting.
     */
    private static final String MISSING_LEGAL_RESIDENCY = "missingLegalResidency";

    private static final String UPDATE_MEMBER_AUTH_RESPONDER_TAG = "UpdateMemberAuthenticationResponderFragment";

    /**
     * Each error kind has its own dialog tag, so a repeated error of one kind replaces only its
     * own earlier dialog.
     */
    private static final String EMAIL_IN_USE_DIALOG_TAG = "EmailInUseDialog";
    private static final String UPGRADE_ERROR_DIALOG_TAG = "UpgradeErrorErrorDialog";
    private static final String BAD_PASSWORD_DIALOG_TAG = "BadPasswordDialog";

    private static final String ACCOUNT_INFO_RESPONDER_TAG = "AccountInfoResponder";

    /**
     * Gets a configured intent for this activity.
     * 
     * @param context
     *            A context for creating the intent with.
     * @param userName
     *            The user name
     * @param oldPassword
     *            The old password, used upon password change.
     * @param missingLegalResidency
     *            True if missing legal residency info, false otherwise.
     * @return A configured intent to start this activity with.
     */
    public static Intent makeIntent(final Context context, final String userName, final String oldPassword, final boolean missingLegalResidency) {
        final Intent intent = new Intent(context, NewPasswordActivity.class);
        intent.putExtra(USERNAME, userName);
        intent.putExtra(OLD_PASSWORD, oldPassword);
        // The old password travels as a plain intent extra and is read back by the fragment on
        // Done.
        intent.putExtra(MISSING_LEGAL_RESIDENCY, missingLegalResidency);
        return intent;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(LOG_TAG, "onCreate Called");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        // Defaults to false when the extra is missing, which hides the location controls.
        final boolean missingLegalResidency = getIntent().getBooleanExtra(MISSING_LEGAL_RESIDENCY, false);

        // The fragment is added only on first creation; after recreation the restored fragment is
        // reused.
        if (savedInstanceState == null) {
            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            final Fragment fragment = NewPasswordActivityFragment.newInstance(missingLegalResidency);
            ft.add(android.R.id.content, fragment);
            ft.commit();
        }

    }

    @Override
    public void onMemberAuthUpdated() {
        // The account key comes from the shared MemberAppData, not from this activity's intent.
        final MemberAppData memAppData = MemberAppData.getInstance();
        final String accountKey = memAppData.getAccountKey();
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        fm.findFragmentByTag(ACCOUNT_INFO_RESPONDER_TAG);
        // The follow-up account request runs in a responder fragment with no view container, found
        // by ACCOUNT_INFO_RESPONDER_TAG.
        final Fragment responder = GetAccountInfoResponderFragment.newInstance(accountKey);
        ft.add(responder, ACCOUNT_INFO_RESPONDER_TAG);
        ft.commit();
    }

    @Override
    public void onAccountInfoRetrieved(final Member member) {
        Log.d(LOG_TAG, "onAccountInfoRetrieved Called");
        final MemberAppData memAppData = MemberAppData.getInstance();
        final UriType uriType = memAppData.getLaunchedUriType();
        Intent startIntent = null;
        // If the app was opened from an appointment link, the engagementId parameter opens that
        // appointment; any other launch goes to the normal startup intent.
        if (uriType.getLaunchedURI() == UriType.APP_START_FROM_APPOINTMENT) {
            // The URI parameters come back untyped, so the value is cast to String.
            final String engagementId = (String) uriType.getParams().get("engagementId");
            startIntent = StartAppointmentActivity.makeIntent(this, engagementId, true);
        } else {
            startIntent = Utils.getStartupIntent(this);
        }
        this.startActivity(startIntent);
        // Finishing removes this screen so Back from the next screen does not return to the
        // password form.
        finish();
    }

    @Override
    public void onMemberAuthUpdatedError(final RestClientEnrollmentError error) {
        // Email-in-use and bad-password errors get specific messages; every other reason falls
        // back to a general upgrade error.
        final RestClientErrorReason olcError = error.getOlcError();
        if (olcError == RestClientErrorReason.VALIDATION_EMAIL_IN_USE) {
            final String message = getString(R.string.enrollment_validation_emailInUse);
            showErrorAlertDialog(EMAIL_IN_USE_DIALOG_TAG, message);
        } else if (olcError == RestClientErrorReason.VALIDATION_BAD_PASSWORD) {
            // Each password rule error is followed by a newline. For example {"too short", "needs
            // a digit"} becomes "too short\nneeds a digit\n" and fills the message's format
            // argument.
            final String[] errors = error.getPasswordErrors();
            final StringBuilder content = new StringBuilder();
            for (final String error1 : errors) {
                content.append(error1).append("\n");
            }
            final String message = getString(R.string.tell_us_about_yourself_bad_password_error, content.toString());
            showErrorAlertDialog(BAD_PASSWORD_DIALOG_TAG, message);
        } else {
            final String message = getString(R.string.experience_improved_mobile_error);
            showErrorAlertDialog(UPGRADE_ERROR_DIALOG_TAG, message);
        }

    }

    /**
     * Same pattern as the other setup screens: remove any dialog under the tag, add to the back
     * stack, then show, which commits.
     */
    private void showErrorAlertDialog(final String tag, final String message) {
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        final Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.buildOneButtonDialog(message, R.string.misc_ok, true);
        final DialogFragment newFragment = CustomAlertDialogFragment.newInstance(params);
        newFragment.show(ft, tag);
    }

    /**
     * A fragment containing the new password entry boxes, the optional location chooser, and the done button.
     */
    public static class NewPasswordActivityFragment extends SherlockFragment {

        /**
         * Filled from the installation's legal residences only when missingLegalResidency is true.
         * The spinner's positions are offset by one from this list.
         */
        List<State> states;
        /**
         * Stays null until a real state row is picked. The retained instance keeps the choice
         * across configuration changes.
         */
        String stateCode = null;

        boolean missingLegalResidency = false;

        static NewPasswordActivityFragment newInstance(final boolean missingLegalResidency) {
            final NewPasswordActivityFragment fragment = new NewPasswordActivityFragment();
            final Bundle bundle = new Bundle();
            bundle.putBoolean(MISSING_LEGAL_RESIDENCY, missingLegalResidency);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            // Retained so that states, stateCode and the flag survive rotation while the views are
            // rebuilt.
            this.setRetainInstance(true);
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            // The flag is re-read from the arguments on every view creation, before the spinner is
            // configured from it.
            if (this.getArguments() != null) {
                this.missingLegalResidency = this.getArguments().getBoolean(MISSING_LEGAL_RESIDENCY, false);
            }
            final View view = inflater.inflate(R.layout.new_password, container, false);

            final EditText passwordText = (EditText) view.findViewById(R.id.new_password);
            final EditText confirmPasswordText = (EditText) view.findViewById(R.id.confirm_new_password);
            final Button doneBtn = (Button) view.findViewById(R.id.new_password_done_btn);

            final View locationHeading = view.findViewById(R.id.choose_location_heading);

            final Spinner spinner = (Spinner) view.findViewById(R.id.choose_location_view_filter);

            if (missingLegalResidency) {
                final MemberAppData memAppData = MemberAppData.getInstance();
                states = memAppData.getInstallationConfiguration().getLegalResidences();

                final List<String> listData = new ArrayList<String>();

                // The prompt takes position 0, so spinner position p maps to states.get(p - 1).
                listData.add(getResources().getString(R.string.myLocation_prompt));

                for (final State state : states) {
                    listData.add(state.getName());
                }

                final SpinnerAdapterLocations spinnerAdapter = new SpinnerAdapterLocations(getActivity(), listData);

                spinner.setAdapter(spinnerAdapter);

                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {
                        // -1 to compensate for the MyLocations option.
                        final int myStateIndex = pos - 1;
                        // For example, position 3 gives index 2, the third state. The prompt row
                        // gives -1 and leaves stateCode unchanged.
                        if (myStateIndex > -1) {
                            final State state = states.get(myStateIndex);
                            stateCode = state.getCode();
                        }
                    }

                    @Override
                    public void onNothingSelected(final AdapterView<?> adapterView) {
                    }
                });

            } else {
                // With the controls hidden, stateCode stays null and is sent as null.
                locationHeading.setVisibility(View.GONE);
                spinner.setVisibility(View.GONE);
            }

            doneBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View view) {

                    // All three checks run, without stopping at the first failure, so several
                    // problems can be flagged on one click.
                    boolean validData = true;

                    // These values come from the activity's intent, not from the fragment's
                    // arguments.
                    final String username = getActivity().getIntent().getStringExtra(USERNAME);
                    final String oldPassword = getActivity().getIntent().getStringExtra(OLD_PASSWORD);
                    final String newPassword = passwordText.getText().toString().trim();
                    final String confirmNewPassword = confirmPasswordText.getText().toString().trim();

                    // An empty new password marks the field with the new_password_heading string
                    // through Utils.validateHasText.
                    if (!Utils.validateHasText(getActivity(), passwordText, R.string.new_password_heading, 1)) {
                        validData = false;
                    }
                    // A state is required only when residency is missing. Without one the user
                    // gets a blocking alert.
                    if (stateCode == null && missingLegalResidency) { // ensure the user has chosen a state from the spinner
                        mustSelectStateAlertDialog();
                        validData = false;
                    }
                    if (!confirmTextMatch(newPassword, confirmNewPassword)) { // ensure the password field and confirm password field
                                                                              // match
                                                                              // one another
                        confirmPasswordText.setError(getString(R.string.experience_improved_mobile_password_mismatch));
                        confirmPasswordText.requestFocus();
                        validData = false;
                    }

                    // stateCode is passed even when null, which is the case whenever no residency
                    // was needed.
                    if (validData) {
                        final FragmentManager fm = getFragmentManager();
                        final FragmentTransaction ft = fm.beginTransaction();
                        final UpdateMemberAuthenticationResponderFragment fragment = UpdateMemberAuthenticationResponderFragment.newInstance(username,
                                oldPassword, newPassword, stateCode);
                        ft.add(fragment, UPDATE_MEMBER_AUTH_RESPONDER_TAG);
                        ft.commit();
                    }
                }
            });

            return view;
        }

        /**
         * Evaluates 2 strings for case-sensitive equivalence.
         * 
         * @param s1
         *            A string to evaluate.
         * @param s2
         *            A string to evaluate.
         * @return True if the strings match, false otherwise.
         */
        private boolean confirmTextMatch(final String s1, final String s2) {
            // Case is kept, so "Secret" and "secret" do not count as matching.
            // Only the trimmed newPassword is sent.
            return s1.equals(s2);
        }

        /**
         * Provide an alert dialog for the user to select a state.
         */
        public void mustSelectStateAlertDialog() {
            // A plain builder dialog with no OK handler; it only informs, and the form stays as it
            // was.
            final CustomAlertDialogBuilder builder = CustomAlertDialogBuilder.createBuilder(getActivity());
            builder.setMessage(R.string.state_alertdialog).setCancelable(true).setPositiveButton(R.string.misc_ok, null);
            builder.show();
        }

        /**
         * Adapter whose row 0 is the prompt. That row is disabled and appears as an empty spacer
         * in the dropdown, while state names fill rows 1 and up.
         */
        public class SpinnerAdapterLocations extends ArrayAdapter<String> {

            /**
             * The data in the spinner.
             */
            private final List<String> spinnerData;

            /**
             * The same list is kept so that getDropDownView can read row text by position,
             * including the prompt at 0.
             */
            public SpinnerAdapterLocations(final Context context, final List<String> spinnerData) {
                super(context, R.layout.choose_location_spinner, spinnerData);
                this.spinnerData = spinnerData;
            }

            /**
             * Disabling position 0 keeps the prompt from being chosen, so onItemSelected only
             * computes state indexes from real rows.
             */
            @Override
            public boolean isEnabled(final int position) {
                // 'state' has to be selected
                if (position < 1) { // the prompt row can't be selected
                    return false;
                }
                return true;
            }

            @Override
            public boolean areAllItemsEnabled() {
                // Returning false makes the list ask isEnabled for each row instead of treating
                // every row as selectable.
                return false;
            }

            @Override
            public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {

                final LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v;

                // Only the dropdown hides the prompt. The closed spinner still shows it through
                // ArrayAdapter's default view built from choose_location_spinner.
                if (position == 0) { // blank spacer row
                    v = vi.inflate(R.layout.empty_spinner_dropdown_row, parent, false);
                } else { // state names
                    v = vi.inflate(R.layout.choose_location_dropdown, parent, false);
                    final TextView spinnerLine = (TextView) v.findViewById(android.R.id.text1);
                    // Position indexes spinnerData directly, so position 1 shows the first state
                    // name.
                    spinnerLine.setText(spinnerData.get(position));
                }

                return v;

            }
        }

    }

}
