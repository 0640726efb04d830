/*
 * Drives a member's visit against the backend data: the waiting room, suggested and provider-made
 * transfers, the video console, the wrap-up with ratings, feedback and sharing, and the phone
 * visit. The helpers chain. toWaitingRoom logs in, runs intake for a provider and calls pay;
 * toVideo adds the provider's admit; inVideo adds the provider joining. Each returns the visit's
 * encryptedId. Tests then act as the provider through VisitRoomApi, poll, settle or advance the
 * host before checking the screen, and read the stored engagement with visit() to see what the app
 * wrote. record() edits a provider's stored fields, such as online, between steps.
 */
package com.taldavo.android.member;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.taldavo.android.member.activity.engagement.EndConversationActivity;
import com.taldavo.android.member.activity.engagement.IvrDeclinedActivity;
import com.taldavo.android.member.activity.engagement.PaymentInfoActivity;
import com.taldavo.android.member.activity.engagement.PhoneConnectionCompleteActivity;
import com.taldavo.android.member.activity.engagement.ProviderTransferredActivity;
import com.taldavo.android.member.activity.engagement.StartVisitActivity;
import com.taldavo.android.member.activity.engagement.VideoConsoleActivity;
import com.taldavo.android.member.activity.engagement.VisitEndedActivity;
import com.taldavo.android.member.activity.engagement.WaitingRoomActivity;
import com.taldavo.android.member.activity.engagement.WrapUpActivity;
import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;
import com.taldavo.android.member.application.MyApplication;
import com.taldavo.android.member.backend.VisitRoomApi;
import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.host.Host;
import com.taldavo.android.member.host.ShadowMyApplication;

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

/** The visit itself, from the waiting room through the video visit to the wrap-up; the phone visit. */
@RunWith(RobolectricTestRunner.class)
public class VisitRoomTest {

    /**
     * Provider record ids in the backend data. Each constant name matches the name the screens
     * show for that id.
     */
    private static final String ANN_LEE = "prov-ann";
    private static final String LENA_ORTIZ = "prov-visit-3";
    private static final String FAY_MORENO = "prov-fay";

    private Host host;
    /**
     * Acts for the provider; it is built in setUp on this test's backend so it sees the same
     * visits the app makes.
     */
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

    @Test
    public void waitingRoomShowsThePlaceInLineAndTheAssistantsChatAndCancelsOnTheSecondTap() throws Exception {
        String visit = toWaitingRoom(ANN_LEE);
        // An engagement from another account, already STARTED with the same provider and startedAt
        // 0, is added so the app counts one patient ahead.
        JsonObject ahead = new JsonObject();
        ahead.add("id", host.backend.newIdentity("eng"));
        ahead.addProperty("accountKey", "acct-sam");
        ahead.addProperty("providerId", ANN_LEE);
        ahead.addProperty("status", "STARTED");
        ahead.addProperty("startedAt", 0);
        host.backend.data.getAsJsonArray("engagements").add(ahead);
        host.poll();
        assertShows("There is 1 patient ahead of you to see Ann Lee, Primary care.\nThank you for your patience.");

        // The patient ahead gives up.
        ahead.addProperty("status", "ENDED");
        // With the other engagement ENDED, no one is ahead, so the message turns to contacting the
        // provider.
        host.poll();
        assertShows("Contacting Ann Lee, Primary care. Your visit will begin as soon as the provider is ready.");
        // Once the provider side adds the visit to its waiting room, the message changes again.
        provider.addToWaitingRoom(visit);
        host.poll();
        assertShows("Your provider will be with you shortly.");
        provider.assistantSays(visit, "Kim Wu", "Hi Jane, Dr. Lee will see you in a few minutes.");
        host.poll();
        assertShows("Kim Wu has joined the conversation.\nKim Wu\nHi Jane, Dr. Lee will see you in a few minutes.");
        // "<3" checks that the text reaches both the chat view and the stored chat exactly as
        // typed.
        host.type(R.id.chat_message_input, "Thanks <3");
        host.click(R.id.chat_send_btn);
        assertShows("Kim Wu\nHi Jane, Dr. Lee will see you in a few minutes.\nYou\nThanks <3");
        JsonArray chat = visit(visit).getAsJsonArray("chat");
        // The member's message must be the last chat entry stored on the visit.
        assertEquals("Thanks <3", chat.get(chat.size() - 1).getAsJsonObject().get("message").getAsString());
        // Back does not leave the waiting room: Cancel does.
        host.back();
        host.current(WaitingRoomActivity.class);

        // The first Cancel only arms it and the visit stays STARTED. The second tap ends the visit
        // with MEMBER_CANCEL and returns to the practice list.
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
        host.poll();
        assertShows("Dr. Lena Ortiz can see you sooner than Dr. Ann Lee. Do you want to see Dr. Lena Ortiz instead?\nLena Ortiz\nPrimary care");
        // getRating returns a float; a delta of 0 requires exactly 4.
        assertEquals(4, ((RatingBar) host.find(R.id.provider_transfer_ratingBar)).getRating(), 0);
        host.click(R.id.provider_transfer_decline);
        // Declining is stored on the visit, and the next poll must raise no dialog, so the
        // declined suggestion is not shown again.
        assertTrue(visit(visit).get("transferDeclined").getAsBoolean());
        host.poll();
        assertNull(host.dialog());

        // The provider suggested is offline when the member accepts, and no one else can come: not offered again.
        host.record("providers", LENA_ORTIZ).addProperty("online", false);
        provider.suggestTransfer(visit, "prov-visit-2", true);
        host.poll();
        host.click(R.id.provider_transfer_accept);
        assertShows("Dr. Omar Haddad is no longer available.");
        host.clickText("OK");
        host.poll();
        assertNull(host.dialog());
        // Back online, LENA_ORTIZ is offered in the same notice the next time the suggested
        // provider turns out unavailable.
        host.record("providers", LENA_ORTIZ).addProperty("online", true);

        // The provider suggested is offline when the member accepts: another is offered.
        provider.suggestTransfer(visit, "prov-visit-2", true);
        host.poll();
        host.click(R.id.provider_transfer_accept);
        assertShows("Dr. Omar Haddad is no longer available.\nDr. Lena Ortiz can see you sooner than Dr. Ann Lee. Do you want to see Dr. Lena Ortiz instead?");
        host.click(R.id.provider_transfer_accept);
        host.current(ProviderTransferredActivity.class);
        assertShows("You are being transferred to Dr. Lena Ortiz, Primary care.");
        // advance(4000) passes the transfer screen's wait before the waiting room is checked.
        host.advance(4000);
        host.current(WaitingRoomActivity.class);
        // The old visit ends as MEMBER_CANCEL and points to the new one through transferredTo. The
        // new one must be STARTED with the coupon and copy the shareHealthSummary and
        // otherProvidersAvailable values.
        assertEquals("MEMBER_CANCEL", visit(visit).get("endReason").getAsString());
        JsonObject moved = visit(visit(visit).get("transferredTo").getAsString());
        assertEquals(LENA_ORTIZ, moved.get("providerId").getAsString());
        assertEquals("STARTED", moved.get("status").getAsString());
        assertEquals("FREEVISIT", moved.get("couponCode").getAsString());
        assertEquals(visit(visit).get("shareHealthSummary"), moved.get("shareHealthSummary"));
        assertEquals(visit(visit).get("otherProvidersAvailable"), moved.get("otherProvidersAvailable"));
    }

    @Test
    public void quickTransferThatCostsMoreWithTheCouponIsNotStartedAtTheNewCost() throws Exception {
        // Jane stops waiting for her plan's check: Ann Lee's full price less the $5 coupon, by card. Lena Ortiz's is higher.
        host.logIn();
        intake(ANN_LEE);
        host.click(R.id.btnEdiCheckCancel);
        host.advance(10000);
        // SAVE5 leaves a cost, so pay fills in the card form.
        String visit = pay("SAVE5");
        // The provider declines and moves the visit to the pricier provider; the poll and
        // advance(4000) let the transfer run.
        provider.declineAndTransfer(visit, LENA_ORTIZ, true);
        host.poll();
        host.advance(4000);
        // With the coupon again it costs more than the visit it came from: not started at that cost, the intake starts again.
        host.current(StartVisitActivity.class);
        // The new visit was created but then ended as MEMBER_CANCEL instead of being started.
        assertEquals("MEMBER_CANCEL", visit(visit(visit).get("transferredTo").getAsString()).get("endReason").getAsString());
    }

    @Test
    public void videoVisitJoinsTheProviderWithItsControlsGuestsAndExtensionUntilTheMemberEndsIt() throws Exception {
        // Paid: the plan's copay, by card.
        String visit = toVideo(null);
        assertShows("Waiting for Ann Lee to join the video…");
        // Signed in to the portal and joined to the member's room: muted until the provider comes.
        assertTrue(ShadowMyApplication.isConferenceActive());
        assertTrue(visit(visit).has("memberConnectedAt"));
        MyApplication app = (MyApplication) host.app;
        // Microphone and camera are both muted before the provider joins. After joinVideo and
        // settle, both must be unmuted.
        assertTrue(app.IsMicrophoneMuted() && app.IsCameraMuted());
        provider.joinVideo(visit);
        host.settle();
        assertFalse(app.IsMicrophoneMuted() || app.IsCameraMuted());
        // Each toggle flips its state and icon. Three taps mute microphone, speaker and camera. A
        // second microphone tap restores its default icon, and the dock icon stays at default.
        host.click(R.id.button_toggle_mic);
        host.click(R.id.button_toggle_speaker);
        host.click(R.id.button_toggle_camera);
        assertEquals(R.drawable.ic_engagement_mic_muted, image(R.id.button_toggle_mic));
        assertEquals(R.drawable.ic_engagement_speakers_muted, image(R.id.button_toggle_speaker));
        assertEquals(R.drawable.ic_engagement_camera_muted, image(R.id.button_toggle_camera));
        assertTrue(app.IsMicrophoneMuted() && app.IsSpeakerMuted() && app.IsCameraMuted());
        host.click(R.id.button_toggle_mic);
        assertEquals(R.drawable.ic_engagement_mic_default, image(R.id.button_toggle_mic));
        assertEquals(R.drawable.ic_engagement_dock_default, image(R.id.button_toggle_dock));

        // The connection gets worse: the alarm shows and explains itself.
        ShadowMyApplication.setAlarms(2, 0, 1);
        host.poll();
        // Ten minutes are left before any extension; accepting 5 more below must raise this to 15.
        assertShows("10 minutes left");
        assertEquals(R.drawable.ic_alarm_red, image(R.id.video_alarm));
        host.click(R.id.video_alarm);
        assertShows("Your network connection is too slow for video. Move closer to your Wi-Fi router or switch networks.\n"
                + "Some video data is being lost. The picture may freeze for a moment.");
        host.click(R.id.ok_button);

        // Guests: an address is checked, two can come.
        host.click(R.id.button_invite_guest);
        // "grandpa" is rejected, so the field shows an error and no invitation is stored for it.
        host.type(R.id.invite_guest_dialog_email, "grandpa");
        host.click(R.id.invite_guest_dialog_invite_btn);
        assertEquals("Please enter a valid email address.", String.valueOf(((TextView) host.find(R.id.invite_guest_dialog_email)).getError()));
        host.type(R.id.invite_guest_dialog_email, "Grandpa@Example.com");
        host.click(R.id.invite_guest_dialog_invite_btn);
        host.click(R.id.button_invite_guest);
        host.type(R.id.invite_guest_dialog_email, "nurse@example.com");
        host.click(R.id.invite_guest_dialog_invite_btn);
        assertEquals("grandpa@example.com", visit(visit).getAsJsonArray("invitations").get(0).getAsJsonObject().get("email").getAsString());
        // A third invite is refused with the limit message, and the visit keeps exactly 2
        // invitations.
        host.click(R.id.button_invite_guest);
        assertShows("You can invite at most 2 guests.");
        host.clickText("OK");
        assertEquals(2, visit(visit).getAsJsonArray("invitations").size());

        // The provider offers five more minutes.
        provider.offerExtension(visit, 15, 5);
        host.poll();
        assertShows("Ann Lee offers to extend your visit by 5 minutes for $15.00. Do you want to extend the visit?");
        host.clickText("Yes");
        assertTrue(visit(visit).getAsJsonObject("extension").get("accepted").getAsBoolean());
        host.poll();
        assertShows("15 minutes left");

        // The summary names a provider to see next, which later turns the wrap-up's Done into that
        // provider's intake instead of sharing.
        provider.writeSummary(visit, new Gson().fromJson("{transferToProviderId: '" + LENA_ORTIZ + "'}", JsonObject.class));
        // Ending asks first. The visit then ends as MEMBER_END, with isEndRequested kept as the
        // string "true" in videoMetrics.
        host.click(R.id.button_end);
        assertShows("Do you want to end this visit?");
        host.clickText("End visit");
        host.current(WrapUpActivity.class);
        assertEquals("MEMBER_END", visit(visit).get("endReason").getAsString());
        assertEquals("true", visit(visit).getAsJsonObject("videoMetrics").get("isEndRequested").getAsString());

        // The provider named who to see next: rated 3, no sharing is offered, the next visit's intake starts.
        ((RatingBar) host.find(R.id.consumer_ratingbar_engagement)).setRating(3);
        ((RatingBar) host.find(R.id.consumer_ratingbar_provider)).setRating(3);
        // Both ratings are 3, below the 4 that leads to the share dialog in the provider-ends
        // test, and the wrap-up names the next provider.
        host.settle();
        assertShows("Lena Ortiz (Primary care) will see you next. Tap Continue to start that visit.");
        // $25.00 is the plan's copay paid by card, since toVideo was given no coupon.
        assertShows("Your cost for this visit: $25.00");
        host.choose(R.id.wrapup_consumer_feedback_view_filter, "From a friend");
        host.click(R.id.btn_wrapup_done);
        // The next intake's intent carries the named provider and, as transferFromEngagementId,
        // the ended visit's id.
        Intent next = host.current(StartVisitActivity.class).getIntent();
        assertEquals("Dr. Lena Ortiz", ((Provider) next.getParcelableExtra("provider")).getFullName());
        assertEquals(visit, ((Identity) next.getParcelableExtra("transferFromEngagementId")).getEncryptedId());
    }

    private int image(int id) {
        // getCreatedFromResId gives the resource the drawable was made from, so icons are compared
        // by resource id rather than by pixels.
        return shadowOf(((ImageView) host.find(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void providerEndsTheVisitAndTheWrapUpKeepsRatingsFeedbackAndEmailsBeforeTheAppIsShared() throws Exception {
        String visit = inVideo();
        // The notes are HTML and the diagnosis ends with a space. The summary checked below shows
        // plain text and the diagnosis without that space.
        provider.writeSummary(visit, new Gson().fromJson("{providerNotes: '<p>Rest and drink <b>fluids</b>.</p>', diagnoses: [{desc: 'Common cold '}],"
                + " prescriptions: [{desc: 'Ibuprofen 200 mg tablet', instructions: '1 tablet every 6 hours'}], followUps: [{type: 'conv', desc: 'See me again in a week'}]}", JsonObject.class));
        provider.end(visit);
        host.poll();
        host.current(EndConversationActivity.class);
        assertShows("Ann Lee has ended the visit.");
        host.click(R.id.btn_continue);

        // Both ratings are required: the dialog sends itself once both are given.
        assertShows("Rate your visit\nHow would you rate your provider?\nHow would you rate this visit?");
        // OK stays hidden. After one rating nothing is stored; after both, the ratings are stored
        // as provider 5 and engagement 4.
        assertFalse(host.find(R.id.consumer_ratings_button_ok).isShown());
        ((RatingBar) host.find(R.id.consumer_ratingbar_engagement)).setRating(4);
        host.settle();
        assertFalse(visit(visit).has("ratings"));
        ((RatingBar) host.find(R.id.consumer_ratingbar_provider)).setRating(5);
        host.settle();
        assertEquals("{\"provider\":5,\"engagement\":4}", visit(visit).get("ratings").toString());
        assertShows("Here is the summary of your visit with Ann Lee (Primary care). \nPrescriptions\nIbuprofen 200 mg tablet, 1 tablet every 6 hours"
                + "\nNotes from your provider\nRest and drink fluids.");
        assertShows("Diagnoses\nCommon cold\nFollow-up\nSee me again in a week");

        // The feedback question must be answered, and an address added is checked when the field is left (the rows' fields share an id).
        host.click(R.id.btn_wrapup_done);
        // Done without an answer shows the question's error and sends nothing.
        assertShows("How did you hear about us?\nChoose an answer\nPlease answer the question before you continue.");
        host.clickText("Add another email");
        ListView emails = (ListView) host.find(R.id.wrapup_email_list);
        // Row 1 is the row just added. Its field is looked up inside the row because every row's
        // field has the same id.
        EditText address = (EditText) emails.getChildAt(1).findViewById(R.id.wrapup_email_item_input);
        address.requestFocus();
        // The address is checked when focus leaves. "pcp@clinic" is rejected, and Done then stores
        // no feedback.
        address.setText("pcp@clinic");
        address.clearFocus();
        host.choose(R.id.wrapup_consumer_feedback_view_filter, "From my employer");
        host.click(R.id.btn_wrapup_done);
        assertEquals("Please enter a valid email address.", String.valueOf(address.getError()));
        assertFalse(visit(visit).has("feedback"));
        address.requestFocus();
        address.setText("Dr.Kim@Clinic.example.com");
        address.clearFocus();
        // Row 0's check box is clicked before Done. Both addresses are then stored lowercased,
        // with row 0's first.
        emails.getChildAt(0).findViewById(R.id.wrapup_email_item_check).performClick();
        host.click(R.id.btn_wrapup_done);
        assertEquals("From my employer", visit(visit).getAsJsonObject("feedback").get("answer").getAsString());
        assertEquals("[\"jane.doe@example.com\",\"dr.kim@clinic.example.com\"]", visit(visit).get("reportEmails").toString());

        // A visit rated 4 or better: the app may be rated or shared.
        assertShows("Do you like TaldaVo? Tell others about it.\nRate the app\nShare on Facebook\nShare on Twitter\nClose");
        host.click(R.id.fragment_social_dialog_twitter);
        // The tweet intent is wrapped; the text is read from the inner intent kept in
        // EXTRA_INTENT.
        Intent tweet = host.outside.get(host.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I just saw a doctor by video with TaldaVo. https://taldavo.example.com/share", tweet.getStringExtra(Intent.EXTRA_TEXT));
        host.click(R.id.fragment_social_dialog_rate);
        // Rating the app opens the store page for the app's package.
        assertEquals("market://details?id=com.taldavo.android.member.amwell", host.outside.get(host.outside.size() - 1).getDataString());
        // After the store and back, the app lands on the practice list.
        host.leaveAndReturn();
        host.current(ShowPracticeProvidersActivity.class);
    }

    @Test
    public void videoWithoutTheProviderOffersToCancelAfterHalfAMinuteAndTheFailureIsReported() throws Exception {
        String visit = toVideo("FREEVISIT");
        // At 20000 ms the cancel offer is not shown; by 30000 ms it is, so the threshold lies
        // between the two.
        host.advance(20000);
        assertFalse(host.shows("Cancel this visit"));
        host.advance(10000);
        assertShows("Ann Lee could not connect to the video.\nThe video could not connect.\nCancel this visit");
        host.click(R.id.engagement_cancel_text);
        assertShows("Do you want to cancel this visit?");
        // No keeps the console. Yes ends the visit, with "provider not connected" kept both as the
        // visit's failure reason and in videoMetrics.
        host.clickText("No");
        host.current(VideoConsoleActivity.class);
        host.click(R.id.engagement_cancel_text);
        host.clickText("Yes");
        host.current(ShowPracticeProvidersActivity.class);
        assertEquals("provider not connected", visit(visit).get("failureReason").getAsString());
        assertEquals("MEMBER_DISCONNECT_POST_THRESHOLD", visit(visit).get("endReason").getAsString());
        assertEquals("provider not connected", visit(visit).getAsJsonObject("videoMetrics").get("videoFailureReason").getAsString());
    }

    @Test
    public void refreshVideoLeavesTheRoomAndJoinsItAgain() throws Exception {
        String visit = inVideo();
        host.click(R.id.button_refresh_video);
        // Exactly two join requests are logged: one from entering the room and one from the
        // refresh, which also sets manualRetryCount to "1".
        assertEquals(2, host.backend.log.stream().filter("POST /vidyo/joinConference"::equals).count());
        assertTrue(ShadowMyApplication.isConferenceActive());
        assertShows("Refresh video");
        assertEquals("1", visit(visit).getAsJsonObject("videoMetrics").get("manualRetryCount").getAsString());
    }

    @Test
    public void quickTransferNotStartedForADeclinedCardStartsTheNewVisitAfterARotation() throws Exception {
        // Jane pays by card; Ben Ortiz costs what Ann Lee does. Her card is declined when the new visit starts.
        String visit = toWaitingRoom(ANN_LEE, null);
        JsonObject billing = host.backend.accountByKey("acct-jane").getAsJsonObject("billing");
        billing.addProperty("declined", true);
        provider.declineAndTransfer(visit, "prov-ben", true);
        host.poll();
        host.advance(4000);
        host.current(ProviderTransferredActivity.class);
        String moved = visit(visit).get("transferredTo").getAsString();
        // While the card is declined, the new visit stays CREATED.
        assertEquals("CREATED", visit(moved).get("status").getAsString());
        // The bank clears the card, and the screen turns: the new visit is started, not the one it came from.
        billing.addProperty("declined", false);
        // recreate rebuilds the activity as a rotation does. With the card cleared, the new visit,
        // not the old one, reaches STARTED.
        host.recreate();
        host.advance(4000);
        host.current(WaitingRoomActivity.class);
        assertEquals("STARTED", visit(moved).get("status").getAsString());
    }

    @Test
    public void declinedPaidVisitEndsWithTheProvidersNoteAndNoCharge() throws Exception {
        String visit = toWaitingRoom(ANN_LEE, null);
        host.poll();
        // A paid visit shows the charge notice in the waiting room.
        assertShows("The fee for this visit is charged once the visit starts.");
        // The provider declines with a note. The app ends on VisitEndedActivity, showing the note
        // and that nothing was charged.
        provider.decline(visit, "Please see your own doctor for this.");
        host.poll();
        host.current(VisitEndedActivity.class);
        assertShows("Ann Lee could not take your visit.\nNote from Ann Lee: Please see your own doctor for this.\nYou have not been charged for this visit.");
        host.clickText("Find another provider");
        host.current(ShowPracticeProvidersActivity.class);
    }

    @Test
    public void providerDeclinesAndTransfersAndTheIntakeStartsAgainForTheNewProvider() throws Exception {
        String visit = toWaitingRoom(ANN_LEE);
        provider.declineAndTransfer(visit, LENA_ORTIZ, false);
        host.poll();
        host.current(ProviderTransferredActivity.class);
        assertShows("You are being transferred to Dr. Lena Ortiz, Primary care.");
        host.advance(4000);
        // After the transfer screen, the intake starts again with the new provider and the old
        // visit's id in the intent.
        Intent next = host.current(StartVisitActivity.class).getIntent();
        assertEquals("Dr. Lena Ortiz", ((Provider) next.getParcelableExtra("provider")).getFullName());
        assertEquals(visit, ((Identity) next.getParcelableExtra("transferFromEngagementId")).getEncryptedId());
        // The new visit is linked to the one it came from.
        host.answerIntake();
        // answerIntake creates the new visit, and the two visits must link both ways through
        // transferFrom and transferredTo.
        assertEquals(visit, host.lastVisit().get("transferFrom").getAsString());
        assertEquals(host.lastVisit().getAsJsonObject("id").get("encryptedId"), visit(visit).get("transferredTo"));
    }

    @Test
    public void phoneVisitCallsTheMemberWithThePinUntilThePinFailsOnTheCall() throws Exception {
        host.logIn();
        // Fay Moreno takes visits by phone and can be reached now. Offline by the time the visit is made, it can't be;
        // back online, it is.
        talkNow(FAY_MORENO);
        // Taken offline after Talk now and before the intake ends, the provider can no longer take
        // the visit, which ends as unavailable.
        host.record("providers", FAY_MORENO).addProperty("online", false);
        phoneIntake();
        host.current(VisitEndedActivity.class);
        assertShows("Fay Moreno is no longer available. Please choose another provider.");
        host.clickText("Find another provider");
        host.record("providers", FAY_MORENO).addProperty("online", true);
        talkNow(FAY_MORENO);
        phoneIntake();

        host.current(PhoneConnectionCompleteActivity.class);
        // The PIN is the one the member's account keeps.
        String pin = host.backend.accountByKey("acct-jane").get("phonePin").getAsString();
        assertShows("We are calling you at (617) 555-0123.\nYour PIN is " + pin + "\nThe credit card you gave will be charged for this visit.");
        JsonObject visit = host.lastVisit();
        assertEquals("CALLING", visit.get("status").getAsString());
        // The callback is stored as digits, while the screen shows it formatted.
        assertEquals("6175550123", visit.get("callback").getAsString());
        // Priced as her details show it, with the answer to the feedback question.
        assertEquals(39.0, visit.get("cost").getAsDouble(), 0);
        assertEquals("From a friend", visit.getAsJsonObject("feedback").get("answer").getAsString());
        // The call screen stays after 10000 ms. Only after the PIN fails on the call does the next
        // advance lead to the declined screen.
        host.advance(10000);
        host.current(PhoneConnectionCompleteActivity.class);
        provider.phonePinNotVerified(visit.getAsJsonObject("id").get("encryptedId").getAsString());
        host.advance(10000);
        host.current(IvrDeclinedActivity.class);
        assertShows("Your phone visit with Fay Moreno was declined because the PIN could not be verified on the call.");
        host.click(R.id.ivr_declined_home_btn);
        host.current(ShowPracticeProvidersActivity.class);
    }

    /** From the app's start to the video visit Ann Lee admitted the member to (free with the coupon, paid when none). */
    private String toVideo(String coupon) throws Exception {
        String visit = toWaitingRoom(ANN_LEE, coupon);
        provider.admit(visit);
        host.poll();
        host.current(VideoConsoleActivity.class);
        return visit;
    }

    /** From the app's start to a video visit with Ann Lee in the room. */
    private String inVideo() throws Exception {
        String visit = toVideo("FREEVISIT");
        provider.joinVideo(visit);
        host.settle();
        return visit;
    }

    private JsonObject visit(String encryptedId) {
        // A linear search of the stored engagements by encryptedId. An unknown id fails the test
        // with an AssertionError instead of returning null.
        for (JsonElement visit : host.backend.data.getAsJsonArray("engagements")) {
            if (visit.getAsJsonObject().getAsJsonObject("id").get("encryptedId").getAsString().equals(encryptedId)) {
                return visit.getAsJsonObject();
            }
        }
        throw new AssertionError("no visit " + encryptedId);
    }

    private void assertShows(String text) {
        // host.describe() is the failure message, so a miss reports what the screen held.
        assertTrue(host.describe(), host.shows(text));
    }

    /** From the app's start, jane.doe's free visit with the provider, through intake and payment to the waiting room. */
    private String toWaitingRoom(String providerId) throws Exception {
        return toWaitingRoom(providerId, "FREEVISIT");
    }

    /** "Talk now" on the provider's details, reached from home as the member does: the practice, then the provider. */
    private void talkNow(String providerId) {
        JsonObject record = host.record("providers", providerId);
        host.clickText(host.record("practices", record.get("practice").getAsString()).get("name").getAsString());
        host.clickText(record.get("firstName").getAsString() + " " + record.get("lastName").getAsString());
        host.wifi(true);
        host.clickText("Talk now");
    }

    /** The phone visit's intake: the feedback question it asks must be answered; then as it comes. */
    private void phoneIntake() {
        // Continue without a feedback answer shows the field's error. The answer is then chosen,
        // and the later screens are passed as they come.
        host.click(R.id.get_started_ContinueBtn);
        assertShows("How did you hear about us?");
        host.click(R.id.your_visit_disclaimer_checkbox);
        host.click(R.id.your_visit_continue_btn);
        assertTrue(host.find(R.id.your_visit_consumer_feedback_error).isShown());
        host.choose(R.id.your_visit_consumer_feedback_view_filter, "From a friend");
        host.click(R.id.your_visit_continue_btn);
        host.clickText("No");
        host.click(R.id.medical_history_continue_btn);
        host.click(R.id.medications_continue_btn);
        host.click(R.id.vitals_continue_btn);
        host.click(R.id.review_insurance_btnContinue);
    }

    /** "Talk now" with the provider, through the intake as it comes (no pharmacy, nothing changed) to its end. */
    private void intake(String providerId) {
        talkNow(providerId);
        host.answerIntake();
    }

    /** The same with a coupon, or paid with a new card when none. */
    private String toWaitingRoom(String providerId, String coupon) throws Exception {
        host.logIn();
        intake(providerId);
        // advance(10000) lets the intake finish before pay expects the payment screen.
        host.advance(10000);
        return pay(coupon);
    }

    /** On the payment screen: the coupon, and a new card when there is still a cost; on to the waiting room. */
    private String pay(String coupon) {
        host.current(PaymentInfoActivity.class);
        // A null coupon skips the coupon step. The card form is filled only when its section
        // shows, that is, when a cost remains.
        if (coupon != null) {
            host.type(R.id.couponTextField, coupon);
            host.click(R.id.btnApplyCoupon);
        }
        if (host.find(R.id.ccInfoLayout).isShown()) {
            host.click(R.id.addCreditCard);
            host.type(R.id.creditCardNumber, "5555555555554444");
            host.select(R.id.ccMonthSpinner, "December");
            // The expiry year is two years after the current year, so the card is in the future
            // whenever the test runs.
            host.select(R.id.ccYearSpinner, String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 2));
            host.type(R.id.ccSecCode, "321");
            host.type(R.id.ccAddress1, "12 Elm Street");
            host.type(R.id.ccCity, "Boston");
            host.select(R.id.ccStateFilter, "Massachusetts");
            host.type(R.id.ccZipCode, "02110");
            host.click(R.id.btnContinue);
        }
        // With a card, Continue is tapped twice, once after the form and once here; without one,
        // only here.
        host.click(R.id.btnContinue);
        host.current(WaitingRoomActivity.class);
        // The visit just made is the last one stored, and its encryptedId is returned to the
        // callers.
        return host.lastVisit().getAsJsonObject("id").get("encryptedId").getAsString();
    }
}
