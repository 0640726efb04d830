/*
 * Drives login and what follows it: refused credentials, the help screens, remembered usernames,
 * finishing enrollment, re-accepting terms, and an imminent appointment. Each test starts its own
 * Host and goes through the screens by clicks and typing. It checks the current activity, the
 * shown text, and the backend's account records and request log, which the app changes as it runs.
 */
package com.taldavo.android.member;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.taldavo.android.member.activity.LoginActivity;
import com.taldavo.android.member.activity.appointments.ShowAppointmentDetailActivity;
import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;
import com.taldavo.android.member.activity.setup.CompleteEnrollmentActivity;
import com.taldavo.android.member.activity.setup.ForgotEmailActivity;
import com.taldavo.android.member.activity.setup.ForgotPasswordActivity;
import com.taldavo.android.member.activity.setup.LoginAssistanceActivity;
import com.taldavo.android.member.activity.setup.UpdatedTermsOfUseActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.taldavo.android.member.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Log in and its help, then the after-login checks (enrollment to complete, updated terms, an appointment about to start), then home with the practices. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = Host.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void memberLogsInAndReachesHomeWithThePractices() {
        host.logIn("jane.doe", "Sunny-Day-42");
        host.current(ShowPracticeProvidersActivity.class);
        assertTrue(host.shows("TaldaVo Urgent Care"));
        assertTrue(host.shows("TaldaVo Pediatrics"));
    }

    @Test
    public void wrongPasswordAndEmptyFieldsAreRefusedByTheServiceWithClearedFields() {
        host.logIn("jane.doe", "Rainy-Day-42");
        assertTrue(host.shows("The username or password you entered is incorrect."));
        host.clickText("OK");
        host.current(LoginActivity.class);
        // After the error is dismissed, both fields are emptied, so the next click sends empty
        // strings.
        assertEquals("", ((EditText) host.find(R.id.login_username)).getText().toString());
        assertEquals("", ((EditText) host.find(R.id.login_password)).getText().toString());

        // The screen itself refuses nothing: empty fields go to the service, which refuses them.
        host.click(R.id.login_btn);
        assertTrue(host.shows("The username or password you entered is incorrect."));
        // Counts exact log lines of the auth POST: one for the wrong password and one for the
        // empty fields. This proves the second refusal came from the service.
        assertEquals(2, host.backend.log.stream().filter("POST /restws/anon/entities/auth"::equals).count());
    }

    @Test
    public void emailLoginRegistersPushTokenAndIsRememberedMaskedOnTheNextStart() {
        host.launchApp();
        host.click(R.id.tutorial_login);
        host.type(R.id.login_username, "Jane.Doe@Example.com");
        host.type(R.id.login_password, "Sunny-Day-42");
        host.click(R.id.login_remember_me);
        host.click(R.id.login_btn);
        host.current(ShowPracticeProvidersActivity.class);
        // A successful login stores a push registration id on the backend account.
        assertNotNull(host.backend.accountByKey("acct-jane").get("pushRegistrationId"));

        // The second launchApp stands for the next start of the app. Remember-me is expected to
        // bring back the username and the checked box.
        host.launchApp();
        host.current(LoginActivity.class);
        EditText username = (EditText) host.find(R.id.login_username);
        assertEquals("Jane.Doe@Example.com", username.getText().toString());
        // The EditText keeps the full address, while its laid-out text has U+2022 at index 1. So
        // the field masks what it displays, not what it holds.
        assertEquals('\u2022', username.getLayout().getText().charAt(1));
        assertTrue(((CheckBox) host.find(R.id.login_remember_me)).isChecked());
    }

    @Test
    public void loginHelpOffersForgottenEmailAndForgottenPassword() {
        host.launchApp();
        host.click(R.id.tutorial_login);
        host.click(R.id.login_need_help);
        host.current(LoginAssistanceActivity.class);
        host.click(R.id.login_assistance_forgot_email_btn);
        host.current(ForgotEmailActivity.class);
        host.back();
        host.click(R.id.login_assistance_forgot_password_btn);
        host.current(ForgotPasswordActivity.class);
        host.back();
        host.back();
        host.current(LoginActivity.class);
    }

    @Test
    public void unenrolledMemberCompletesEnrollmentAtLogin() {
        host.logIn("ned.unenrolled", "Temp-Pass-1");
        host.current(CompleteEnrollmentActivity.class);
        assertTrue(host.shows("Ned Brown"));
        assertTrue(host.shows("Date of birth: 01/15/1970"));
        host.click(R.id.complete_enrollment_image_TOU);
        assertTrue(host.shows("Terms of use"));
        host.dialog().cancel();

        host.click(R.id.complete_enrollment_done_btn);
        // An empty password is marked as an error on the field itself. The form's later checks
        // appear one at a time, in this order: state, terms, then the service's answer.
        assertNotNull(((EditText) host.find(R.id.complete_enrollment_password)).getError());
        host.type(R.id.complete_enrollment_password, "fresh");
        host.click(R.id.complete_enrollment_done_btn);
        assertTrue(host.shows("Please select the state of your address."));
        host.clickText("OK");
        host.select(R.id.complete_enrollment_location_state_view_filter, "Massachusetts");
        host.click(R.id.complete_enrollment_done_btn);
        assertTrue(host.shows("Please accept the Terms of Use to continue."));
        host.clickText("OK");
        host.click(R.id.complete_enrollment_checkbox_TOU);
        // The service checks the password and the service keys as sign-up does.
        host.click(R.id.complete_enrollment_done_btn);
        // "fresh" has five characters and no digit, so the service lists both unmet requirements.
        assertTrue(host.shows("Your password does not meet these requirements:\nAt least 8 characters\nAt least one digit"));
        host.clickText("OK");
        host.type(R.id.complete_enrollment_password, "Fresh-Start-8");
        // The group keys layout holds the key fields as children. Index 0 is the first field, and
        // the service's rejection is set as that field's error.
        EditText groupKey = (EditText) ((LinearLayout) host.find(R.id.complete_enrollment_group_keys)).getChildAt(0);
        groupKey.setText("NOPE-KEY-9");
        host.click(R.id.complete_enrollment_done_btn);
        assertEquals("This service key is not valid.", groupKey.getError());
        groupKey.setText("acme-2024");
        host.click(R.id.complete_enrollment_done_btn);
        host.current(ShowPracticeProvidersActivity.class);

        JsonObject ned = host.backend.accountByKey("acct-ned");
        // Finishing enrollment sets the username to the email address, the state to MA, and the
        // password to the one typed last.
        assertEquals("ned.brown@example.com", ned.getAsJsonObject("member").get("username").getAsString());
        assertEquals("MA", ned.getAsJsonObject("member").getAsJsonObject("state").get("code").getAsString());
        assertEquals("Fresh-Start-8", ned.get("password").getAsString());
        // The terms he accepted on the form are not asked again at his next log in.
        host.launchApp();
        host.type(R.id.login_username, "ned.brown@example.com");
        host.type(R.id.login_password, "Fresh-Start-8");
        host.click(R.id.login_btn);
        host.current(ShowPracticeProvidersActivity.class);
    }

    @Test
    public void updatedTermsAreAcceptedOrTheMemberIsLoggedOut() {
        host.logIn("olga.oldterms", "Old-Terms-7");
        host.current(UpdatedTermsOfUseActivity.class);
        // Declining the updated terms logs the member out and leaves terms-1 as the accepted
        // disclaimer.
        host.click(R.id.link_noThanks);
        host.current(LoginActivity.class);
        assertEquals("terms-1", host.backend.accountByKey("acct-olga").get("acceptedDisclaimer").getAsString());

        host.type(R.id.login_username, "olga.oldterms");
        host.type(R.id.login_password, "Old-Terms-7");
        host.click(R.id.login_btn);
        // Saving on the terms screen records terms-2 and continues home.
        host.click(R.id.btn_Save);
        host.current(ShowPracticeProvidersActivity.class);
        assertEquals("terms-2", host.backend.accountByKey("acct-olga").get("acceptedDisclaimer").getAsString());
    }

    @Test
    public void appointmentAboutToStartOpensInsteadOfHome() {
        // jane's appointment starting in 5 minutes, now with a reminder 15 minutes before it
        for (JsonElement appointment : host.backend.accountByKey("acct-jane").getAsJsonArray("appointments")) {
            if ("enc-engagement-jane-2".equals(appointment.getAsJsonObject().getAsJsonObject("engagementId").get("encryptedId").getAsString())) {
                appointment.getAsJsonObject().addProperty("minutesBeforeReminder", 15);
            }
        }
        host.logIn();
        // host.screens records activity names the app went through. The start screen is passed,
        // and the appointment is fetched, before the detail screen stays current.
        assertTrue(host.screens.contains("StartAppointmentActivity"));
        assertTrue(host.backend.log.contains("GET /restws/mem/entities/appointment/enc-engagement-jane-2"));
        host.current(ShowAppointmentDetailActivity.class);
    }
}
