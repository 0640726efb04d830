// Stand-in for Crashlytics: the kit passed to Fabric.with; its core keeps log lines and exceptions in memory.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

/**
 * The Crashlytics kit: start it with Fabric.with(context, new Crashlytics()).
 */
public class Crashlytics extends Kit {

    /** Where the log lines and exceptions go. */
    public final CrashlyticsCore core = new CrashlyticsCore();

    public Crashlytics() {
    }

    /**
     * The kit started by Fabric.with.
     *
     * @throws IllegalStateException before Fabric.with
     */
    public static Crashlytics getInstance() {
        return Fabric.getKit(Crashlytics.class);
    }
}
