/*
 * Gets the device's last known location from Google Play services, passes it to
 * FetchAddressIntentService for an address lookup, stores the outcome in MemberAppData and then
 * calls the hosting activity's FetchAddressListener. requestStatus (null, inProgress, complete)
 * stops the service from being started twice. A result that arrives while the fragment is paused
 * or detached is cached and replayed later by onResume or checkRequestStatus. The location, the
 * status and the cached result are written to the saved-instance bundle so that a recreated
 * fragment can continue. The hosting activity must implement FetchAddressListener, and the shared
 * progress dialog is destroyed once it has no responders left.
 */
package com.taldavo.android.member.location;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.content.ContextCompat;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.fragment.PermissionHelperFragment;
import com.taldavo.android.member.util.CustomIndeterminate;
import com.taldavo.android.member.util.LogUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

/**
 * Implements both client callbacks, so every outcome of mGoogleApiClient.connect() comes back
 * through onConnected, onConnectionFailed or onConnectionSuspended.
 */
public class FetchAddressResponderFragment extends PermissionHelperFragment implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = FetchAddressResponderFragment.class.getName();

    private static final String LOCATION = "location";

    /**
     * These keys are written in onSaveInstanceState only when requestStatus is non-null, and they
     * are read back under the same condition.
     */
    private static final String REQUEST_STATUS = "requestStatus";
    private static final String CACHED_RESULT_CODE = "cachedResultCode";
    private static final String CACHED_ADDRESS = "cachedAddress";

    private static final String[] REQUIRED_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION};

    public interface FetchAddressListener {
        /**
         * Called on completion of duty cycle
         */
        void onFetchAddressDone();
    }

    /**
     * A null requestStatus means no request has been sent yet. inProgress is set just before the
     * service starts. complete is set when any result arrives, whether it is a success or a
     * failure.
     */
    protected enum RequestStatus {
        inProgress, complete
    }

    /**
     * Tracks the status of the fetch address request.
     */
    protected transient RequestStatus requestStatus;

    // cached result from fetchAddress service call
    private Integer cachedResultCode;

    /**
     * Pairs with cachedResultCode. With FAILURE_RESULT the address is null.
     */
    private Address cachedAddress;

    // flag telling result receiver to cache the results instead of processing
    private transient boolean returnResultOnResume;

    // flag indicates if fragment is paused (nothing visible to user)
    private transient boolean fragmentPaused;

    /**
     * Provides the entry point to Google Play services.
     */
    protected GoogleApiClient mGoogleApiClient;

    /**
     * Represents a geographical location.
     */
    protected Location mLastLocation;

    /**
     * Handler() binds to the looper of the thread that constructs the fragment, and
     * onReceiveResult runs on that thread.
     */
    private ResultReceiver resultReceiver = new ResultReceiver(new Handler()) {

        @Override
        protected void onReceiveResult(final int resultCode, final Bundle resultData) {
            // A failure bundle holds only the error string under RESULT_ERROR_KEY, so address is
            // null here and the error text is not passed on.
            final Address address = resultData.getParcelable(FetchAddressIntentService.RESULT_ADDRESS_KEY);
            onFetchAddressResult(resultCode, address);
        }
    };

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // Connect to Google API to update geolocation
        buildGoogleApiClient(getActivity());
        // The return value is discarded, but the cast makes a host that does not implement
        // FetchAddressListener fail at attach time with ClassCastException instead of when a
        // result arrives.
        getListener();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the API client, requestStatus and resultReceiver alive
        // across activity recreation, so a service result still reaches this same object.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            LogUtil.d(TAG, "onActivityCreated with savedInstanceState");

            mLastLocation = savedInstanceState.getParcelable(LOCATION);

            final String requestStatusString = savedInstanceState.getString(REQUEST_STATUS);
            if (requestStatusString != null) {
                // valueOf throws on an unknown name, but the stored string always comes from
                // toString of this same enum.
                requestStatus = RequestStatus.valueOf(requestStatusString);

                // getInt cannot return null, so -1 stands for an absent code. Real codes are
                // SUCCESS_RESULT (0) or FAILURE_RESULT (1).
                int resultCode = savedInstanceState.getInt(CACHED_RESULT_CODE, -1);
                if (resultCode != -1) {
                    cachedResultCode = resultCode;
                }

                cachedAddress = savedInstanceState.getParcelable(CACHED_ADDRESS);
            }
        }
    }

    @Override
    protected String[] getRequiredPermissions() {
        return REQUIRED_PERMISSIONS;
    }

    @Override
    protected void onPermissionsGranted() {
        // A permission callback can arrive after the host has started finishing, and starting work
        // against a dying activity is skipped.
        if (getActivity() != null && !getActivity().isFinishing()) {
            checkRequestStatus();
        }
    }

    @Override
    protected void onPermissionsDenied(String permissionLabel) {
        // Kick back a failure result to the responder
        onFetchAddressResult(FetchAddressIntentService.FAILURE_RESULT, null);
    }

    @Override
    public void onStart() {
        super.onStart();

        LogUtil.d(TAG, "onStart");

        // we only need to connect to google geolocation api if we don't have location
        // already, and we have location permissions
        if (mLastLocation == null &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
            mGoogleApiClient.connect();
            // Registers this fragment as a responder of the shared dialog, which
            // processFetchAddressResult and onDestroy later unregister.
            CustomIndeterminate.initInstance(getActivity(), this);
            CustomIndeterminate.showDialog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        LogUtil.d(TAG, "onResume");

        fragmentPaused = false;

        // see if we have any returned results that were held back b/c app
        // was not in foreground
        if (returnResultOnResume && cachedResultCode != null) {
            returnResultOnResume = false;
            LogUtil.d(TAG, "onResume. results held while paused for " + this.getClass().getSimpleName());
            processFetchAddressResult(cachedResultCode, cachedAddress);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        LogUtil.d(TAG, "onPause");

        fragmentPaused = true;
    }

    @Override
    public void onStop() {

        super.onStop();
        LogUtil.d(TAG, "onStop");

        // Pairs with the connect calls made in onStart and checkRequestStatus, so the client is
        // not left connected while the fragment is stopped.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        LogUtil.d(TAG, "onDestroy");

        final CustomIndeterminate dialog = CustomIndeterminate.getInstance();
        if (dialog != null) {
            dialog.unregisterResponder(this);
            // The dialog is shared between responders, so it is destroyed only after the last one
            // has unregistered.
            if (dialog.hasNoResponders()) {
                CustomIndeterminate.destroyInstance("FetchAddressResponderFragment - on destroy");
            }
        }
    }

    public FetchAddressListener getListener() {
        return ((FetchAddressListener) getActivity());
    }

    protected synchronized void buildGoogleApiClient(Context context) {
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Runs when a GoogleApiClient object successfully connects.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        LogUtil.d(TAG, "onConnected");
        // getLastLocation returns null when the fused provider has no cached fix, and that case
        // ends in a failure result.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        if (mLastLocation != null) {
            // Determine location address from Geo location
            startIntentService();
        } else {
            // We were unable to get lat/long from the device, so kick back a failed result
            onFetchAddressResult(FetchAddressIntentService.FAILURE_RESULT, null);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        LogUtil.w(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
        // Kick back a failure result to the responder
        onFetchAddressResult(FetchAddressIntentService.FAILURE_RESULT, null);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The connection to Google Play services was lost, so reconnect.
        LogUtil.i(TAG, "Connection suspended");
        // Reconnecting leads to onConnected again, where startIntentService ignores the call if a
        // request is already sent.
        mGoogleApiClient.connect();
    }

    /**
     * Stores activity data in the Bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        LogUtil.d(TAG, "onSaveInstanceState");

        super.onSaveInstanceState(savedInstanceState);
        if (mLastLocation != null) {
            savedInstanceState.putParcelable(LOCATION, mLastLocation);
        }

        // The cached result is saved only together with a status, because it has no meaning
        // without one.
        if (requestStatus != null) {
            savedInstanceState.putString(REQUEST_STATUS, requestStatus.toString());
            if (cachedResultCode != null) {
                savedInstanceState.putInt(CACHED_RESULT_CODE, cachedResultCode);
            }

            savedInstanceState.putParcelable(CACHED_ADDRESS, cachedAddress);
        }
    }

    /**
     * Decides the next step from the current state. For example, after recreation with
     * mLastLocation restored, requestStatus complete and cachedResultCode 0, the third branch
     * replays the cached address. If requestStatus is inProgress, the call only logs and keeps
     * waiting for the receiver.
     */
    public void checkRequestStatus() {
        // Check if we used location services or not
        if (mLastLocation == null) {
            LogUtil.d(TAG, "checkRequestStatus. need geo location " +
                    "connecting to GoogleApiClient");
            mGoogleApiClient.connect();
        } else if (!isRequestSent()) {
            LogUtil.d(TAG, "checkRequestStatus. send request for " + this.getClass().getSimpleName());
            // send an intent service to retrieve the address from Geo location
            startIntentService();
        } else if (isRequestComplete() && cachedResultCode != null) {
            LogUtil.d(TAG, "checkRequestStatus. request is complete and have cached " +
                    "result for " + this.getClass().getSimpleName());
            processFetchAddressResult(cachedResultCode, cachedAddress);
        } else if (isRequestComplete()) {
            LogUtil.d(TAG, "checkRequestStatus. result already handled for " + this.getClass().getSimpleName());
        } else {
            LogUtil.d(TAG, "checkRequestStatus. request sent but not complete for "
                    + this.getClass().getSimpleName());
        }
    }

    public void onFetchAddressResult(final int resultCode, final Address address) {
        // Marked complete before the paused check, so a deferred result is still reported as
        // complete by isRequestComplete and checkRequestStatus.
        requestStatus = RequestStatus.complete;

        final Activity activity = getActivity();

        // if the result is coming back to us while paused, we need to wait
        // to process the result
        if (activity == null || fragmentPaused) {
            if (fragmentPaused) {
                LogUtil.d(TAG, "onFetchAddressResult. activity is paused. saving result for "
                        + this.getClass().getSimpleName());
            } else {
                LogUtil.d(TAG, "onFetchAddressResult. activity is detached. saving result for "
                        + this.getClass().getSimpleName());
            }
            // The caches are overwritten, so if two results arrive while paused only the later one
            // is processed.
            returnResultOnResume = true;
            cachedResultCode = resultCode;
            cachedAddress = address;
        } else {
            processFetchAddressResult(resultCode, address);
        }
    }

    public void processFetchAddressResult(final int resultCode, final Address address) {
        LogUtil.d(TAG, "processRestClientResult for " + this.getClass().getSimpleName());

        try {
            MemberAppData memAppData = MemberAppData.getInstance();

            // If successful result, then update the MemberAppData
            if (resultCode == FetchAddressIntentService.SUCCESS_RESULT) {
                memAppData.setGeoLocationAddress(address);
            } else {
                // If we didn't get address, make sure to wipe the member data geo address
                memAppData.setGeoLocationAddress(null);
            }

            // make the callback
            getListener().onFetchAddressDone();
            // Clearing the cache makes a later checkRequestStatus take the already-handled branch
            // instead of reprocessing the result.
            clearCache();
        } catch (final RuntimeException ex) {
            // Also covers a ClassCastException from getListener and a failure inside the listener.
            // The dialog is force-destroyed and the cache cleared so the result is not replayed.
            CustomIndeterminate.destroyInstance("FetchAddressResponder - error");
            LogUtil.e(TAG, "runtime exception in processFetchAddressResult", ex);
            clearCache();
        }

        // Runs after both the success path and the exception path, so this responder is always
        // unregistered once a result has been processed.
        final CustomIndeterminate dialog = CustomIndeterminate.getInstance();
        if (dialog != null) {
            dialog.unregisterResponder(this);
            if (dialog.hasNoResponders()) {
                CustomIndeterminate.destroyInstance("FetchAddressResponderFragment - on result");
            }
        }
    }

    public void startIntentService() {
        final Activity activity = getActivity();
        if (activity == null) {
            LogUtil.w(TAG, "startIntentService for " + this.getClass().getSimpleName() + " - no activity, exiting.");
        } else if (isRequestSent()) {
            LogUtil.w(TAG, "startIntentService for " + this.getClass().getSimpleName() + " - service already started. exiting.");
        } else {
            // Set before startService so that any re-entrant or repeated call sees isRequestSent
            // as true and returns early.
            requestStatus = RequestStatus.inProgress;

            final Intent intent = FetchAddressIntentService.makeIntent(activity, resultReceiver, mLastLocation);

            final ComponentName comp = activity.startService(intent);

            // startService returns null when the service component cannot be found, and in that
            // case a failure is delivered at once instead of waiting for a result that cannot
            // come.
            if (comp == null) {
                onFetchAddressResult(FetchAddressIntentService.FAILURE_RESULT, null);
            }
        }
    }

    public boolean isRequestSent() {
        // Any non-null status counts as sent, so a complete request also blocks a new service
        // start until resetRequestStatus is called.
        return requestStatus != null;
    }

    public boolean isRequestComplete() {
        return RequestStatus.complete.equals(requestStatus);
    }

    /**
     * mLastLocation is kept, so the next checkRequestStatus starts a new lookup for the same
     * location without reconnecting.
     */
    public void resetRequestStatus() {
        LogUtil.d(TAG, "reset request status for " + this.getClass().getSimpleName());
        requestStatus = null;
    }

    public void clearCache() {
        LogUtil.d(TAG, "clearing Cache for " + this.getClass().getSimpleName());
        this.cachedResultCode = null;
        this.cachedAddress = null;
    }
}
