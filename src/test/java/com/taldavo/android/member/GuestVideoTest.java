package com.taldavo.android.member;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taldavo.android.member.activity.StartActivity;
import com.taldavo.android.member.activity.participant.JoinVideoConferenceActivity;
import com.taldavo.android.member.activity.participant.VideoConferenceEndedActivity;
import com.taldavo.android.member.activity.participant.VideoConsoleActivity;
import com.taldavo.android.member.activity.participant.WaitingRoomActivity;
import com.taldavo.android.member.activity.setup.TutorialActivity;
import com.taldavo.android.member.application.MyApplication;
import com.taldavo.android.member.backend.VisitRoomApi;
import com.taldavo.android.member.host.Host;
import com.taldavo.android.member.host.ShadowMyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A guest invited to a member's video visit opens the link, joins, waits, takes part and sees the end. */
@RunWith(RobolectricTestRunner.class)
public class GuestVideoTest {

    private Host host;
    private VisitRoomApi provider;
    /** Jane's visit and her app's credentials ("accountKey:deviceToken"). */
    private String visit;
    private String jane;

    @Before
    public void setUp() throws Exception {
        host = Host.start();
        provider = new VisitRoomApi(host.backend);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void guestJoinsWaitsForTheMemberTakesPartUntilTheVisitEndsAndTheLinkThenShowsItEnded() throws Exception {
        String invitation = invite("grandpa@example.com");
        open(invitation);
        host.current(JoinVideoConferenceActivity.class);
        assertTrue(host.shows("Enter your name and email to wait for the video visit to start."));
        // A name and the address the invitation went to.
        host.click(R.id.video_participant_btnDone);
        assertEquals("Please enter your name.", error(R.id.editTextName));
        host.type(R.id.editTextName, "Walter Doe");
        host.click(R.id.video_participant_btnDone);
        String emailError = "Please enter the email address your invitation was sent to.";
        assertEquals(emailError, error(R.id.editTextEmailAddress));
        host.type(R.id.editTextEmailAddress, "nurse@example.com");
        host.click(R.id.video_participant_btnDone);
        assertEquals(emailError, error(R.id.editTextEmailAddress));
        assertFalse(guest(0).has("name"));
        host.type(R.id.editTextEmailAddress, "Grandpa@Example.com");
        host.click(R.id.video_participant_btnDone);
        host.current(WaitingRoomActivity.class);
        assertEquals("Walter Doe", guest(0).get("name").getAsString());
        host.advance(2000);
        host.current(WaitingRoomActivity.class);

        // Jane's app puts her in the video: the guest's next look finds the visit started and joins her room.
        member("PUT", "/restws/mem/entities/vidyoEngagement/" + visit + "/memberConnected/", null);
        host.advance(30000);
        host.current(VideoConsoleActivity.class);
        assertTrue(ShadowMyApplication.isConferenceActive());
        assertTrue(guest(0).has("connectedAt"));
        assertTrue(host.shows("10 minutes left"));

        // The provider comes and, ending the visit, leaves: with fewer than three in the room the guest is muted.
        provider.joinVideo(visit);
        host.settle();
        MyApplication app = (MyApplication) host.app;
        assertFalse(app.IsMicrophoneMuted());
        provider.end(visit);
        host.settle();
        assertTrue(app.IsMicrophoneMuted() && app.IsSpeakerMuted() && app.IsCameraMuted());
        assertTrue(host.shows("The video was disconnected. Waiting for the others to come back…"));
        host.advance(30000);
        host.current(VideoConferenceEndedActivity.class);
        assertTrue(host.shows("The video visit has ended."));
        assertFalse(ShadowMyApplication.isConferenceActive());
        host.click(R.id.btn_ended_ok);
        host.advance(5000);
        host.current(TutorialActivity.class);

        // The link again: the visit is over, the form closed, OK goes to the app's start.
        open(invitation);
        assertTrue(host.shows("This video visit has ended."));
        assertFalse(host.find(R.id.editTextName).isEnabled());
        host.click(R.id.video_participant_btnDone);
        host.advance(5000);
        host.current(TutorialActivity.class);
    }

    @Test
    public void guestWhoLeftNoLongerCountsSoTheOtherIsMutedWhenOnlyTheMemberStays() throws Exception {
        // Grandma takes part with Jane and the provider, then leaves.
        invite("grandma@example.com", "grandpa@example.com");
        member("PUT", "/restws/mem/entities/vidyoEngagement/" + visit + "/memberConnected/", null);
        provider.joinVideo(visit);
        join(0, "Wilma Doe", "grandma@example.com");
        host.click(R.id.button_exit);
        host.clickText("Leave");
        host.current(VideoConferenceEndedActivity.class);
        host.click(R.id.btn_ended_ok);

        // Grandpa, with Jane and the provider; once the provider leaves, Jane alone is with him.
        join(1, "Walter Doe", "grandpa@example.com");
        MyApplication app = (MyApplication) host.app;
        assertFalse(app.IsMicrophoneMuted());
        provider.end(visit);
        host.settle();
        assertTrue(app.IsMicrophoneMuted());
        assertTrue(host.shows("The video was disconnected. Waiting for the others to come back…"));
    }

    /** The guest of this invitation opens its link, gives a name and the address, and is put in the visit's video. */
    private void join(int invitation, String name, String email) {
        open(guest(invitation).getAsJsonObject("id").get("encryptedId").getAsString());
        host.type(R.id.editTextName, name);
        host.type(R.id.editTextEmailAddress, email);
        host.click(R.id.video_participant_btnDone);
        host.advance(30000);
        host.current(VideoConsoleActivity.class);
    }

    @Test
    public void unknownInvitationGoesToTheAppsStart() {
        open("enc-invite-unknown");
        host.advance(5000);
        host.current(TutorialActivity.class);
        assertTrue(host.backend.log.contains("GET /restws/api/videoParticipant/enc-invite-unknown"));
    }

    /** The invitation link opened on the guest's device, after the splash's wait. */
    private void open(String invitation) {
        host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://member.example.com/video?videoInviteId=" + invitation),
                host.app, StartActivity.class));
        host.advance(5000);
    }

    private String error(int id) {
        return String.valueOf(((TextView) host.find(id)).getError());
    }

    /**
     * Jane's video visit with Ann Lee, made by her app on her own device with the requests it sends: the guests'
     * addresses given at the start, the cost checked, free with a coupon, started; then the provider admits her.
     * The first guest's invitation id, as the link names it.
     */
    private String invite(String... emails) throws Exception {
        JsonObject data = host.backend.data;
        JsonObject auth = request("POST", "/restws/anon/entities/auth", data.get("anonUser").getAsString() + ":"
                + data.get("anonPassword").getAsString(), "username=jane.doe&password=Sunny-Day-42");
        jane = auth.get("accountKey").getAsString() + ":" + auth.get("deviceToken").getAsString();
        visit = member("POST", "/restws/mem/entities/vidyoEngagement/", "providerId=enc-prov-ann")
                .getAsJsonObject("engagementId").get("encryptedId").getAsString();
        host.advance(5000);
        member("GET", "/restws/mem/entities/engagement/" + visit + "/ediCheck", null);
        member("PUT", "/restws/mem/entities/engagement/" + visit + "/applyAndroidCoupon", "couponCode=FREEVISIT");
        member("PUT", "/restws/mem/entities/vidyoEngagement/" + visit + "/startEngagement", "inviteEmails=" + String.join("&inviteEmails=", emails));
        provider.admit(visit);
        return guest(0).getAsJsonObject("id").get("encryptedId").getAsString();
    }

    /** An invitation of Jane's visit (by its place), in the stand-in's state. */
    private JsonObject guest(int index) {
        for (JsonElement element : host.backend.data.getAsJsonArray("engagements")) {
            if (element.getAsJsonObject().getAsJsonObject("id").get("encryptedId").getAsString().equals(visit)) {
                return element.getAsJsonObject().getAsJsonArray("invitations").get(index).getAsJsonObject();
            }
        }
        throw new AssertionError("no visit " + visit);
    }

    private JsonObject member(String verb, String path, String form) throws Exception {
        return request(verb, path, jane, form);
    }

    /** A request as the member's app sends it (Basic credentials, a form body); the JSON answer, or null when empty. */
    private JsonObject request(String verb, String path, String credentials, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(host.backend.baseUrl() + path).openConnection();
        connection.setRequestMethod(verb);
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        if (!"GET".equals(verb)) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write((form == null ? "dummyKey=dummyValue" : form).getBytes(StandardCharsets.UTF_8));
            }
        }
        assertTrue(path + " answered " + connection.getResponseCode(), connection.getResponseCode() < 300);
        if (connection.getResponseCode() == 204 || connection.getContentLength() == 0) {
            return null;
        }
        try (InputStreamReader body = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(body).getAsJsonObject();
        }
    }
}
