/*
 * Updates a member's login credentials and legal residency state through an anonymous endpoint,
 * then stores the account key that the server returns. newInstance keeps the username, password,
 * new password and state in the arguments. sendRequest adds the device token to that same bundle
 * and sends it using anonymous credentials read from string resources. handleRestClientResult
 * parses success bodies into AuthInfo and error bodies into RestClientEnrollmentError before
 * notifying the host activity, which must implement OnMemberAuthUpdatedListener.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.authenticate.AuthInfo;
import com.taldavo.android.member.restws.RestClientEnrollmentError;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.net.HttpURLConnection;

public class UpdateMemberAuthenticationResponderFragment extends RestClientResponderFragment {
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String NEW_PASSWORD  = "newPassword";
    /**
     * The device token is sent under the parameter name deviceName.
     */
    private static final String DEVICE_TOKEN = "deviceName";
    private static final String LEGAL_RESIDENCY_STATE = "legalResidencyState";

    //======================================================================================================================
    // Rest Interface
    //======================================================================================================================
    private static final String UPDATE_MEMBER_AUTH_PATH = "/restws/anon/entities/auth/update";


    /**
     * The argument keys are also the request parameter names, because sendRequest sends the
     * arguments bundle itself.
     */
    public static UpdateMemberAuthenticationResponderFragment newInstance(String username, String password, String newPassword, String legalResidencyState ){
        UpdateMemberAuthenticationResponderFragment fragment = new UpdateMemberAuthenticationResponderFragment();

        Bundle args = new Bundle();
        args.putString(USERNAME, username);
        args.putString(PASSWORD, password);
        args.putString(NEW_PASSWORD, newPassword);
        args.putString(LEGAL_RESIDENCY_STATE, legalResidencyState);
        fragment.setArguments(args);
        return fragment;
    }


    //======================================================================================================================
    // Lifecycle methods
    //======================================================================================================================


    public interface OnMemberAuthUpdatedListener {
        void onMemberAuthUpdated();
        void onMemberAuthUpdatedError(RestClientEnrollmentError error);
    }

    public OnMemberAuthUpdatedListener getListener() {
        return (OnMemberAuthUpdatedListener) getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Casting here makes a host activity without OnMemberAuthUpdatedListener fail as soon as
        // it is created.
        getListener();
    }

    @Override
    public void handleRestClientResult(int requestCode, String data) {
        // Both 200 and 201 count as success.
        if (requestCode == HttpURLConnection.HTTP_OK || requestCode == HttpURLConnection.HTTP_CREATED){
            if(data != null) {
                MemberAppData memAppData = MemberAppData.getInstance();
                Gson gson = new Gson();
                AuthInfo authInfo = gson.fromJson(data, AuthInfo.class);
                // Replaces the stored account key with the one in the response, so later requests
                // that read MemberAppData use the updated key.
                memAppData.setAccountKey(authInfo.getAccountKey());
                getListener().onMemberAuthUpdated();
            }
        }  else {
            if (data != null) {
                Gson gson = new Gson();
                RestClientEnrollmentError error;
                // Malformed JSON is caught and handled like an unparseable body, so it falls
                // through to the generic error path.
                try {
                    error = gson.fromJson(data, RestClientEnrollmentError.class);
                } catch (JsonParseException e) {
                    error = null;
                }
                if (error != null) {
                    getListener().onMemberAuthUpdatedError(error);
                } else {
                    handleRestClientError(requestCode, data);
                }
            }
        }
    }

    @Override
    public void sendRequest() {
        // This request authenticates with the anonymous account from resources, not with the
        // member's stored account key.
        String anonAccount = getString(R.string.online_care_anon_user);
        String anonPassword = getString(R.string.online_care_anon_password);
        MemberAppData memAppData = MemberAppData.getInstance();

        // The arguments bundle is reused as the parameters, so the device token is written into
        // the fragment's own arguments and stays there on later calls.
        Bundle params = getArguments();
        params.putString(DEVICE_TOKEN, memAppData.getDeviceToken());
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), UPDATE_MEMBER_AUTH_PATH, 3,
                anonAccount, anonPassword, params);
    }

}
