/*
 * Sends the medication list for the member or a dependent to the server as an array of encrypted
 * ids, and notifies the host activity on HTTP 200. newInstance stores the dependent and the
 * medication list. sendRequest turns the list into ids, adds the dependent id when there is one,
 * and calls requestData with the stored account key and device token. Other statuses go to the
 * base class error handling.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.Medication;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class UpdateMemberMedicationsResponderFragment extends RestClientResponderFragment {
    protected static final String LOG_TAG = UpdateMemberMedicationsResponderFragment.class.getName();
    private static final String DEPENDENT = "dependent";
    private static final String MEDICATIONS = "medications";
    private static final String DEPENDENT_ID = "dependentId";
    //======================================================================================================================
    // Rest Interface
    //======================================================================================================================
    private static final String UPDATE_MEDICATIONS_PATH = "/restws/mem/entities/healthSummary/updateMedications";


    /**
     * The list must be non-null, because sendRequest sizes its id array from it; the dependent may
     * be null.
     */
    public static UpdateMemberMedicationsResponderFragment newInstance(Dependent dependent, ArrayList<Medication> medications){
        UpdateMemberMedicationsResponderFragment fragment = new UpdateMemberMedicationsResponderFragment();

        Bundle args = new Bundle();
        args.putParcelable(DEPENDENT, dependent);
        args.putParcelableArrayList(MEDICATIONS, medications);
        fragment.setArguments(args);
        return fragment;
    }


    //======================================================================================================================
    // Lifecycle methods
    //======================================================================================================================


    public interface OnMemberMedicationsUpdatedListener {
        void onMemberMedicationsUpdated();
    }

    public OnMemberMedicationsUpdatedListener getListener() {
        return (OnMemberMedicationsUpdatedListener) getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Casting here makes a host activity without OnMemberMedicationsUpdatedListener fail as
        // soon as it is created.
        getListener();
    }

    @Override
    public void handleRestClientResult(int requestCode, String data) {
        if (requestCode == HttpURLConnection.HTTP_OK) {
            LogUtil.d(LOG_TAG, "Updated Member Medications Successful");
            getListener().onMemberMedicationsUpdated();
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
        ArrayList<Medication> medications = getArguments().getParcelableArrayList(MEDICATIONS);

        // Holds one id per medication, in list order; three medications give a three-element
        // array.
        String[] medicationIdArray = new String[medications.size()];
        int index = 0;
        for (Medication medication : medications) {
            medicationIdArray[index] = medication.getId().getEncryptedId();
            index++;
        }

        Bundle params = new Bundle();

        // dependentId is added only for a dependent; otherwise the key is left out.
        if (dependent != null) {
            params.putString(DEPENDENT_ID, dependent.getId().getEncryptedId());
        }
        // An empty list sends no medications key at all, rather than an empty array.
        if (medicationIdArray != null && medicationIdArray.length > 0) {
            params.putStringArray(MEDICATIONS, medicationIdArray);
        }

        requestData(Utils.getOnlineCareBaseUrl(getActivity()), UPDATE_MEDICATIONS_PATH, 3,
                accountKey, deviceToken, params);

    }
}
