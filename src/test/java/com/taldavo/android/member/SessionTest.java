package com.taldavo.android.member;

import android.app.Activity;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A-J10, J11, J22 and C-P5: the menu drawer and log out, the background timeout, member-updates polling. */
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

    /** The polling timer runs on real time (java.util.Timer): waits for a poll to show this text. */
    private void awaitPoll(String text) throws InterruptedException {
        for (int i = 0; i < 40 && !host.shows(text); i++) {
            Thread.sleep(250);
            host.settle();
        }
        assertTrue(host.shows(text));
    }

    @Test
    public void drawerOpensEachSectionAndLogsOut() {
        host.logIn();
        host.back();
        assertTrue(host.shows("Are you sure you want to log out?"));
        host.clickText("Cancel");

        host.openDrawer();
        host.clickText("Settings");
        closeErrorOf(SettingsActivity.class);
        host.openDrawer();
        host.clickText("Appointments");
        closeErrorOf(ShowAppointmentsActivity.class);
        host.openDrawer();
        host.clickText("Messages");
        host.clickText("Inbox");
        closeErrorOf(InboxActivity.class);
        host.openDrawer();
        host.clickText("Sent");
        closeErrorOf(SentItemsActivity.class);
        host.openDrawer();
        host.clickText("Practices");
        host.current(ShowPracticeProvidersActivity.class);

        host.openDrawer();
        host.clickText("Log out");
        host.clickText("Log out");
        assertNull(MemberAppData.getInstance().getAccountKey());
        host.advance(5000);
        host.current(LoginActivity.class);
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
        long start = System.currentTimeMillis() + 5 * 60 * 1000;
        jane.add("appointments", JsonParser.parseString("[{\"engagementId\": {\"encryptedId\": \"enc-appt-1\", \"persistentId\": \"appt-1\"}, \"scheduledStartTimestamp\": " + start
                + ", \"mobileDisposition\": \"SCHEDULED\", \"specialty\": {\"title\": \"Primary care\"}}]"));
        awaitPoll("You have an appointment on");
        host.clickText("Dismiss");

        host.openDrawer();
        host.clickText("Messages");
        assertTrue(host.texts().contains("Inbox\n2\n"));
        assertTrue(host.texts().contains("Appointments\n1\n"));
        assertEquals(Integer.valueOf(2), MemberAppData.getInstance().getUnreadMsgTotal());

        // A reminder shows once; a new one can start its appointment.
        jane.getAsJsonArray("appointments").add(JsonParser.parseString("{\"engagementId\": {\"encryptedId\": \"enc-appt-2\", \"persistentId\": \"appt-2\"}, \"scheduledStartTimestamp\": "
                + start + ", \"mobileDisposition\": \"SCHEDULED\", \"specialty\": {\"title\": \"Pediatrics\"}}"));
        awaitPoll("You have an appointment on");
        host.clickText("Start appointment");
        host.current(ShowAppointmentDetailActivity.class);
        assertTrue(host.backend.log.contains("GET /restws/mem/entities/appointment/enc-appt-2"));
        assertTrue(host.shows("Pediatrics"));
    }
}
