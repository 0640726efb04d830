/*
 * Host part standing in for the platform's geocoding service: the place where the host put the device
 * (HostLocation) has its address; other places have none.
 */
package com.taldavo.android.member.host;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(Geocoder.class)
public class ShadowGeocoderHost {

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> addresses = new ArrayList<>();
        Address address = HostLocation.addressAt(latitude, longitude);
        if (address != null && maxResults > 0) {
            addresses.add(address);
        }
        return addresses;
    }

    /** A name finds the place where the device is when it names that place's city; other names find none. */
    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> addresses = new ArrayList<>();
        Address address = HostLocation.addressNamed(locationName);
        if (address != null && maxResults > 0) {
            addresses.add(address);
        }
        return addresses;
    }
}
