/*
 * Host part standing in for Google Play services on the device: a GoogleApiClient the app builds connects
 * to the host (HostGoogleApiClient) instead of the Play services app.
 */
package com.taldavo.android.member.host;

import com.google.android.gms.common.api.GoogleApiClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;

@Implements(GoogleApiClient.Builder.class)
public class ShadowGoogleApiClientBuilder {

    @RealObject
    private GoogleApiClient.Builder builder;
    private final List<GoogleApiClient.ConnectionCallbacks> callbacks = new ArrayList<>();
    private final List<GoogleApiClient.OnConnectionFailedListener> failedListeners = new ArrayList<>();

    @Implementation
    protected GoogleApiClient.Builder addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks callback) {
        callbacks.add(callback);
        return builder;
    }

    @Implementation
    protected GoogleApiClient.Builder addOnConnectionFailedListener(GoogleApiClient.OnConnectionFailedListener listener) {
        failedListeners.add(listener);
        return builder;
    }

    @Implementation
    protected GoogleApiClient build() {
        return new HostGoogleApiClient(callbacks, failedListeners);
    }
}
