/*
 * Sends selected member events to the Facebook App Events SDK. initializeTracking must run first:
 * it stores the application context, reads the app id from a string resource and builds the event
 * logger. Every other method does nothing unless that app id was non-empty. setUserId captures the
 * member's marketing id, which is attached to each logged event as a marketingId parameter and
 * stays null until a non-null marketing id arrives. Calls not overridden here are handled by
 * BaseEventTracker.
 */
package com.taldavo.android.member.tracking;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.engagement.WrapUp;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.util.LogUtil;
import com.facebook.appevents.AppEventsLogger;

public class FacebookTracker extends BaseEventTracker {

    public static final String  EVENT_NAME_VISIT_START = "Event 1";
    public static final String  EVENT_NAME_VISIT_END   = "Event 2";

    private static final String LOG_TAG                = FacebookTracker.class.getName();

    /**
     * Static, so it is shared by every instance and replaced each time any instance runs
     * initializeTracking.
     */
    private static AppEventsLogger logger;
    private Context context;
    private String appId;
    private String marketingId;
    /**
     * Stays false until initializeTracking finds a non-empty app id. Nothing in this class sets it
     * back to false.
     */
    private boolean enabled;

    @Override
    public void initializeTracking(final Application application) {
        context = application.getApplicationContext();
        appId = context.getString(R.string.facebook_app_id);
        // The logger is built before the app id is checked, so it exists even when tracking stays
        // disabled.
        logger = AppEventsLogger.newLogger(context, appId);
        if(!TextUtils.isEmpty(appId)){
            enabled = true;
        }
    }

    @Override
    public void destroyTracking() {
        if(enabled){
            LogUtil.d(LOG_TAG, "facebook onContextStop called");        
            AppEventsLogger.onContextStop();
        }
    }

    @Override
    public void trackAppLaunchFromSplash(final Activity activity, final Intent intent) {
        if(enabled){
            LogUtil.i(LOG_TAG, "facebook activate app called");
            // Uses the app id stored during initialization.
            AppEventsLogger.activateApp(activity, appId);
        }
    }

    @Override
    public void trackMainEnrollment(final Identity memberId) {
        if(enabled){
            // marketingId is updated before the bundle is built, so the registration event carries
            // the new member's id. If memberId or its marketing id is null, the previous value,
            // possibly null, is sent instead.
            setUserId(memberId);
            final Bundle bundle = new Bundle();
            bundle.putString("marketingId", this.marketingId);
            LogUtil.i(LOG_TAG, "facebook tracking completed registration");
            logger.logEvent("fb_mobile_complete_registration",
                            bundle);
        }
    }

    @Override
    public void trackVisitStarted(final EngagementInfo engagementInfo) {
        if(enabled){
        final Bundle bundle = new Bundle();
        bundle.putString("marketingId", this.marketingId);
        LogUtil.d(LOG_TAG, "facebook tracking visit started");
        logger.logEvent(EVENT_NAME_VISIT_START, bundle);
        }
    }

    @Override
    public void trackVisitDone(final EngagementInfo engagementInfo, final WrapUp wrapUp) {
        if(enabled){
            final Bundle bundle = new Bundle();
            bundle.putString("fb_content_type", "Revenue");
            bundle.putString("fb_currency", "USD");
            // The engagement cost is stored under the revenue key, alongside fixed content type
            // and currency values. engagementInfo must not be null here.
            bundle.putDouble("revenue", engagementInfo.getEngagementCost());
            bundle.putString("marketingId", this.marketingId);
            LogUtil.d(LOG_TAG, "facebook tracking visit ended - " + bundle.getString("fb_content_type")
                    + " currency type " + bundle.getString("fb_currency") + " Amount "
                    + bundle.getDouble("revenue"));
            logger.logEvent(EVENT_NAME_VISIT_END, bundle);
        }
    }

    @Override
    public void setUserId(final Identity memberId) {
        // Ignored while tracking is disabled, so a member id passed in before initializeTracking
        // enables tracking is not kept.
        if (enabled && (memberId != null) && (memberId.getMarketingId() != null)) {
            LogUtil.i(LOG_TAG, "setting tracking user id");
            marketingId = memberId.getMarketingId();
        }
    }
}
