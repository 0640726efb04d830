package com.taldavo.android.member;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.taldavo.android.member.activity.LoginActivity;
import com.taldavo.android.member.activity.appointments.ShowAppointmentDetailActivity;
import com.taldavo.android.member.activity.appointments.ShowAppointmentsActivity;
import com.taldavo.android.member.activity.messages.InboxActivity;
import com.taldavo.android.member.activity.messages.SentItemsActivity;
import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;
import com.taldavo.android.member.activity.settings.SettingsActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.host.Host;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The session: the menu drawer and log out, the login asked for again after time in the background, the polling for the member's updates. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = Host.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The drawer's target screens load their own data (other areas); an error about that is closed here. */
    private void closeErrorOf(Class<? extends Activity> screen) {
        host.current(screen);
        if (host.dialog() != null) {
            host.clickText("OK");
        }
    }

    /** Lets the app's poller run until a poll shows this text. */
    private void awaitPoll(String text) {
        host.waitFor(() -> host.shows(text), 10000);
        assertTrue(host.shows(text));
    }

    /** Taps the drawer button in the current screen's action bar, as the user does, and lets the drawer slide open. */
    static void tapDrawerButton(Host host) {
        ArrayList<View> buttons = new ArrayList<>();
        host.current().getWindow().getDecorView().findViewsWithText(buttons, host.app.getString(R.string.drawer_open), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals("drawer button on " + host.describe(), 1, buttons.size());
        buttons.get(0).performClick();
        host.advance(500);
        // The frame on which the drawer's slide ends (Robolectric draws none).
        ((DrawerLayout) host.find(R.id.drawer_layout)).computeScroll();
        host.settle();
    }

    @Test
    public void drawerOpensEachSectionAndLogsOut() {
        host.logIn();
        host.back();
        assertTrue(host.shows("Are you sure you want to log out?"));
        host.clickText("Cancel");

        tapDrawerButton(host);
        host.clickText("Settings");
        closeErrorOf(SettingsActivity.class);
        tapDrawerButton(host);
        host.clickText("Appointments");
        closeErrorOf(ShowAppointmentsActivity.class);
        tapDrawerButton(host);
        host.clickText("Messages");
        host.clickText("Inbox");
        closeErrorOf(InboxActivity.class);
        tapDrawerButton(host);
        host.clickText("Sent");
        closeErrorOf(SentItemsActivity.class);
        tapDrawerButton(host);
        host.clickText("Practices");
        host.current(ShowPracticeProvidersActivity.class);

        tapDrawerButton(host);
        host.clickText("Log out");
        host.clickText("Log out");
        assertNull(MemberAppData.getInstance().getAccountKey());
        host.advance(5000);
        host.current(LoginActivity.class);
    }

    @Test
    public void accountLockedDuringTheSessionIsToldToCallCustomerService() {
        host.logIn();
        host.backend.accountByKey("acct-jane").addProperty("locked", true);
        host.openDrawer();
        host.clickText("Appointments");
        assertTrue(host.shows("Your account is locked. Please call customer service at 8005550100 for help."));
    }

    /** The timeout is measured with System.currentTimeMillis(), which the clock follows in instrumented classes. */
    @Test
    @Config(instrumentedPackages = "com.taldavo.android.member.activity")
    public void returningAfterTwoMinutesInTheBackgroundAsksForLoginAgain() {
        host.logIn();
        host.pressHome();
        host.advance(120000);
        host.returnToApp();
        host.current(ShowPracticeProvidersActivity.class);

        host.pressHome();
        host.advance(120001);
        host.returnToApp();
        host.current(LoginActivity.class);
        assertNull(MemberAppData.getInstance().getAccountKey());
    }

    @Test
    public void pollingUpdatesTheCountsAndRemindsOfAnAppointmentAboutToStart() throws Exception {
        host.backend.data.getAsJsonObject("installationConfig").addProperty("pollingInterval", 1);
        host.logIn();
        JsonObject jane = host.backend.accountByKey("acct-jane");
        jane.add("inbox", JsonParser.parseString("[{\"unread\": true}, {\"unread\": true}, {\"unread\": false}]"));
        // jane's appointment starting in 5 minutes, now with a reminder 15 minutes before it
        JsonObject soon = jane.getAsJsonArray("appointments").get(1).getAsJsonObject();
        soon.addProperty("minutesBeforeReminder", 15);
        awaitPoll("You have an appointment on");
        host.clickText("Dismiss");

        host.openDrawer();
        host.clickText("Messages");
        assertTrue(host.texts().contains("Inbox\n2\n"));
        assertTrue(host.texts().contains("Appointments\n2\n"));
        assertEquals(Integer.valueOf(2), MemberAppData.getInstance().getUnreadMsgTotal());

        // A reminder shows once; a new one can start its appointment.
        JsonObject another = soon.deepCopy();
        another.add("engagementId", JsonParser.parseString("{\"encryptedId\": \"enc-appt-2\", \"persistentId\": \"appt-2\"}"));
        jane.getAsJsonArray("appointments").add(another);
        awaitPoll("You have an appointment on");
        host.clickText("Start appointment");
        host.current(ShowAppointmentDetailActivity.class);
        assertTrue(host.backend.log.contains("GET /restws/mem/entities/appointment/enc-appt-2"));
    }
}
