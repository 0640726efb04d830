/*
 * Reports whether the Google Maps package is installed and enabled on the device.
 */
package com.taldavo.android.member.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AndroidUtils {

	private static final String PACKAGE_NAME_GOOGLE_MAPS = "com.google.android.apps.maps";

	public static boolean isGoogleMapsInstalled(final Context context) {
		return isPackageInstalled(context, PACKAGE_NAME_GOOGLE_MAPS);
	}
	
	/**
	 * A NameNotFoundException yields false. An installed but disabled package also yields false,
	 * because the result is ApplicationInfo.enabled.
	 */
	private static boolean isPackageInstalled(final Context context, final String packagename) {
	    boolean installed = false;
	    final PackageManager pm = context.getPackageManager();
	    try {
	        final ApplicationInfo info = pm.getApplicationInfo(packagename, 0);
	        installed = info.enabled;
	    } catch (final PackageManager.NameNotFoundException e) {
	        // ignore: return false
	    }
	    return installed;
	}

}
