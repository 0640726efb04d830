/*
 * Fans each tracking call out to every EventTracker registered through addEventTracker, so callers
 * can hold one EventTracker and reach several analytics back ends at once. Trackers are called in
 * the order they were added, and each receives the same arguments. Most dispatch methods wrap each
 * delegate call in a try/catch on RuntimeException. A failure is logged under the failing
 * tracker's class name and the loop moves on to the next tracker, so one broken back end does not
 * block the others. The delegate list is shared by every method and iterated without copying or
 * locking, so register all trackers before dispatching begins.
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
import com.taldavo.android.member.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EventTrackerCollection implements EventTracker {

    /**
     * Ordered list of delegates that sets the dispatch order. Duplicates are allowed, so a tracker
     * added twice receives each event twice. While the list is empty, every dispatch method
     * returns without doing anything.
     */
    private List<EventTracker> eventTrackerList;

    public EventTrackerCollection() {
        eventTrackerList = new ArrayList<>();
    }

    @Override
    public void initializeTracking(final Application application) {
        // Each tracker is initialized with the same Application. A tracker whose initialization
        // throws is logged and skipped here but stays in the list and still receives every later
        // call, so each tracker must cope with being used after a failed setup.
        for (final EventTracker eventTracker : eventTrackerList) {
            try {
                eventTracker.initializeTracking(application);
            } catch (final RuntimeException re) {
                // Logged at debug level with the tracker's class name as the tag, so the failing
                // back end can be told apart in the log. The exception is swallowed rather than
                // rethrown, so the caller never learns of it.
                LogUtil.d(eventTracker.getClass().getName(), "Exception calling initializeTracking", re);
            }
        }
    }

    @Override
    public void destroyTracking() {
        // Teardown runs in the same order as initialization, not in reverse. Every tracker is
        // asked to destroy its tracking even if an earlier one throws.
        for (final EventTracker eventTracker : eventTrackerList) {
            try {
                eventTracker.destroyTracking();
            } catch (final RuntimeException re) {
                LogUtil.d(eventTracker.getClass().getName(), "Exception calling destroyTracking", re);
            }
        }
    }

    @Override
    public void trackAppLaunchFromSplash(final Activity activity, final Intent intent) {
        for (final EventTracker eventTracker : eventTrackerList) {
            try {
                // The activity and intent are passed through unchanged. Any tracker that reads the
                // intent sees the same object the splash screen received.
                eventTracker.trackAppLaunchFromSplash(activity, intent);
            } catch (final RuntimeException re) {
                LogUtil.d(eventTracker.getClass().getName(), "Exception calling trackAppLaunchFromSplash", re);
            }
        }
    }

    @Override
    public void trackAppLaunchFromBase(final Activity activity) {
        for (final EventTracker eventTracker : eventTrackerList) {
            try {
                // The same launch notification as from the splash screen, but for a launch that
                // reaches a base activity, with no intent to forward.
                eventTracker.trackAppLaunchFromBase(activity);
            } catch (final RuntimeException re) {
                LogUtil.d(eventTracker.getClass().getName(), "Exception calling trackAppLaunchFromBase", re);
            }
        }
    }

    @Override
    public void trackScreen(final Fragment fragment) {
        for (final EventTracker eventTracker : eventTrackerList) {
            eventTracker.trackScreen(fragment);
        }
    }

    @Override
    public void trackMainEnrollment(final Identity memberId) {
        for (final EventTracker eventTracker : eventTrackerList) {
            try {
                // memberId is forwarded as is, including null. Null handling is left to each
                // tracker, and the trackers here guard against a null memberId in setUserId.
                eventTracker.trackMainEnrollment(memberId);
            } catch (final RuntimeException re) {
                LogUtil.d(eventTracker.getClass().getName(), "Exception calling trackMainEnrollment", re);
            }
        }
    }

    @Override
    public void trackChildEnrollment() {
        for (final EventTracker eventTracker : eventTrackerList) {
            try {
                eventTracker.trackChildEnrollment();
            } catch (final RuntimeException re) {
                LogUtil.d(eventTracker.getClass().getName(), "Exception calling trackChildEnrollment", re);
            }
        }
    }

    @Override
    public void trackMessageSent(final Provider provider, final SecureMessage message) {
        for (final EventTracker eventTracker : eventTrackerList) {
            try {
                // Provider and message go to every tracker unchanged; this class adds no checks of
                // its own.
                eventTracker.trackMessageSent(provider, message);
            } catch (final RuntimeException re) {
                LogUtil.d(eventTracker.getClass().getName(), "Exception calling trackMessageSent", re);
            }
        }
    }

    @Override
    public void trackTelehealthInvite() {
        for (final EventTracker eventTracker : eventTrackerList) {
            try {
                eventTracker.trackTelehealthInvite();
            } catch (final RuntimeException re) {
                LogUtil.d(eventTracker.getClass().getName(), "Exception calling trackTelehealthInvite", re);
            }
        }
    }

    @Override
    public void trackFirstAvailable(final Practice practice) {
        for (final EventTracker eventTracker : eventTrackerList) {
            try {
                // The practice is forwarded unchanged to each tracker in list order.
                eventTracker.trackFirstAvailable(practice);
            } catch (final RuntimeException re) {
                LogUtil.d(eventTracker.getClass().getName(), "Exception calling trackFirstAvailable", re);
            }
        }
    }

    @Override
    public void trackFirstAvailableSearch(final EngagementResource resource) {
        for (final EventTracker eventTracker : eventTrackerList) {
            try {
                eventTracker.trackFirstAvailableSearch(resource);
            } catch (final RuntimeException re) {
                LogUtil.d(eventTracker.getClass().getName(), "Exception calling trackFirstAvailableSearch", re);
            }
        }
    }

    @Override
    public void trackFirstAvailableSearchCancelled() {
        for (final EventTracker eventTracker : eventTrackerList) {
            try {
                eventTracker.trackFirstAvailableSearchCancelled();
            } catch (final RuntimeException re) {
                LogUtil.d(eventTracker.getClass().getName(), "Exception calling trackFirstAvailableSearch", re);
            }
        }
    }

    @Override
    public void trackVisit(final EngagementInfo result, final AnalyticsData analyticsData) {
        for (final EventTracker eventTracker : eventTrackerList) {
            try {
                // The same EngagementInfo and AnalyticsData instances are handed to each tracker
                // in turn. A tracker that mutates them changes what the trackers after it see.
                eventTracker.trackVisit(result, analyticsData);
            } catch (final RuntimeException re) {
                LogUtil.d(eventTracker.getClass().getName(), "Exception calling trackVisit", re);
            }
        }
    }

    @Override
    public void trackVisitStarted(final EngagementInfo engagementInfo) {
        for (final EventTracker eventTracker : eventTrackerList) {
            try {
                // The engagement info is forwarded as given; whether it is used depends on each
                // tracker.
                eventTracker.trackVisitStarted(engagementInfo);
            } catch (final RuntimeException re) {
                LogUtil.d(eventTracker.getClass().getName(), "Exception calling trackVisitSarted", re);
            }
        }
    }

    @Override
    public void trackShareFacebook() {
        for (final EventTracker eventTracker : eventTrackerList) {
            try {
                eventTracker.trackShareFacebook();
            } catch (final RuntimeException re) {
                LogUtil.d(eventTracker.getClass().getName(), "Exception calling trackShareFacebook", re);
            }
        }
    }

    @Override
    public void trackShareTwitter() {
        for (final EventTracker eventTracker : eventTrackerList) {
            try {
                eventTracker.trackShareTwitter();
            } catch (final RuntimeException re) {
                LogUtil.d(eventTracker.getClass().getName(), "Exception calling trackShareTwitter", re);
            }
        }
    }

    @Override
    public void trackVisitRating(final int providerRating, final int engagementRating) {
        for (final EventTracker eventTracker : eventTrackerList) {
            try {
                // The ratings are forwarded as plain ints with no range check here, so any bounds
                // rules belong to the individual trackers.
                eventTracker.trackVisitRating(providerRating, engagementRating);
            } catch (final RuntimeException re) {
                LogUtil.d(eventTracker.getClass().getName(), "Exception calling trackVisitRating", re);
            }
        }
    }

    @Override
    public void trackVisitDone(final EngagementInfo info, final WrapUp wrapUp) {
        for (final EventTracker eventTracker : eventTrackerList) {
            try {
                // Info and wrapUp go to every tracker. If a tracker dereferences a null argument,
                // the resulting NullPointerException is caught and logged here and does not reach
                // the caller.
                eventTracker.trackVisitDone(info, wrapUp);
            } catch (final RuntimeException re) {
                LogUtil.d(eventTracker.getClass().getName(), "Exception calling trackVisitDone", re);
            }
        }
    }

    @Override
    public void trackAutoTransferAccepted() {
        for (final EventTracker eventTracker : eventTrackerList) {
            try {
                eventTracker.trackAutoTransferAccepted();
            } catch (final RuntimeException re) {
                LogUtil.d(eventTracker.getClass().getName(), "Exception calling trackAutoTransferAccepted", re);
            }
        }
    }

    @Override
    public void trackAutoTransferSuggested() {
        for (final EventTracker eventTracker : eventTrackerList) {
            try {
                eventTracker.trackAutoTransferSuggested();
            } catch (final RuntimeException re) {
                LogUtil.d(eventTracker.getClass().getName(), "Exception calling trackAutoTransferSuggested", re);
            }
        }
    }

    @Override
    public void trackDeclineAndTransfer() {
        for (final EventTracker eventTracker : eventTrackerList) {
            try {
                eventTracker.trackDeclineAndTransfer();
            } catch (final RuntimeException re) {
                LogUtil.d(eventTracker.getClass().getName(), "Exception calling trackDeclineAndTransfer", re);
            }
        }
    }

    @Override
    public void trackAppointmentScheduled(final Dependent dependent) {
        for (final EventTracker eventTracker : eventTrackerList) {
            try {
                // The dependent is passed through unchanged, null included.
                eventTracker.trackAppointmentScheduled(dependent);
            } catch (final RuntimeException re) {
                LogUtil.d(eventTracker.getClass().getName(), "Exception calling trackAppointmentScheduled", re);
            }
        }
    }

    @Override
    public void trackSucessfulLogin() {
        for (final EventTracker eventTracker : eventTrackerList) {
            try {
                eventTracker.trackSucessfulLogin();
            } catch (final RuntimeException re) {
                LogUtil.d(eventTracker.getClass().getName(), "Exception calling setUserId", re);
            }
        }
    }

    @Override
    public void setUserId(final Identity memberId) {
        for (final EventTracker eventTracker : eventTrackerList) {
            eventTracker.setUserId(memberId);
        }
    }

    /**
     * Returns a read-only view backed by the live list, not a copy. Trackers added later show up
     * in it, and calling add or remove on the view throws UnsupportedOperationException.
     */
    public List<EventTracker> getEventTrackerList() {
        return Collections.unmodifiableList(eventTrackerList);
    }

    /**
     * Appends to the end, so the new tracker is called after those already registered. There is no
     * removal method and no null or duplicate check. ArrayList iterators are fail-fast, so adding
     * a tracker while a dispatch loop is running can throw ConcurrentModificationException.
     */
    public void addEventTracker(final EventTracker eventTracker) {
        eventTrackerList.add(eventTracker);
    }
}
