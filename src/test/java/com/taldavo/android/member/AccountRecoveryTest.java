/*
 * Drives the login-assistance screens through a Host running under Robolectric, with each test
 * starting from a fresh host. setUp launches the app and walks from the tutorial's login button
 * through need-help to the assistance screen, and tearDown stops the host. Each test presses
 * submit after every field it fills, so each validation message is checked in turn. It then sends
 * data that doesn't match and data that does, and checks both the screen reached and what
 * host.backend stored.
 */
package com.taldavo.android.member;

import android.widget.EditText;

import com.google.gson.JsonObject;
import com.taldavo.android.member.activity.LoginActivity;
import com.taldavo.android.member.activity.setup.ForgotEmailActivity;
import com.taldavo.android.member.activity.setup.ForgotEmailMemberFoundActivity;
import com.taldavo.android.member.activity.setup.ForgotPasswordActivity;
import com.taldavo.android.member.activity.setup.LoginAssistanceActivity;
import com.taldavo.android.member.activity.setup.ScheduledMaintenanceActivity;
import com.taldavo.android.member.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A forgotten e-mail or password, from the login screen's "Need help": the e-mail found again, a reset link for the password. */
@RunWith(RobolectricTestRunner.class)
public class AccountRecoveryTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test begins on LoginAssistanceActivity; host.current is
        // called to confirm the two clicks landed there.
        host = Host.start();
        host.launchApp();
        host.click(R.id.tutorial_login);
        host.click(R.id.login_need_help);
        host.current(LoginAssistanceActivity.class);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Reads the inline error the form set on an EditText, looked up by id; Android returns null
     * when no error is set.
     */
    private CharSequence error(int id) {
        return ((EditText) host.find(id)).getError();
    }

    @Test
    public void forgottenEmailIsFoundByLastNameAndDateOfBirth() {
        host.click(R.id.login_assistance_forgot_email_btn);
        host.current(ForgotEmailActivity.class);
        // The first empty submit is checked only for the last-name error; the date-of-birth error
        // is checked once a last name is typed.
        host.click(R.id.forgot_e_mail_find_account);
        assertEquals("Please enter a valid last name.", error(R.id.forgot_e_mail_last_name));
        host.type(R.id.forgot_e_mail_last_name, "doe");
        host.click(R.id.forgot_e_mail_find_account);
        assertEquals("Please enter a valid date of birth.", error(R.id.forgot_e_mail_dob));
        // This birth date is one day off from the one that succeeds below, so the lookup fails
        // with the support dialog, and OK dismisses it before the retry.
        host.pickDate(R.id.forgot_e_mail_dob, 1985, 4, 13);
        host.click(R.id.forgot_e_mail_find_account);
        assertTrue(host.shows("We could not find an account with that information. For help, call customer support at 8005550100."));
        host.clickText("OK");

        // Only the day changes (13 to 12), and the lowercase last name typed earlier is still in
        // the field, so the match does not depend on the name's case.
        host.pickDate(R.id.forgot_e_mail_dob, 1985, 4, 12);
        host.click(R.id.forgot_e_mail_find_account);
        host.current(ForgotEmailMemberFoundActivity.class);
        assertTrue(host.shows("We found your account. Its email address is jane.doe@example.com."));
        host.click(R.id.forgot_pw_login_btn);
        host.current(LoginActivity.class);
    }

    @Test
    public void forgottenPasswordSendsAResetLinkToTheMemberTheDataMatches() {
        host.click(R.id.login_assistance_forgot_password_btn);
        host.current(ForgotPasswordActivity.class);
        // One submit with every field empty is checked for both the email and last-name errors;
        // the date-of-birth error is checked only after those two are filled.
        host.click(R.id.forgot_pw_submit_btn);
        assertEquals("Please enter a valid email address.", error(R.id.forgot_pw_email));
        assertEquals("Please enter a valid last name.", error(R.id.forgot_pw_verify_last_name));
        host.type(R.id.forgot_pw_email, "jane.doe@example.com");
        host.type(R.id.forgot_pw_verify_last_name, "Doe");
        host.click(R.id.forgot_pw_submit_btn);
        assertEquals("Please enter a valid date of birth.", error(R.id.forgot_pw_verify_dob));
        host.pickDate(R.id.forgot_pw_verify_dob, 1985, 12, 4);
        host.click(R.id.forgot_pw_submit_btn);
        // A wrong birth date fails verification, and the assertFalse below checks that the failed
        // attempt wrote no passwordResetLink to the account record.
        assertTrue(host.shows("We could not verify your information. For help, call customer support at 8005550100."));
        host.clickText("OK");
        assertFalse(host.backend.accountByKey("acct-jane").has("passwordResetLink"));

        // With the right date the success dialog shows and the account record gains
        // passwordResetLink; dismissing the dialog returns to login.
        host.pickDate(R.id.forgot_pw_verify_dob, 1985, 4, 12);
        host.click(R.id.forgot_pw_submit_btn);
        assertTrue(host.shows("We sent you an email with a link to reset your password. The link is valid for 24 hours."));
        assertTrue(host.backend.accountByKey("acct-jane").has("passwordResetLink"));
        host.clickText("OK");
        host.current(LoginActivity.class);
    }

    /** A reset request answered by a maintenance period leads to the scheduled-maintenance screen. */
    @Test
    public void passwordResetDuringMaintenanceShowsScheduledMaintenance() {
        host.click(R.id.login_assistance_forgot_password_btn);
        host.type(R.id.forgot_pw_email, "jane.doe@example.com");
        host.type(R.id.forgot_pw_verify_last_name, "Doe");
        host.pickDate(R.id.forgot_pw_verify_dob, 1985, 4, 12);
        JsonObject maintenance = host.backend.data.getAsJsonObject("installationConfig").getAsJsonObject("maintenance");
        // Ends the maintenance window 60000 ms after the backend clock's current value, set after
        // the form is filled but before submit, so only the reset request meets maintenance.
        maintenance.addProperty("until", host.backend.clock.getAsLong() + 60000);
        host.click(R.id.forgot_pw_submit_btn);
        host.current(ScheduledMaintenanceActivity.class);
    }
}
