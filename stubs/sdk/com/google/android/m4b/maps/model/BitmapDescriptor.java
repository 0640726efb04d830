// Stand-in for Google Maps for Business (m4b) BitmapDescriptor: a marker icon, an image resource or a coloured default marker.
package com.google.android.m4b.maps.model;

import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.widget.ImageView;

/**
 * A marker icon: either an image resource or the default marker in a hue.
 */
public final class BitmapDescriptor {

    /** Side of the default marker in dp. */
    private static final int DEFAULT_MARKER_DP = 24;

    /** The image resource, or 0 for a default marker. */
    private final int resourceId;

    /** The hue of the default marker in degrees. */
    private final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }

    /**
     * Shows this icon in a marker's view.
     */
    void applyTo(ImageView view) {
        if (resourceId != 0) {
            view.setImageResource(resourceId);
        } else {
            ShapeDrawable dot = new ShapeDrawable(new OvalShape());
            int side = Math.round(DEFAULT_MARKER_DP * view.getResources().getDisplayMetrics().density);
            dot.setIntrinsicWidth(side);
            dot.setIntrinsicHeight(side);
            dot.getPaint().setColor(Color.HSVToColor(new float[] {hue, 1.0f, 1.0f}));
            view.setImageDrawable(dot);
        }
    }
}
