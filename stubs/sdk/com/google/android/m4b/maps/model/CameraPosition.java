// Stand-in for Google Maps for Business (m4b) CameraPosition: where the plain map's camera points.
package com.google.android.m4b.maps.model;

/**
 * The camera of a map: the point at the center of the view and the zoom level.
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
