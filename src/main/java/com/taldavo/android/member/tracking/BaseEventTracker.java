/*
 * Gives every EventTracker method an empty body that ignores its arguments and returns nothing.
 * Concrete trackers extend this class and override only a subset; AdWordsTracker, for example,
 * overrides initializeTracking and trackAppLaunchFromSplash. No state is kept here, so this class
 * enforces no call order. Ordering, such as initializeTracking coming first, rests on the
 * interface's contract and on each subclass.
 */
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
 * Base for trackers: every event is ignored unless the tracker overrides it, so each backend
 * implements only the events it reports.
 */
public abstract class BaseEventTracker implements EventTracker {

    /**
     * A subclass that needs resources or the application context, as AdWordsTracker does, must
     * override this and keep them itself, because nothing here stores the application.
     */
    @Override
    public void initializeTracking(final Application application) {
    }

    @Override
    public void destroyTracking() {
    }

    /**
     * AdWordsTracker overrides this and reports only when its conversion id was found. Trackers
     * that inherit this empty body drop the splash Intent.
     */
    @Override
    public void trackAppLaunchFromSplash(final Activity activity, final Intent intent) {
    }

    @Override
    public void trackAppLaunchFromBase(final Activity activity) {
    }

    @Override
    public void trackScreen(final Fragment fragment) {
    }

    @Override
    public void trackMainEnrollment(final Identity memberId) {
    }

    @Override
    public void trackChildEnrollment() {
    }

    @Override
    public void trackMessageSent(final Provider provider, final SecureMessage message) {
    }

    @Override
    public void trackTelehealthInvite() {
    }

    @Override
    public void trackFirstAvailable(final Practice practice) {
    }

    @Override
    public void trackFirstAvailableSearch(final EngagementResource resource) {
    }

    @Override
    public void trackFirstAvailableSearchCancelled() {
    }

    @Override
    public void trackVisit(final EngagementInfo result, final AnalyticsData analyticsData) {
    }

    @Override
    public void trackVisitStarted(final EngagementInfo engagementInfo) {
    }

    @Override
    public void trackShareFacebook() {
    }

    @Override
    public void trackShareTwitter() {
    }

    @Override
    public void trackVisitRating(final int providerRating, final int engagementRating) {
    }

    @Override
    public void trackVisitDone(final EngagementInfo info, final WrapUp wrapUp) {
    }

    @Override
    public void trackAutoTransferAccepted() {
    }

    @Override
    public void trackAutoTransferSuggested() {
    }

    @Override
    public void trackDeclineAndTransfer() {
    }

    /**
     * A null dependent, meaning the member, is accepted like any other value because the body
     * never reads it.
     */
    @Override
    public void trackAppointmentScheduled(final Dependent dependent) {
    }

    @Override
    public void trackSucessfulLogin() {
    }

    /**
     * Nothing is stored here, so an override that must attach the id to later events has to keep
     * it in its own field.
     */
    @Override
    public void setUserId(final Identity memberId) {
    }
}
