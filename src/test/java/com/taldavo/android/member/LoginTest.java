package com.taldavo.android.member;

import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;
import com.taldavo.android.member.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** A-J4, J5, J6, J22: log in with username and password, the after-login checks, then home with the practices. */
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
}
