// Stand-in for Google Analytics' Tracker: keeps its parameters and every hit it was sent in memory.
package com.google.android.gms.analytics;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends hits to one property. Parameters set on the tracker go with every later hit; campaign
 * parameters set for the next hit go with that hit only. Each hit sent is kept, with all its
 * parameters, and getHits returns them.
 */
public class Tracker {

    /** Campaign parameters of a referral URI, and the hit parameters they become. */
    private static final String[][] CAMPAIGN_PARAMS = {
            {"utm_source", "&cs"}, {"utm_medium", "&cm"}, {"utm_campaign", "&cn"},
            {"utm_term", "&ck"}, {"utm_content", "&cc"}, {"utm_id", "&ci"}, {"gclid", "&gclid"}};

    private final Map<String, String> params = new HashMap<String, String>();
    private final Map<String, String> nextHitParams = new HashMap<String, String>();
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    Tracker(String trackingId) {
        params.put("&tid", trackingId);
    }

    /**
     * Sets a parameter, such as "&uid", on every later hit.
     */
    public synchronized void set(String key, String value) {
        params.put(key, value);
    }

    public void setAnonymizeIp(boolean anonymize) {
        set("&aip", anonymize ? "1" : "0");
    }

    /**
     * The screen name of every later hit.
     */
    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    /**
     * Puts the campaign parameters of the referral URI (utm_source, utm_medium, ...) on the next
     * hit only.
     */
    public synchronized void setCampaignParamsOnNextHit(Uri uri) {
        for (String[] param : CAMPAIGN_PARAMS) {
            String value = uri.getQueryParameter(param[0]);
            if (value != null) {
                nextHitParams.put(param[1], value);
            }
        }
    }

    /**
     * Sends a hit made by a HitBuilders builder, with the tracker's parameters.
     */
    public synchronized void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<String, String>(params);
        sent.putAll(nextHitParams);
        sent.putAll(hit);
        nextHitParams.clear();
        hits.add(Collections.unmodifiableMap(sent));
    }

    /**
     * Every hit sent so far, oldest first, as its parameters ("&t" is the hit type).
     */
    public synchronized List<Map<String, String>> getHits() {
        return Collections.unmodifiableList(new ArrayList<Map<String, String>>(hits));
    }
}
