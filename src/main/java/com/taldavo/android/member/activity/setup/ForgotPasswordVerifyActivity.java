/*
 * Lets a member who has forgotten their password prove who they are with a last name and date of
 * birth, then asks for a reset. makeIntent packs an email extra. The activity copies that email
 * into the arguments of its single content fragment, which collects and checks the two fields. A
 * valid Verify click adds a ResetPasswordResponderFragment with no view container, carrying a
 * NewAccount built from the email, the trimmed last name and an ISO birth date. The activity
 * implements ResetPasswordListener, and each of its two callbacks shows a one-button alert that
 * includes the installation's CSR phone number.
 */
package com.taldavo.android.member.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragment;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.amwell.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.enrollment.NewAccount;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.fragment.DatePickerDialogFragment;
import com.taldavo.android.member.fragment.ResetPasswordResponderFragment;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.util.Calendar;

public class ForgotPasswordVerifyActivity extends BaseApplicationFragmentActivity implements ResetPasswordResponderFragment.ResetPasswordListener {

    private static final String LOG_TAG = ForgotPasswordVerifyActivity.class.getName();

    /**
     * Key used both for the intent extra and for the fragment's argument bundle, so the email
     * travels under one name from makeIntent to the fragment.
     */
    private static final String EMAIL = "email";

    private static final String RESET_PASSWORD_RESPONDER_TAG = "ResetPasswordResponderFragment";

    /**
     * Found and not-found results use separate tags, so showAlertDialog replaces only an earlier
     * dialog of the same kind.
     */
    private static final String MEMBER_FOUND_DIALOG_TAG = "MemberFoundDialog";
    private static final String MEMBER_NOT_FOUND_DIALOG_TAG = "MemberNotFoundDialog";

    /**
     * Gets a configured intent for this activity.
     * 
     * @param context
     *            A context for creating the intent with
     * @param email
     *            The user's email address
     * @return A configured intent to start this activity with.
     */
    public static Intent makeIntent(final Context context, final String email) {
        // The email is the only extra, and onCreate reads it back under the same key.
        final Intent intent = new Intent(context, ForgotPasswordVerifyActivity.class);
        intent.putExtra(EMAIL, email);
        return intent;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(LOG_TAG, "onCreate Called");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }
        // Expects the activity to have been launched with extras, as makeIntent provides.
        final Bundle extras = getIntent().getExtras();
        final String email = extras.getString(EMAIL);

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the existing one, and adding again would stack a second copy over
        // android.R.id.content.
        if (savedInstanceState == null) {
            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            final Fragment fragment = ForgotPasswordVerifyActivityFragment.newInstance(email);
            ft.add(android.R.id.content, fragment);
            ft.commit();
        }
    }

    @Override
    public void onResetPassword(final String linkTimeToLive) {
        LogUtil.d(LOG_TAG, "onResetPassword Called");

        final MemberAppData memAppData = MemberAppData.getInstance();
        final InstallationConfiguration config = memAppData.getInstallationConfiguration();

        // The reset-link time-to-live and the CSR phone number fill the found message's two format
        // arguments, in that order.
        final String message = getString(R.string.forgot_password_member_found_message, linkTimeToLive, config.getCsrPhoneNumber());
        showAlertDialog(MEMBER_FOUND_DIALOG_TAG, message);
    }

    @Override
    public void onResetPasswordError() {
        LogUtil.d(LOG_TAG, "onResetPasswordError Called");

        final MemberAppData memAppData = MemberAppData.getInstance();
        final InstallationConfiguration config = memAppData.getInstallationConfiguration();

        // The failure message takes only the CSR phone number.
        final String message = getString(R.string.forgot_password_verify_failed_message, config.getCsrPhoneNumber());
        showAlertDialog(MEMBER_NOT_FOUND_DIALOG_TAG, message);
    }

    /**
     * Shows a one-button alert under the given tag, first removing any fragment already under that
     * tag in the same transaction. The transaction is put on the back stack before show commits
     * it, so dismissing the dialog pops the entry.
     */
    private void showAlertDialog(final String tag, final String message) {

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
     * A fragment containing the last name and date of birth entry boxes, and the verify button.
     * 
     */
    public static class ForgotPasswordVerifyActivityFragment extends SherlockFragment {

        /**
         * View references are re-bound in each onCreateView, because the retained fragment
         * outlives its views.
         */
        private EditText lastNameText;
        private EditText dateOfBirthText;
        private Button verifyButton;

        private String email;

        /**
         * Stays null until the user picks a date in the picker; onDateSet is the only place it is
         * set.
         */
        private Calendar dateOfBirth;

        static ForgotPasswordVerifyActivityFragment newInstance(final String email) {
            final ForgotPasswordVerifyActivityFragment fragment = new ForgotPasswordVerifyActivityFragment();
            final Bundle args = new Bundle();
            args.putString(EMAIL, email);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining the instance keeps email and dateOfBirth across configuration changes
            // without saving them to a bundle.
            this.setRetainInstance(true);
            final Bundle args = getArguments();
            // Without arguments, email stays null and is sent as null in the account.
            if (args != null) {
                email = args.getString(EMAIL);
            }
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            final View view = inflater.inflate(R.layout.forgot_password_verify, container, false);

            lastNameText = (EditText) view.findViewById(R.id.forgot_pw_verify_last_name);
            dateOfBirthText = (EditText) view.findViewById(R.id.forgot_pw_verify_dob);
            verifyButton = (Button) view.findViewById(R.id.forgot_pw_verify_button);

            buildListeners();

            return view;

        }

        /**
         * Build listeners for all the fields in the fragment.
         */
        private void buildListeners() {
            // On focus loss the trimmed last name is written back into the field before
            // validation, so the check sees the text without surrounding spaces.
            lastNameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(final View view, final boolean focused) {
                    if (!focused) {
                        final String trimmedLastName = lastNameText.getText().toString().trim();
                        lastNameText.setText(trimmedLastName);
                        Utils.validateLastName(getActivity(), (EditText) view, R.string.enrollment_validation_lastName);
                    }
                }
            });

            // Returning false lets the EditText handle the touch too, so it still gains focus. A
            // tap can open the picker both here and in the focus listener, but
            // showDatePickerDialog removes any picker already under its tag, so one remains.
            dateOfBirthText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        showDatePickerDialog();
                    }
                    return false;
                }
            });

            dateOfBirthText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(final View view, final boolean focused) {
                    // Gaining focus opens the picker. Losing focus closes it and validates
                    // dateOfBirth, which may still be null.
                    if (focused) {
                        showDatePickerDialog();
                    } else {
                        dismissDatePickerDialog();
                        Utils.validateDOB(getActivity(), dateOfBirth, dateOfBirthText, R.string.enrollment_validation_dob);
                    }
                }
            });

            verifyButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View view) {
                    // The responder is added only after validation passes. It has no container and
                    // is found later by its tag.
                    if (validateFields()) {
                        final NewAccount newAccount = createAccount();
                        final FragmentManager fm = getFragmentManager();
                        final FragmentTransaction ft = fm.beginTransaction();
                        final ResetPasswordResponderFragment responderFragment = ResetPasswordResponderFragment.newInstance(newAccount);
                        ft.add(responderFragment, RESET_PASSWORD_RESPONDER_TAG);
                        ft.commit();
                    }
                }
            });
        }

        /**
         * Create our account object to pass to the responder fragment
         * 
         * @return The account holding the email, last name and date of birth.
         */
        private NewAccount createAccount() {
            final NewAccount newAccount = new NewAccount();
            newAccount.setEmail(email);
            newAccount.setLastName(this.lastNameText.getText().toString().trim());

            // get the ISO date format 'yyyy-MM-dd'
            final String dobISO = (String) DateFormat.format("yyyy-MM-dd", dateOfBirth);
            newAccount.setDob(dobISO);

            return newAccount;

        }

        /**
         * Shows a dialog box with the calendar, allowing the user to pick a date.
         */
        private void showDatePickerDialog() {
            final FragmentManager fm = getFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            final Fragment prev = fm.findFragmentByTag("datePickerDialog");
            if (prev != null) {
                ft.remove(prev);
            }

            // Create and show the dialog.
            final DatePickerDialogFragment datePickerFragment = DatePickerDialogFragment.newInstance();
            // Future dates are blocked. The picker opens on the earlier pick, or on today if
            // nothing has been picked yet.
            datePickerFragment.setAllowFutureDates(false);
            if (dateOfBirth != null) {
                datePickerFragment.setInitialDate(dateOfBirth);
            } else {
                datePickerFragment.setInitialDate(Calendar.getInstance());
            }
            datePickerFragment.setListener(new DatePickerDialogFragment.DatePickerDialogFragmentListener() {
                @Override
                public void onDateSet(final DatePicker datePicker, final Calendar cal) {
                    // The callback can arrive after the fragment has left its activity; the pick
                    // is then dropped rather than touching detached views.
                    if (getActivity() != null) {
                        dateOfBirth = cal;
                        // The field shows the device's locale date format, while createAccount
                        // sends the ISO form built from the same Calendar.
                        final String dobText = DateFormat.getDateFormat(getActivity()).format(cal.getTime());
                        dateOfBirthText.setText(dobText);
                    }
                }

                @Override
                public void onDateChanged(final Calendar cal) {
                }
            });
            datePickerFragment.show(ft, "datePickerDialog");

            // Running the commit now lets a following findFragmentByTag, from
            // dismissDatePickerDialog or another show call, see the new picker.
            fm.executePendingTransactions();
        }

        /**
         * Removes the date picker dialog if it existed.
         */
        private void dismissDatePickerDialog() {
            final DatePickerDialogFragment datePickerFragment = (DatePickerDialogFragment) getFragmentManager().findFragmentByTag("datePickerDialog");
            if (datePickerFragment != null) {
                // Allowing state loss lets the dismissal go through even when focus changes after
                // the activity has saved its state.
                datePickerFragment.dismissAllowingStateLoss();
            }
        }

        /**
         * Validate the form fields.
         * 
         * @return True if all fields validate OK, false otherwise.
         */
        private boolean validateFields() {
            // Checks last name first and checks DOB only if the last name passes. At most one
            // field takes focus and shows an error per click.
            boolean isValid = true;

            if (!Utils.validateLastName(getActivity(), lastNameText, R.string.enrollment_validation_lastName)) {
                if (isValid) {
                    lastNameText.requestFocus();
                }
                isValid = false;
            } else if (!Utils.validateDOB(getActivity(), dateOfBirth, dateOfBirthText, R.string.enrollment_validation_dob)) {
                if (isValid) {
                    dateOfBirthText.requestFocus();
                }
                isValid = false;
            }

            return isValid;
        }
    }
}
