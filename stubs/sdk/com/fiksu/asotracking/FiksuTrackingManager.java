// Stand-in for the Fiksu SDK's FiksuTrackingManager: keeps the registrations, purchases and client id it is given in memory.
package com.fiksu.asotracking;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fiksu tracking for the app. Nothing is uploaded: each event is kept as a line (such as
 * "registration" or "purchase EVENT2 25.0 USD") and getEvents returns them.
 */
public final class FiksuTrackingManager {

    /**
     * The purchase events the app can report.
     */
    public enum PurchaseEvent {
        EVENT1, EVENT2, EVENT3, EVENT4, EVENT5
    }

    private static final List<String> events = new ArrayList<String>();
    private static Application application;
    private static boolean debugModeEnabled;
    private static String clientId;

    private FiksuTrackingManager() {
    }

    public static synchronized void initialize(Application app) {
        application = app;
    }

    public static synchronized void setDebugModeEnabled(boolean enabled) {
        debugModeEnabled = enabled;
    }

    /**
     * The app's own id of the user, sent with later events.
     */
    public static synchronized void setClientId(Context context, String id) {
        clientId = id;
    }

    /**
     * A registration, with the user name if there is one.
     */
    public static synchronized void uploadRegistrationEvent(Context context, String username) {
        events.add(username == null ? "registration" : "registration " + username);
    }

    public static synchronized void uploadPurchase(Context context, PurchaseEvent event, double price, String currency) {
        events.add("purchase " + event + " " + price + " " + currency);
    }

    /**
     * The events uploaded so far, oldest first.
     */
    public static synchronized List<String> getEvents() {
        return Collections.unmodifiableList(new ArrayList<String>(events));
    }

    public static synchronized String getClientId() {
        return clientId;
    }
}
