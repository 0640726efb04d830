package com.taldavo.android.member.location;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * IntentService to fetch an address for a geolocation.
 */
public class FetchAddressIntentService extends IntentService {
    /**
     * Also passed to super() as the worker thread's name.
     */
    private static final String LOG_TAG = FetchAddressIntentService.class.getName();

    /**
     * Prefix for the extra and result keys below, so they cannot clash with extras used by other
     * components.
     */
    private static final String PACKAGE_NAME = "com.taldavo.android.member.location";

    public static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";
    public static final String LOCATION_DATA_EXTRA = PACKAGE_NAME + ".LOCATION_DATA_EXTRA";
    public static final String RESULT_ERROR_KEY = PACKAGE_NAME + ".RESULT_ERROR_KEY";
    public static final String RESULT_ADDRESS_KEY = PACKAGE_NAME + ".RESULT_ADDRESS_KEY";

    public static final int SUCCESS_RESULT = 0;
    public static final int FAILURE_RESULT = 1;

    /**
     * Set from each intent before any deliver call. IntentService handles intents one at a time on
     * one worker thread, so the deliver methods always see the receiver of the current intent.
     */
    protected ResultReceiver mReceiver;

    /**
     * ResultReceiver and Location are both Parcelable, which lets them travel in the intent as
     * extras.
     */
    public static Intent makeIntent(final Context context, final ResultReceiver receiver,
                                    final Location location) {
        final Intent intent = new Intent(context, FetchAddressIntentService.class);
        intent.putExtra(RECEIVER, receiver);
        intent.putExtra(LOCATION_DATA_EXTRA, location);
        return intent;
    }

    public FetchAddressIntentService() {
        // Use the TAG to name the worker thread.
        super(LOG_TAG);
    }

    /**
     * Tries to get the location address using a Geocoder. If successful, sends an address to a
     * result receiver. If unsuccessful, sends an error message instead.
     * Note: the {@link ResultReceiver} passed in the intent processes the content
     * sent from this service.
     * <p/>
     * This service calls this method from the default worker thread with the intent that started
     * the service. When this method returns, the service automatically stops.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        String errorMessage = "";

        mReceiver = intent.getParcelableExtra(RECEIVER);
        if (mReceiver == null) {
            errorMessage = "No receiver received. There is nowhere to send the results.";
            LogUtil.e(LOG_TAG, errorMessage);
            // With no receiver, nothing is sent, because deliverFailureToReceiver skips a null
            // mReceiver. The log line is the only trace.
            deliverFailureToReceiver(errorMessage);
        } else {

            final Location location = intent.getParcelableExtra(LOCATION_DATA_EXTRA);
            if (location == null) {
                errorMessage = "no location data provided";
                LogUtil.e(LOG_TAG, errorMessage);
                deliverFailureToReceiver(errorMessage);
            } else {
                // Errors could still arise from using the Geocoder (for example, if there is no
                // connectivity, or if the Geocoder is given illegal location data). Or, the Geocoder may
                // simply not have an address for a location. In all these cases, we communicate with the
                // receiver using a resultCode indicating failure. If an address is found, we use a
                // resultCode indicating success.

                final Locale supportedLocale = Utils.getSupportedLocale(getBaseContext());  // Gets the best supported locale for this device
                // Address fields come back in this locale, not necessarily in the device default.
                final Geocoder geocoder = new Geocoder(this, supportedLocale);

                // Address found using the Geocoder.
                List<Address> addresses = null;

                // Either exception leaves addresses null, which leads to the failure result below
                // instead of ending the service without a reply.
                try {
                    // Using getFromLocation() returns an array of Addresses for the area immediately
                    // surrounding the given latitude and longitude. The results are a best guess and are
                    // not guaranteed to be accurate.
                    addresses = geocoder.getFromLocation(location.getLatitude(),
                            location.getLongitude(),
                            // Get just a single address.
                            1);
                } catch (final IOException ioException) {
                    // Catch network or other I/O problems.
                    errorMessage = "Geocoder IO Exception";
                    LogUtil.e(LOG_TAG, errorMessage, ioException);
                } catch (final IllegalArgumentException illegalArgumentException) {
                    // Catch invalid latitude or longitude values.
                    errorMessage = "Geocoder invalid args. Latitude = " + location.getLatitude()
                            + ", Longitude = " + location.getLongitude();
                    LogUtil.e(LOG_TAG, errorMessage, illegalArgumentException);
                }

                // Handle case where no address was found.
                if (addresses == null || addresses.size() == 0) {
                    if (errorMessage.isEmpty()) {
                        errorMessage = "no address found";
                        LogUtil.e(LOG_TAG, errorMessage);
                    }
                    // Geocoder exceptions and an empty match both end here with FAILURE_RESULT.
                    deliverFailureToReceiver(errorMessage);
                } else {
                    // The request asked for at most one result, so this is the only entry.
                    final Address address = addresses.get(0);

                    deliverAddressToReceiver(SUCCESS_RESULT, address);
                }
            }
        }
    }

    /**
     * Sends a resultCode and message to the receiver.
     */
    private void deliverFailureToReceiver(final String message) {
        // Null check covers the no-receiver path in onHandleIntent.
        if (mReceiver != null) {
            final Bundle bundle = new Bundle();
            bundle.putString(RESULT_ERROR_KEY, message);
            mReceiver.send(FAILURE_RESULT, bundle);
        }
    }

    /**
     * Sends a resultCode and address to the receiver.
     */
    private void deliverAddressToReceiver(final int resultCode, final Address address) {
        if (mReceiver != null) {
            final Bundle bundle = new Bundle();
            bundle.putParcelable(RESULT_ADDRESS_KEY, address);
            mReceiver.send(resultCode, bundle);
        }
    }
}
