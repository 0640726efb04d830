package com.taldavo.android.member.tracking;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import com.taldavo.android.member.amwell.R;
import com.taldavo.android.member.entities.AnalyticsData;
import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.secureMessages.SecureMessage;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.util.LogUtil;
import com.nanigans.android.sdk.NanigansEventManager;
import com.nanigans.android.sdk.NanigansEventManager.TYPE;
import com.nanigans.android.sdk.NanigansEventParameter;

/**
 * Nanigans event tracking
 */
public class NanigansTracker extends BaseEventTracker {

	/** logging tag */
	private static final String LOG_TAG = NanigansTracker.class.getName();

	/**
	 * Set in initializeTracking. isEnabled reads it, so every other method needs
	 * initializeTracking to have run first.
	 */
	private Context context;

	/**
	 * Gets called once in the <code>onCreate</code> method for the launch activity to perform whatever first time initialization
	 * is necessary.
	 * 
	 * @param activity the activity
	 */
	@Override
	public void initializeTracking(Application activity) {
		this.context = activity.getApplicationContext();

		if (this.isEnabled()) {
			LogUtil.i(LOG_TAG, "initializing nanigans tracker"); //$NON-NLS-1$
			// The device's ANDROID_ID is the user id until setUserId replaces it with the member's
			// persistent id.
			String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
			Integer nanId = activity.getResources().getInteger(R.integer.nanigans_app_id);
			String fbId = activity.getString(R.string.facebook_app_id);
			// onApplicationCreate must run before the other NanigansEventManager calls below.
			NanigansEventManager.getInstance().onApplicationCreate(activity.getApplicationContext(), fbId, nanId);
			NanigansEventManager.getInstance().setUserId(deviceId);
			boolean internalBuild = activity.getResources().getBoolean(R.bool.internal_build);
			if (internalBuild) {
				NanigansEventManager.getInstance().setDebug(true);
			}
		}
	}

	/**
	 * Will be called in the <code>onDestroy</code> method of the launch activity to perform tracking framework cleanup, if
	 * necessary.
	 */
	@Override
	public void destroyTracking() {
		// Only torn down when enabled, matching the check in initializeTracking.
		if (this.isEnabled()) {
			LogUtil.i(LOG_TAG, "destroying nanigans tracker"); //$NON-NLS-1$
			NanigansEventManager.getInstance().onDestroy();
		}
	}

	/**
	 * Called when the launch activity is an internal splash screen.
	 */
	@Override
	public void trackAppLaunchFromSplash(Activity activity, Intent intent) {
		if (this.isEnabled()) {
			LogUtil.i(LOG_TAG, "tracking app launch from splash"); //$NON-NLS-1$
			NanigansEventManager.getInstance().trackAppLaunch(null);
		}
	}

	/**
	 * Called when launched from the base activity.
	 */
	@Override
	public void trackAppLaunchFromBase(Activity activity) {
		// nothing to do here for nanigans
	}

	/**
	 * Called when a main enrollment is completed
	 */
	@Override
	public void trackMainEnrollment(Identity memberId) {
		if (this.isEnabled()) {
			LogUtil.i(LOG_TAG, "tracking main enrollment"); //$NON-NLS-1$
			NanigansEventManager.getInstance().trackNanigansEvent(TYPE.USER, "mobile_mainenrollment"); //$NON-NLS-1$
		}
	}

	/**
	 * Called when a child enrollment is completed
	 */
	@Override
	public void trackChildEnrollment() {
		if (this.isEnabled()) {
			LogUtil.i(LOG_TAG, "tracking child enrollment"); //$NON-NLS-1$
			NanigansEventManager.getInstance().trackNanigansEvent(TYPE.USER, "mobile_childenrollment"); //$NON-NLS-1$
		}
	}

	@Override
	public void trackMessageSent(Provider provider, SecureMessage secureMessage) {
		if (this.isEnabled()) {
			LogUtil.i(LOG_TAG, "tracking message sent"); //$NON-NLS-1$
			NanigansEventManager.getInstance().trackNanigansEvent(TYPE.USER, "mobile_messagesent"); //$NON-NLS-1$
		}
	}

	@Override
	public void trackVisit(EngagementInfo engagementInfo, AnalyticsData analyticsData) {
		Provider provider = engagementInfo.getProvider();
		if (this.isEnabled()) {
			if (engagementInfo.getDependentId() == null) {
				LogUtil.i(LOG_TAG, "tracking adult visit"); //$NON-NLS-1$
				// The cast drops any fractional part of the cost, so 49.99 is sent as 49.
				NanigansEventManager.getInstance().trackNanigansEvent(TYPE.PURCHASE, "mobile_adultvisit", new NanigansEventParameter("value[0]", //$NON-NLS-1$ //$NON-NLS-2$
						(int) engagementInfo.getEngagementCost()), new NanigansEventParameter("sku", //$NON-NLS-1$
						provider.getSpecialty().getTitle()));
			} else {
				LogUtil.i(LOG_TAG, "tracking child visit"); //$NON-NLS-1$
				NanigansEventManager.getInstance().trackNanigansEvent(TYPE.PURCHASE, "mobile_childvisit", new NanigansEventParameter("value[0]", //$NON-NLS-1$ //$NON-NLS-2$
						(int) engagementInfo.getEngagementCost()), new NanigansEventParameter("sku", //$NON-NLS-1$
						provider.getSpecialty().getTitle()));
			}
		}
	}

	/**
	 * Sends telehealth invite information to Nanigans
	 */
	@Override
	public void trackTelehealthInvite() {
		if (this.isEnabled()) {
			LogUtil.i(LOG_TAG, "tracking telehealth invite"); //$NON-NLS-1$
			NanigansEventManager.getInstance().trackNanigansEvent(TYPE.USER, "mobile_telehealthinvite"); //$NON-NLS-1$
		}
	}

	/**
	 * Sets the tracking user id to the member's persistent id.
	 * 
	 * @param member the member data
	 */
	@Override
	public void setUserId(Identity member) {
		// A member without an id leaves the current user id unchanged.
		if (this.isEnabled() && member != null) {
			LogUtil.i(LOG_TAG, "setting tracking user id"); //$NON-NLS-1$
			NanigansEventManager.getInstance().setUserId(member.getPersistentId());
		}
	}

	/**
	 * Indicates whether or not tracking is enabled.
	 */
	public boolean isEnabled() {
		// An app id of 0 or an empty Facebook id turns off every tracking call. It is re-read from
		// resources on each call.
		Integer nanId = context.getResources().getInteger(R.integer.nanigans_app_id);
		String fbId = context.getString(R.string.facebook_app_id);
		return nanId != 0 && !TextUtils.isEmpty(fbId);
	}

}
