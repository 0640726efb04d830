/*
 * Checks that the app's analytics and marketing trackers receive the store's install referrer and
 * hear of the member's steps: launch and login, logout and a second login, the terms of use, an
 * invite link, a sent message, a first-available search, and a visit with its transfers. Each test
 * drives the app through a fresh Host and then reads what each tracker library kept: analytics
 * hits, Tune events, Fiksu uploads and AdWords reports. The static helpers take the Host as a
 * parameter so other tests can reuse them. hitNames turns each analytics hit into one comparable
 * string, and hit and assertHits build on it. toWaitingRoom and lastVisitId take a visit to the
 * waiting room and name it for the visit tests.
 */
package com.taldavo.android.member;

import android.content.Intent;
import android.net.Uri;

import com.taldavo.android.member.activity.StartActivity;
import com.taldavo.android.member.activity.engagement.EndConversationActivity;
import com.taldavo.android.member.activity.engagement.PaymentInfoActivity;
import com.taldavo.android.member.activity.engagement.ProviderTransferredActivity;
import com.taldavo.android.member.activity.engagement.VideoConsoleActivity;
import com.taldavo.android.member.activity.engagement.WaitingRoomActivity;
import com.taldavo.android.member.activity.engagement.MatchmakerActivity;
import com.taldavo.android.member.activity.messages.InboxActivity;
import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;
import com.taldavo.android.member.backend.VisitRoomApi;
import com.taldavo.android.member.host.Host;
import com.fiksu.asotracking.FiksuTrackingManager;
import com.fiksu.asotracking.InstallTracking;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.ads.conversiontracking.InstallReceiver;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.tune.Tune;
import com.tune.TuneEvent;
import com.tune.TuneEventItem;
import com.tune.TuneTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Tracking: the store's install referrer reaches each tracker, and the trackers hear of the member's steps (each kept by its service's stand-in). */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = Host.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private List<Map<String, String>> hits() {
        // Instance shortcuts bound to this test's host; the static forms take any Host.
        return hits(host);
    }

    private List<String> hitNames() {
        return hitNames(host);
    }

    /** The hits of the analytics tracker this run's app made. */
    static List<Map<String, String>> hits(Host host) {
        // The last tracker in the list is taken as this run's, so trackers made earlier are
        // skipped. An empty list makes get(-1) throw.
        List<Tracker> trackers = GoogleAnalytics.getInstance(host.app).getTrackers();
        return trackers.get(trackers.size() - 1).getHits();
    }

    /** Each hit as "screen name" or "event action/label". */
    static List<String> hitNames(Host host) {
        List<String> names = new ArrayList<>();
        for (Map<String, String> hit : hits(host)) {
            // The keys are analytics hit parameters: &t is the hit type, &ea and &el are the event
            // action and label, and &cd is the screen name. An event with action Share and label
            // Twitter becomes "Share/Twitter", and a screen hit becomes just its name. An event
            // without a label becomes "Login Complete/null".
            names.add("event".equals(hit.get("&t")) ? hit.get("&ea") + "/" + hit.get("&el") : hit.get("&cd"));
        }
        return names;
    }

    /** The Tune events this run's app measured, by name. */
    static Map<String, TuneEvent> tuneEvents() {
        Map<String, TuneEvent> events = new java.util.HashMap<>();
        for (TuneEvent event : Tune.getInstance().getEvents()) {
            // Keyed by name, so when a name repeats, the map keeps the last event with that name.
            events.put(event.getEventName(), event);
        }
        return events;
    }

    /** The Fiksu events uploaded since the given count. */
    static List<String> fiksuSince(int count) {
        List<String> events = FiksuTrackingManager.getEvents();
        // Callers record the list size before acting, and subList from that count leaves only
        // later uploads. A count larger than the current size throws.
        return events.subList(count, events.size());
    }

    private Map<String, String> hit(String name) {
        return hit(host, name);
    }

    /** The first hit of this name (see hitNames). */
    static Map<String, String> hit(Host host, String name) {
        // Checking first makes a missing name fail with the full name list in the message, instead
        // of indexOf returning -1 and get throwing an index error.
        assertTrue(name + " in " + hitNames(host), hitNames(host).contains(name));
        // indexOf finds the first match, so later hits with the same name are never returned.
        return hits(host).get(hitNames(host).indexOf(name));
    }

    private void assertHits(String... names) {
        for (String name : names) {
            // Only presence is checked; the order and the number of hits are not.
            assertTrue(name + " in " + hitNames(), hitNames().contains(name));
        }
    }

    @Test
    public void installReferrerReachesEachTrackersReceiver() {
        // nanoTime makes the referrer unique to this run, so a match cannot come from a referrer
        // broadcast by another test.
        String referrer = "utm_source=store&utm_campaign=spring-" + System.nanoTime();
        // A single broadcast of the store's install-referrer action must reach all four receivers
        // checked below.
        host.broadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        assertTrue(InstallTracking.getReferrers().contains(referrer));
        assertTrue(TuneTracker.getReferrers().contains(referrer));
        assertTrue(InstallReceiver.getReferrers().contains(referrer));
        assertTrue(CampaignTrackingReceiver.getReferrers().contains(referrer));
    }

    @Test
    public void launchScreensAndLoginReachEachTrackersService() {
        host.logIn();
        List<String> names = hitNames();
        // Screens and events are mixed in one list. "Login Complete/null" is an event sent without
        // a label.
        for (String name : new String[] {"Application/TaldaVo", "Login", "Login Complete/null", "Login Success/TaldaVo", "Platform/Android", "Practice List"}) {
            assertTrue(name + " in " + names, names.contains(name));
        }
        // The account's marketing id goes with the hits after the login.
        assertEquals("mkt-jane", hits().get(hits().size() - 1).get("&uid"));
        // Tune and Fiksu must receive the same marketing id as the analytics hits. A session count
        // above zero and debug mode show that Tune was started by the app.
        Tune tune = Tune.getInstance();
        assertTrue(tune.getSessionCount() > 0);
        assertEquals("mkt-jane", tune.getUserId());
        assertTrue(tune.isDebugMode());
        assertEquals("mkt-jane", FiksuTrackingManager.getClientId());
        // A launch conversion must be among the reports AdWords kept; only its presence is
        // checked.
        assertTrue(AdWordsConversionReporter.getReports().contains("0000000000/launch/0"));
    }

    @Test
    public void trackingGoesOnAfterLogOutAndAnotherMembersLogIn() {
        host.logIn();
        host.openDrawer();
        host.clickText("Log out");
        // Log out is tapped twice: the drawer item, then the confirming one.
        host.clickText("Log out");
        host.advance(5000);
        host.type(R.id.login_username, "john.roe");
        host.type(R.id.login_password, "Rainy-Day-17");
        host.click(R.id.login_btn);
        // Reaching the practice list proves the second login succeeded before the last hit's &uid
        // is read.
        host.current(ShowPracticeProvidersActivity.class);
        // The new member's hits reach the analytics tracker with the new member's marketing id.
        assertEquals("mkt-john", hits().get(hits().size() - 1).get("&uid"));
    }

    @Test
    public void termsOfUseAreTrackedWhenTheyFirstShow() {
        host.launchApp();
        host.click(R.id.tutorial_signup);
        // Opening the terms from the sign-up screen is the step that should add the Intake
        // Disclaimers screen hit.
        host.click(R.id.tell_us_about_yourself_image_TOU);
        assertHits("Intake Disclaimers");
    }

    @Test
    public void visitInviteLinkIsTrackedWithItsCampaign() {
        String link = "https://member.example.com/visit?engagementId=enc-eng-1&utm_source=invite-mail";
        // The link arrives as a VIEW intent aimed at StartActivity, as if a link were opened. Its
        // utm_source must come back as the campaign source, &cs, on at least one hit.
        host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(host.app, StartActivity.class));
        host.advance(5000);
        Tune tune = Tune.getInstance();
        // The invite event must be Tune's first event, and the whole link, query included, its
        // referral URL.
        assertEquals("mobile_telehealthinvite", tune.getEvents().get(0).getEventName());
        assertEquals(link, tune.getReferralUrl());
        boolean campaign = false;
        for (Map<String, String> hit : hits()) {
            // With |=, campaign stays true once any hit matches.
            campaign |= "invite-mail".equals(hit.get("&cs"));
        }
        assertTrue(campaign);
    }

    @Test
    public void sentMessageIsTrackedWithItsTopic() {
        host.logIn();
        host.openDrawer();
        host.clickText("Messages");
        host.clickText("Inbox");
        host.click(R.id.btn_create_message);
        host.choose(R.id.contact_spinner, "Dr. Raj Patel");
        host.choose(R.id.topictype_spinner, "Prescription question");
        host.type(R.id.subject, "Refill");
        host.click(R.id.btn_right);
        host.current(InboxActivity.class);

        // The sent message is tracked as a secure_message item whose second attribute is the topic
        // chosen in the spinner.
        TuneEvent sent = tuneEvents().get("mobile_messagesent");
        assertEquals("secure_message", sent.getEventItems().get(0).getItem());
        assertEquals("Prescription question", sent.getEventItems().get(0).getAttribute2());
    }

    @Test
    public void firstAvailableSearchIsTrackedFromStartToCancel() {
        host.logIn("sam.swift", "Quick-Pass-7");
        host.clickText("TaldaVo Urgent Care");
        // Speed Pass is offered: without it the practice's first available is asked for, with it the search starts at once.
        host.click(R.id.practice_providers_get_started_btn);
        // Declining the offer must add a search hit labelled with the practice name. Back then
        // returns to the button so the accepting path can be tried too.
        host.clickText("No thanks");
        assertHits("First Available Search/TaldaVo Urgent Care");
        host.back();
        host.click(R.id.practice_providers_get_started_btn);
        host.clickText("Copy my information");
        host.current(MatchmakerActivity.class);
        // The search runs on after the screen opens, so the test waits up to 15000 ms for the Most
        // Available hit before cancelling.
        host.waitFor(() -> hitNames().contains("First Available Search/Most Available"), 15000);
        host.clickText("Cancel request");
        // The second Cancel request confirms the first.
        host.clickText("Cancel request");

        assertHits("First Available Search/Search Time", "First Available Search/Cancelled");
        // &ev is the event value, a string: one provider was contacted before the cancel.
        assertEquals("1", hit("First Available Search/Provider Contacted Count").get("&ev"));
    }

    @Test
    public void visitIsTrackedFromItsStartThroughTheVideoRatingsAndWrapUpToTheShares() throws Exception {
        // Fiksu's upload count before the visit, so fiksuSince below sees only this visit's
        // uploads.
        int fiksu = FiksuTrackingManager.getEvents().size();
        String visit = toWaitingRoom();
        // Created: the visit's analytics data (a free visit), its revenue and specialty.
        assertHits("Visit Cost/Free");
        TuneEvent created = tuneEvents().get("mobile_adultvisit");
        TuneEventItem item = created.getEventItems().get(0);
        // Joining item, specialty, revenue and currency into one string compares all four in one
        // assert. The coupon makes the revenue 0.0 USD.
        assertEquals("video_visit Primary care 0.0 USD", item.getItem() + " " + item.getAttribute1() + " " + created.getRevenue() + " " + created.getCurrencyCode());
        // One purchase upload at creation; a second one with a different event code must follow
        // once the visit ends.
        assertTrue(fiksuSince(fiksu).contains("purchase EVENT2 0.0 USD"));

        // VisitRoomApi acts for the provider on the same backend. After each provider step, the
        // app is polled or settled before its screen is checked.
        VisitRoomApi provider = new VisitRoomApi(host.backend);
        provider.admit(visit);
        host.poll();
        host.current(VideoConsoleActivity.class);
        provider.joinVideo(visit);
        host.settle();
        assertHits("Visit Start/Adult");
        // The label of the second Visit Start hit holds the time, so it is matched by shape:
        // weekday, day, month and year, then anything.
        assertTrue(hitNames().toString(), hitNames().stream().anyMatch(name -> name.matches("Visit Start/\\w{3}, \\d+ \\w{3} \\d{4} .*")));

        provider.end(visit);
        host.poll();
        host.current(EndConversationActivity.class);
        assertHits("Visit End/PROVIDER_END");
        assertTrue(tuneEvents().containsKey("mobile_visitcomplete"));
        assertTrue(fiksuSince(fiksu).contains("purchase EVENT1 0.0 USD"));
        // Continue leads to the ratings. Setting both bars and settling must send the Provider
        // Rating and General Rating hits.
        host.click(R.id.btn_continue);
        ((android.widget.RatingBar) host.find(R.id.consumer_ratingbar_engagement)).setRating(4);
        ((android.widget.RatingBar) host.find(R.id.consumer_ratingbar_provider)).setRating(5);
        host.settle();
        assertHits("Provider Rating/5", "General Rating/4");

        // A feedback answer is picked so that Done moves on to the share dialog.
        host.select(R.id.wrapup_consumer_feedback_view_filter, "Online");
        host.click(R.id.btn_wrapup_done);
        host.click(R.id.fragment_social_dialog_twitter);
        assertHits("Share/Twitter");
        host.click(R.id.fragment_social_dialog_facebook);
        assertHits("Share/Facebook");
        // The SDK's share screen (its web dialog: no Facebook app on the device) with the wrap-up's link and text.
        android.os.Bundle share = host.current(com.facebook.FacebookActivity.class).getIntent()
                .getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params");
        // The link and description are joined with a space so that both are checked in one assert.
        assertEquals("https://taldavo.example.com/share I just saw a doctor by video with TaldaVo.", share.getString("link") + " " + share.getString("description"));
        // The share shows in the SDK's web dialog.
        assertTrue(host.dialog() instanceof com.facebook.internal.WebDialog);
    }

    @Test
    public void transfersSuggestedAcceptedAndAfterTheProvidersDeclineAreTracked() throws Exception {
        VisitRoomApi provider = new VisitRoomApi(host.backend);
        String visit = toWaitingRoom();
        // A suggestion declined by the member yields only Suggested. The provider's
        // decline-and-transfer yields Decline and Transfer/Accepted but still no Auto
        // Transfer/Accepted. Only accepting a later suggestion yields that.
        provider.suggestTransfer(visit, "prov-visit-3", true);
        host.poll();
        host.click(R.id.provider_transfer_decline);
        assertHits("Auto Transfer/Suggested");
        assertFalse(hitNames().contains("Auto Transfer/Accepted"));
        provider.declineAndTransfer(visit, "prov-visit-3", true);
        host.poll();
        host.current(ProviderTransferredActivity.class);
        assertHits("Decline and Transfer/Accepted");
        assertFalse(hitNames().contains("Auto Transfer/Accepted"));
        host.advance(4000);
        host.current(WaitingRoomActivity.class);
        // The transfer made a new visit, so the next suggestion goes to lastVisitId rather than to
        // the first visit.
        provider.suggestTransfer(lastVisitId(), "prov-ann", true);
        host.poll();
        host.click(R.id.provider_transfer_accept);
        host.current(ProviderTransferredActivity.class);
        assertHits("Auto Transfer/Accepted");
    }

    /** From the app's start, jane.doe's free visit with Ann Lee: talk now, the intake as it comes, the coupon, to the waiting room. */
    private String toWaitingRoom() {
        host.logIn();
        host.clickText("TaldaVo Urgent Care");
        host.clickText("Ann Lee");
        host.wifi(true);
        host.clickText("Talk now");
        host.answerIntake();
        host.advance(10000);
        host.current(PaymentInfoActivity.class);
        // The coupon makes the visit free, which the 0.0 USD checks rely on.
        host.type(R.id.couponTextField, "FREEVISIT");
        host.click(R.id.btnApplyCoupon);
        host.click(R.id.btnContinue);
        host.current(WaitingRoomActivity.class);
        // The visit just made is the last one stored, and its id is what the VisitRoomApi calls
        // take.
        return lastVisitId();
    }

    private String lastVisitId() {
        // The stored id is an object; its encryptedId string names the visit in provider calls.
        return host.lastVisit().getAsJsonObject("id").get("encryptedId").getAsString();
    }
}
