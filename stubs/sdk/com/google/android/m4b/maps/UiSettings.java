// Stand-in for Google Maps for Business (m4b) UiSettings: keeps the settings the app makes on the plain map.
package com.google.android.m4b.maps;

/**
 * The user interface settings of one map.
 */
public final class UiSettings {

    private boolean mapToolbarEnabled = true;

    UiSettings() {
    }

    /**
     * Whether the toolbar that opens the marker in a maps app is offered.
     */
    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
