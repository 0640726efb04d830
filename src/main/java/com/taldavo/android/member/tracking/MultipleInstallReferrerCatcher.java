/*
 * Relays each install-referral broadcast to four install-tracking receivers, the Google Analytics
 * campaign receiver last. A new instance of each receiver is made per broadcast, and each gets the
 * same context and intent in a fixed order.
 */
package com.taldavo.android.member.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taldavo.android.member.util.LogUtil;
import com.fiksu.asotracking.InstallTracking;
import com.google.ads.conversiontracking.InstallReceiver;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.tune.TuneTracker;

public class MultipleInstallReferrerCatcher extends BroadcastReceiver {
	private static final String LOG_TAG = MultipleInstallReferrerCatcher.class.getName();
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtil.d(LOG_TAG, "onReceive start");
		// Each forward sits in its own try, so a RuntimeException from one receiver is logged and
		// the next one still runs; other throwables are not caught.
		try {
			InstallTracking fiksuInstallReferralReceiver = new InstallTracking();
			fiksuInstallReferralReceiver.onReceive(context, intent);
		} catch (RuntimeException e) {
			LogUtil.e(LOG_TAG, "Runtime exception running fiksuo onReceive", e);
		}
		try {
			TuneTracker tuneInstallReferralReceiver = new TuneTracker();
			tuneInstallReferralReceiver.onReceive(context, intent);
		} catch (RuntimeException e) {
			LogUtil.e(LOG_TAG, "Runtime exception running Tune onReceive", e);
		}
		try {
			InstallReceiver adWordsInstallReferralReceiver = new InstallReceiver();
			adWordsInstallReferralReceiver.onReceive(context, intent);
		} catch (RuntimeException e) {
			LogUtil.e(LOG_TAG, "Runtime exception running AdWords onReceive", e);
		}
		try {
			CampaignTrackingReceiver gaInstallReferralReceiver = new CampaignTrackingReceiver();
			gaInstallReferralReceiver.onReceive(context, intent);
		} catch (RuntimeException e) {
			LogUtil.e(LOG_TAG, "Runtime exception running GA Campaign Tracker onReceive", e);
		}
		
	}

}
