/*
 * Host part standing in for the device's position and the platform's geocoding service: where the device
 * is (a Location) and what address that place has. Play services' fused location and the Geocoder answer
 * from here (ShadowFusedLocationApi, ShadowGeocoderHost); a test sets where the device is.
 */
package com.taldavo.android.member.host;

import android.location.Address;
import android.location.Location;

import java.util.Locale;

public final class HostLocation {

    private static Location location;
    private static Address address;

    static {
        set(42.3601, -71.0589, "Massachusetts", "US");
    }

    private HostLocation() {
    }

    /** Puts the device at this place, in this state (admin area) of this country. */
    public static void set(double latitude, double longitude, String adminArea, String countryCode) {
        location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        address = new Address(Locale.US);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setAdminArea(adminArea);
        address.setCountryCode(countryCode);
        address.setAddressLine(0, adminArea + ", " + countryCode);
    }

    /** The device has no position fix. */
    public static void clear() {
        location = null;
        address = null;
    }

    static Location location() {
        return location == null ? null : new Location(location);
    }

    static Address addressAt(double latitude, double longitude) {
        if (address != null && Math.abs(address.getLatitude() - latitude) < 0.01 && Math.abs(address.getLongitude() - longitude) < 0.01) {
            return address;
        }
        return null;
    }
}
