// Stand-in for Google Maps for Business (m4b) MapsInitializer: nothing to load, the plain map is always ready.
package com.google.android.m4b.maps;

import android.content.Context;

/**
 * Prepares the maps library before the factories are used.
 */
public final class MapsInitializer {

    private MapsInitializer() {
    }

    /**
     * The plain map needs no services, so initialization always succeeds.
     *
     * @return 0, the Play services SUCCESS code
     */
    public static synchronized int initialize(Context context) {
        return 0;
    }
}
