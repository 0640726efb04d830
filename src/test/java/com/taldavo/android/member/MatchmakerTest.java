/*
 * Covers Speed Pass, which copies a recent visit's information, and the matchmaker search for the
 * first available provider. Tests log in, start a search, and then alter the backend's account and
 * provider records between status polls. The app's polling is tracked by counting status requests
 * in the backend log. polled makes each step wait for exactly one more answered poll, so the order
 * is: change the data, then poll, then assert the screen.
 */
package com.taldavo.android.member;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.taldavo.android.member.activity.engagement.MatchmakerActivity;
import com.taldavo.android.member.activity.engagement.PaymentInfoActivity;
import com.taldavo.android.member.activity.engagement.WaitingRoomActivity;
import com.taldavo.android.member.activity.engagement.StartVisitActivity;
import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;
import com.taldavo.android.member.activity.providers.SpeedPassActivity;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Speed Pass from a recent visit, and the matchmaker finding the first available provider. */
@RunWith(RobolectricTestRunner.class)
public class MatchmakerTest {

    /**
     * The exact log line of one status poll; polls() counts only lines equal to it.
     */
    private static final String STATUS = "GET /restws/mem/commands/matchmakerCommand/matchmakerStatus";

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = Host.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private JsonObject sam() {
        return host.backend.accountByKey("acct-sam-swift");
    }

    private int polls() {
        int polls = 0;
        for (String request : host.backend.log) {
            polls += request.equals(STATUS) ? 1 : 0;
        }
        return polls;
    }

    /** Waits until this many status polls were answered. */
    private void polled(int count) {
        // Waits up to 15000 for the count, then settles the host. assertEquals then fails if a
        // further poll was answered meanwhile, so callers must ask for exactly the next count.
        host.waitFor(() -> polls() >= count, 15000);
        host.settle();
        assertEquals(count, polls());
    }

    /** Sam had a visit in the urgent care practice two days ago: first available offers Speed Pass. */
    private void firstAvailableWithSpeedPass() {
        host.logIn("sam.swift", "Quick-Pass-7");
        host.clickText("TaldaVo Urgent Care");
        host.click(R.id.practice_providers_get_started_btn);
        host.current(SpeedPassActivity.class);
    }

    private void searchWithTheCopiedInformation() {
        host.clickText("Copy my information");
        host.current(MatchmakerActivity.class);
        assertTrue(host.shows("Finding a provider for you"));
    }

    @Test
    public void speedPassCopiesTheRecentVisitOrLetsTheMemberStartAfresh() {
        host.logIn("sam.swift", "Quick-Pass-7");
        host.wifi(true);
        host.clickText("TaldaVo Urgent Care");
        host.clickText("Ann Lee");
        host.clickText("Talk now");
        host.current(SpeedPassActivity.class);
        assertTrue(host.shows("Welcome back, Sam!"));

        host.clickText("No thanks");
        StartVisitActivity visit = host.current(StartVisitActivity.class);
        // No thanks opens StartVisitActivity with speedPassOffered set to true and the chosen
        // provider passed as a Parcelable whose persistent id is prov-ann.
        assertTrue(visit.getIntent().getBooleanExtra("speedPassOffered", false));
        assertEquals("prov-ann", ((Provider) visit.getIntent().getParcelableExtra("provider")).getId().getPersistentId());
        host.back();

        host.clickText("Ann Lee");
        host.clickText("Talk now");
        host.clickText("Copy my information");
        // The copy's cost is checked with Sam's plan (Blue Valley Health, a $10 copay) as an intake's is.
        host.advance(10000);
        host.current(PaymentInfoActivity.class);
        assertTrue(host.shows("$10.00"));
        JsonObject copy = host.lastVisit();
        // The visit made by the copy points back to eng-sam-1 through copiedFrom and keeps the
        // provider chosen before.
        assertEquals("eng-sam-1", copy.getAsJsonObject("copiedFrom").get("persistentId").getAsString());
        assertEquals("prov-ann", copy.get("providerId").getAsString());
    }

    @Test
    public void matchmakerFindsTheFirstAvailableProviderAndContinuesWithTheVisit() {
        firstAvailableWithSpeedPass();
        searchWithTheCopiedInformation();
        // Starting the search stores a matchmakerRequest on the account before any poll is
        // answered.
        assertTrue(sam().has("matchmakerRequest"));
        polled(1);
        // The provider card shows no earlier than 4 s after the request.
        assertFalse(host.shows("Ann Lee is ready to see you."));
        host.advance(4000);
        assertTrue(host.shows("Ann Lee is ready to see you."));

        host.click(R.id.matchmaker_disclaimer_image);
        assertTrue(host.shows("TaldaVo Urgent Care Medical Group"));
        host.back();
        host.clickText("Continue");
        // Continue without the privacy checkbox is refused with this message.
        assertTrue(host.shows("Please confirm that you have read the Notice of Privacy Practices."));
        host.clickText("OK");
        host.click(R.id.matchmaker_disclaimer_checkbox);
        host.clickText("Continue");
        host.advance(10000);
        host.current(PaymentInfoActivity.class);
        assertEquals("prov-ann", host.lastVisit().get("providerId").getAsString());
        // Going on with the visit deletes the request from the account.
        assertFalse(sam().has("matchmakerRequest"));
    }

    @Test
    public void aSearchEndsWithTheVisitForTheProviderFoundSoTheNextSearchStarts() {
        host.logIn();
        host.wifi(true);
        host.clickText("TaldaVo Urgent Care");
        // The same search runs twice. The second one only finds the provider if the first request
        // ended when the member went on to the waiting room and then left it.
        for (int search = 1; search <= 2; search++) {
            host.click(R.id.practice_providers_get_started_btn);
            host.click(R.id.get_started_ContinueBtn);
            host.click(R.id.your_visit_continue_btn);
            host.clickText("No");
            host.click(R.id.medical_history_continue_btn);
            host.click(R.id.medications_continue_btn);
            host.click(R.id.vitals_continue_btn);
            host.current(MatchmakerActivity.class);
            host.advance(10000);
            // host.describe() is the failure message, so a failing run reports what the host
            // shows.
            assertTrue(host.describe(), host.shows("Ann Lee is ready to see you."));
            if (search == 1) {
                // The member goes on with Ann Lee to her waiting room, then gives up waiting.
                host.click(R.id.matchmaker_disclaimer_checkbox);
                host.clickText("Continue");
                host.click(R.id.review_insurance_btnContinue);
                host.advance(10000);
                host.type(R.id.couponTextField, "FREEVISIT");
                host.click(R.id.btnApplyCoupon);
                host.click(R.id.btnContinue);
                host.current(WaitingRoomActivity.class);
                // Cancel is clicked twice, and the member must end up home.
                host.click(R.id.button_cancel);
                host.click(R.id.button_cancel);
                host.current(ShowPracticeProvidersActivity.class);
            }
        }
    }

    @Test
    public void matchmakerSearchEndsWhenNoProviderIsLeftOrTheRequestIsGoneOrCancelled() {
        firstAvailableWithSpeedPass();
        // The practice's urgent care providers sign off: Dr. Lee (available) and Dr. Ortiz (busy).
        JsonObject ann = host.record("providers", "prov-ann");
        JsonObject ben = host.record("providers", "prov-ben");
        // With mobileAvailability set to JSON null for both providers, no provider is left to
        // match. The first poll ends the search and deletes the request.
        ann.add("mobileAvailability", JsonNull.INSTANCE);
        ben.add("mobileAvailability", JsonNull.INSTANCE);
        searchWithTheCopiedInformation();
        polled(1);
        assertTrue(host.shows("No provider is available to see you right now."));
        assertFalse(sam().has("matchmakerRequest"));

        // Dr. Ortiz is back but busy: the new request waits in line and polling goes on.
        ben.addProperty("mobileAvailability", "WEB_BUSY");
        host.clickText("Search again");
        polled(2);
        assertTrue(host.shows("Finding a provider for you") && sam().has("matchmakerRequest"));
        // The request ends on the server's side (its ticket expired): the next poll finds it gone.
        sam().remove("matchmakerRequest");
        polled(3);
        assertTrue(host.shows("Your request has expired"));
        host.clickText("Start a new search");
        // Starting a new search creates the request again before any poll.
        assertTrue(sam().has("matchmakerRequest"));

        host.clickText("Cancel request");
        assertTrue(host.shows("Do you want to stop looking for a provider?"));
        // The second Cancel request answers the confirmation dialog. The request is deleted and
        // the member returns home.
        host.clickText("Cancel request");
        host.current(ShowPracticeProvidersActivity.class);
        assertFalse(sam().has("matchmakerRequest"));
    }
}
