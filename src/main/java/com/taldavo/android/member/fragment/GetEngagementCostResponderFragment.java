package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementCostInfo;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.net.HttpURLConnection;

/**
 * Gets the cost of an engagement again, after the member has reviewed or changed the health plan.
 * The hosting activity must implement {@link OnGetEngagementCostListener}.
 */
public class GetEngagementCostResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = GetEngagementCostResponderFragment.class.getName();

    private static final String ENGAGEMENT_INFO = "engagementInfo";

    private static final String ENGAGEMENT_PATH = "/restws/mem/entities/engagement/";
    private static final String ENGAGEMENT_COST_PATH = "/engagementCost";

    /**
     * Exactly one of these fires for a 200, 400 or 410 response; other codes go to the generic
     * error handling.
     */
    public interface OnGetEngagementCostListener {
        /**
         * @param costInfo the cost; its costCalculationStatus is PROCESSING while the eligibility
         *                 check still runs.
         */
        void onGetEngagementCost(EngagementCostInfo costInfo);

        /**
         * @param error the reason the server gave, e.g. PROVIDER_OFFLINE
         */
        void onGetEngagementCostError(RestClientErrorReason error);
    }

    public static GetEngagementCostResponderFragment newInstance(EngagementInfo engagementInfo) {
        GetEngagementCostResponderFragment fragment = new GetEngagementCostResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fail early with ClassCastException if the activity does not implement the listener.
        getListener();
    }

    public OnGetEngagementCostListener getListener() {
        return (OnGetEngagementCostListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int statusCode, String jsonResponse) {
        Gson gson = new Gson();
        if (statusCode == HttpURLConnection.HTTP_OK && jsonResponse != null) {
            EngagementCostInfo costInfo = gson.fromJson(jsonResponse, EngagementCostInfo.class);
            getListener().onGetEngagementCost(costInfo);
        } else if ((statusCode == HttpURLConnection.HTTP_BAD_REQUEST || statusCode == HttpURLConnection.HTTP_GONE)
                && jsonResponse != null) {
            RestClientError error = gson.fromJson(jsonResponse, RestClientError.class);
            if (error != null && error.getOlcError() != null) {
                getListener().onGetEngagementCostError(error.getOlcError());
            } else {
                handleRestClientError(statusCode, jsonResponse);
            }
        } else {
            handleRestClientError(statusCode, jsonResponse);
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        EngagementInfo engagementInfo = (EngagementInfo) getArguments().getParcelable(ENGAGEMENT_INFO);
        // e.g. /restws/mem/entities/engagement/abc/engagementCost for encrypted id abc.
        String path = ENGAGEMENT_PATH + engagementInfo.getEngagementId().getEncryptedId() + ENGAGEMENT_COST_PATH;
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), path, 1,
                memberAppData.getAccountKey(), memberAppData.getDeviceToken(), null);
    }
}
