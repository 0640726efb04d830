package com.taldavo.android.member;

import android.content.Intent;
import android.net.Uri;

import com.taldavo.android.member.activity.StartActivity;
import com.taldavo.android.member.host.Host;
import com.fiksu.asotracking.FiksuTrackingManager;
import com.fiksu.asotracking.InstallTracking;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.ads.conversiontracking.InstallReceiver;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.tune.Tune;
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
import static org.junit.Assert.assertTrue;

/** C-T1, C-T2: the install referrer's fan-out and the trackers' events, each kept by its service's stand-in. */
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

    /** The hits of the analytics tracker this run's app made. */
    private List<Map<String, String>> hits() {
        List<Tracker> trackers = GoogleAnalytics.getInstance(host.app).getTrackers();
        return trackers.get(trackers.size() - 1).getHits();
    }

    /** Each hit as "screen name" or "event action/label". */
    private List<String> hitNames() {
        List<String> names = new ArrayList<>();
        for (Map<String, String> hit : hits()) {
            names.add("event".equals(hit.get("&t")) ? hit.get("&ea") + "/" + hit.get("&el") : hit.get("&cd"));
        }
        return names;
    }

    @Test
    public void installReferrerReachesEachTrackersReceiver() {
        String referrer = "utm_source=store&utm_campaign=spring-" + System.nanoTime();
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
        for (String name : new String[] {"Application/TaldaVo", "Login", "Login Complete/null", "Login Success/TaldaVo", "Platform/Android", "Practice List"}) {
            assertTrue(name + " in " + names, names.contains(name));
        }
        // The account's marketing id goes with the hits after the login.
        assertEquals("mkt-jane", hits().get(hits().size() - 1).get("&uid"));
        Tune tune = Tune.getInstance();
        assertTrue(tune.getSessionCount() > 0);
        assertEquals("mkt-jane", tune.getUserId());
        assertTrue(tune.isDebugMode());
        assertEquals("mkt-jane", FiksuTrackingManager.getClientId());
        assertTrue(AdWordsConversionReporter.getReports().contains("0000000000/launch/0"));
    }

    @Test
    public void visitInviteLinkIsTrackedWithItsCampaign() {
        String link = "https://member.example.com/visit?engagementId=enc-eng-1&utm_source=invite-mail";
        host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(host.app, StartActivity.class));
        host.advance(5000);
        Tune tune = Tune.getInstance();
        assertEquals("mobile_telehealthinvite", tune.getEvents().get(0).getEventName());
        assertEquals(link, tune.getReferralUrl());
        boolean campaign = false;
        for (Map<String, String> hit : hits()) {
            campaign |= "invite-mail".equals(hit.get("&cs"));
        }
        assertTrue(campaign);
    }
}
