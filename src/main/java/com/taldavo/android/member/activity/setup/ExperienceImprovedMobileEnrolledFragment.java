/*
 * Form for an email, an optional confirmation email and a password, plus an email-in-use error
 * whose link reports back to the host. The host activity must implement
 * OnExperienceImprovedMobileEnrolledListener, since getListener casts getActivity(). Arguments
 * carry the prefilled email and, optionally, an expired flag that shows the error when the view is
 * built. Editing the email hides that error and makes the confirmation field visible and required.
 * The continue button validates every field, and only on success hands the email (when
 * confirmation was required) and the password to the activity before calling OnValidateEmail.
 */
package com.taldavo.android.member.activity.setup;

import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.util.Utils;

import java.util.Locale;

/**
 * This fragment is hosted inside the {@link ExperienceImprovedMobileEnrolledActivity} and allows a user to set a new email and password.
 */

public class ExperienceImprovedMobileEnrolledFragment extends TrackingFragment {

    /**
     * ERROR_EXPIRED is stored only when newInstance receives a non-null flag, so the key's
     * presence, not its value, decides whether the error is shown.
     */
    private static final String EMAIL = "email";
    private static final String ERROR_EXPIRED = "errorExpired";

    private EditText confirmEmailText;
    private EditText passwordText;
    private Button continueBtn;
    private TextView emailErrorText;
    private EditText emailText;

    private String password;
    private String email;
    /**
     * Set to true when no email was passed in or the email text changes, and never set back to
     * false; while true the confirmation must match and the email is reported to the activity.
     */
    private boolean confirmEmailEnabled = false;

    /**
     * Throws ClassCastException if the host activity does not implement the listener interface.
     */
    private OnExperienceImprovedMobileEnrolledListener getListener() {
        return (OnExperienceImprovedMobileEnrolledListener) getActivity();
    }

    public interface OnExperienceImprovedMobileEnrolledListener {
        void OnEmailChanged(String newEmail);

        void OnPasswordChanged(String newPassword);

        void OnValidateEmail();

        void OnErrorLinkClicked(boolean expired);
    }

    /**
     * bErrorState null means the normal form; TRUE or FALSE means the email-in-use error with the
     * reset or the log-in link.
     */
    static ExperienceImprovedMobileEnrolledFragment newInstance(String email, Boolean bErrorState) {
        ExperienceImprovedMobileEnrolledFragment fragment = new ExperienceImprovedMobileEnrolledFragment();

        Bundle args = new Bundle();
        args.putString(EMAIL, email);
        if (bErrorState != null){
            args.putBoolean(ERROR_EXPIRED, bErrorState);
        }
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A retained instance keeps fields such as confirmEmailEnabled across configuration
        // changes while the view is rebuilt.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.experience_improved_mobile_enrolled, container, false);

        // set objects
        emailText = view.findViewById(R.id.experience_improved_mobile_email);
        confirmEmailText = view.findViewById(R.id.experience_improved_mobile_confirm_email);
        passwordText = view.findViewById(R.id.experience_improved_mobile_password);
        continueBtn = view.findViewById(R.id.experience_improved_mobile_continue_btn);
        emailErrorText = view.findViewById(R.id.experience_improved_mobile_email_error);


        String currentEmail = getArguments().getString(EMAIL);

        // check current email for content
        if (TextUtils.isEmpty(currentEmail)) {
            confirmEmailEnabled = true;
        } else {
            emailText.setText(currentEmail);
            emailText.setSelection(currentEmail.length());
        }

        if (confirmEmailEnabled) {
            confirmEmailText.setVisibility(View.VISIBLE);
        }

        addListeners();

        // OnValidateEmail is reached only when validation returned true, by which point the email
        // and password have already been passed to the activity.
        continueBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (validateEmailAndPasswords()) {
                    getListener().OnValidateEmail();
                }
            }
        });

        if (getArguments().containsKey(ERROR_EXPIRED)){
            boolean bExpired = getArguments().getBoolean(ERROR_EXPIRED);

            showEmailInUseError(bExpired);
        }

        return view;
    }

    private void addListeners() {
        // hide error detecting email change
        emailText.addTextChangedListener(new TextWatcher() {
            private String textBefore;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().equalsIgnoreCase(textBefore)) {
                    emailErrorText.setVisibility(View.GONE);
                    confirmEmailText.setVisibility(View.VISIBLE);
                    confirmEmailEnabled = true;
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                textBefore = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        emailText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On losing focus the text is trimmed and lowercased, then checked by
                // Utils.validateEmail with the invalid-email message.
                if (hasFocus == false) {
                    String trimmed = emailText.getText().toString().trim().toLowerCase(Utils.getSupportedLocale(getContext()));
                    emailText.setText(trimmed);
                    Utils.validateEmail(getActivity(), (EditText) v, R.string.experience_improved_mobile_invalid_email);
                }
            }
        });

        confirmEmailText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false) {
                    // Lower case the text during focus change.
                    String trimmed = confirmEmailText.getText().toString().trim().toLowerCase(Utils.getSupportedLocale(getContext()));
                    confirmEmailText.setText(trimmed);
                    // validate matching
                    if (!confirmTextMatch(emailText.getText().toString(), confirmEmailText.getText().toString())) {
                        confirmEmailText.setError(getString(R.string.experience_improved_mobile_email_mismatch));
                    }
                }
            }
        });
    }

    /**
     * Every check runs even after a failure so each field gets its own error; the confirmation
     * field takes focus whenever it fails, while the password field takes it only if nothing
     * earlier failed.
     */
    private boolean validateEmailAndPasswords() {
        boolean infoValid = true;

        // check email
        if (!Utils.validateEmail(getActivity(), emailText, R.string.experience_improved_mobile_invalid_email)) {
            if (infoValid)
                emailText.requestFocus();
            infoValid = false;
        }

        // check email confirm if needed
        if (confirmEmailEnabled) {
            boolean emailTextMatchResult = confirmTextMatch(emailText.getText().toString(), confirmEmailText.getText().toString());
            if (emailTextMatchResult) {
                confirmEmailText.setError(null);
            } else {
                confirmEmailText.setError(getString(R.string.experience_improved_mobile_email_mismatch));
                confirmEmailText.requestFocus();
                infoValid = false;
            }
        }

        // check password
        if (!Utils.validateHasText(getActivity(), passwordText, R.string.new_password_heading, 1)) {
            if (infoValid)
                passwordText.requestFocus();
            infoValid = false;
        }

        // check error text box for error note
        if (emailErrorText.getVisibility() == View.VISIBLE) {
            infoValid = false;
        }

        if (infoValid) {
            email = emailText.getText().toString();

            // An unchanged prefilled email is not sent; the activity keeps the value it read from
            // member info.
            if (confirmEmailEnabled) {
                //  store email
                getListener().OnEmailChanged(email);
            }

            password = passwordText.getText().toString();

            // store password
            getListener().OnPasswordChanged(password);
        }

        return infoValid;
    }

    public void showEmailInUseError(boolean bExpired) {

        // make error message visible
        emailErrorText.setVisibility(View.VISIBLE);

        String linkText;
        if (bExpired) {
            linkText = getString(R.string.experience_improved_email_in_use_reset);
        }
        else {
            linkText = getString(R.string.experience_improved_email_in_use_log_in);
        }
        // The formatted message must contain linkText, because the clickable span is placed at its
        // first occurrence.
        String text = getString(R.string.experience_improved_email_in_use_error, linkText);

        // add clickable subtext to reset password or login link
        SpannableString span = new SpannableString(text);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                getListener().OnErrorLinkClicked(bExpired);
            }
        };

        // Example: linkText starting at index 30 with length 14 makes characters 30 to 44
        // clickable.
        span.setSpan(clickable, text.indexOf(linkText), text.indexOf(linkText) + linkText.length(), 0);

        // add clickable text
        emailErrorText.setText(span);
        // LinkMovementMethod makes the clickable span respond to taps.
        emailErrorText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Compares two strings after lowercasing both in the app's supported locale.
     */
    private boolean confirmTextMatch(String s1, String s2) {
        Locale supportedLocale = Utils.getSupportedLocale(getContext());
        String s1Text = s1.toLowerCase(supportedLocale);
        String s2Text = s2.toLowerCase(supportedLocale);
        return s1Text.equals(s2Text);
    }
}
