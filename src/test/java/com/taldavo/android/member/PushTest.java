/*
 * Sends push messages to the app as broadcasts under Robolectric and checks their effects: the
 * notification posted under id 1, the screen its content intent opens, and the unread total held
 * by MemberAppData. Messages in the newer form carry a "type" extra and are built by push(). The
 * legacy registration and receive intents use their own extras and are built inline. One test
 * posts a message while logged out and checks that the inbox opens only after the member logs in.
 */
package com.taldavo.android.member;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.taldavo.android.member.activity.messages.InboxActivity;
import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;
import com.taldavo.android.member.activity.setup.TutorialActivity;
import com.taldavo.android.member.application.MyApplication;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages as Android delivers them (GCM, and the older C2DM receiver): their notifications, where a tap on one leads, the unread count. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = Host.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** A GCM message from the app's server, of this type. */
    private Intent push(String type) {
        // The RECEIVE action and the app's category together address the broadcast to the app's
        // receiver.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.addCategory("com.taldavo.android.member.amwell");
        // putExtra returns the same intent, so callers can chain further extras.
        return push.putExtra("type", type);
    }

    /** The notification shown, or null. */
    private Notification shown() {
        // Robolectric's shadow returns the notification posted under id 1, or null if none was; a
        // notification under any other id would count as none here.
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private String text(Notification notification) {
        // Reads the body text stored in the notification's extras.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void newMessagePushShowsANotificationThatOpensTheInboxAndUnreadCountPushSetsTheCount() {
        host.logIn();
        host.broadcast(push("new_message").putExtra("persistent_id", "msg-1"));
        Notification notification = shown();
        assertEquals("TaldaVo", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("You have a new secure message.", text(notification));
        // getSavedIntent gives the intent wrapped in the PendingIntent, and launching it stands
        // for the user tapping the notification.
        host.launch(shadowOf(notification.contentIntent).getSavedIntent());
        host.current(InboxActivity.class);

        // The count arrives as the string "3" and must be stored as the integer 3.
        host.broadcast(push("unread_count_changed").putExtra("unread_count", "3"));
        assertEquals(Integer.valueOf(3), MemberAppData.getInstance().getUnreadMsgTotal());
    }

    @Test
    public void newMessageNotificationTappedWhileLoggedOutOpensTheInboxAfterTheLogin() {
        host.launchApp();
        host.broadcast(push("new_message").putExtra("persistent_id", "msg-1"));
        host.launch(shadowOf(shown().contentIntent).getSavedIntent());
        // Moves the clock 5 seconds so the launch flow can go on to the tutorial screen.
        host.advance(5000);
        host.current(TutorialActivity.class);
        // No secure-message request may be sent before the member has logged in.
        assertFalse(host.backend.log.toString().contains("secureMessages"));
        host.click(R.id.tutorial_login);
        host.type(R.id.login_username, "jane.doe");
        host.type(R.id.login_password, "Sunny-Day-42");
        host.click(R.id.login_btn);
        host.current(InboxActivity.class);
        assertTrue(host.shows("Inbox (2)") && host.shows("Your lab results"));
    }

    @Test
    public void otherPushesOpenHomeAndNoneIsShownWhileNotificationsAreSuppressed() {
        host.logIn();
        MyApplication app = (MyApplication) host.app;
        // As the waiting room and the video console do while they show.
        app.setSuppressNotifications(true);
        host.broadcast(push("new_message"));
        host.broadcast(push("visit_summary").putExtra("message", "Your visit summary is ready"));
        // While notifications are suppressed, neither new_message nor visit_summary posts
        // anything, yet unread_count_changed still sets the total.
        assertNull(shown());
        host.broadcast(push("unread_count_changed").putExtra("unread_count", "5"));
        assertEquals(Integer.valueOf(5), MemberAppData.getInstance().getUnreadMsgTotal());

        app.setSuppressNotifications(false);
        host.broadcast(push("visit_summary"));
        // A visit_summary without a "message" extra posts nothing even when notifications are
        // allowed.
        assertNull(shown());
        host.broadcast(push("visit_summary").putExtra("message", "Your visit summary is ready"));
        assertEquals("Your visit summary is ready", text(shown()));
        host.launch(shadowOf(shown().contentIntent).getSavedIntent());
        host.current(ShowPracticeProvidersActivity.class);
    }

    @Test
    public void legacyC2dmRegistrationSendsTheTokenToTheUmbrellaAndItsMessagesSetTheUnreadTotal() {
        // An install paired by the older version keeps its device id.
        host.app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit().putString("my_device_id", "device-jane-tablet").commit();
        host.launchApp();
        // The registration id is sent to the device endpoint named by the stored device id; the
        // last log entry is checked, so it must be the final request.
        host.broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory("com.taldavo.android.member.amwell").putExtra("registration_id", "c2dm-token-1"));
        assertEquals("PUT /umbrella/restws/entities/device/device-jane-tablet", host.backend.log.get(host.backend.log.size() - 1));
        // The backend's first device entry must now hold the new token.
        assertEquals("c2dm-token-1", host.backend.data.getAsJsonArray("devices").get(0).getAsJsonObject().get("pushToken").getAsString());

        // Legacy messages use message_type "unread" with total_unread instead of type and
        // unread_count.
        host.broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.taldavo.android.member.amwell").putExtra("message_type", "unread").putExtra("total_unread", "4"));
        assertEquals(Integer.valueOf(4), MemberAppData.getInstance().getUnreadMsgTotal());
    }
}
