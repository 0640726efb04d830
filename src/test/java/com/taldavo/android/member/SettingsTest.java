/*
 * Drives the member app's settings screens and checks both what each screen shows and what it
 * leaves behind: the host backend's data and request log, the app's shared preferences, toasts and
 * outgoing intents. setUp gives each test a fresh host and tearDown stops it. Each test reaches
 * the settings list through openSettings, which logs in and goes through the drawer. Some tests
 * edit the backend's installation or account data first, so the list and screens are built from
 * that data. Tests that change process-wide state, the default time zone or a second backend,
 * restore or stop it in a finally block.
 */
package com.taldavo.android.member;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.Spinner;

import com.taldavo.android.member.activity.LoginActivity;
import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;
import com.taldavo.android.member.activity.settings.AboutActivity;
import com.taldavo.android.member.activity.settings.ChangeLanguageActivity;
import com.taldavo.android.member.activity.settings.ChangeTimeZoneActivity;
import com.taldavo.android.member.activity.settings.ConfigurationActivity;
import com.taldavo.android.member.activity.settings.FAQActivity;
import com.taldavo.android.member.activity.settings.GroupKeyActivity;
import com.taldavo.android.member.activity.settings.MyAccountActivity;
import com.taldavo.android.member.activity.settings.SettingsActivity;
import com.taldavo.android.member.backend.Backend;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Settings: the list (phone and tablet) and each of its screens, from the member's account to the URL overrides. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Member property in the backend's account data that holds the service key; the key tests read
     * it after saving to see whether the backend kept or refused the entered key.
     */
    private static final String MEMBER_GROUP_KEY = "groupKey";

    /**
     * Reassigned, not only stopped, when providerLanguageIsSavedAndReadBack restarts the app, so
     * tearDown stops whichever host is current at the end.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own host because several tests edit host.backend.data in place before
        // acting, and those edits must not reach the next test.
        host = Host.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** From the app's start: log in, tap the menu icon, and pick Settings in the drawer. */
    private void openSettings() {
        host.logIn();
        // The drawer is opened through SessionTest's helper; host.current is checked after the
        // click so a wrong screen fails at navigation rather than at a later assertion.
        SessionTest.tapDrawerButton(host);
        host.clickText("Settings");
        host.current(SettingsActivity.class);
    }

    private SharedPreferences prefs() {
        // Private preferences file the app writes its language key and URL overrides into; tests
        // read it back to confirm what a screen saved.
        return host.app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
    }

    @Test
    @Config(qualifiers = "h800dp") // a phone that shows the whole list
    public void listOnPhoneFollowsMemberAndInstallationAndMyAccountShowsTheMember() {
        // Set before login, so the later check that My dependents offers no add option follows
        // from this account property.
        host.backend.accountByKey("acct-jane").addProperty("canAddDependents", false);
        openSettings();
        // The app-name row is stripped before comparing, so the expected string holds only the ten
        // setting rows in order; the h800dp qualifier gives a screen tall enough for all of them
        // to be laid out at once.
        assertEquals("My account\nMy dependents\nMy health plan\nChange location\nProvider language\nTime zone\nService key\nFAQ\nAbout\nURL overrides",
                host.texts().replace("\nTaldaVo", ""));

        host.clickText("My account");
        host.current(MyAccountActivity.class);
        String account = host.texts();
        // Each value is checked with contains on the whole screen text, so order and layout don't
        // matter; the backend's base URL is expected among the shown values.
        for (String shown : new String[] {"Jane Q. Doe", "4/12/85", "Female", "jane.doe@example.com", host.backend.baseUrl(),
                "12 Elm Street\nBoston, MA 02110", "Username\njane.doe"}) {
            assertTrue(shown + " in " + account, account.contains(shown));
        }
        host.back();
        host.current(SettingsActivity.class);

        // Jane's account may not add dependents: My dependents offers no way to.
        host.clickText("My dependents");
        assertFalse(host.shows("Add a dependent"));
    }

    @Test
    public void listLeavesOutDependentsHealthPlanAndGroupKeyWhenNotOffered() {
        // This and the next two switches, two on the installation config and one on the member,
        // together remove the dependents, health plan and service key rows that the list otherwise
        // shows.
        host.backend.data.getAsJsonObject("installationConfig").addProperty("showHealthPlanInfo", false);
        host.backend.data.getAsJsonObject("installationConfig").addProperty("showEmployerCode", false);
        host.backend.accountByKey("acct-jane").getAsJsonObject("member").addProperty("showDependentsSection", false);
        openSettings();
        assertEquals("My account\nChange location\nProvider language\nTime zone\nFAQ\nAbout\nURL overrides", host.texts().replace("\nTaldaVo", ""));
    }

    @Test
    @Config(qualifiers = "sw600dp-h960dp")
    public void tabletShowsEachSettingBesideTheListAndTakesTheGroupKeyAnswersThere() {
        // On a sw600dp screen the list and a detail pane share one activity: before any choice the
        // pane shows its placeholder, and the dependents request has already been made by the time
        // the list opens.
        openSettings();
        assertTrue(host.shows("Choose a setting from the list."));
        assertTrue(host.backend.log.contains("GET /restws/mem/entities/dependents"));

        host.clickText("My account");
        // Picking a setting keeps SettingsActivity in front; seeing both the last list row and the
        // member's name shows list and detail on screen together, and the same holds for FAQ and
        // Time zone below.
        host.current(SettingsActivity.class);
        assertTrue(host.shows("URL overrides") && host.shows("Jane Q. Doe"));
        host.clickText("FAQ");
        assertTrue(host.shows("How do I see a provider now?") && host.shows("My account"));
        host.clickText("Time zone");
        assertTrue(host.shows("Member time zone") && host.shows("My account"));

        // The service key is handled in the pane: a refused key sets an error on the field, an
        // accepted one shows a toast, returns the pane to its placeholder and is written to the
        // member in backend data.
        host.clickText("Service key");
        host.type(R.id.groupKey_key, "NOPE-1");
        host.click(R.id.groupKey_btn_Save);
        assertEquals("Please enter a valid service key.", ((EditText) host.find(R.id.groupKey_key)).getError().toString());
        host.type(R.id.groupKey_key, "BLUEVALLEY");
        host.click(R.id.groupKey_btn_Save);
        assertEquals("Your service key has been updated.", ShadowToast.getTextOfLatestToast());
        assertTrue(host.shows("Choose a setting from the list."));
        assertEquals("BLUEVALLEY", host.backend.accountByKey("acct-jane").getAsJsonObject("member").get(MEMBER_GROUP_KEY).getAsString());
    }

    @Test
    public void providerLanguageIsSavedAndReadBack() throws Exception {
        openSettings();
        host.clickText("Provider language");
        host.current(ChangeLanguageActivity.class);
        host.select(R.id.choose_language_view_filter, "Spanish");
        host.click(R.id.btn_Save);
        assertEquals("Your language choice has been saved.", ShadowToast.getTextOfLatestToast());
        host.current(SettingsActivity.class);
        // The choice is kept in two places, the preferences file and the in-memory app data, both
        // under enum.lang.es.
        assertEquals("enum.lang.es", prefs().getString("language_key", null));
        assertEquals("enum.lang.es", MemberAppData.getInstance().getLanguageKey(true));
        // A practice lists the providers who speak it.
        host.back();
        host.clickText("TaldaVo Pediatrics");
        assertTrue(host.shows("Fay Moreno") && !host.shows("Dana Park"));
        host.openDrawer();
        host.clickText("Settings");

        // The app starts again in a new process: the saved language is sent again, so the practice lists only those who speak it.
        host.stop();
        host = Host.start();
        host.app.onCreate();
        host.launchApp();
        host.type(R.id.login_username, "jane.doe");
        host.type(R.id.login_password, "Sunny-Day-42");
        host.click(R.id.login_btn);
        host.clickText("TaldaVo Pediatrics");
        assertTrue(host.shows("Fay Moreno") && !host.shows("Dana Park"));
        SessionTest.tapDrawerButton(host);
        host.clickText("Settings");
        host.clickText("Provider language");
        // The spinner's selected item is the display name, so the saved key enum.lang.es comes
        // back as Spanish.
        assertEquals("Spanish", ((Spinner) host.find(R.id.choose_language_view_filter)).getSelectedItem());
        // "Same as this device" is kept as such and read as the device's language where the installation has it.
        host.select(R.id.choose_language_view_filter, "Same as this device");
        host.click(R.id.btn_Save);
        // The stored value is the sentinel itself, not a resolved language; getLanguageKey(true)
        // resolves it, here to enum.lang.en.
        assertEquals(MemberAppData.LANGUAGE_SYSTEM_SETTINGS, prefs().getString("language_key", null));
        assertEquals("enum.lang.en", MemberAppData.getInstance().getLanguageKey(true));
    }

    @Test
    public void groupKeyIsCheckedThenRefusedOrKeptOnTheMember() {
        openSettings();
        host.clickText("Service key");
        host.current(GroupKeyActivity.class);
        // The request count is taken first so the next check can show that the padded one-letter
        // key is refused on the device without any request.
        int requests = host.backend.log.size();
        host.type(R.id.groupKey_key, " x ");
        host.click(R.id.groupKey_btn_Save);
        assertEquals("Please enter a valid service key.", ((EditText) host.find(R.id.groupKey_key)).getError().toString());
        assertEquals(requests, host.backend.log.size());

        // A well-formed but unknown key does reach the backend with the PUT, which refuses it: the
        // screen stays, the field shows the same error and the member gets no key property.
        host.type(R.id.groupKey_key, "NOPE-1");
        host.click(R.id.groupKey_btn_Save);
        assertTrue(host.backend.log.contains("PUT /restws/mem/entities/member/updateGroupKey"));
        host.current(GroupKeyActivity.class);
        assertEquals("Please enter a valid service key.", ((EditText) host.find(R.id.groupKey_key)).getError().toString());
        assertFalse(host.backend.accountByKey("acct-jane").getAsJsonObject("member").has(MEMBER_GROUP_KEY));

        // The key is trimmed and upper-cased before it is saved: "harbor-2024 " becomes
        // HARBOR-2024 on the member.
        host.type(R.id.groupKey_key, "harbor-2024 ");
        host.click(R.id.groupKey_btn_Save);
        assertEquals("Your service key has been updated.", ShadowToast.getTextOfLatestToast());
        host.current(SettingsActivity.class);
        assertEquals("HARBOR-2024", host.backend.accountByKey("acct-jane").getAsJsonObject("member").get(MEMBER_GROUP_KEY).getAsString());
    }

    @Test
    public void timeZoneChoiceIsKeptAndUsedForTimes() {
        // The JVM default zone is set to Los Angeles so the device's zone differs from the
        // member's Eastern zone; the old default is restored in finally because it is shared by
        // everything in the JVM.
        TimeZone device = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        try {
            chooseDeviceTimeZone();
        } finally {
            TimeZone.setDefault(device);
        }
    }

    /** jane's first appointment as the appointments list shows it, in this time zone. */
    private String appointmentTime(String zone) {
        // Formats the first appointment's start timestamp, read as milliseconds, with the list's
        // pattern in Locale.US, giving text such as "Mon, Jan 5 at 2:00 PM"; one instant formatted
        // in two zones gives the two expected texts.
        SimpleDateFormat format = new SimpleDateFormat("EEE, MMM d 'at' h:mm a", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(zone));
        return format.format(new Date(host.backend.accountByKey("acct-jane").getAsJsonArray("appointments").get(0).getAsJsonObject()
                .get("scheduledStartTimestamp").getAsLong()));
    }

    private void chooseDeviceTimeZone() {
        openSettings();
        SessionTest.tapDrawerButton(host);
        host.clickText("Appointments");
        // Before any choice, appointment times follow the member's zone, New York.
        assertTrue(host.shows(appointmentTime("America/New_York") + "\nWith Ann Lee"));
        SessionTest.tapDrawerButton(host);
        host.clickText("Settings");
        host.clickText("Time zone");
        host.current(ChangeTimeZoneActivity.class);
        assertTrue(host.shows("Eastern Standard Time") && host.shows("Pacific Standard Time"));
        // The member's zone section starts checked.
        assertTrue(((Checkable) host.find(R.id.choose_member_time_zone_section)).isChecked());

        // Tapping the device zone's name moves the check to the device section, and the member
        // section is unchecked, so only one of the two is checked at a time.
        host.clickText("Pacific Standard Time");
        assertTrue(((Checkable) host.find(R.id.choose_device_time_zone_section)).isChecked());
        assertFalse(((Checkable) host.find(R.id.choose_member_time_zone_section)).isChecked());
        // Leaving and reopening the screen shows the device choice was kept.
        host.back();
        host.clickText("Time zone");
        assertTrue(((Checkable) host.find(R.id.choose_device_time_zone_section)).isChecked());
        host.back();
        SessionTest.tapDrawerButton(host);
        host.clickText("Appointments");
        // The same appointment now reads in the device's Los Angeles zone.
        assertTrue(host.shows(appointmentTime("America/Los_Angeles") + "\nWith Ann Lee"));
    }

    @Test
    public void aboutShowsVersionAndSupportNumberThatDials() {
        openSettings();
        host.clickText("About");
        host.current(AboutActivity.class);
        assertTrue(host.shows("Version 1.0.0 (build 1)") && host.shows("End user license agreement"));
        host.clickText("Customer support: 8005550100");
        // The dial intent is the last one the host recorded leaving the app, so host.outside is
        // read from its end.
        Intent dial = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:8005550100", dial.getDataString());
    }

    /** About is built again after a rotation, with its version and support number. */
    @Test
    public void aboutSurvivesARotation() {
        openSettings();
        host.clickText("About");
        // The screen is rebuilt by host.recreate; host.describe supplies the assertion message so
        // a failure shows what was on screen.
        host.recreate();
        host.current(AboutActivity.class);
        assertTrue(host.describe(), host.shows("Version 1.0.0 (build 1)") && host.shows("Customer support: 8005550100"));
    }

    @Test
    public void faqListsQuestionsWithAnswers() {
        openSettings();
        host.clickText("FAQ");
        host.current(FAQActivity.class);
        // Question and answer are on adjacent lines of the shown text.
        assertTrue(host.shows("How do I see a provider now?\nPick a practice on the home screen"));
        host.back();
        host.current(SettingsActivity.class);
    }

    @Test
    public void urlOverridesRefuseInvalidUrlsAndSendTheNextRequestsToTheSavedOne() throws Exception {
        // A second backend that should get the requests once the overrides point at it; stopped in
        // finally even when an assertion fails.
        Backend second = Backend.start();
        try {
            openSettings();
            // Scrolls to position 9, the tenth and last row, URL overrides, so its text can be
            // clicked.
            host.scrollTo(R.id.settings_list, 9);
            host.clickText("URL overrides");
            host.current(ConfigurationActivity.class);
            // Each invalid URL shows a dialog closed with OK; the stored base URL is still the
            // first backend's afterwards, so nothing is saved while any field is invalid.
            host.type(R.id.configuration_online_care_base_url_text, "not a url");
            host.click(R.id.configuration_save_btn);
            assertTrue(host.shows("Please enter a valid online care base URL."));
            host.clickText("OK");
            host.type(R.id.configuration_online_care_base_url_text, second.baseUrl());
            host.type(R.id.configuration_umbrella_restws_url_text, "umbrella");
            host.click(R.id.configuration_save_btn);
            assertTrue(host.shows("Please enter a valid umbrella REST URL."));
            host.clickText("OK");
            assertEquals(host.backend.baseUrl(), prefs().getString("online_care_base_url", null));

            host.type(R.id.configuration_umbrella_restws_url_text, second.umbrellaUrl());
            host.click(R.id.configuration_save_btn);
            // Once both URLs are valid, both are written to preferences.
            assertEquals(second.baseUrl(), prefs().getString("online_care_base_url", null));
            assertEquals(second.umbrellaUrl(), prefs().getString("umbrella_restws_url", null));
            // before holds the first backend's request count; after OK and five seconds the app is
            // back at login and the second backend's first request is the anonymous installation
            // config.
            int before = host.backend.log.size();
            host.clickText("OK");
            host.advance(5000);
            host.current(LoginActivity.class);
            assertEquals("GET /restws/anon/entities/installationConfig", second.log.get(0));
            host.type(R.id.login_username, "jane.doe");
            host.type(R.id.login_password, "Sunny-Day-42");
            host.click(R.id.login_btn);
            host.current(ShowPracticeProvidersActivity.class);
            // The first backend's log does not grow during login while the second gets the auth
            // post, so no request after the save reaches the first backend.
            assertEquals(before, host.backend.log.size());
            assertTrue(second.log.toString(), second.log.contains("POST /restws/anon/entities/auth"));
        } finally {
            second.stop();
        }
    }
}
