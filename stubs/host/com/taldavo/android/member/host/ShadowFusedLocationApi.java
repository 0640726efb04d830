/*
 * Host part standing in for Play services' fused location provider: the last location is where the host
 * puts the device (HostLocation).
 */
package com.taldavo.android.member.host;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.google.android.gms.internal.location.zzq")
public class ShadowFusedLocationApi {

    @Implementation
    protected Location getLastLocation(GoogleApiClient client) {
        return client.isConnected() ? HostLocation.location() : null;
    }
}
