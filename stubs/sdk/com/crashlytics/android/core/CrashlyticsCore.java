// Stand-in for Crashlytics' CrashlyticsCore: keeps the log lines and exceptions it is given in memory, and logs them to logcat.
package com.crashlytics.android.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects the log lines and caught exceptions that a crash report would carry. Nothing is
 * reported anywhere: getLogLines returns the lines.
 */
public class CrashlyticsCore {

    private final List<String> logLines = new ArrayList<String>();
    private final List<Throwable> exceptions = new ArrayList<Throwable>();

    /**
     * Keeps the line (as "priority/tag: message") and writes it to logcat.
     */
    public synchronized void log(int priority, String tag, String msg) {
        logLines.add(priority + "/" + tag + ": " + msg);
        Log.println(priority, tag, msg);
    }

    /**
     * Keeps a caught exception.
     */
    public synchronized void logException(Throwable throwable) {
        if (throwable != null) {
            exceptions.add(throwable);
        }
    }

    /**
     * The log lines so far, oldest first.
     */
    public synchronized List<String> getLogLines() {
        return Collections.unmodifiableList(new ArrayList<String>(logLines));
    }
}
