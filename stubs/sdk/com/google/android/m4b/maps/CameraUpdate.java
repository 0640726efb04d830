// Stand-in for Google Maps for Business (m4b) CameraUpdate: a camera move made by CameraUpdateFactory.
package com.google.android.m4b.maps;

import com.google.android.m4b.maps.model.LatLngBounds;
import com.google.android.m4b.maps.model.LatLng;

/**
 * A camera move: either to a new target at the same zoom, or to fit bounds in the view.
 */
public final class CameraUpdate {

    /** The new target, or null when the update fits bounds. */
    final LatLng target;

    /** The bounds to fit, or null when the update moves to a target. */
    final LatLngBounds bounds;

    /** Padding in pixels kept free at each edge when fitting bounds. */
    final int padding;

    CameraUpdate(LatLng target, LatLngBounds bounds, int padding) {
        this.target = target;
        this.bounds = bounds;
        this.padding = padding;
    }
}
