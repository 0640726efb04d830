/*
 * Sends blood pressure, temperature and weight readings for the member or a dependent, and
 * notifies the host activity on HTTP 200. newInstance stores the vitals and, only when one is
 * given, the dependent. sendRequest turns each reading that is present into a typed request
 * parameter and calls requestData with the stored account key and device token. Other statuses go
 * to the base class error handling.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.Vitals;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.net.HttpURLConnection;

public class UpdateMemberVitalsResponderFragment extends RestClientResponderFragment {
    protected static final String LOG_TAG = UpdateMemberVitalsResponderFragment.class.getName();
    private static final String DEPENDENT = "dependent";
    private static final String VITALS = "vitals";
    private static final String SYSTOLIC = "systolic";
    private static final String DIASTOLIC = "diastolic";
    private static final String TEMPERATURE = "temperature";
    private static final String WEIGHT = "weight";
    private static final String DEPENDENT_ID = "dependentId";

    //======================================================================================================================
    // Rest Interface
    //======================================================================================================================
    private static final String UPDATE_VITALS_PATH = "/restws/mem/entities/healthSummary/updateVitals";


    /**
     * A null dependent is not stored at all, so getParcelable returns null in sendRequest and no
     * dependentId is sent.
     */
    public static UpdateMemberVitalsResponderFragment newInstance(Dependent dependent, Vitals vitals){
        UpdateMemberVitalsResponderFragment fragment = new UpdateMemberVitalsResponderFragment();

        Bundle args = new Bundle();
        args.putParcelable(VITALS, vitals);
        if (dependent !=null){
            args.putParcelable(DEPENDENT, dependent);
        }
        fragment.setArguments(args);
        return fragment;
    }



    //======================================================================================================================
    // Lifecycle methods
    //======================================================================================================================


    public interface OnMemberVitalsUpdatedListener {
        void onMemberVitalsUpdated();
    }

    public OnMemberVitalsUpdatedListener getListener() {
        return (OnMemberVitalsUpdatedListener) getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Casting here makes a host activity without OnMemberVitalsUpdatedListener fail as soon as
        // it is created.
        getListener();
    }

    @Override
    public void handleRestClientResult(int requestCode, String data) {
        if (requestCode == HttpURLConnection.HTTP_OK) {
            LogUtil.d(LOG_TAG, "Updated Member Vitals Successful");
            getListener().onMemberVitalsUpdated();
        } else {
            handleRestClientError(requestCode, data);
        }
    }

    @Override
    public void sendRequest() {
            MemberAppData memberAppData = MemberAppData.getInstance();
            String accountKey = memberAppData.getAccountKey();
            String deviceToken = memberAppData.getDeviceToken();
            Dependent dependent = getArguments().getParcelable(DEPENDENT);
            // Vitals must be present, because its getters are called below without a null check.
            Vitals vitals = getArguments().getParcelable(VITALS);
            Bundle params = new Bundle();
            if (dependent != null){
                params.putString(DEPENDENT_ID, dependent.getId().getEncryptedId());
            }

            // Blood pressure is sent only as a pair; when just one of systolic or diastolic is
            // set, neither is sent.
            if ( vitals.getSystolic() != null && vitals.getDiastolic() != null ){
                // Both values are unboxed and sent as ints.
                params.putInt(SYSTOLIC, vitals.getSystolic());
                params.putInt(DIASTOLIC, vitals.getDiastolic());
            }
            // Temperature and weight are each sent on their own as doubles and left out when null.
            if(vitals.getTemperature() != null){
                params.putDouble(TEMPERATURE, vitals.getTemperature());
            }
            if(vitals.getWeight() != null){
                params.putDouble(WEIGHT, vitals.getWeight());
            }

            requestData(Utils.getOnlineCareBaseUrl(getActivity()), UPDATE_VITALS_PATH, 3,
                    accountKey, deviceToken, params);

    }
}
