// Stand-in for the Nanigans SDK's NanigansEventManager: keeps the app launches, events and user id it is given in memory.
package com.nanigans.android.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Nanigans event tracking for the app. Nothing is sent anywhere: each event is kept as a line
 * (its type, name and parameters, such as "PURCHASE mobile_adultvisit value[0]=49 sku=Cardiology").
 */
public class NanigansEventManager {

    /**
     * The kinds of events.
     */
    public enum TYPE {
        USER, PURCHASE
    }

    private static NanigansEventManager instance;

    private final List<String> events = new ArrayList<String>();
    private String facebookAppId;
    private Integer appId;
    private String userId;
    private boolean debug;

    private NanigansEventManager() {
    }

    public static synchronized NanigansEventManager getInstance() {
        if (instance == null) {
            instance = new NanigansEventManager();
        }
        return instance;
    }

    /**
     * Sets up the manager for the app with its Facebook app id and Nanigans app id.
     */
    public synchronized void onApplicationCreate(Context context, String fbAppId, Integer nanigansAppId) {
        facebookAppId = fbAppId;
        appId = nanigansAppId;
    }

    public synchronized void setUserId(String userId) {
        this.userId = userId;
    }

    public synchronized void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Ends tracking for the app until onApplicationCreate.
     */
    public synchronized void onDestroy() {
        appId = null;
    }

    /**
     * An app launch, with the URL that launched it if there is one.
     */
    public synchronized void trackAppLaunch(String launchUrl) {
        events.add(launchUrl == null ? "launch" : "launch " + launchUrl);
    }

    public synchronized void trackNanigansEvent(TYPE type, String name, NanigansEventParameter... parameters) {
        StringBuilder event = new StringBuilder(type.name()).append(' ').append(name);
        for (NanigansEventParameter parameter : parameters) {
            event.append(' ').append(parameter.getName()).append('=').append(parameter.getValue());
        }
        events.add(event.toString());
    }
}
