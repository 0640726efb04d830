// Stand-in for the Tune (HasOffers) SDK's TuneTracker: the install referrer receiver, keeps the referrers it receives in memory.
package com.tune;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Receives the install referrer broadcast. Each referrer received is kept, and getReferrers
 * returns them.
 */
public class TuneTracker extends BroadcastReceiver {

    private static final List<String> referrers = new ArrayList<String>();

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            synchronized (referrers) {
                referrers.add(referrer);
            }
        }
    }

    /**
     * The install referrers received so far, oldest first.
     */
    public static List<String> getReferrers() {
        synchronized (referrers) {
            return Collections.unmodifiableList(new ArrayList<String>(referrers));
        }
    }
}
