// Stand-in for Google Maps for Business (m4b) Marker: a marker of the plain map, shown by a small view.
package com.google.android.m4b.maps.model;

import android.widget.ImageView;

/**
 * A marker on a map. GoogleMap.addMarker makes it together with the view that shows it.
 */
public final class Marker {

    private final LatLng position;
    private final ImageView view;

    /**
     * @param options the position, title and icon of the marker
     * @param view the view that shows the marker's icon on the map
     */
    public Marker(MarkerOptions options, ImageView view) {
        this.position = options.getPosition();
        this.view = view;
        options.getIcon().applyTo(view);
    }

    public void setIcon(BitmapDescriptor icon) {
        icon.applyTo(view);
    }

    public LatLng getPosition() {
        return position;
    }
}
