/*
 * Fetches pharmacies around a latitude and longitude within a radius, using the anonymous user and
 * password from string resources. newInstance stores the three values as strings, along with
 * excludeMailOrder set to false. sendRequest sends that whole arguments bundle as the request
 * parameters. handleRestClientResult parses a successful body into Pharmacies and hands it to the
 * hosting OnPharmaciesNearMeRetrievedListener, or calls its error method otherwise.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.pharmacies.Pharmacies;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * A non-UI {@link android.support.v4.app.Fragment} to retrieve pharmacies near the member's location.
 *
 */
public class GetPharmaciesNearMeResponderFragment extends RestClientResponderFragment {

    private static final String LATITUDE = "latitude";

    private static final String LONGITUDE = "longitude";

    private static final String RADIUS = "radius";

    private static final String EXCLUDE_MAIL_ORDER = "excludeMailOrder";

    private static final String PHARMACY_PATH = "/restws/anon/entities/pharmacy/nearMe";

    /**
     * Callbacks which must be implemented by the containing {@link android.app.Activity}
     */
    public interface OnPharmaciesNearMeRetrievedListener {
        void onPharmaciesNearMeRetrieved(Pharmacies pharmacies);

        void onPharmaciesNearMeError();
    }

    /**
     * @param latitude pharmacy search location
     * @param longitude pharmacy search location
     * @param radius pharmacy search radius
     * @return a new instance of the fragment
     */
    public static GetPharmaciesNearMeResponderFragment newInstance(final String latitude, final String longitude, final String radius) {
        GetPharmaciesNearMeResponderFragment fragment = new GetPharmaciesNearMeResponderFragment();
        Bundle args = new Bundle();
        args.putString(LATITUDE, latitude);
        args.putString(LONGITUDE, longitude);
        args.putString(RADIUS, radius);
        // Always stored as false, so callers of newInstance have no way to exclude mail-order
        // pharmacies. The key names also serve as parameter names, since the bundle is sent as is.
        args.putBoolean(EXCLUDE_MAIL_ORDER, Boolean.FALSE);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //
        // Make sure that the containing Activity implements the proper callback interface.
        //
        getListener();
    }

    public OnPharmaciesNearMeRetrievedListener getListener() {
        // The cast throws ClassCastException if the activity lacks the interface, so
        // onActivityCreated surfaces a wrong host early.
        return (OnPharmaciesNearMeRetrievedListener)getActivity();
    }

    @Override
    public void handleRestClientResult(final int statusCode, final String result) {
        // Any status other than 200, or a null body, goes to onPharmaciesNearMeError, which
        // receives no detail of the failure.
        if (statusCode == 200 && result != null) {
            Gson gson = new Gson();
            Pharmacies pharmacies = gson.fromJson(result, Pharmacies.class);
            getListener().onPharmaciesNearMeRetrieved(pharmacies);
        } else {
            getListener().onPharmaciesNearMeError();
        }
    }

    @Override
    public void sendRequest() {
        String user = getString(R.string.online_care_anon_user);
        String password = getString(R.string.online_care_anon_password);

        int method = 1;
        String baseUrl = Utils.getOnlineCareBaseUrl(getActivity());
        // The arguments bundle is passed unchanged, so latitude, longitude, radius and
        // excludeMailOrder are the parameter names.
        requestData(baseUrl, PHARMACY_PATH, method, user, password, getArguments());
    }
}
