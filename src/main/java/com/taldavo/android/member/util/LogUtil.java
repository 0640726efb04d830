/*
 * Routes logging at each Android priority through one pair of private methods, which send messages
 * to Crashlytics once Fabric is initialized and to the Android log otherwise. Each public method
 * only picks the priority and whether a Throwable is attached.
 */
package com.taldavo.android.member.util;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

/**
 * This class is a wrapper around {@link Log} that will redirect logging through {@link Crashlytics} if it's initialized. If it isn't,
 * it will just pass through to the normal {@link Log}.
 */
public class LogUtil {

    public static void v(String tag, String msg) {
        log(Log.VERBOSE, tag, msg);
    }

    public static void v(String tag, String msg, Throwable tr) {
        log(Log.VERBOSE, tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        log(Log.DEBUG, tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        log(Log.INFO, tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        log(Log.WARN, tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        log(Log.WARN, tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        log(Log.ERROR, tag, msg, tr);
    }

    private static void log(int priority, String tag, String msg) {
        if (Fabric.isInitialized()) {
            // Checked on every call, so messages logged before Fabric starts go to the Android
            // log.
            Crashlytics.getInstance().core.log(priority, tag, msg);
        } else {
            Log.println(priority, tag, msg);
        }
    }

    private static void log(int priority, String tag, String msg, Throwable tr) {
        if (Fabric.isInitialized()) {
            Crashlytics.getInstance().core.log(priority, tag, msg);
            // The throwable is recorded as an exception of its own, separate from the message.
            Crashlytics.getInstance().core.logException(tr);
        } else {
            // Without Crashlytics the stack trace follows the message after a newline, so both
            // land in one log entry.
            String message = msg + "\n" + Log.getStackTraceString(tr);
            Log.println(priority, tag, message);
        }
    }
}
