package com.taldavo.android.member;

import com.taldavo.android.member.activity.LoginActivity;
import com.taldavo.android.member.activity.setup.AccessNotEnabledActivity;
import com.taldavo.android.member.activity.setup.ScheduledMaintenanceActivity;
import com.taldavo.android.member.activity.setup.TellUsAboutYourselfActivity;
import com.taldavo.android.member.activity.setup.TutorialActivity;
import com.taldavo.android.member.amwell.R;
import com.taldavo.android.member.backend.Backend.Reply;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.host.Host;
import com.crashlytics.android.Crashlytics;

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
        host = Host.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void freshInstallLoadsConfigurationThenShowsTutorialWhoseChoicesOpenTheirScreens() throws Exception {
        host.launchApp();
        host.current(TutorialActivity.class);
        assertEquals("[GET /restws/anon/entities/installationConfig]", host.backend.log.toString());
        assertEquals("TaldaVo", MemberAppData.getInstance().getInstallationConfiguration().getAppName());

        host.click(R.id.tutorial_login);
        host.current(LoginActivity.class);
        host.back();
        host.launchApp();
        host.click(R.id.tutorial_signup);
        host.current(TellUsAboutYourselfActivity.class);
    }

    @Test
    public void startSetsUpCrashLoggingAndPushRegistration() throws Exception {
        int logLines = Crashlytics.getInstance().core.getLogLines().size();
        host.launchApp();
        assertTrue(Crashlytics.getInstance().core.getLogLines().size() > logLines);
        for (int i = 0; i < 100 && MemberAppData.getInstance().getGcmRegistrationId() == null; i++) {
            Thread.sleep(20);
        }
        assertNotNull(MemberAppData.getInstance().getGcmRegistrationId());
    }

    @Test
    public void serviceUnavailableShowsScheduledMaintenance() {
        host.backend.override = Reply.empty(503);
        host.launchApp();
        host.current(ScheduledMaintenanceActivity.class);
    }

    @Test
    public void accessNotEnabledAnswerShowsThatScreenWithTheServicePhone() {
        host.launchApp();
        host.backend.override = Reply.error(503, "AUTH_IOS_DISABLED", null);
        host.launchApp();
        host.current(AccessNotEnabledActivity.class);
        assertTrue(host.shows("8005550100"));
    }
}
