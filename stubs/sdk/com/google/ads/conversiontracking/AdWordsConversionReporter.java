// Stand-in for the AdWords conversion tracking SDK's AdWordsConversionReporter: keeps each conversion reported in memory.
package com.google.ads.conversiontracking;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reports conversions. Each one reported is kept as "conversionId/label/value", and getReports
 * returns them; a non-repeatable conversion is kept once.
 */
public class AdWordsConversionReporter {

    private static final List<String> reports = new ArrayList<String>();

    public static void reportWithConversionId(Context context, String conversionId, String label, String value, boolean repeatable) {
        String report = conversionId + "/" + label + "/" + value;
        synchronized (reports) {
            if (repeatable || !reports.contains(report)) {
                reports.add(report);
            }
        }
    }

    public static List<String> getReports() {
        synchronized (reports) {
            return Collections.unmodifiableList(new ArrayList<String>(reports));
        }
    }
}
