/*
 * Saves the selected conditions and allergies to the health history of the member or of one
 * dependent, and tells the host activity when the server answers 200. newInstance stores the
 * dependent, conditions and allergies as parcelables. sendRequest reads them back, sends only the
 * parts that are present, and passes the stored account key and device token to requestData. Any
 * other status is handed to the base class error handling.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.Allergies;
import com.taldavo.android.member.entities.engagement.Conditions;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.net.HttpURLConnection;

public class UpdateMemberHealthHistoryResponderFragment extends RestClientResponderFragment {
    protected static final String LOG_TAG = UpdateMemberHealthHistoryResponderFragment.class.getName();
    private static final String DEPENDENT = "dependent";
    private static final String CONDITIONS = "conditions";
    private static final String ALLERGIES = "allergies";
    /**
     * Request parameter that names the dependent; it is absent when no dependent was given.
     */
    private static final String DEPENDENT_ID = "dependentId";
    //======================================================================================================================
    // Rest Interface
    //======================================================================================================================
    private static final String UPDATE_HEALTH_HISTORY_PATH = "/restws/mem/entities/healthSummary/updateHealthHistory";


    /**
     * Any of the three arguments may be null; sendRequest skips each null one.
     */
    public static UpdateMemberHealthHistoryResponderFragment newInstance(Dependent dependent, Conditions conditions, Allergies allergies){
        UpdateMemberHealthHistoryResponderFragment fragment = new UpdateMemberHealthHistoryResponderFragment();

        Bundle args = new Bundle();
        args.putParcelable(DEPENDENT, dependent);
        args.putParcelable(CONDITIONS, conditions);
        args.putParcelable(ALLERGIES, allergies);
        fragment.setArguments(args);
        return fragment;
    }




    //======================================================================================================================
    // Lifecycle methods
    //======================================================================================================================


    public interface OnMemberHealthHistoryUpdatedListener {
        void onMemberHealthHistoryUpdated();
    }

    public OnMemberHealthHistoryUpdatedListener getListener() {
        return (OnMemberHealthHistoryUpdatedListener) getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Casting here makes a host activity without OnMemberHealthHistoryUpdatedListener fail as
        // soon as it is created.
        getListener();
    }

    @Override
    public void handleRestClientResult(int requestCode, String data) {
        // Only 200 counts as success, and the listener receives no data, only the signal.
        if (requestCode == HttpURLConnection.HTTP_OK) {
            LogUtil.d(LOG_TAG, "Updated Member Health History Successful");
            getListener().onMemberHealthHistoryUpdated();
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
        Conditions conditions = getArguments().getParcelable(CONDITIONS);
        Allergies allergies = getArguments().getParcelable(ALLERGIES);

        Bundle params = new Bundle();

        // A null dependent leaves dependentId out of the request entirely.
        if (dependent != null) {
            params.putString(DEPENDENT_ID, dependent.getId().getEncryptedId());
        }
        if (conditions != null) {
            // Only the selected ids are sent, as an array; a null Conditions sends no conditions
            // key at all, which differs from sending an empty array.
            params.putStringArray(CONDITIONS, conditions.getSelectedConditionIds());
        }

        if (allergies != null) {
            params.putStringArray(ALLERGIES, allergies.getSelectedAllergyIds());
        }

        requestData(Utils.getOnlineCareBaseUrl(getActivity()), UPDATE_HEALTH_HISTORY_PATH, 3,
                accountKey, deviceToken, params);

    }
}
