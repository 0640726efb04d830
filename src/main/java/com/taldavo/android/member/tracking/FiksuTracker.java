/*
 * Reports registration, visit and purchase events to the Fiksu tracking SDK. initializeTracking
 * turns tracking on only when the fiksu_tracking_enabled boolean resource is true and Google Play
 * Services report SUCCESS. Every tracking method checks that flag and does nothing when it is off.
 * destroyTracking clears the flag and the context, so later calls are ignored until
 * initializeTracking runs again. Purchase amounts are paired with the currency code of the
 * installation configuration held by the MemberAppData singleton, which must be available whenever
 * a purchase is uploaded.
 */
package com.taldavo.android.member.tracking;

import android.app.Application;
import android.content.Context;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.AnalyticsData;
import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.WrapUp;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.util.LogUtil;
import com.fiksu.asotracking.FiksuTrackingManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class FiksuTracker extends BaseEventTracker {

    private static final String LOG_TAG = FiksuTracker.class.getName();
    private Context context;
    /**
     * Guards every upload, because context is null before initialization and again after
     * destroyTracking.
     */
    private boolean enabled;

    @Override
    public void initializeTracking(final Application application) {
        context = application.getApplicationContext();
        final boolean fiksuEnabled = context.getResources().getBoolean(R.bool.fiksu_tracking_enabled);
        if (fiksuEnabled) {
            final int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            if (result == ConnectionResult.SUCCESS) {
                enabled = true;
                LogUtil.i(LOG_TAG, "initializing fiksu tracker");
                FiksuTrackingManager.initialize(application);
                final boolean internalBuild = context.getResources().getBoolean(R.bool.internal_build);
                // Builds flagged by the internal_build resource also switch the SDK into debug
                // mode.
                if (internalBuild) {
                    FiksuTrackingManager.setDebugModeEnabled(true);
                }
            } else {
                LogUtil.i(LOG_TAG, "Google Play Services are not available: result code is " + result);
                // With Play Services unavailable, the platform's error notification for that
                // result code is shown, and tracking stays disabled until initializeTracking
                // succeeds on a later call.
                GooglePlayServicesUtil.showErrorNotification(result, context);
            }
        }
    }

    @Override
    public void destroyTracking() {
        enabled = false;
        context = null;
    }

    @Override
    public void trackMainEnrollment(final Identity memberId) {
        if (enabled) {
            LogUtil.i(LOG_TAG, "tracking registration");
            // The client id is set before the registration upload. A null memberId or a null
            // marketing id leaves any earlier client id in place.
            setUserId(memberId);
            FiksuTrackingManager.uploadRegistrationEvent(context, null);
        }
    }

    @Override
    public void trackChildEnrollment() {
        if (enabled) {
            LogUtil.i(LOG_TAG, "tracking registration");
            final MemberAppData memAppData = MemberAppData.getInstance();
            final InstallationConfiguration config = memAppData.getInstallationConfiguration();
            // Child enrollment is reported as an EVENT4 purchase with an amount of 0.0, not as a
            // registration event.
            FiksuTrackingManager.uploadPurchase(context,
                                                FiksuTrackingManager.PurchaseEvent.EVENT4,
                                                0.0d,
                                                config.getCurrencyCode());
        }
    }

    @Override
    public void trackVisit(final EngagementInfo result, final AnalyticsData analyticsData) {
        if (enabled) {
            LogUtil.i(LOG_TAG, "tracking visit");
            FiksuTrackingManager.PurchaseEvent event;
            final MemberAppData memAppData = MemberAppData.getInstance();
            final InstallationConfiguration config = memAppData.getInstallationConfiguration();
            // Picks the event for the visit. With no dependent id, a zero-cost engagement gives
            // EVENT2 and any other gives EVENT3. With a dependent id, the event is EVENT5 whatever
            // the cost, so a member's own zero-cost visit gives EVENT2 while a dependent's
            // zero-cost visit gives EVENT5.
            if (result.getDependentId() == null) {
                if (result.isZeroCostEngagement()) {
                    event = FiksuTrackingManager.PurchaseEvent.EVENT2;
                } else {
                    event = FiksuTrackingManager.PurchaseEvent.EVENT3;
                }
            } else {
                event = FiksuTrackingManager.PurchaseEvent.EVENT5;
            }
            // Every branch uploads the engagement cost as the amount; only the event type differs
            // between them.
            FiksuTrackingManager.uploadPurchase(context,
                                                event,
                                                result.getEngagementCost(),
                                                config.getCurrencyCode());
        }
    }

    @Override
    public void trackVisitDone(final EngagementInfo engagementInfo, final WrapUp wrapUp) {
        if (enabled) {
            LogUtil.i(LOG_TAG, "tracking visit done");
            final MemberAppData memAppData = MemberAppData.getInstance();
            final InstallationConfiguration config = memAppData.getInstallationConfiguration();
            // Visit completion always uses EVENT1, whatever the dependent or cost. A visit
            // reported through both trackVisit and trackVisitDone therefore uploads two purchases
            // with the same cost.
            final FiksuTrackingManager.PurchaseEvent event = FiksuTrackingManager.PurchaseEvent.EVENT1;
            FiksuTrackingManager.uploadPurchase(context,
                                                event,
                                                engagementInfo.getEngagementCost(),
                                                config.getCurrencyCode());
        }
    }

    @Override
    public void setUserId(final Identity memberId) {
        // The client id is sent only when tracking is enabled and a marketing id exists. Otherwise
        // the call is silently ignored.
        if (enabled && (memberId != null) && (memberId.getMarketingId() != null)) {
            LogUtil.i(LOG_TAG, "setting tracking user id");
            FiksuTrackingManager.setClientId(context, memberId.getMarketingId());
        }
    }
}
