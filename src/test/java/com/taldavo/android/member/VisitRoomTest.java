package com.taldavo.android.member;

import android.widget.RatingBar;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.taldavo.android.member.activity.engagement.PaymentInfoActivity;
import com.taldavo.android.member.activity.engagement.ProviderTransferredActivity;
import com.taldavo.android.member.activity.engagement.StartVisitActivity;
import com.taldavo.android.member.activity.engagement.WaitingRoomActivity;
import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;
import com.taldavo.android.member.backend.VisitRoomApi;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Dependents;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** B-J16 to B-J29: the visit itself, from the waiting room through the video visit to the wrap-up; the phone visit. */
@RunWith(RobolectricTestRunner.class)
public class VisitRoomTest {

    private Host host;
    private VisitRoomApi provider;

    @Before
    public void setUp() throws Exception {
        host = Host.start();
        provider = new VisitRoomApi(host.backend);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private static final String ANN_LEE = "prov-visit-1";
    private static final String LENA_ORTIZ = "prov-visit-3";

    @Test
    public void waitingRoomShowsThePlaceInLineAndTheAssistantsChatAndCancelsOnTheSecondTap() throws Exception {
        String visit = toWaitingRoom(ANN_LEE);
        JsonObject ahead = new JsonObject();
        ahead.add("id", host.backend.newIdentity("eng"));
        ahead.addProperty("accountKey", "acct-sam");
        ahead.addProperty("providerId", ANN_LEE);
        ahead.addProperty("status", "STARTED");
        ahead.addProperty("startedAt", 0);
        host.backend.data.getAsJsonArray("engagements").add(ahead);
        poll();
        assertShows("There is 1 patient ahead of you to see Ann Lee, Primary care.\nThank you for your patience.");

        provider.admit(ahead.getAsJsonObject("id").get("encryptedId").getAsString());
        poll();
        assertShows("Contacting Ann Lee, Primary care. Your visit will begin as soon as the provider is ready.");
        provider.addToWaitingRoom(visit);
        poll();
        assertShows("Your provider will be with you shortly.");
        provider.assistantSays(visit, "Kim Wu", "Hi Jane, Dr. Lee will see you in a few minutes.");
        poll();
        assertShows("Kim Wu has joined the conversation.\nKim Wu\nHi Jane, Dr. Lee will see you in a few minutes.");
        host.type(R.id.chat_message_input, "Thanks <3");
        host.click(R.id.chat_send_btn);
        assertShows("Kim Wu\nHi Jane, Dr. Lee will see you in a few minutes.\nYou\nThanks <3");
        JsonArray chat = visit(visit).getAsJsonArray("chat");
        assertEquals("Thanks <3", chat.get(chat.size() - 1).getAsJsonObject().get("message").getAsString());

        host.click(R.id.button_cancel);
        assertShows("Tap again to cancel");
        assertEquals("STARTED", visit(visit).get("status").getAsString());
        host.click(R.id.button_cancel);
        host.current(ShowPracticeProvidersActivity.class);
        assertEquals("MEMBER_CANCEL", visit(visit).get("endReason").getAsString());
    }

    @Test
    public void suggestedTransferDeclinedIsNotOfferedAgainAndAcceptedMovesTheVisitToTheNewProvider() throws Exception {
        String visit = toWaitingRoom(ANN_LEE);
        provider.suggestTransfer(visit, LENA_ORTIZ, true);
        poll();
        assertShows("Dr. Lena Ortiz can see you sooner than Dr. Ann Lee. Do you want to see Dr. Lena Ortiz instead?\nLena Ortiz\nPrimary care");
        assertEquals(4, ((RatingBar) host.find(R.id.provider_transfer_ratingBar)).getRating(), 0);
        host.click(R.id.provider_transfer_decline);
        assertTrue(visit(visit).get("transferDeclined").getAsBoolean());
        poll();
        assertNull(host.dialog());

        // The provider suggested has gone offline by the time the member accepts: another is offered.
        provider.suggestTransfer(visit, "prov-visit-2", true);
        poll();
        host.click(R.id.provider_transfer_accept);
        assertShows("Dr. Omar Haddad is no longer available.\nDr. Lena Ortiz can see you sooner than Dr. Ann Lee. Do you want to see Dr. Lena Ortiz instead?");
        host.click(R.id.provider_transfer_accept);
        host.current(ProviderTransferredActivity.class);
        assertShows("You are being transferred to Dr. Lena Ortiz, Primary care.");
        host.advance(4000);
        host.current(WaitingRoomActivity.class);
        assertEquals("MEMBER_CANCEL", visit(visit).get("endReason").getAsString());
        JsonObject moved = visit(visit(visit).get("transferredTo").getAsString());
        assertEquals(LENA_ORTIZ, moved.get("providerId").getAsString());
        assertEquals("STARTED", moved.get("status").getAsString());
        assertEquals("FREEVISIT", moved.get("couponCode").getAsString());
    }

    /** Moves the clock on until the screen has polled the visit's status once more. */
    private void poll() {
        long polls = polls();
        host.advance(4000);
        for (int i = 0; i < 40 && polls() == polls; i++) {
            host.advance(250);
        }
    }

    private long polls() {
        return host.backend.log.stream().filter(request -> request.contains("ngagementStatus")).count();
    }

    private JsonObject visit(String encryptedId) {
        for (JsonElement visit : host.backend.data.getAsJsonArray("engagements")) {
            if (visit.getAsJsonObject().getAsJsonObject("id").get("encryptedId").getAsString().equals(encryptedId)) {
                return visit.getAsJsonObject();
            }
        }
        throw new AssertionError("no visit " + encryptedId);
    }

    private void assertShows(String text) {
        assertTrue(host.describe(), host.shows(text));
    }

    /** From the app's start, jane.doe's free visit with the provider, through intake and payment to the waiting room. */
    private String toWaitingRoom(String providerId) throws Exception {
        host.logIn();
        Provider chosen = new Gson().fromJson(record("providers", providerId), Provider.class);
        host.launch(StartVisitActivity.makeIntent(host.app, chosen, memberGet("/restws/mem/entities/dependents", Dependents.class), false, false));
        host.click(R.id.get_started_ContinueBtn);
        host.click(R.id.your_visit_disclaimer_checkbox);
        host.click(R.id.your_visit_continue_btn);
        host.clickText("No");
        host.click(R.id.medical_history_continue_btn);
        host.click(R.id.medications_continue_btn);
        host.click(R.id.vitals_continue_btn);
        host.click(R.id.review_insurance_btnContinue);
        host.advance(10000);
        host.current(PaymentInfoActivity.class);
        host.type(R.id.couponTextField, "FREEVISIT");
        host.click(R.id.btnApplyCoupon);
        host.click(R.id.btnContinue);
        host.current(WaitingRoomActivity.class);
        JsonArray visits = host.backend.data.getAsJsonArray("engagements");
        return visits.get(visits.size() - 1).getAsJsonObject().getAsJsonObject("id").get("encryptedId").getAsString();
    }

    /** A request with the logged-in member's credentials, as the app sends it. */
    private <T> T memberGet(String path, Class<T> type) throws Exception {
        MemberAppData data = MemberAppData.getInstance();
        HttpURLConnection connection = (HttpURLConnection) new URL(host.backend.baseUrl() + path).openConnection();
        String credentials = data.getAccountKey() + ":" + data.getDeviceToken();
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        try (Reader body = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(body, type);
        }
    }

    /** The stand-in's record with this persistent id in a top-level array. */
    private JsonObject record(String array, String persistentId) {
        for (JsonElement item : host.backend.data.getAsJsonArray(array)) {
            if (item.getAsJsonObject().getAsJsonObject("id").get("persistentId").getAsString().equals(persistentId)) {
                return item.getAsJsonObject();
            }
        }
        throw new AssertionError("no " + persistentId + " in " + array);
    }
}
