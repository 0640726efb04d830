package com.taldavo.android.member;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.widget.DrawerLayout;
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
import com.taldavo.android.member.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Settings: the list (phone and tablet) and each of its screens, from the member's account to the URL overrides. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static final String MEMBER_GROUP_KEY = "groupKey";

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = Host.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** From the app's start: log in, tap the menu icon, and pick Settings in the drawer. */
    private void openSettings() {
        host.logIn();
        host.current(ShowPracticeProvidersActivity.class).onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        host.advance(500);
        // The frame on which the drawer's slide ends (Robolectric draws none).
        ((DrawerLayout) host.find(R.id.drawer_layout)).computeScroll();
        host.settle();
        host.clickText("Settings");
        host.current(SettingsActivity.class);
    }

    private SharedPreferences prefs() {
        return host.app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
    }

    @Test
    public void listOnPhoneFollowsMemberAndInstallationAndMyAccountShowsTheMember() {
        openSettings();
        assertEquals("My account\nMy dependents\nMy health plan\nChange location\nProvider language\nService key\nFAQ\nAbout\nURL overrides",
                host.texts().replace("\nTaldaVo", ""));

        host.clickText("My account");
        host.current(MyAccountActivity.class);
        String account = host.texts();
        for (String shown : new String[] {"Jane Q. Doe", "4/12/85", "Female", "jane.doe@example.com", host.backend.baseUrl(),
                "12 Elm Street\nBoston, MA 02110", "Username\njane.doe"}) {
            assertTrue(shown + " in " + account, account.contains(shown));
        }
        host.back();
        host.current(SettingsActivity.class);
    }

    @Test
    public void listLeavesOutDependentsHealthPlanAndGroupKeyWhenNotOffered() {
        host.backend.data.getAsJsonObject("installationConfig").addProperty("showHealthPlanInfo", false);
        host.backend.data.getAsJsonObject("installationConfig").addProperty("showEmployerCode", false);
        host.backend.accountByKey("acct-jane").getAsJsonObject("member").addProperty("showDependentsSection", false);
        openSettings();
        assertEquals("My account\nChange location\nProvider language\nFAQ\nAbout\nURL overrides", host.texts().replace("\nTaldaVo", ""));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletShowsEachSettingBesideTheListAndTakesTheGroupKeyAnswersThere() {
        openSettings();
        assertTrue(host.shows("Choose a setting from the list."));
        assertTrue(host.backend.log.contains("GET /restws/mem/entities/dependents"));

        host.clickText("My account");
        host.current(SettingsActivity.class);
        assertTrue(host.shows("URL overrides") && host.shows("Jane Q. Doe"));
        host.clickText("FAQ");
        assertTrue(host.shows("How do I see a provider now?") && host.shows("My account"));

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
    public void providerLanguageIsSavedAndReadBack() {
        openSettings();
        host.clickText("Provider language");
        host.current(ChangeLanguageActivity.class);
        host.select(R.id.choose_language_view_filter, "Spanish");
        host.click(R.id.btn_Save);
        assertEquals("Your language choice has been saved.", ShadowToast.getTextOfLatestToast());
        host.current(SettingsActivity.class);
        assertEquals("enum.lang.es", prefs().getString("language_key", null));
        assertEquals("enum.lang.es", MemberAppData.getInstance().getLanguageKey(true));

        host.clickText("Provider language");
        assertEquals("Spanish", ((Spinner) host.find(R.id.choose_language_view_filter)).getSelectedItem());
        // "Same as this device" is kept as such and read as the device's language where the installation has it.
        host.select(R.id.choose_language_view_filter, "Same as this device");
        host.click(R.id.btn_Save);
        assertEquals(MemberAppData.LANGUAGE_SYSTEM_SETTINGS, prefs().getString("language_key", null));
        assertEquals("enum.lang.en", MemberAppData.getInstance().getLanguageKey(true));
    }

    @Test
    public void groupKeyIsCheckedThenRefusedOrKeptOnTheMember() {
        openSettings();
        host.clickText("Service key");
        host.current(GroupKeyActivity.class);
        int requests = host.backend.log.size();
        host.type(R.id.groupKey_key, " x ");
        host.click(R.id.groupKey_btn_Save);
        assertEquals("Please enter a valid service key.", ((EditText) host.find(R.id.groupKey_key)).getError().toString());
        assertEquals(requests, host.backend.log.size());

        host.type(R.id.groupKey_key, "NOPE-1");
        host.click(R.id.groupKey_btn_Save);
        assertTrue(host.backend.log.contains("PUT /restws/mem/entities/member/updateGroupKey"));
        host.current(GroupKeyActivity.class);
        assertEquals("Please enter a valid service key.", ((EditText) host.find(R.id.groupKey_key)).getError().toString());
        assertFalse(host.backend.accountByKey("acct-jane").getAsJsonObject("member").has(MEMBER_GROUP_KEY));

        host.type(R.id.groupKey_key, "harbor-2024 ");
        host.click(R.id.groupKey_btn_Save);
        assertEquals("Your service key has been updated.", ShadowToast.getTextOfLatestToast());
        host.current(SettingsActivity.class);
        assertEquals("HARBOR-2024", host.backend.accountByKey("acct-jane").getAsJsonObject("member").get(MEMBER_GROUP_KEY).getAsString());
    }

    @Test
    public void timeZoneChoiceIsKeptAndUsedForTimes() {
        TimeZone device = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        try {
            chooseDeviceTimeZone();
        } finally {
            TimeZone.setDefault(device);
        }
    }

    private void chooseDeviceTimeZone() {
        openSettings();
        // Settings lists no time zone row: the screen is reached by its Intent only.
        host.launch(new Intent(host.app, ChangeTimeZoneActivity.class));
        assertTrue(host.shows("Eastern Standard Time") && host.shows("Pacific Standard Time"));
        assertTrue(((Checkable) host.find(R.id.choose_member_time_zone_section)).isChecked());
        assertEquals("America/New_York", Utils.getMemberTimeZone(host.app).getID());

        host.clickText("Pacific Standard Time");
        assertTrue(((Checkable) host.find(R.id.choose_device_time_zone_section)).isChecked());
        assertFalse(((Checkable) host.find(R.id.choose_member_time_zone_section)).isChecked());
        assertEquals("America/Los_Angeles", Utils.getMemberTimeZone(host.app).getID());
        host.back();
        host.current(SettingsActivity.class);
        host.launch(new Intent(host.app, ChangeTimeZoneActivity.class));
        assertTrue(((Checkable) host.find(R.id.choose_device_time_zone_section)).isChecked());
    }

    @Test
    public void aboutShowsVersionAndSupportNumberThatDials() {
        openSettings();
        host.clickText("About");
        host.current(AboutActivity.class);
        assertTrue(host.shows("Version 1.0.0 (build 1)") && host.shows("End user license agreement"));
        host.clickText("Customer support: 8005550100");
        Intent dial = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:8005550100", dial.getDataString());
    }

    @Test
    public void faqListsQuestionsWithAnswers() {
        openSettings();
        host.clickText("FAQ");
        host.current(FAQActivity.class);
        assertTrue(host.shows("How do I see a provider now?\nPick a practice on the home screen"));
        host.back();
        host.current(SettingsActivity.class);
    }

    @Test
    public void urlOverridesRefuseInvalidUrlsAndSendTheNextRequestsToTheSavedOne() throws Exception {
        Backend second = Backend.start();
        try {
            openSettings();
            host.clickText("URL overrides");
            host.current(ConfigurationActivity.class);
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
            assertEquals(second.baseUrl(), prefs().getString("online_care_base_url", null));
            assertEquals(second.umbrellaUrl(), prefs().getString("umbrella_restws_url", null));
            int before = host.backend.log.size();
            host.clickText("OK");
            host.advance(5000);
            host.current(LoginActivity.class);
            assertEquals("GET /restws/anon/entities/installationConfig", second.log.get(0));
            host.type(R.id.login_username, "jane.doe");
            host.type(R.id.login_password, "Sunny-Day-42");
            host.click(R.id.login_btn);
            host.current(ShowPracticeProvidersActivity.class);
            assertEquals(before, host.backend.log.size());
            assertTrue(second.log.toString(), second.log.contains("POST /restws/anon/entities/auth"));
        } finally {
            second.stop();
        }
    }
}
