/*
 * Sends the app's analytics events to the Tune SDK, but only after initializeTracking has turned
 * tracking on. initializeTracking needs a non-empty advertiser id and conversion key string and a
 * SUCCESS result from Google Play Services. Only then does it set enabled and call initTune, which
 * runs Tune.init and sets the debug and existing-user flags. Every tracking method and setUserId
 * checks enabled first, so all of them do nothing before a successful initializeTracking or after
 * destroyTracking. Events go through Tune.getInstance().measureEvent, either as a bare event name
 * or as a TuneEvent carrying items, revenue and a currency code.
 */
package com.taldavo.android.member.tracking;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.AnalyticsData;
import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.WrapUp;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.secureMessages.SecureMessage;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.util.LogUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.tune.Tune;
import com.tune.TuneEvent;
import com.tune.TuneEventItem;

import java.util.ArrayList;
import java.util.List;

/**
 * An HasOffers tracking implementation.<br>
 */
public class TuneTracker extends BaseEventTracker {

    private static final String LOG_TAG = TuneTracker.class.getName();

    /**
     * Application context set by initializeTracking and used by initTune for Tune.init and the
     * internal_build flag; destroyTracking sets it back to null.
     */
    private Context context;
    /**
     * Gate checked by every tracking method. It becomes true only after both config strings were
     * present and Play Services returned SUCCESS, and false again after destroyTracking.
     */
    private boolean enabled;

    @Override
    public void initializeTracking(Application app) {
        context = app.getApplicationContext();

        final String advertiserId = context.getString(R.string.hasoffers_advertiser_id);
        final String conversionKey = context.getString(R.string.hasoffers_conversion_key);

        // TextUtils.isEmpty counts both null and "" as empty, so a missing value for either string
        // leaves enabled false and Tune never initialised.
        if (!TextUtils.isEmpty(advertiserId) && !TextUtils.isEmpty(conversionKey)) {

            final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            final int result = googleAPI.isGooglePlayServicesAvailable(context);
            if (result == ConnectionResult.SUCCESS) {
                enabled = true;
                initTune(advertiserId, conversionKey);
            } else {
                // Any result other than SUCCESS is logged and shown as a Play Services error
                // notification, and enabled stays false.
                LogUtil.i(LOG_TAG, "Google Play Services are not available: result code is " + result);
                googleAPI.showErrorNotification(context, result);
            }

        }
    }

    private void initTune(final String advertiserId, final String conversionKey) {
        LogUtil.i(LOG_TAG, "initializing hasoffers tracker");

        // initialize Tune
        final MemberAppData memAppData = MemberAppData.getInstance();
        // Tune.init runs before any Tune.getInstance() call in this class, because every such call
        // sits behind the enabled flag that is set just before initTune.
        Tune.init(context, advertiserId, conversionKey);

        final Tune tune = Tune.getInstance();

        // debug mode only for internal builds
        final boolean internalBuild = context.getResources().getBoolean(R.bool.internal_build);
        if(internalBuild){
            tune.setDebugMode(true);
        }


        final boolean firstTimeUse = memAppData.isFirstTimeUse();
        // Tune is told the user already exists only when MemberAppData says this is not the first
        // use; on first use the SDK's own setting is left alone.
        if (!firstTimeUse) {
            tune.setExistingUser(true);
        }
    }

    @Override
    public void destroyTracking() {
        // Only the flag and context are cleared and no Tune call is made; a later
        // initializeTracking sets both again.
        enabled = false;
        context = null;
    }

    @Override
    public void trackAppLaunchFromSplash(Activity launchingActivity, Intent data) {
        if (enabled) {
            LogUtil.i(LOG_TAG, "tracking app launch from splash");
            // track install or update
            final Tune tune = Tune.getInstance();
            // This is the only null check on the Tune instance; the other methods dereference
            // getInstance() directly.
            if (tune != null) {
                tune.setReferralSources(launchingActivity);
                tune.measureSession();
            }
        }
    }

    @Override
    public void trackMainEnrollment(Identity id) {
        if (enabled) {
            LogUtil.i(LOG_TAG, "tracking registration");
            // setUserId runs before the registration event. It skips a null identity or a null
            // marketing id, so a registration can still be sent with no user id set.
            setUserId(id);

            final Tune tune = Tune.getInstance();
            tune.measureEvent("registration");
        }
    }

    @Override
    public void trackChildEnrollment() {
        if (enabled) {
            LogUtil.i(LOG_TAG, "tracking child enrollment");
            final Tune tune = Tune.getInstance();
            tune.measureEvent("mobile_childenrollment");
        }
    }

    @Override
    public void trackMessageSent(Provider selectedProvider, SecureMessage secureMsg) {
        if (enabled) {
            LogUtil.i(LOG_TAG, "tracking message sent");

            final List<TuneEventItem> listItems = new ArrayList<>();

            // Sends one item named secure_message, with the message's topic type as attribute 2;
            // secureMsg must not be null.
            final TuneEventItem tuneItem = new TuneEventItem("secure_message").withAttribute2(secureMsg.getTopicType());
            listItems.add(tuneItem);

            final Tune tune = Tune.getInstance();
            tune.measureEvent(new TuneEvent("mobile_messagesent").withEventItems(listItems));
        }
    }

    @Override
    public void trackVisit(EngagementInfo engagementInfo, AnalyticsData analyticsData) {
        if (enabled) {
            final MemberAppData memAppData = MemberAppData.getInstance();
            final InstallationConfiguration config = memAppData.getInstallationConfiguration();

            // track revenue
            // mobile_adultvisit or mobile_childvisit
            final Tune tune = Tune.getInstance();

            final List<TuneEventItem> listItems = new ArrayList<>();

            final Provider doc = engagementInfo.getProvider();
            // The provider and its specialty must both be non-null, because the specialty title is
            // read as attribute 1 of the video_visit item.
            final TuneEventItem tuneItem = new TuneEventItem("video_visit").withAttribute1(doc.getSpecialty().getTitle());

            listItems.add(tuneItem);


            String eventName = null;
            // The event name depends on the dependent id: null gives mobile_adultvisit, and any
            // non-null id gives mobile_childvisit.
            if (engagementInfo.getDependentId() == null) {
                eventName = "mobile_adultvisit";
            } else {
                eventName = "mobile_childvisit";
            }
            LogUtil.i(LOG_TAG, "tracking " + eventName);
            // Revenue is the engagement cost, and the currency code comes from the installation
            // configuration, which must not be null.
            tune.measureEvent(
                    new TuneEvent(eventName)
                            .withEventItems(listItems)
                            .withRevenue(engagementInfo.getEngagementCost())
                            .withCurrencyCode(config.getCurrencyCode()));
        }
    }

    @Override
    public void trackVisitDone(final EngagementInfo engagementInfo, final WrapUp wrapup) {
        if (enabled) {
            LogUtil.i(LOG_TAG, "tracking telehealth invite");
            final MemberAppData memAppData = MemberAppData.getInstance();
            final InstallationConfiguration config = memAppData.getInstallationConfiguration();

            // track revenue
            // mobile_visitcomplete
            final Tune tune = Tune.getInstance();
            // Carries revenue and currency like trackVisit, but has no event items.
            tune.measureEvent(
                    new TuneEvent("mobile_visitcomplete")
                            .withRevenue(engagementInfo.getEngagementCost())
                            .withCurrencyCode(config.getCurrencyCode()));
        }
    }

    @Override
    public void trackTelehealthInvite() {
        if (enabled) {
            LogUtil.i(LOG_TAG, "tracking telehealth invite");
            final Tune tune = Tune.getInstance();
            tune.measureEvent("mobile_telehealthinvite");
        }
    }

    @Override
    public void trackAppointmentScheduled(Dependent child) {
        if (enabled) {
            final Tune tune = Tune.getInstance();
            // A non-null Dependent selects mobile_childappointment; null selects
            // mobile_adultappointment.
            if (child != null) {
                LogUtil.i(LOG_TAG, "tracking child appointment scheduled");

                tune.measureEvent("mobile_childappointment");
            } else {
                LogUtil.i(LOG_TAG, "tracking adult appointment scheduled");

                tune.measureEvent("mobile_adultappointment");
            }
        }
    }

    @Override
    public void setUserId(Identity id) {
        // All three conditions must hold, so a null identity or marketing id leaves any Tune user
        // id set earlier unchanged.
        if (enabled && id != null && id.getMarketingId() != null) {
            LogUtil.i(LOG_TAG, "setting tracking user id");
            final Tune tune = Tune.getInstance();
            tune.setUserId(id.getMarketingId());
        }
    }

}
