/*
 * Host part standing in for Google Play services' security-provider installer on a device that has Play
 * services: the install succeeds and the listener hears it on the main thread, as on such a device.
 */
package com.taldavo.android.member.host;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.security.ProviderInstaller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ProviderInstaller.class)
public class ShadowProviderInstaller {

    @Implementation
    protected static void installIfNeeded(Context context) {
    }

    @Implementation
    protected static void installIfNeededAsync(Context context, final ProviderInstaller.ProviderInstallListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onProviderInstalled);
    }
}
