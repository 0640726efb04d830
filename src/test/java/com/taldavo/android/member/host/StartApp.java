package com.taldavo.android.member.host;

import com.taldavo.android.member.activity.setup.TutorialActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/**
 * The start command (see README): starts the backend stand-in, points the app at it, launches
 * StartActivity through the host and prints each screen it reaches until one waits for the user.
 * On a fresh install that is the tutorial.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = Host.start();
        host.printer = System.out;
        System.out.println("backend stand-in: " + host.backend.baseUrl());
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void start() {
        host.launchApp();
        System.out.println("screens: " + String.join(" -> ", host.screens));
        System.out.println("requests: " + host.backend.log);
        assertTrue(host.current() instanceof TutorialActivity);
    }
}
