/*
 * Drives an account upgrade in which a signed-in member confirms or replaces their email and sets
 * a password. On first creation it reads the member from MemberAppData. If the username and email
 * differ, a headless responder checks the existing email before the form fragment is shown;
 * otherwise the form is shown at once. The form reports email and password into currentEmail and
 * currentPassword, then calls OnValidateEmail. That chain runs through an optional availability
 * check, the upgrade responder and an account-info reload, then leaves for an appointment or the
 * after-login screen, while email-in-use, password and reset-email outcomes come back as dialogs
 * or an error state on the form.
 */
package com.taldavo.android.member.activity.setup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spanned;
import android.util.Log;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.AfterLoginActivity;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.EnterPasscodeActivity;
import com.taldavo.android.member.activity.appointments.StartAppointmentActivity;
import com.taldavo.android.member.application.MyApplication;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.UriType;
import com.taldavo.android.member.entities.enrollment.NewAccount;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.fragment.GetAccountInfoResponderFragment;
import com.taldavo.android.member.fragment.MemberEmailAvailableResponderFragment;
import com.taldavo.android.member.fragment.ResetPasswordResponderFragment;
import com.taldavo.android.member.fragment.UpgradeMemberAuthenticationResponderFragment;
import com.taldavo.android.member.restws.RestClientEnrollmentError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.util.Locale;

/**
 * This activity allows a user to set a new email and password for their account.
 */
public class ExperienceImprovedMobileEnrolledActivity extends BaseApplicationFragmentActivity
        implements UpgradeMemberAuthenticationResponderFragment.OnMemberAuthUpgradedListener, MemberEmailAvailableResponderFragment.OnMemberEmailAvailableListener,
        ResetPasswordResponderFragment.ResetPasswordListener, ExperienceImprovedMobileEnrolledFragment.OnExperienceImprovedMobileEnrolledListener,
        GetAccountInfoResponderFragment.OnAccountInfoRetrievedListener {

    /**
     * Tags identify the headless responder fragments and dialogs in the fragment manager; onCreate
     * uses SENT_EMAIL_DIALOG_TAG to find the reset-email dialog again after recreation.
     */
    private static final String ACCOUNT_INFO_RESPONDER_TAG = "AccountInfoResponder";
    private static final String UPGRADE_MEMBER_AUTH_RESPONDER_TAG = "UpgradeMemberAuthenticationResponderFragment";
    private static final String EMAIL_AVAILABLE_RESPONDER_TAG = "MemberEmailAvailableResponderFragment";
    private static final String RESET_PASSWORD_RESPONDER_TAG = "ResetPasswordResponderFragment";
    private static final String BAD_PASSWORD_DIALOG_TAG = "BadPasswordDialog";
    private static final String GENERAL_ERROR_DIALOG_TAG = "GeneralErrorDialog";
    private static final String MEMBER_NOT_FOUND_DIALOG_TAG = "MemberNotFoundDialog";
    private static final String SENT_EMAIL_DIALOG_TAG = "SentPasswordResetEmail";
    /**
     * Bundle keys under which onSaveInstanceState stores currentEmail and currentPassword for
     * onCreate to read back.
     */
    private static final String CURRENT_EMAIL = "currentEmail";
    private static final String CURRENT_PASSWORD = "currentPassword";

    private static final String LOG_TAG = ExperienceImprovedMobileEnrolledActivity.class.getName();

    /**
     * Email the upgrade will use; taken from member info on first creation and replaced by
     * OnEmailChanged only when the form had confirmation enabled.
     */
    private String currentEmail = null;
    /**
     * Password from the form; stays null until the fragment's validation passes and calls
     * OnPasswordChanged.
     */
    private String currentPassword = null;

    /**
     * Handles the two-button dialog shown after a reset email is sent: the positive button
     * requests a new login, the negative button sends the reset email again.
     */
    private CustomAlertDialogFragment.CustomAlertDialogListener cadl = new CustomAlertDialogFragment.CustomAlertDialogListener() {
        @Override
        public void onPositiveClick(int passedData) {
            requestLogin(true);
        }

        @Override
        public void onNegativeClick(int passedData) {
            sendResetEmail();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.d(LOG_TAG, "onCreate Called");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        // The flow is started only on first creation; on recreation only the two strings and the
        // dialog listener are restored here.
        if (savedInstanceState == null) {

            // grab member info from the application
            MemberAppData memAppData = MemberAppData.getInstance();
            Member memberInfo = memAppData.getMemberInfo();

            currentEmail = memberInfo.getEmail();

            // if the username doesn't match the email then check whether the email is available
            if (!usernameMatchesEmail(memberInfo)) {
                checkEmailAvailable(null);
            } else { // we need to show the confirm fragment
                showFragment();
            }

        } else {
            // restore saved strings
            currentEmail = savedInstanceState.getString(CURRENT_EMAIL);
            currentPassword = savedInstanceState.getString(CURRENT_PASSWORD);

            // set listener for alert dialog
            CustomAlertDialogFragment emailDialog = (CustomAlertDialogFragment) getSupportFragmentManager()
                    .findFragmentByTag(SENT_EMAIL_DIALOG_TAG);
            // The recreated dialog is given cadl again so its got-email and resend buttons still
            // reach this activity.
            if (emailDialog != null) {
                emailDialog.setListener(cadl);
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        if (savedState != null) {
            savedState.putString(CURRENT_EMAIL, currentEmail);
            savedState.putString(CURRENT_PASSWORD, currentPassword);
        }
    }

    /**
     * Case-insensitive comparison using the app's supported locale; a null username or email
     * throws from toLowerCase.
     */
    private boolean usernameMatchesEmail(Member memberInfo) {
        Locale supportedLocale = Utils.getSupportedLocale(this);
        return memberInfo.getUsername().toLowerCase(supportedLocale).equals(memberInfo.getEmail().toLowerCase(supportedLocale));
    }

    /**
     * Adds a UI-less responder keyed by the account key; its answer comes back through the
     * OnMemberEmailAvailableListener callbacks on this activity.
     */
    private void checkEmailAvailable(String email) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        MemberAppData memAppData = MemberAppData.getInstance();

        Fragment responder = MemberEmailAvailableResponderFragment.newInstance(memAppData.getAccountKey(), email);
        ft.add(responder, EMAIL_AVAILABLE_RESPONDER_TAG);
        ft.commit();
    }

    /**
     * Replaces the whole content view with the form in its normal state; passing null means
     * newInstance stores no ERROR_EXPIRED key, so no error message is shown.
     */
    private void showFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment fragment = ExperienceImprovedMobileEnrolledFragment.newInstance(currentEmail, null);
        ft.replace(android.R.id.content, fragment);
        ft.commit();
    }

    /**
     * Same form, but the stored flag makes it show the email-in-use message on creation: true
     * offers a reset-password link, false a log-in link.
     */
    private void showEMailInUseFragment(boolean expired) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment fragment = ExperienceImprovedMobileEnrolledFragment.newInstance(currentEmail, expired);
        ft.replace(android.R.id.content, fragment);
        ft.commit();
    }

    @Override
    public void onMemberEmailAvailable() {
        Log.d(LOG_TAG, "email available");
        showFragment();
    }

    @Override
    public void onMemberEmailNotAvailable(boolean expired) {
        Log.d(LOG_TAG, "email NOT available");
        showEMailInUseFragment(expired);
    }

    @Override
    protected void onResume() {
        super.onResume();

        LogUtil.d(LOG_TAG, "onResume called for " + getClass().getSimpleName());

        MemberAppData memAppData = MemberAppData.getInstance();

        // if user is not authenticated or member info is not loaded then they need to login again
        if (memAppData.getAccountKey() == null || memAppData.getMemberInfo() == null) {
            Intent intent = new Intent(this, EnterPasscodeActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Called by the fragment only after its validation passed and it has already pushed the email
     * and password into this activity.
     */
    @Override
    public void OnValidateEmail() {
        LogUtil.d(LOG_TAG, "validating email - " + currentEmail);
        Locale supportedLocale = Utils.getSupportedLocale(this);
        if (!MemberAppData.getInstance().getMemberInfo().getEmail().toLowerCase(supportedLocale).equals(currentEmail.toLowerCase(supportedLocale))) {
            checkEmailAvailable(currentEmail);
        } else { // if new Email matches old Email then don't check and just authenticate using email and password
            onSpecificEmailAvailable();
        }
    }

    @Override
    public void onSpecificEmailAvailable() {
        LogUtil.d(LOG_TAG, "email available - " + currentEmail + " - upgrading account");
        upgradeMember();
    }

    @Override
    public void onSpecificEmailNotAvailable(boolean expired) {
        LogUtil.d(LOG_TAG, "email NOT available - " + currentEmail + " - showing error");
        showEMailInUseFragment(expired);
    }

    /**
     * Sends currentEmail and currentPassword to the upgrade responder; success arrives in
     * onMemberAuthUpgraded and failure in onMemberAuthError.
     */
    private void upgradeMember() {
        LogUtil.d(LOG_TAG, "upgrading member");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment responder = UpgradeMemberAuthenticationResponderFragment.newInstance(currentEmail, currentPassword);
        ft.add(responder, UPGRADE_MEMBER_AUTH_RESPONDER_TAG);
        ft.commit();
    }

    /**
     * After a successful upgrade the member's account data is loaded again with the same account
     * key; the result arrives in onAccountInfoRetrieved.
     */
    @Override
    public void onMemberAuthUpgraded() {
        LogUtil.d(LOG_TAG, "onMemberAuthUpgraded Called");

        MemberAppData memAppData = MemberAppData.getInstance();

        String accountKey = memAppData.getAccountKey();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment responder = fm.findFragmentByTag(ACCOUNT_INFO_RESPONDER_TAG);
        responder = GetAccountInfoResponderFragment.newInstance(accountKey);
        ft.add(responder, ACCOUNT_INFO_RESPONDER_TAG);
        ft.commit();
    }

    @Override
    public void onAccountInfoRetrieved(Member memberInfo) {
        LogUtil.d(LOG_TAG, "onAccountInfoRetrieved Called");

        // This activity's job is done, so go on to wherever the user needs to go

        MemberAppData memAppData = MemberAppData.getInstance();
        Intent intent;
        UriType uriType = memAppData.getLaunchedUriType();
        // A launch from an appointment link resumes that appointment using its engagementId
        // parameter; any other launch goes to the after-login screen.
        if (uriType.getLaunchedURI() == UriType.APP_START_FROM_APPOINTMENT) {
            String engagementId = (String) uriType.getParams().get("engagementId");
            intent = StartAppointmentActivity.makeIntent(this, engagementId, true);
        } else {
            intent = new Intent(this, AfterLoginActivity.class);
        }
        startActivity(intent);
        // Finishing removes this screen so back navigation does not return to the upgrade form.
        finish();
    }

    @Override
    public void onMemberAuthError(RestClientEnrollmentError error) {
        LogUtil.d(LOG_TAG, "onMemberAuthError Called");
        RestClientErrorReason reason = error.getOlcError();

        // A server-side email-in-use result shows the form error with the reset-password link,
        // since true is passed as the expired flag.
        if (reason == RestClientErrorReason.VALIDATION_EMAIL_IN_USE) {
            showEMailInUseFragment(true);
        } else if (error.getOlcError() == RestClientErrorReason.VALIDATION_BAD_PASSWORD) {
            // Each password rule message is followed by an HTML break, e.g. ["too short", "needs a
            // digit"] becomes "too short<br/>needs a digit<br/>", inserted into the string
            // resource and rendered by Utils.fromHtml.
            String[] errors = error.getPasswordErrors();

            StringBuilder content = new StringBuilder();
            for (String item : errors) {
                content.append(item).append("<br/>");
            }

            Spanned message = Utils.fromHtml(getString(R.string.tell_us_about_yourself_bad_password_error, content.toString()));
            CustomAlertDialogFragment.showSimpleDialog(this, BAD_PASSWORD_DIALOG_TAG, message);
        } else {
            CustomAlertDialogFragment.showSimpleDialog(this, GENERAL_ERROR_DIALOG_TAG, R.string.experience_improved_mobile_error);
        }
    }

    /**
     * The reset request is built from currentEmail plus the stored last name and date of birth;
     * the outcome arrives in onResetPassword or onResetPasswordError.
     */
    private void sendResetEmail() {
        Log.d(LOG_TAG, "reset email");

        // find in app data
        MemberAppData memAppData = MemberAppData.getInstance();
        Member memberInfo = memAppData.getMemberInfo();

        // create new account with data then pass it to the reset password responder
        NewAccount newAccount = new NewAccount();
        newAccount.setEmail(currentEmail);
        newAccount.setLastName(memberInfo.getLastName());
        newAccount.setDob(memberInfo.getDob());

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment responder = ResetPasswordResponderFragment.newInstance(newAccount);
        ft.add(responder, RESET_PASSWORD_RESPONDER_TAG);
        ft.commit();
    }

    @Override
    public void onResetPassword(String linkTimeToLive) {
        LogUtil.d(LOG_TAG, "onResetPassword Called");

        // deregister install
        MyApplication app = (MyApplication) getApplication();
        app.removeDeviceId();

        CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.buildTwoButtonDialog(getString(R.string.experience_improved_did_you_get_the_email, currentEmail), R.string.experience_improved_got_email_button,
                R.string.experience_improved_resend_email_button, false);
        // Passing cadl ties the buttons to requestLogin and sendResetEmail, so choosing resend
        // starts another reset request and, on success, shows this dialog again.
        CustomAlertDialogFragment.showDialog(this, SENT_EMAIL_DIALOG_TAG, params, cadl);
    }

    @Override
    public void onResetPasswordError() {
        LogUtil.d(LOG_TAG, "onResetPasswordError Called");
        MemberAppData memAppData = MemberAppData.getInstance();
        InstallationConfiguration config = memAppData.getInstallationConfiguration();

        // The error message includes the support phone number from the installation configuration.
        String message = getString(R.string.forgot_password_verify_failed_message, config.getCsrPhoneNumber());

        CustomAlertDialogFragment.showSimpleDialog(this, MEMBER_NOT_FOUND_DIALOG_TAG, message);
    }

    @Override
    public void OnEmailChanged(String newEmail) {
        Log.d(LOG_TAG, "using email address: " + newEmail);
        // Only called when the form had confirmation enabled, so an untouched prefilled email
        // keeps the value set in onCreate.
        currentEmail = newEmail;
    }

    @Override
    public void OnPasswordChanged(String newPassword) {
        Log.d(LOG_TAG, "password entered");
        currentPassword = newPassword;
    }

    @Override
    public void OnErrorLinkClicked(boolean expired) {
        // Link in the email-in-use message: expired sends a reset email to currentEmail; otherwise
        // the device id is removed and a fresh login is requested.
        if (expired) {
            sendResetEmail();
        } else {
            // deregister install
            MyApplication app = (MyApplication) getApplication();
            app.removeDeviceId();

            requestLogin(true);
        }

    }
}
