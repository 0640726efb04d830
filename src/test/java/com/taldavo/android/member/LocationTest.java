/*
 * Checks, through Robolectric, how the residence state stored on the backend follows the device's
 * location at login. Each test sets a device fix with HostLocation, logs in, answers the app's
 * prompts, and reads the account's member.state.code straight from the backend data. HostLocation
 * keeps its fix from one test to the next, so tearDown sets the Massachusetts fix again before it
 * stops the host.
 */
package com.taldavo.android.member;

import com.taldavo.android.member.activity.settings.ChangeLocationActivity;
import com.taldavo.android.member.activity.settings.LocationPickerActivity;
import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.host.Host;
import com.taldavo.android.member.host.HostLocation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Where the member lives and where the device is: after login the device's state is compared with the residence; a missing residence is chosen at login. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = Host.start();
    }

    @After
    public void tearDown() {
        // This runs after failing tests too, so a Florida fix set by one test cannot reach the
        // next test's login.
        HostLocation.set(42.3601, -71.0589, "Massachusetts", "US");
        host.stop();
    }

    private String residence(String accountKey) {
        // If the account's state is JSON null, as for acct-nora before she picks one,
        // getAsJsonObject throws. Call this only after a state was saved.
        return host.backend.accountByKey(accountKey).getAsJsonObject("member").getAsJsonObject("state").get("code").getAsString();
    }

    @Test
    public void memberInAnotherStateAcceptsUpdatingTheResidence() {
        HostLocation.set(27.9506, -82.4572, "Florida", "US");
        host.logIn();
        assertTrue(host.shows("You appear to be in Florida, which is not your state of residence on file."));
        // Accepting the prompt saves the device's state, so the code changes from MA to FL.
        host.clickText("Yes");
        host.current(ShowPracticeProvidersActivity.class);
        assertEquals("FL", residence("acct-jane"));
    }

    @Test
    public void deniedOrDeclinedLocationKeepsTheResidence() {
        HostLocation.set(27.9506, -82.4572, "Florida", "US");
        // With permissions refused, the first login gets no location and goes home without asking.
        host.allowPermissions = false;
        host.logIn();
        host.current(ShowPracticeProvidersActivity.class);

        host.openDrawer();
        host.clickText("Log out");
        host.clickText("Log out");
        host.advance(5000);
        // Permissions are allowed again so that the second login shows the prompt. Declining it
        // must keep MA and send no updateState request.
        host.allowPermissions = true;
        host.type(R.id.login_username, "jane.doe");
        host.type(R.id.login_password, "Sunny-Day-42");
        host.click(R.id.login_btn);
        host.clickText("No");
        host.current(ShowPracticeProvidersActivity.class);
        assertEquals("MA", residence("acct-jane"));
        assertFalse(host.backend.log.contains("PUT /restws/mem/entities/member/updateState"));
    }

    @Test
    public void missingResidenceIsChosenAtLogin() {
        // A fresh install knows no country yet (MemberAppData outlives earlier tests in this JVM).
        MemberAppData.getInstance().setCountryCode(null);
        host.logIn("nora.noresidence", "No-Home-5");
        host.current(ChangeLocationActivity.class);
        host.click(R.id.state_layout);
        // Cancelling the picker keeps the member on ChangeLocationActivity, and the backend state
        // stays JSON null.
        host.click(R.id.cancel_location_button);
        host.current(ChangeLocationActivity.class);
        assertTrue(host.backend.accountByKey("acct-nora").getAsJsonObject("member").get("state").isJsonNull());

        host.click(R.id.state_layout);
        host.clickText("United States");
        host.current(LocationPickerActivity.class);
        // Save stays disabled until a state is picked.
        assertFalse(host.find(R.id.save_location_button).isEnabled());
        host.clickText("Massachusetts");
        host.click(R.id.save_location_button);
        host.current(ShowPracticeProvidersActivity.class);
        assertEquals("MA", residence("acct-nora"));
    }
}
