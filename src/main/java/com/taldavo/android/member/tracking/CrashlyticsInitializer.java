package com.taldavo.android.member.tracking;

import android.app.Activity;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

/**
 * Starts crash reporting. Once Fabric is initialized, LogUtil sends log lines and exceptions to
 * Crashlytics instead of the system log.
 */
public final class CrashlyticsInitializer {

    private CrashlyticsInitializer() {
    }

    public static void initialize(final Activity activity) {
        Fabric.with(activity, new Crashlytics());
    }
}
