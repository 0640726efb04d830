/*
 * Fetches one dependent's health summary and hands the parsed result to the hosting activity. The
 * account key and dependent id travel in the fragment arguments, while the device token comes from
 * the shared MemberAppData. A 200 response with a body is deserialized with Gson into a
 * HealthSummaryResponse and sent to the listener. Every other outcome goes to the inherited
 * handleRestClientError.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.healthSummary.HealthSummaryResponse;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

public class DependentHealthSummaryResponderFragment extends RestClientResponderFragment {


    private static final String ACCOUNT_KEY = "accountKey";
    private static final String DEPENDENT_ID = "dependentId";

    private static final String HEALTH_SUMMARY_URL = "/restws/mem/entities/dependent/";
    OnDependentHealthSummaryUpdatedListener listener;

    public static DependentHealthSummaryResponderFragment newInstance(String userName, String dependentId) {
        DependentHealthSummaryResponderFragment myFragment = new DependentHealthSummaryResponderFragment();
        Bundle args = new Bundle();
        args.putString(ACCOUNT_KEY, userName);
        args.putString(DEPENDENT_ID, dependentId);
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The result is discarded. The cast runs here so that a host which does not implement the
        // listener interface throws ClassCastException when the activity is created, not later
        // when the response arrives.
        getListener();
    }

    public OnDependentHealthSummaryUpdatedListener getListener() {
        return (OnDependentHealthSummaryUpdatedListener) getActivity();
    }

    @Override
    public void sendRequest() {

        final MemberAppData maData = MemberAppData.getInstance();
        final Bundle arguments = getArguments();

        // The account key comes from the caller's argument, not from MemberAppData. Only the
        // device token is taken from the shared app data.
        final String accountKey = arguments.getString(ACCOUNT_KEY);
        final String deviceToken = maData.getDeviceToken();
        final String dependentId = arguments.getString(DEPENDENT_ID);

        final StringBuilder sb = new StringBuilder(HEALTH_SUMMARY_URL);
        // A dependent id "x9" gives "/restws/mem/entities/dependent/x9/healthSummary".
        sb.append(dependentId).append("/healthSummary");

        final String sUrl = sb.toString();


        requestData(Utils.getOnlineCareBaseUrl(getActivity()), sUrl, 1, accountKey, deviceToken, null);
    }

    @Override
    public void handleRestClientResult(int code, String jsonToParse) {

        // Both a 200 status and a non-null body are required before parsing. A 200 with no body is
        // treated as an error.
        if (code == 200 && jsonToParse != null) {
            final Gson gson = new Gson();
            HealthSummaryResponse healthSummaryResponse = gson.fromJson(jsonToParse, HealthSummaryResponse.class);
            getListener().onDependentHealthSummaryUpdated(healthSummaryResponse);
        } else handleRestClientError(code, jsonToParse);
    }

    public interface OnDependentHealthSummaryUpdatedListener {
        void onDependentHealthSummaryUpdated(HealthSummaryResponse healthSummaryResponse);
    }


}
