// Stand-in for Google Maps for Business (m4b) BitmapDescriptorFactory: makes marker icons.
package com.google.android.m4b.maps.model;

/**
 * Makes marker icons.
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /**
     * An icon showing the image resource.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId, 0.0f);
    }

    /**
     * The default marker in the given hue, in degrees from 0 to 360.
     */
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(0, hue);
    }
}
