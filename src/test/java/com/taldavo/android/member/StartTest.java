/*
 * Runs the app's start under Robolectric, with a fresh Host started in setUp and stopped in
 * tearDown for every test. Tests that need a particular start screen edit host.backend.data before
 * launching, so the same launch leads to the tutorial, scheduled maintenance, the update prompt or
 * the access-not-enabled screen. After launch they check the backend's request log, the
 * installation configuration the app kept, the tutorial indicator's contrast, crash-log lines and
 * the push registration id.
 */
package com.taldavo.android.member;

import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;

import com.google.gson.JsonObject;
import com.taldavo.android.member.activity.LoginActivity;
import com.taldavo.android.member.activity.setup.AccessNotEnabledActivity;
import com.taldavo.android.member.activity.setup.ScheduledMaintenanceActivity;
import com.taldavo.android.member.activity.setup.TellUsAboutYourselfActivity;
import com.taldavo.android.member.activity.setup.TutorialActivity;
import com.taldavo.android.member.amwell.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.host.Host;
import com.crashlytics.android.Crashlytics;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The app's start: the installation's configuration, the tutorial, crash logging and push registration, the screens for the service's states. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        // A new Host per test. The backend edits in each test happen after this and before launch,
        // so they shape only that test's start.
        host = Host.start();
    }

    @After
    public void tearDown() {
        // Pairs with setUp: JUnit runs this even when a test fails, so every started host is
        // stopped.
        host.stop();
    }

    @Test
    public void freshInstallLoadsConfigurationThenShowsTutorialWhoseChoicesOpenTheirScreens() throws Exception {
        host.launchApp();
        host.current(TutorialActivity.class);
        // The whole log compared as one string shows that a fresh launch made exactly one request,
        // for the installation configuration, before the tutorial appeared.
        assertEquals("[GET /restws/anon/entities/installationConfig]", host.backend.log.toString());
        assertEquals("TaldaVo", MemberAppData.getInstance().getInstallationConfiguration().getAppName());
        // The current page's dot shows on the light screen behind it.
        TypedValue background = new TypedValue();
        host.current().getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        int dot = ((CirclePageIndicator) host.find(R.id.indicator)).getFillColor();
        // Luminance runs from 0 to 1, so a gap above 0.5 needs more than half the range between
        // dot and background. For example, a dot of 0.2 on a background of 0.9 gives 0.7 and
        // passes, while 0.4 on 0.8 gives 0.4 and fails.
        assertTrue(Math.abs(Color.luminance(dot) - Color.luminance(background.data)) > 0.5f);

        host.click(R.id.tutorial_login);
        host.current(LoginActivity.class);
        // Back and a second launch bring the tutorial's sign-up button back within reach, so the
        // other choice is checked in the same test.
        host.back();
        host.launchApp();
        host.click(R.id.tutorial_signup);
        host.current(TellUsAboutYourselfActivity.class);
    }

    @Test
    public void startSetsUpCrashLoggingAndPushRegistration() throws Exception {
        // The count is taken before launch so the check below passes only if launch itself added
        // lines, whatever earlier tests left.
        int logLines = Crashlytics.getInstance().core.getLogLines().size();
        host.launchApp();
        assertTrue(Crashlytics.getInstance().core.getLogLines().size() > logLines);
        // The id may arrive after launch returns. The loop checks up to 100 times, 20 ms apart,
        // about 2 s in all, and stops as soon as the id is set.
        for (int i = 0; i < 100 && MemberAppData.getInstance().getGcmRegistrationId() == null; i++) {
            Thread.sleep(20);
        }
        assertNotNull(MemberAppData.getInstance().getGcmRegistrationId());
    }

    @Test
    public void maintenancePeriodShowsScheduledMaintenanceUntilItEnds() {
        JsonObject maintenance = host.backend.data.getAsJsonObject("installationConfig").getAsJsonObject("maintenance");
        // The window ends 60000 ms after the backend clock's current time. The advance(60000)
        // below reaches that end before the retry button is tapped.
        maintenance.addProperty("until", host.backend.clock.getAsLong() + 60000);
        host.launchApp();
        host.current(ScheduledMaintenanceActivity.class);
        host.advance(60000);
        host.click(R.id.scheduled_maintenance_btn);
        host.advance(5000);
        host.current(TutorialActivity.class);
    }

    @Test
    public void appVersionTheServiceNoLongerSupportsAsksForAnUpdateFromTheStore() {
        // A mix of version ranges and single versions. The prompt shows because the running app's
        // version is outside all of them.
        host.backend.data.getAsJsonObject("installationConfig").addProperty("supportedAndroidVersions", "A1.2.0-A1.9.9,A2.0.0");
        host.launchApp();
        assertTrue(host.shows("This version of the app is no longer supported. Please update the app to continue."));
        host.clickText("OK");
        // host.outside holds the intents the app sent out of itself; the last one is what OK
        // launched.
        Intent store = host.outside.get(host.outside.size() - 1);
        assertEquals("market://details?id=" + host.app.getPackageName(), store.getDataString());
    }

    @Test
    public void memberWithoutMobileAccessIsShownAccessNotEnabledWithTheServicePhone() {
        // The flag is set on the stored account before login, so the account data the login reads
        // carries it.
        host.backend.accountByKey("acct-jane").addProperty("mobileAccessDisabled", true);
        host.logIn();
        host.current(AccessNotEnabledActivity.class);
        assertTrue(host.shows("8005550100"));
    }
}
