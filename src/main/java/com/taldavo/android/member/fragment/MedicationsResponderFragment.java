/*
 * Asks the server for medications matching a search string and hands the parsed result to the
 * hosting activity, which must implement OnMedicationsRetrievedListener. newInstance puts the
 * string in the fragment arguments. sendRequest sends those arguments with the member's account
 * key and device token as credentials. handleRestClientResult turns an HTTP 200 body into a
 * Medications object with Gson.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.Medications;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.net.HttpURLConnection;

public class MedicationsResponderFragment extends RestClientResponderFragment {

    public interface OnMedicationsRetrievedListener {
        public void onMedicationsRetrieved(Medications medications);
    }

    private static final String MEDICATIONS_PATH = "/restws/mem/entities/medications/";
    
    private static final String MEDICATION = "medication";

    /**
     * The argument bundle built here is later passed unchanged as the request parameters in
     * sendRequest, so the search string travels under the "medication" key.
     */
    public static MedicationsResponderFragment newInstance(String searchString) {
        MedicationsResponderFragment f = new MedicationsResponderFragment();

        Bundle args = new Bundle();

        // string representing the medication
        // data
        args.putString(MEDICATION, searchString);

        f.setArguments(args);

        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The result is discarded; the call exists for its cast, so an activity lacking the
        // listener interface throws ClassCastException at creation rather than when a response
        // arrives.
        getListener();
    }

    public OnMedicationsRetrievedListener getListener() {
        return (OnMedicationsRetrievedListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int status, String content) {
        // A 200 reply with a null body is not parsed; it goes to the generic error handler like
        // every other status.
        if (status == HttpURLConnection.HTTP_OK && content != null) {
            Gson gson = new Gson();
            Medications medications = gson.fromJson(content, Medications.class);

            getListener().onMedicationsRetrieved(medications);
        }
        else {
            handleRestClientError(status, content);
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        String user = memberAppData.getAccountKey();
        String password = memberAppData.getDeviceToken();

        requestData(Utils.getOnlineCareBaseUrl(getActivity()), MEDICATIONS_PATH,
                1, user, password, getArguments());
    }

}
