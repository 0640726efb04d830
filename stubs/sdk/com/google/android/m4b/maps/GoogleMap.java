// Stand-in for Google Maps for Business (m4b) GoogleMap: keeps markers and camera of a plain MapView and calls the app's listeners.
package com.google.android.m4b.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.m4b.maps.model.CameraPosition;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.LatLngBounds;
import com.google.android.m4b.maps.model.Marker;
import com.google.android.m4b.maps.model.MarkerOptions;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The map of one MapView. The camera is a target and a zoom in the usual Web Mercator tiling
 * (256 pixels for the whole world at zoom 0); markers are child views of the MapView placed at
 * their projected points. Listeners are called on the main thread.
 */
public final class GoogleMap {

    /**
     * Called when a marker is tapped. Returning false lets the map do its default: center the
     * camera on the marker.
     */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /**
     * Called after the camera has moved.
     */
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    /**
     * Called once the map view has been laid out.
     */
    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private static final double TILE_SIZE = 256.0;
    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;
    private static final double MAX_LATITUDE = 85.05112878;

    private final MapView mapView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    /** Each marker with its view, in the order they were added. */
    private final Map<Marker, ImageView> markers = new LinkedHashMap<Marker, ImageView>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0.0, 0.0), MIN_ZOOM);
    private boolean myLocationEnabled;
    private boolean mapLoadedPending;
    private OnMarkerClickListener onMarkerClickListener;
    private OnCameraChangeListener onCameraChangeListener;
    private OnMapLoadedCallback onMapLoadedCallback;

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * Removes every marker.
     */
    public void clear() {
        for (ImageView view : markers.values()) {
            mapView.removeView(view);
        }
        markers.clear();
    }

    /**
     * Whether the my-location layer is shown. The plain map keeps the setting only.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    /**
     * The callback is called once the map view has been laid out: soon if it already is, else
     * after its next layout.
     */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        onMapLoadedCallback = callback;
        mapLoadedPending = callback != null;
        if (mapLoadedPending && mapView.getWidth() > 0 && mapView.getHeight() > 0) {
            postMapLoaded();
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Moves the camera at once, places the markers again and then tells the camera change
     * listener on the main thread.
     *
     * @throws IllegalStateException when the update fits bounds and the map view has no size yet
     */
    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            int width = mapView.getWidth();
            int height = mapView.getHeight();
            if (width == 0 || height == 0) {
                throw new IllegalStateException("Map size can't be 0: the map view has not been laid out yet");
            }
            cameraPosition = fitBounds(update.bounds, update.padding, width, height);
        } else {
            cameraPosition = new CameraPosition(update.target, cameraPosition.zoom);
        }
        mapView.requestLayout();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onCameraChangeListener != null) {
                    onCameraChangeListener.onCameraChange(cameraPosition);
                }
            }
        });
    }

    /**
     * Adds a marker as a small clickable view titled with the marker's title.
     */
    public Marker addMarker(MarkerOptions options) {
        ImageView view = new ImageView(mapView.getContext());
        view.setContentDescription(options.getTitle());
        view.setClickable(true);
        final Marker marker = new Marker(options, view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMarkerTapped(marker);
            }
        });
        markers.put(marker, view);
        mapView.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        return marker;
    }

    private void onMarkerTapped(Marker marker) {
        if (!markers.containsKey(marker)) {
            return;
        }
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
    }

    /**
     * Places each marker view with its bottom center on the marker's projected point, and calls
     * back a pending map-loaded callback.
     */
    void onMapViewLaidOut(int width, int height) {
        double centerX = worldX(cameraPosition.target.longitude);
        double centerY = worldY(cameraPosition.target.latitude);
        double scale = Math.pow(2.0, cameraPosition.zoom);
        for (Map.Entry<Marker, ImageView> entry : markers.entrySet()) {
            LatLng position = entry.getKey().getPosition();
            ImageView view = entry.getValue();
            int x = (int) Math.round((worldX(position.longitude) - centerX) * scale + width / 2.0);
            int y = (int) Math.round((worldY(position.latitude) - centerY) * scale + height / 2.0);
            int w = view.getMeasuredWidth();
            int h = view.getMeasuredHeight();
            view.layout(x - w / 2, y - h, x - w / 2 + w, y);
        }
        if (mapLoadedPending && width > 0 && height > 0) {
            postMapLoaded();
        }
    }

    private void postMapLoaded() {
        mapLoadedPending = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onMapLoadedCallback != null) {
                    onMapLoadedCallback.onMapLoaded();
                }
            }
        });
    }

    /**
     * The camera that centers the bounds at the highest zoom that still fits them inside the
     * view less the padding.
     */
    private static CameraPosition fitBounds(LatLngBounds bounds, int padding, int width, int height) {
        double west = worldX(bounds.southwest.longitude);
        double east = worldX(bounds.northeast.longitude);
        double north = worldY(bounds.northeast.latitude);
        double south = worldY(bounds.southwest.latitude);
        double availableWidth = Math.max(1, width - 2 * padding);
        double availableHeight = Math.max(1, height - 2 * padding);
        double zoom = MAX_ZOOM;
        if (east > west) {
            zoom = Math.min(zoom, log2(availableWidth / (east - west)));
        }
        if (south > north) {
            zoom = Math.min(zoom, log2(availableHeight / (south - north)));
        }
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        LatLng center = new LatLng(latitudeOf((north + south) / 2), longitudeOf((west + east) / 2));
        return new CameraPosition(center, (float) zoom);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }

    private static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * TILE_SIZE;
    }

    private static double worldY(double latitude) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return (1.0 - Math.log(Math.tan(lat) + 1.0 / Math.cos(lat)) / Math.PI) / 2.0 * TILE_SIZE;
    }

    private static double longitudeOf(double x) {
        return x / TILE_SIZE * 360.0 - 180.0;
    }

    private static double latitudeOf(double y) {
        double n = Math.PI * (1.0 - 2.0 * y / TILE_SIZE);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }
}
