// Stand-in for Google Maps for Business (m4b) OnMapReadyCallback: the callback MapView.getMapAsync hands its map to.
package com.google.android.m4b.maps;

/**
 * Receives the map once it is ready to be used.
 */
public interface OnMapReadyCallback {

    /**
     * Called on the main thread with the map of the view that getMapAsync was called on.
     */
    void onMapReady(GoogleMap googleMap);
}
