// Stand-in for the Tune (HasOffers) SDK's Tune: keeps the sessions, events and user settings it is given in memory.
package com.tune;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Tune measurement instance of the app. Nothing is sent anywhere: the settings, the number
 * of sessions and each measured event are kept and can be read back.
 */
public class Tune {

    private static Tune instance;

    private final String advertiserId;
    private final String conversionKey;
    private final List<TuneEvent> events = new ArrayList<TuneEvent>();
    private boolean debugMode;
    private boolean existingUser;
    private String userId;
    private String referralSource;
    private String referralUrl;
    private int sessionCount;

    private Tune(String advertiserId, String conversionKey) {
        this.advertiserId = advertiserId;
        this.conversionKey = conversionKey;
    }

    /**
     * Makes the instance for the advertiser; getInstance returns it from then on.
     */
    public static synchronized Tune init(Context context, String advertiserId, String conversionKey) {
        instance = new Tune(advertiserId, conversionKey);
        return instance;
    }

    /**
     * @return the instance made by init, or null before init
     */
    public static synchronized Tune getInstance() {
        return instance;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void setExistingUser(boolean existingUser) {
        this.existingUser = existingUser;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Keeps the package that started the activity and the URI it was started with.
     */
    public void setReferralSources(Activity activity) {
        referralSource = activity.getCallingPackage();
        referralUrl = activity.getIntent() != null ? activity.getIntent().getDataString() : null;
    }

    /**
     * Counts a session (an app launch).
     */
    public synchronized void measureSession() {
        sessionCount++;
    }

    public void measureEvent(String eventName) {
        measureEvent(new TuneEvent(eventName));
    }

    public synchronized void measureEvent(TuneEvent event) {
        events.add(event);
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public String getUserId() {
        return userId;
    }

    public String getReferralUrl() {
        return referralUrl;
    }

    public synchronized int getSessionCount() {
        return sessionCount;
    }

    /**
     * The events measured so far, oldest first.
     */
    public synchronized List<TuneEvent> getEvents() {
        return Collections.unmodifiableList(new ArrayList<TuneEvent>(events));
    }
}
