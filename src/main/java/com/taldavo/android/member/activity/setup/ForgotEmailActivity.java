/*
 * Lets a user recover their account email by entering a last name and a date of birth. The
 * activity hosts a retained inner fragment that holds the form. Its date field opens a picker
 * dialog instead of a keyboard, and a date still being picked is kept in tempDob so it survives
 * rotation. When both fields validate, the fragment adds a headless RecoverEmailResponderFragment
 * with the trimmed last name and an ISO date. That fragment reports back through the listener
 * methods this activity implements, which open the member-found screen or show a not-found dialog
 * with the support phone number.
 */
package com.taldavo.android.member.activity.setup;

import android.content.Intent;
import android.os.Bundle;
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

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.fragment.DatePickerDialogFragment;
import com.taldavo.android.member.fragment.RecoverEmailResponderFragment;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.util.Calendar;

/**
 * Activity allowing the user to retrieve their email address
 */
public class ForgotEmailActivity extends BaseApplicationFragmentActivity
        implements RecoverEmailResponderFragment.RecoverEmailListener {

    /**
     * Holds two dates: dateOfBirth is the one confirmed in the picker and sent with the request,
     * while tempDob is the picker's value before it is confirmed.
     */
    public static class ForgotEmailActivityFragment extends TrackingFragment {
        /**
         * Exists only to take focus, so the date field loses focus and its picker closes before
         * the form is submitted.
         */
        private EditText hiddenText;
        private EditText lastNameText;
        private EditText dateOfBirthText;
        private Calendar dateOfBirth;
        private Calendar tempDob;

        static ForgotEmailActivityFragment newInstance() {

            return new ForgotEmailActivityFragment();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Set this to retain its value across orientation changes
            setRetainInstance(true);

            // A retained instance keeps its fields across rotation; the bundle restores tempDob
            // when the fragment is instead created anew from saved state.
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey(TEMP_DOB)) {
                    tempDob = Calendar.getInstance();
                    tempDob.setTimeInMillis(savedInstanceState.getLong(TEMP_DOB));
                }
            }
            super.onCreate(savedInstanceState);
        }

        @SuppressWarnings("javadoc")
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // The key is written only for a non-null value, so containsKey on restore tells
            // whether a date was being picked.
            if (tempDob != null) {
                outState.putLong(TEMP_DOB, tempDob.getTimeInMillis());
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.forgot_email, container, false);

            hiddenText = (EditText) view.findViewById(R.id.forgot_e_mail_hidden_text);
            lastNameText = (EditText) view.findViewById(R.id.forgot_e_mail_last_name);
            dateOfBirthText = (EditText) view.findViewById(R.id.forgot_e_mail_dob);
            Button findAccountButton = (Button) view.findViewById(R.id.forgot_e_mail_find_account);

            // Must run after the fields above are assigned, because the listeners it installs use
            // them.
            buildListeners();

            findAccountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Focus on our hidden EditText which will drop Calendar focus if still present
                    hiddenText.requestFocus();
                    Utils.hideKeyboard(getActivity(), v);

                    // Perform validation
                    boolean success = validateFields();

                    if (success) {

                        // Make account management call
                        final String lastName = lastNameText.getText().toString().trim();
                        // The date is sent in ISO form, e.g. 4 March 1980 becomes "1980-03-04".
                        final String dobISO = (String) DateFormat.format("yyyy-MM-dd", dateOfBirth);

                        FragmentManager fm = getFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();

                        final Fragment recoverEmailResponderFragment = RecoverEmailResponderFragment
                                .newInstance(lastName, dobISO);

                        // Added without a container, so the fragment has no view and only carries
                        // out the request.
                        ft.add(recoverEmailResponderFragment, RECOVER_EMAIL_RESPONDER_TAG);
                        ft.commit();
                    }
                }
            });

            return view;
        }

        /**
         * Helper method to validate the last name and date of birth fields.
         */
        private boolean validateFields() {
            boolean infoValid = true;

            // Checking stops at the first failing field, so a bad last name skips the date check.
            // infoValid is still true when either inner check runs, so focus always moves to the
            // field that failed.
            if (!Utils.validateLastName(getActivity(), lastNameText, R.string.enrollment_validation_lastName)) {
                if (infoValid) {
                    lastNameText.requestFocus();
                }

                infoValid = false;
            } else if (!Utils.validateDOB(getActivity(), dateOfBirth, dateOfBirthText,
                    R.string.enrollment_validation_dob)) {
                if (infoValid) {
                    dateOfBirthText.requestFocus();
                }

                infoValid = false;
            }

            return infoValid;
        }

        private void buildListeners() {

            lastNameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        final String lastName = lastNameText.getText().toString().trim();
                        // The trimmed text is written back before validation, so " Smith " is
                        // stored and checked as "Smith".
                        lastNameText.setText(lastName);

                        Utils.validateLastName(getActivity(), (EditText) v, R.string.enrollment_validation_lastName);
                    }
                }
            });

            // The field can still take focus, but with no key listener it accepts no typing and
            // shows no cursor, so the picker is the only way to set a date.
            dateOfBirthText.setFocusable(true);
            dateOfBirthText.setFocusableInTouchMode(true);
            dateOfBirthText.setKeyListener(null);
            dateOfBirthText.setCursorVisible(false);

            dateOfBirthText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Dismiss keyboard on touch of listener
                    Utils.hideKeyboard(getActivity(), v);

                    // Show Date Picker on release
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        showDatePickerDialog();
                    }
                    // Returning false lets normal touch handling continue, so the field also gains
                    // focus; the focus listener may then show the picker a second time, and
                    // showDatePickerDialog removes any earlier dialog so they do not stack.
                    return false;
                }
            });

            dateOfBirthText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    Utils.hideKeyboard(getActivity(), v);

                    if (hasFocus) {
                        showDatePickerDialog();
                    } else {
                        // Leaving the field closes any open picker and validates only the
                        // confirmed dateOfBirth, not tempDob.
                        dismissDatePickerDialog();

                        Utils.validateDOB(getActivity(), dateOfBirth, dateOfBirthText,
                                R.string.enrollment_validation_dob);
                    }
                }
            });
        }

        /**
         * Shows a DatePickerDialogFragment
         */
        private void showDatePickerDialog() {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            // Ensure there is only ever one such dialog
            Fragment prev = fm.findFragmentByTag("datePickerDialog");

            if (prev != null) {
                ft.remove(prev);
            }

            // Construct and show our DatePickerDialogFragment
            DatePickerDialogFragment datePickerFragment = DatePickerDialogFragment.newInstance();
            datePickerFragment.setAllowFutureDates(false);

            // First pass in a temp value if one has been entered but not saved - this will happen if
            // the user interacts with this field and the screen is rotated
            Calendar tempDob = null;

            // An unconfirmed date takes priority over the confirmed one, so after rotation the
            // picker reopens where the user left it. With neither set, no initial date is passed.
            if (this.tempDob != null) {
                tempDob = this.tempDob;
            } else if (dateOfBirth != null) {
                tempDob = dateOfBirth;
            }

            if (tempDob != null) {
                datePickerFragment.setInitialDate(tempDob);
            }

            datePickerFragment.setListener(new DatePickerDialogFragment.DatePickerDialogFragmentListener() {

                @Override
                public void onDateSet(DatePicker view, Calendar date) {

                    // When the fragment is no longer attached to an activity, the chosen date is
                    // ignored.
                    if (ForgotEmailActivityFragment.this.getActivity() != null) {

                        // Clearing tempDob makes the next opening start from the confirmed date.
                        ForgotEmailActivityFragment.this.tempDob = null;

                        dateOfBirth = date;

                        final String dobText = Utils.getDateFormat(getActivity()).format(date.getTime());
                        dateOfBirthText.setText(dobText);
                    }
                }

                @Override
                public void onDateChanged(Calendar date) {
                    // Each change in the picker is kept so it can be restored after rotation.
                    ForgotEmailActivityFragment.this.tempDob = date;
                }
            });

            datePickerFragment.show(ft, "datePickerDialog");
            // Running the transaction now attaches the dialog immediately, so
            // dismissDatePickerDialog can find it by tag right away.
            fm.executePendingTransactions();
        }

        /**
         * Called when the User loses focus of the DOB EditText whilst the DatePickerDialogFragment is present
         */
        private void dismissDatePickerDialog() {
            DatePickerDialogFragment fragment = (DatePickerDialogFragment) getFragmentManager()
                    .findFragmentByTag("datePickerDialog");

            if (fragment != null) {
                // Dismissing the picker discards the unconfirmed date. The state-loss variant does
                // not throw if this runs after the state has been saved.
                tempDob = null;

                fragment.dismissAllowingStateLoss();
            }
        }
    }

    private static final String LOG_TAG = ForgotEmailActivity.class.getName();
    private static final String MEMBER_NOT_FOUND_DIALOG_TAG = "MemberNotFoundDialog";
    private static final String RECOVER_EMAIL_RESPONDER_TAG = "RecoverEmailResponderFragment";
    /**
     * Bundle key shared with the inner fragment for saving tempDob.
     */
    private static final String TEMP_DOB = "tempDob";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(LOG_TAG, "onCreate Called");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        // Only a fresh start adds the fragment; on recreation the fragment manager restores the
        // existing one, and adding another would duplicate the form.
        if (savedInstanceState == null) {
            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();

            final Fragment fragment = ForgotEmailActivityFragment.newInstance();

            ft.add(android.R.id.content, fragment);
            ft.commit();
        }
    }

    @Override
    public void onRecoverEmailMemberFound(Member member) {
        LogUtil.d(LOG_TAG, "onRecoverEmailMemberFound Called");

        // Finishing removes the form from the back stack once an account is found.
        Intent intent = ForgotEmailMemberFoundActivity.makeIntent(this, member);
        startActivity(intent);
        finish();
    }

    @Override
    public void onRecoverEmailMemberNotFound() {
        LogUtil.d(LOG_TAG, "onRecoverEmailMemberNotFound Called");

        final MemberAppData memAppData = MemberAppData.getInstance();
        final InstallationConfiguration config = memAppData.getInstallationConfiguration();

        // The support phone number from the installation configuration is formatted into the
        // not-found message.
        final String message = getString(R.string.forgot_email_member_not_found_message,
                                                  config.getCsrPhoneNumber());

        CustomAlertDialogFragment.showSimpleDialog(this, MEMBER_NOT_FOUND_DIALOG_TAG, message);
    }
}
