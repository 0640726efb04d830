// Stand-in for the MobileAppTracking (HasOffers) SDK's MobileAppTracker: keeps the sessions, actions and device settings it is given in memory.
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The measurement instance of the app. Nothing is sent anywhere: the settings, the number of
 * sessions and each measured action (with its items, revenue and currency) are kept.
 */
public class MobileAppTracker {

    private static MobileAppTracker instance;

    private final String advertiserId;
    private final String conversionKey;
    private final List<String> actions = new ArrayList<String>();
    private final List<String> actionDetails = new ArrayList<String>();
    private boolean allowDuplicates;
    private boolean debugMode;
    private boolean existingUser;
    private String googleAdvertisingId;
    private boolean limitAdTracking;
    private String androidId;
    private String deviceId;
    private String macAddress;
    private String referralSource;
    private String referralUrl;
    private int sessionCount;

    private MobileAppTracker(String advertiserId, String conversionKey) {
        this.advertiserId = advertiserId;
        this.conversionKey = conversionKey;
    }

    /**
     * Makes the instance for the advertiser; getInstance returns it from then on.
     */
    public static synchronized MobileAppTracker init(Context context, String advertiserId, String conversionKey) {
        instance = new MobileAppTracker(advertiserId, conversionKey);
        return instance;
    }

    /**
     * @return the instance made by init, or null before init
     */
    public static synchronized MobileAppTracker getInstance() {
        return instance;
    }

    /**
     * Keeps the package that started the activity and the URI it was started with.
     */
    public void setReferralSources(Activity activity) {
        referralSource = activity.getCallingPackage();
        referralUrl = activity.getIntent() != null ? activity.getIntent().getDataString() : null;
    }

    public void setAllowDuplicates(boolean allowDuplicates) {
        this.allowDuplicates = allowDuplicates;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void setExistingUser(boolean existingUser) {
        this.existingUser = existingUser;
    }

    public synchronized void setGoogleAdvertisingId(String adId, boolean isLATEnabled) {
        googleAdvertisingId = adId;
        limitAdTracking = isLATEnabled;
    }

    public synchronized void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * Counts a session (an app launch).
     */
    public synchronized void measureSession() {
        sessionCount++;
    }

    public void measureAction(String action) {
        measureAction(action, null, 0.0, null, null);
    }

    /**
     * Measures an action with its items, revenue, currency and the advertiser's reference id.
     */
    public synchronized void measureAction(String action, List<MATEventItem> items, double revenue,
                                           String currency, String refId) {
        actions.add(action);
        StringBuilder detail = new StringBuilder(action);
        if (items != null) {
            for (MATEventItem item : items) {
                detail.append(" item=").append(item.getItem());
            }
        }
        detail.append(" revenue=").append(revenue);
        if (currency != null) {
            detail.append(" currency=").append(currency);
        }
        if (refId != null) {
            detail.append(" ref=").append(refId);
        }
        actionDetails.add(detail.toString());
    }
}
