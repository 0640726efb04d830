package com.taldavo.android.member.tracking;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.taldavo.android.member.R;
import com.taldavo.android.member.util.LogUtil;
import com.google.ads.conversiontracking.AdWordsConversionReporter;

/**
 * Reports the app's launch to AdWords as a conversion. Every call is a no-op unless
 * initializeTracking found a non-empty adwords_conversion_id.
 */
public class AdWordsTracker extends BaseEventTracker {

    private static final String LOG_TAG = AdWordsTracker.class.getName();

    /**
     * A launch is counted once per install, not on every launch.
     */
    private static final boolean REPEATABLE = false;
    private static final String CONVERSION_VALUE = "0";

    private Context context;
    private String conversionId;
    private String conversionLabel;
    private boolean enabled;

    @Override
    public void initializeTracking(final Application application) {
        context = application.getApplicationContext();
        conversionId = context.getString(R.string.adwords_conversion_id);
        conversionLabel = context.getString(R.string.adwords_conversion_label);
        enabled = !TextUtils.isEmpty(conversionId);
    }

    @Override
    public void trackAppLaunchFromSplash(final Activity activity, final Intent intent) {
        if (enabled) {
            LogUtil.d(LOG_TAG, "reporting app launch conversion");
            AdWordsConversionReporter.reportWithConversionId(context, conversionId, conversionLabel,
                    CONVERSION_VALUE, REPEATABLE);
        }
    }
}
