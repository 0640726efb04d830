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

    /** Gives the place where the device is a street address as a geocoder words it: street, "City, ST ZIP", country. */
    public static void setStreetAddress(String street, String locality, String stateCode, String postalCode) {
        address.setAddressLine(0, street);
        address.setAddressLine(1, locality + ", " + stateCode + " " + postalCode);
        address.setAddressLine(2, address.getCountryCode());
        address.setLocality(locality);
        address.setPostalCode(postalCode);
    }

    static Address addressNamed(String name) {
        if (address != null && address.getLocality() != null && name != null
                && name.toLowerCase(Locale.US).contains(address.getLocality().toLowerCase(Locale.US))) {
            return address;
        }
        return null;
    }
}
