/*
 * Sends a new country and state of legal residence to the server and reports them to the host
 * activity on success. newInstance stores both codes in the arguments, and sendRequest copies them
 * into fields and posts them. On HTTP 200, handleRestClientResult hands those fields to
 * OnLocationUpdatedListener, so the listener gets the values that were sent, not values read from
 * the response.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.util.Utils;

import java.net.HttpURLConnection;

public class UpdateLegalResidenceResponderFragment extends RestClientResponderFragment {

    private static final String COUNTRY = "country";
    private static final String STATE = "state";
    /**
     * Set by sendRequest; both fields stay null until it runs.
     */
    private String countryCode;
    private String stateCode;

    //======================================================================================================================
    // Rest Interface
    //======================================================================================================================
    private static final String STATE_PATH = "/restws/mem/entities/member/updateState";

    /**
     * Either code may be null, but a null country makes sendRequest send nothing.
     */
    public static  UpdateLegalResidenceResponderFragment newInstance(String country, String state){
        UpdateLegalResidenceResponderFragment fragment = new UpdateLegalResidenceResponderFragment();

        Bundle args = new Bundle();
        args.putString(STATE, state);
        args.putString(COUNTRY, country);

        fragment.setArguments(args);
        return fragment;
        }

    //======================================================================================================================
    // Lifecycle methods
    //======================================================================================================================


    public interface OnLocationUpdatedListener {
        void onLocationUpdated(String country, String state);
    }




    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Casting here makes a host activity without OnLocationUpdatedListener fail as soon as it
        // is created.
        getListener();
    }

    public OnLocationUpdatedListener getListener() {
        return (OnLocationUpdatedListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int requestCode, String data) {
        // Any status other than 200 goes to the base class error handling, and the listener is not
        // called.
        if (requestCode == HttpURLConnection.HTTP_OK) {
            getListener().onLocationUpdated(countryCode, stateCode);
        } else {
            handleRestClientError(requestCode, data);
        }
    }

    @Override
    public void sendRequest() {

        Bundle args = getArguments();
        stateCode = args.getString(STATE);
        countryCode = args.getString(COUNTRY);

        MemberAppData memberAppData = MemberAppData.getInstance();
        String accountKey = memberAppData.getAccountKey();
        // A request is made only when the country and the account key are non-null. Otherwise
        // nothing is sent and the listener is never called.
        if (accountKey != null && countryCode != null) {
            String deviceToken = memberAppData.getDeviceToken();
            Bundle params = new Bundle();
            // A null state is still put and sent under its key; only the country is checked before
            // sending.
            params.putString(STATE, stateCode);
            params.putString(COUNTRY, countryCode);

            requestData(Utils.getOnlineCareBaseUrl(getActivity()), STATE_PATH, 3,
                    accountKey, deviceToken, params);
        }
    }
}
