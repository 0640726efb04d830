package com.taldavo.android.member.tracking;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.taldavo.android.member.entities.AnalyticsData;
import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.engagement.EngagementResource;
import com.taldavo.android.member.entities.engagement.WrapUp;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.secureMessages.SecureMessage;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;

/**
 * An analytics or attribution backend that is told about app launches, screens, enrollments,
 * messages, visits and appointments. {@link EventTrackerCollection} forwards each call to every
 * registered tracker.
 */
public interface EventTracker {

    /**
     * Called once from the application's onCreate, before any other call.
     */
    void initializeTracking(Application application);

    void destroyTracking();

    /**
     * The splash screen started, with the Intent that launched the app.
     */
    void trackAppLaunchFromSplash(Activity activity, Intent intent);

    /**
     * An activity of the app came to the foreground.
     */
    void trackAppLaunchFromBase(Activity activity);

    /**
     * A fragment became visible.
     */
    void trackScreen(Fragment fragment);

    /**
     * The member completed enrollment.
     */
    void trackMainEnrollment(Identity memberId);

    /**
     * A dependent (child) was enrolled.
     */
    void trackChildEnrollment();

    void trackMessageSent(Provider provider, SecureMessage message);

    /**
     * The app was opened from a telehealth invitation link.
     */
    void trackTelehealthInvite();

    /**
     * The member asked for the first available provider of a practice.
     */
    void trackFirstAvailable(Practice practice);

    void trackFirstAvailableSearch(EngagementResource resource);

    void trackFirstAvailableSearchCancelled();

    /**
     * A visit was created.
     */
    void trackVisit(EngagementInfo result, AnalyticsData analyticsData);

    void trackVisitStarted(EngagementInfo engagementInfo);

    void trackShareFacebook();

    void trackShareTwitter();

    void trackVisitRating(int providerRating, int engagementRating);

    /**
     * The visit ended and its wrap-up was shown.
     */
    void trackVisitDone(EngagementInfo info, WrapUp wrapUp);

    void trackAutoTransferAccepted();

    void trackAutoTransferSuggested();

    void trackDeclineAndTransfer();

    /**
     * An appointment was requested, for the dependent or (null) for the member.
     */
    void trackAppointmentScheduled(Dependent dependent);

    void trackSucessfulLogin();

    /**
     * The signed-in member, whose marketing id is attached to later events.
     */
    void setUserId(Identity memberId);
}
