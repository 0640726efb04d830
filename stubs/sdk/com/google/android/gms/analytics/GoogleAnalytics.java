// Stand-in for Google Analytics' GoogleAnalytics (the analytics artifacts are not served): makes trackers that keep their hits in memory.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The analytics instance of the app. Nothing is sent anywhere: each tracker keeps the hits it
 * was given, and getTrackers lists the trackers made.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final List<Tracker> trackers = new ArrayList<Tracker>();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * A new tracker that sends to the given property.
     */
    public synchronized Tracker newTracker(String trackingId) {
        Tracker tracker = new Tracker(trackingId);
        trackers.add(tracker);
        return tracker;
    }

    /**
     * The trackers made so far, oldest first.
     */
    public synchronized List<Tracker> getTrackers() {
        return Collections.unmodifiableList(new ArrayList<Tracker>(trackers));
    }
}
