/*
 * Reports a screen view to the shared event trackers when a fragment becomes visible: once on
 * start if it is already visible, and again each time it is unhidden. Tracking is skipped when
 * MemberAppData has no tracker collection.
 */
package com.taldavo.android.member.activity;

import android.support.v4.app.Fragment;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.tracking.EventTrackerCollection;

public class TrackingFragment extends Fragment {

    @Override
    public void onStart() {
        super.onStart();
        if (isVisible()) {
            MemberAppData memAppData = MemberAppData.getInstance();
            EventTrackerCollection eventTrackers = memAppData.getEventTrackerCollection();
            if (eventTrackers != null) {
                eventTrackers.trackScreen(this);
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            MemberAppData memAppData = MemberAppData.getInstance();
            EventTrackerCollection eventTrackers = memAppData.getEventTrackerCollection();
            if (eventTrackers != null) {
                eventTrackers.trackScreen(this);
            }
        }
    }
}
