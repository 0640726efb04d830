/*
 * Reports app events to the MobileAppTracker SDK: launches, enrollments, sent messages, visits and
 * telehealth invites. initializeTracking stores the application context and configures the SDK
 * singleton; the other methods reach that singleton through MobileAppTracker.getInstance(). Every
 * tracking method first calls isEnabled, which reads the stored context, so initializeTracking has
 * to run before any of them. Tracking is on only when the advertiser id and conversion key
 * resources are both non-empty and Google Play Services reports success.
 */
package com.taldavo.android.member.tracking;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.taldavo.android.member.amwell.R;
import com.taldavo.android.member.entities.AnalyticsData;
import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.secureMessages.SecureMessage;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.util.LogUtil;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.mobileapptracker.MATEventItem;
import com.mobileapptracker.MobileAppTracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Hasoffers event tracking
 */
public class HasOffersTracker extends BaseEventTracker {

	/** logging tag */
	private static final String LOG_TAG = HasOffersTracker.class.getName();

	/**
	 * Application context, assigned only in initializeTracking and read by isEnabled on every
	 * later call.
	 */
	private Context context;

	/**
	 * Gets called once in the <code>onCreate</code> method for the launch
	 * activity to perform whatever first time initialization is necessary.
	 * 
	 * @param activity
	 *            the activity
	 */
	@Override
	public void initializeTracking(Application activity) {
		context = activity.getApplicationContext();

		// get the member app data
		MemberAppData memAppData = MemberAppData.getInstance();

		// Read here so they can be passed to MobileAppTracker.init; isEnabled reads the same two
		// resources again for its own check.
		String advertiserId = context.getString(R.string.hasoffers_advertiser_id);
		String conversionKey = context.getString(R.string.hasoffers_conversion_key);

		if (this.isEnabled()) {

			LogUtil.i(LOG_TAG, "initializing hasoffers tracker"); //$NON-NLS-1$

			MobileAppTracker.init(context, advertiserId, conversionKey);

			MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();

			boolean internalBuild = context.getResources().getBoolean(R.bool.internal_build);
			// Internal builds allow duplicate events and turn on SDK debug mode; other builds
			// leave the SDK defaults.
			if (internalBuild) {
				mobileAppTracker.setAllowDuplicates(true);
				mobileAppTracker.setDebugMode(true);
			}

			// A member who is not on first-time use is flagged as an existing user, so the install
			// is not counted as a new user.
			boolean firstTimeUse = memAppData.isFirstTimeUse();
			if (!firstTimeUse) {
				mobileAppTracker.setExistingUser(true);
			}

			// The advertising id lookup runs on a separate thread, so it can finish before or
			// after the device identifiers below are set. Each failure is only logged, and
			// initialization does not wait for the thread.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
						mobileAppTracker.setGoogleAdvertisingId(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
					} catch (IOException e) {
						LogUtil.d(LOG_TAG, "IOException: " + e.getMessage()); //$NON-NLS-1$
					} catch (GooglePlayServicesNotAvailableException e1) {
						LogUtil.d(LOG_TAG, "GooglePlayServicesNotAvailableException: " + e1.getMessage()); //$NON-NLS-1$
						mobileAppTracker.setAndroidId(android.provider.Settings.Secure.getString(context.getContentResolver(),
								android.provider.Settings.Secure.ANDROID_ID));
					} catch (GooglePlayServicesRepairableException e2) {
						LogUtil.d(LOG_TAG, "GooglePlayServicesRepairableException: " + e2.getMessage()); //$NON-NLS-1$
					} catch (RuntimeException e3) {
						LogUtil.d(LOG_TAG, "RuntimeException: " + e3.getMessage(), e3); //$NON-NLS-1$
					}
				}
			}).start();

			// Set on the calling thread whatever the advertising id lookup returns.
			mobileAppTracker.setAndroidId(android.provider.Settings.Secure.getString(context.getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID));

			TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
			String deviceId = telephonyManager.getDeviceId();
			mobileAppTracker.setDeviceId(deviceId);

			// If getSystemService or getConnectionInfo returns null, the NullPointerException is
			// swallowed and no MAC address is set.
			try {
				WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				mobileAppTracker.setMacAddress(wm.getConnectionInfo().getMacAddress());
			} catch (NullPointerException e) {
				// do nothing in case we didn't get a mac address
			}
		}

	}

	/**
	 * Will be called in the <code>onDestroy</code> method of the launch
	 * activity to perform tracking framework cleanup, if necessary.
	 */
	@Override
	public void destroyTracking() {
		// nothing to do here for hasoffers
	}

	@Override
	public void trackAppLaunchFromSplash(Activity activity, Intent intent) {
		if (this.isEnabled()) {
			LogUtil.i(LOG_TAG, "tracking app launch from splash"); //$NON-NLS-1$
			MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();
			// Referral sources are read from the launching activity before the session is
			// measured.
			mobileAppTracker.setReferralSources(activity);
			mobileAppTracker.measureSession();
		}
	}

	@Override
	public void trackAppLaunchFromBase(Activity activity) {
		// nothing to do here for hasoffers
	}

	@Override
	public void trackMainEnrollment(Identity memberId) {
		if (this.isEnabled()) {
			LogUtil.i(LOG_TAG, "tracking registration"); //$NON-NLS-1$
			MobileAppTracker.getInstance().measureAction("registration"); //$NON-NLS-1$
		}
	}

	@Override
	public void trackChildEnrollment() {
		if (this.isEnabled()) {
			LogUtil.i(LOG_TAG, "tracking child enrollment"); //$NON-NLS-1$
			MobileAppTracker.getInstance().measureAction("mobile_childenrollment"); //$NON-NLS-1$
		}
	}

	@Override
	public void trackMessageSent(Provider provider, SecureMessage secureMessage) {
		if (this.isEnabled()) {
			LogUtil.i(LOG_TAG, "tracking message sent"); //$NON-NLS-1$
			// The item is named secure_message and carries the message's topic type as its one
			// attribute. The action is reported with revenue 0.0 and no currency.
			MATEventItem eventItem = new MATEventItem("secure_message", null, //$NON-NLS-1$
					secureMessage.getTopicType(), null, null, null);
			List<MATEventItem> listItems = new ArrayList<MATEventItem>();
			listItems.add(eventItem);
			MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();
			mobileAppTracker.measureAction("mobile_messagesent", listItems, 0.0, null, null); //$NON-NLS-1$
		}
	}

	@Override
	public void trackVisit(EngagementInfo engagementInfo, AnalyticsData analyticsData) {
		Provider provider = engagementInfo.getProvider();
		if (this.isEnabled()) {
			MemberAppData memAppData = MemberAppData.getInstance();
			InstallationConfiguration config = memAppData.getInstallationConfiguration();
			MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();
			// The provider's specialty title is the item's attribute; a provider with no specialty
			// would throw here.
			MATEventItem eventItem = new MATEventItem("video_visit", provider //$NON-NLS-1$
					.getSpecialty().getTitle(), null, null, null, null);
			List<MATEventItem> listItems = new ArrayList<MATEventItem>();
			listItems.add(eventItem);
			// A null dependent id marks a visit for the member, which is reported as
			// mobile_adultvisit. Any other value means a child visit, reported as
			// mobile_childvisit. Both report the engagement cost in the installation's currency
			// code.
			if (engagementInfo.getDependentId() == null) {
				LogUtil.i(LOG_TAG, "tracking adult visit"); //$NON-NLS-1$
				mobileAppTracker.measureAction("mobile_adultvisit", listItems, //$NON-NLS-1$
						engagementInfo.getEngagementCost(), config.getCurrencyCode(), null);
			} else {
				LogUtil.i(LOG_TAG, "tracking child visit"); //$NON-NLS-1$
				mobileAppTracker.measureAction("mobile_childvisit", listItems, //$NON-NLS-1$
						engagementInfo.getEngagementCost(), config.getCurrencyCode(), null);
			}
		}
	}

	@Override
	public void trackTelehealthInvite() {
		if (this.isEnabled()) {
			LogUtil.i(LOG_TAG, "tracking telehealth invite"); //$NON-NLS-1$
			MobileAppTracker.getInstance().measureAction("mobile_telehealthinvite"); //$NON-NLS-1$
		}
	}

	@Override
	public void setUserId(Identity member) {
		// nothing to do here for hasoffers
	}

	/**
	 * Recomputed on every call, with no cached value, so a change to the resources or to Play
	 * Services state takes effect on the next tracking call.
	 */
	public boolean isEnabled() {
		boolean enabled = false;

		String advertiserId = context.getString(R.string.hasoffers_advertiser_id);
		String conversionKey = context.getString(R.string.hasoffers_conversion_key);

		// The two id strings are checked first. Play Services is only queried when both are
		// non-empty.
		if (!TextUtils.isEmpty(advertiserId) && !TextUtils.isEmpty(conversionKey)) {
			// Google Play Services must also be available
			int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
			if (result != ConnectionResult.SUCCESS) {
				LogUtil.i(LOG_TAG, "Google Play Services are not available: result code is " + result); //$NON-NLS-1$
				// Every tracking method calls isEnabled, so while Play Services is unavailable an
				// error notification is posted on each tracking call, not just once.
				GooglePlayServicesUtil.showErrorNotification(result, context);
			} else {
				enabled = true;
			}
		}

		return enabled;
	}

}
