package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.healthSummary.HealthSummaryResponse;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.net.HttpURLConnection;

/**
 * Retrieves the health summary for a given account key.
 */
public class HealthSummaryResponderFragment extends RestClientResponderFragment {

    /**
     * The hosting activity must implement this. onActivityCreated casts early, so a wrong activity
     * fails on attach.
     */
    public interface OnHealthSummaryUpdatedListener {
        /**
         * Health Summary has loaded successfully.
         */
        void onHealthSummaryUpdated(HealthSummaryResponse healthSummaryResponse);
    }

    /**
     * Path to the healthSummary API
     */
    private static final String HEALTH_SUMMARY_PATH = "/restws/mem/entities/healthSummary";

    /**
     * Bundle Key for the account key
     */
    private static final String ACCOUNT_KEY = "accountKey";

    /**
     * Constructs a new instance of this fragment and initializes the argument bundle.
     *
     * @return a new instance of this fragment.
     */
    public static HealthSummaryResponderFragment newInstance(String accountKey) {
        HealthSummaryResponderFragment fragment = new HealthSummaryResponderFragment();

        Bundle args = new Bundle();
        args.putString(ACCOUNT_KEY, accountKey);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // check if the activity implements the required listener
        getListener();

    }

    /**
     * Returns the containing activity cast as an {@link OnHealthSummaryUpdatedListener}.
     *
     * @return a non-null value.
     * @throws ClassCastException if the Activity does not implement
     *                            OnHealthSummaryUpdatedListener
     * @throws NullPointerException if there is not containing activity.
     */
    public OnHealthSummaryUpdatedListener getListener() {
        return (OnHealthSummaryUpdatedListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int code, String result) {
        // Only 200 with a body counts as success. Everything else goes to shared error handling
        // with no listener call.
        if (code == HttpURLConnection.HTTP_OK && result != null) {
            Gson gson = new Gson();
            HealthSummaryResponse healthSummaryResponse = gson.fromJson(result, HealthSummaryResponse.class);
            getListener().onHealthSummaryUpdated(healthSummaryResponse);
        } else {
            handleRestClientError(code, result);
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();

        final Bundle bundle = getArguments();
        // The account key comes from the fragment arguments, not from MemberAppData. The caller
        // chooses whose summary is fetched.
        String accountKey = bundle.getString(ACCOUNT_KEY);
        String deviceToken = memberAppData.getDeviceToken();
        // The account key and device token fill the user and password positions, so this request
        // uses member credentials.
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), HEALTH_SUMMARY_PATH, 1, accountKey, deviceToken, null);
    }
}
