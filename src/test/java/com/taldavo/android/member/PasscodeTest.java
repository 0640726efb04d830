/*
 * Exercises, under Robolectric, the sign-in of a device whose preferences already hold a device id
 * and token in the older pairing form. Each test first seeds those two values and launches the app
 * onto the passcode screen, then types a passcode. It then checks the screen reached, the dialogs
 * shown, what the preferences still hold and the fake backend's request log and account JSON.
 * Tests that change backend accounts do so before pairedDevice launches the app, so the app's
 * first requests already see the changes.
 */
package com.taldavo.android.member;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.taldavo.android.member.activity.EnterPasscodeActivity;
import com.taldavo.android.member.activity.LoginActivity;
import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;
import com.taldavo.android.member.activity.setup.ExperienceImprovedMobileEnrolledActivity;
import com.taldavo.android.member.activity.setup.ExperienceImprovedWebEnrolledActivity;
import com.taldavo.android.member.host.Host;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** A device paired the legacy way signs in with its 6-digit passcode and moves the account to e-mail and password. */
@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {

    /**
     * Built fresh for each test; its backend holds accounts as JSON objects that tests both edit
     * before acting and inspect afterwards.
     */
    private Host host;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        host = Host.start();
        // Opened from the host's own application, so values written here are the ones the app
        // reads and any the app removes show up in the asserts.
        prefs = host.app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        // Stopping the host after every test keeps one test's app and backend state from leaking
        // into the next.
        host.stop();
    }

    /** The app never writes the legacy pairing; a device paired by an older version holds it. */
    private void pairedDevice(String deviceId, String deviceToken) {
        // commit() returns once the write is done, so both values are stored before the app is
        // launched.
        prefs.edit().putString("my_device_id", deviceId).putString("my_device_token", deviceToken).commit();
        host.launchApp();
        // Asserting the passcode screen here means every caller starts its steps from that screen.
        host.current(EnterPasscodeActivity.class);
    }

    /** Whether a dialog with this message was shown (it closes with its screen when the app moves on). */
    private static boolean wasShown(String message) {
        // Robolectric keeps every dialog shown during the test, including ones already dismissed,
        // so a notice can still be found after the app has moved to another screen.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(R.id.dialog_message);
            // Dialogs without a dialog_message view are skipped, and the match is on the whole
            // message text, not a part of it.
            if (text != null && message.equals(text.getText().toString())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void webEnrolledMemberEntersPasscodeAndUpgradesTheDevice() {
        // The device is paired with another account too, one that can no longer be used with a passcode.
        JsonObject sam = host.backend.accountByKey("acct-sam");
        // The device entry reuses the paired id dev-pat but carries its own pin and token, so
        // passcode 246810 matches an entry of acct-sam.
        sam.add("devices", JsonParser.parseString("[{\"deviceId\": \"dev-pat\", \"pin\": \"246810\", \"deviceToken\": \"tok-sam\"}]"));
        sam.addProperty("passcodeIncompatible", true);
        pairedDevice("dev-pat", "tok-pat");
        // A wrong six-digit passcode must produce the incorrect-passcode notice and leave the app
        // on the passcode screen.
        host.type(R.id.passcode, "111111");
        assertTrue(host.shows("The passcode you entered is incorrect. Please try again."));
        host.clickText("OK");
        // The matching pin leads to the web-enrolled upgrade screen, and the notice about the
        // passcode-incompatible account must have been shown on the way.
        host.type(R.id.passcode, "246810");
        host.current(ExperienceImprovedWebEnrolledActivity.class);
        assertTrue(wasShown("This account can no longer be used with a passcode. Please log in with your email and password."));
        host.click(R.id.experience_improved_mobile_continue_btn);
        host.current(ShowPracticeProvidersActivity.class);

        // After the upgrade the device id is removed, the token differs from the seeded one, the
        // upgrade PUT was sent, and acct-pat-passcode has no devices left.
        assertFalse(prefs.contains("my_device_id"));
        assertNotEquals("tok-pat", prefs.getString("my_device_token", null));
        assertTrue(host.backend.log.contains("PUT /restws/anon/entities/auth/upgrade"));
        assertFalse(host.backend.accountByKey("acct-pat-passcode").has("devices"));
    }

    /** A seventh character clears the passcode, so deleting one afterwards submits nothing. */
    @Test
    public void seventhCharacterClearsThePasscode() {
        pairedDevice("dev-pat", "tok-pat");
        // Counted after the launch, so any request caused by the typing below would make the log
        // longer.
        int requests = host.backend.log.size();
        // Seven characters: the six-digit pin plus one more.
        host.type(R.id.passcode, "2468101");
        // deleteSurroundingText(1, 0) removes one character before the cursor through the view's
        // input connection, as a keyboard's delete key does.
        host.find(R.id.passcode).onCreateInputConnection(new EditorInfo()).deleteSurroundingText(1, 0);
        host.settle();
        host.current(EnterPasscodeActivity.class);
        // An unchanged count shows that no passcode was sent after the deletion.
        assertEquals(requests, host.backend.log.size());
    }

    @Test
    public void unknownDeviceIsUnpairedAndForgottenPasscodeLeadsToLogin() {
        // dev-gone is a device id that the backend answers as no longer paired.
        pairedDevice("dev-gone", "tok-gone");
        host.type(R.id.passcode, "246810");
        assertTrue(host.shows("This device is no longer paired with your account. Please log in again."));
        // The device id is already removed while the notice is still open, before OK is pressed.
        assertFalse(prefs.contains("my_device_id"));
        host.clickText("OK");
        // Moves the clock 5 seconds so the app's move to the login screen can happen.
        host.advance(5000);
        host.current(LoginActivity.class);

        // Pairing again in the same test seeds the preferences afresh and relaunches onto the
        // passcode screen.
        pairedDevice("dev-pat", "tok-pat");
        host.click(R.id.forgot_link);
        host.current(LoginActivity.class);
        // The forgot link removes the stored device id as well as opening the login screen.
        assertFalse(prefs.contains("my_device_id"));
    }

    @Test
    public void memberWithExpiredPasswordChoosesAFreeEmailAndNewPassword() {
        pairedDevice("dev-eve", "tok-eve");
        host.type(R.id.passcode, "135790");
        host.current(ExperienceImprovedMobileEnrolledActivity.class);
        // The mobile-enrolled screen is prefilled with the account's current email.
        assertTrue(host.shows("eve.stone@example.com"));

        // This email already belongs to another account, so the save is refused and the stored
        // password stays unchanged.
        host.type(R.id.experience_improved_mobile_email, "sam.rivera@example.com");
        host.type(R.id.experience_improved_mobile_confirm_email, "sam.rivera@example.com");
        host.type(R.id.experience_improved_mobile_password, "New-Pass-11");
        host.click(R.id.experience_improved_mobile_continue_btn);
        assertTrue(host.shows("This email address is already in use."));
        assertEquals("Old-Pass-9", host.backend.accountByKey("acct-eve").get("password").getAsString());

        host.type(R.id.experience_improved_mobile_email, "eve.new@example.com");
        host.type(R.id.experience_improved_mobile_confirm_email, "eve.new@example.com");
        // Three characters with no digit fail both listed requirements at once.
        host.type(R.id.experience_improved_mobile_password, "new");
        host.click(R.id.experience_improved_mobile_continue_btn);
        assertTrue(host.shows("Your password does not meet these requirements:\nAt least 8 characters\nAt least one digit"));
        host.clickText("OK");
        // Only the password is typed again; the emails entered before stay in their fields.
        host.type(R.id.experience_improved_mobile_password, "New-Pass-11");
        host.click(R.id.experience_improved_mobile_continue_btn);
        host.current(ShowPracticeProvidersActivity.class);
        JsonObject eve = host.backend.accountByKey("acct-eve");
        // A successful save changes the username and the password and clears passwordExpired.
        assertEquals("eve.new@example.com", eve.getAsJsonObject("member").get("username").getAsString());
        assertEquals("New-Pass-11", eve.get("password").getAsString());
        assertFalse(eve.getAsJsonObject("member").get("passwordExpired").getAsBoolean());
    }

    /** Replacing the prefilled email with another of the same length asks for confirmation and keeps the new one. */
    @Test
    public void memberWithExpiredPasswordReplacesTheEmailWithOneOfTheSameLength() {
        pairedDevice("dev-eve", "tok-eve");
        host.type(R.id.passcode, "135790");
        host.current(ExperienceImprovedMobileEnrolledActivity.class);
        // The new address has exactly as many characters as the prefilled one, and the confirm
        // field must still appear.
        host.type(R.id.experience_improved_mobile_email, "eve.north@example.com");
        assertTrue(host.find(R.id.experience_improved_mobile_confirm_email).isShown());
        host.type(R.id.experience_improved_mobile_confirm_email, "eve.north@example.com");
        host.type(R.id.experience_improved_mobile_password, "New-Pass-11");
        host.click(R.id.experience_improved_mobile_continue_btn);
        host.current(ShowPracticeProvidersActivity.class);
        assertEquals("eve.north@example.com", host.backend.accountByKey("acct-eve").getAsJsonObject("member").get("username").getAsString());
    }
}
