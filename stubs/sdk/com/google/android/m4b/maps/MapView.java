// Stand-in for Google Maps for Business (m4b) MapView: a plain view that keeps markers and camera, no tiles are drawn.
package com.google.android.m4b.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A plain map view. Its map keeps the markers and the camera; each marker is a small clickable
 * child view placed where the camera projects it, and tapping one reaches the map's marker click
 * listener as on a device.
 */
public class MapView extends FrameLayout {

    /** Land colour shown where a device would draw the map tiles. */
    private static final int MAP_BACKGROUND_COLOR = 0xFFE5E3DF;

    private final GoogleMap map;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        map = new GoogleMap(this);
        if (getBackground() == null) {
            setBackgroundColor(MAP_BACKGROUND_COLOR);
        }
    }

    /**
     * The plain map keeps no state across instances, so there is nothing to restore.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    /**
     * Hands this view's map to the callback on the main thread, after the current message.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    /**
     * Nothing is rendered, so there is nothing to resume.
     */
    public void onResume() {
    }

    /**
     * Nothing is rendered, so there is nothing to pause.
     */
    public void onPause() {
    }

    /**
     * Drops the markers of the map.
     */
    public void onDestroy() {
        map.clear();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        map.onMapViewLaidOut(right - left, bottom - top);
    }
}
