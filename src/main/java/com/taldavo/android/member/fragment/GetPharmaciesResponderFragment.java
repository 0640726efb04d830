/*
 * Searches pharmacies by city, state and zip code with the anonymous user and password from string
 * resources. The request mirrors the near-me lookup but uses an address instead of coordinates.
 * The arguments bundle built by newInstance, including excludeMailOrder set to false, is passed
 * unchanged as the request parameters. The result goes to the hosting
 * OnPharmaciesRetrievedListener either as parsed Pharmacies or as an error call.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.pharmacies.Pharmacies;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * A non-UI {@link android.support.v4.app.Fragment} to retrieve pharmacies by city, state and zip code.
 *
 */
public class GetPharmaciesResponderFragment extends RestClientResponderFragment {

    private static final String CITY = "city";

    private static final String STATE = "state";

    private static final String ZIPCODE = "zipCode";

    private static final String EXCLUDE_MAIL_ORDER = "excludeMailOrder";

    private static final String PHARMACY_PATH = "/restws/anon/entities/pharmacy";

    /**
     * Callbacks which must be implemented by the containing {@link android.app.Activity}
     */
    public interface OnPharmaciesRetrievedListener {
        void onPharmaciesRetrieved(Pharmacies pharmacies);

        void onPharmaciesError();
    }

    /**
     * @return a new instance of the fragment
     */
    public static GetPharmaciesResponderFragment newInstance(final String city, final String state, final String zipcode) {
        GetPharmaciesResponderFragment fragment = new GetPharmaciesResponderFragment();
        Bundle args = new Bundle();
        args.putString(CITY, city);
        args.putString(STATE, state);
        args.putString(ZIPCODE, zipcode);
        // Fixed at false. The key names, such as zipCode, are what the server receives, because
        // the bundle is sent as is.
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

    public OnPharmaciesRetrievedListener getListener() {
        // The cast throws ClassCastException when the activity does not implement the listener,
        // which the early call in onActivityCreated relies on.
        return (OnPharmaciesRetrievedListener)getActivity();
    }

    @Override
    public void handleRestClientResult(final int statusCode, final String result) {
        // Only a 200 with a non-null body is parsed. Every other outcome reaches onPharmaciesError
        // without the status code or body.
        if (statusCode == 200 && result != null) {
            Gson gson = new Gson();
            Pharmacies pharmacies = gson.fromJson(result, Pharmacies.class);
            getListener().onPharmaciesRetrieved(pharmacies);
        } else {
            getListener().onPharmaciesError();
        }
    }

    @Override
    public void sendRequest() {
        String user = getString(R.string.online_care_anon_user);
        String password = getString(R.string.online_care_anon_password);

        int method = 1;
        String baseUrl = Utils.getOnlineCareBaseUrl(getActivity());
        requestData(baseUrl, PHARMACY_PATH, method, user, password, getArguments());
    }
}
