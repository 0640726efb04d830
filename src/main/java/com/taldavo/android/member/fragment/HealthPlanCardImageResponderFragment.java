package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.enrollment.HealthPlan;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.net.HttpURLConnection;

/**
 * Retrieves an Insurance Card image for a given health plan id
 */
public class HealthPlanCardImageResponderFragment extends RestClientResponderFragment {

    /**
     * Path to the health plan API
     */
    private static final String HEALTH_PLAN_CARD_IMAGE_PATH = "/restws/anon/entities/healthPlan/";

    /**
     * This is appended after the health plan id. Example:
     * /restws/anon/entities/healthPlan/123/cardImage.
     */
    private static final String CARD_IMAGE = "/cardImage";

    /**
     * key for the argument that holds the healthPlanId
     */
    private static final String HEALTH_PLAN_ID = "healthPlanId";

    /**
     * The hosting activity must implement this. onActivityCreated casts early, so a wrong activity
     * fails on attach and not on the first response.
     */
    public interface OnHealthPlanCardImageRetrievedListener {
        /**
         * Insurance Card Image for the given health plan has loaded successfully.
         */
        void onHealthPlanCardImageRetrieved(String cardImage);
    }

    /**
     * Constructs a new instance of this fragment and initializes the argument bundle.
     *
     * @return a new instance of this fragment.
     */
    public static HealthPlanCardImageResponderFragment newInstance(String healthPlanId) {
        HealthPlanCardImageResponderFragment fragment = new HealthPlanCardImageResponderFragment();

        Bundle bundle = new Bundle();
        bundle.putString(HEALTH_PLAN_ID, healthPlanId);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Gets if the Activity has the required listener.
     *
     * @return a non-null instance
     * @throws ClassCastException if the Activity does not implement the OnHealthPlanCardImageRetrievedListener.
     */
    public OnHealthPlanCardImageRetrievedListener getListener() {
        return (OnHealthPlanCardImageRetrievedListener) getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // check if the activity implements the required listener
        getListener();
    }

    @Override
    public void handleRestClientResult(int code, String result) {
        // The whole HealthPlan is parsed, but only its card image reaches the listener.
        if (code == HttpURLConnection.HTTP_OK && result != null) {
            Gson gson = new Gson();
            HealthPlan healthPlan = gson.fromJson(result, HealthPlan.class);
            getListener().onHealthPlanCardImageRetrieved(healthPlan.getCardImage());
        } else {
            // The listener has no failure callback. Non-200 codes and null bodies go only to the
            // shared error handling.
            handleRestClientError(code, result);
        }
    }

    @Override
    public void sendRequest() {
        // Uses the anonymous credentials from string resources, not the member's account key and
        // device token.
        String user = getString(R.string.online_care_anon_user);
        String password = getString(R.string.online_care_anon_password);
        String healthPlanId = getArguments().getString(HEALTH_PLAN_ID);
        String path = HEALTH_PLAN_CARD_IMAGE_PATH + healthPlanId + CARD_IMAGE;
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), path, 1, user, password, null);
    }
}
