package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.SpeedPass;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.net.HttpURLConnection;

/**
 * Asks whether the member may skip the intake by copying a recent visit (speed pass), either with a
 * chosen provider or with the first available provider of an on demand specialty. The hosting
 * activity must implement {@link OnCheckSpeedPassListener}.
 */
public class CheckSpeedPassResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = CheckSpeedPassResponderFragment.class.getName();

    private static final String SELECT_PROVIDER = "selectProvider";
    private static final String ENCRYPTED_ID = "encryptedId";

    /**
     * Request parameter names, the same ones the engagement builder takes.
     */
    private static final String PROVIDER_ID = "providerId";
    private static final String ON_DEMAND_SPECIALTY_ID = "onDemandSpecialtyId";

    private static final String SPEED_PASS_PATH = "/restws/mem/entities/vidyoEngagement/speedPassEligibility";

    /**
     * Callback which must be implemented by the containing activity.
     */
    public interface OnCheckSpeedPassListener {
        /**
         * @param speedPass the eligibility; getSpeedPassEligible tells whether the visit may be
         *                  copied.
         */
        void onSpeedPassEligibilityResponse(SpeedPass speedPass);
    }

    /**
     * @param selectProvider true when the member chose a provider, false for the first available
     *                       provider of an on demand specialty
     * @param encryptedId    the encrypted id of the provider, or of the on demand specialty
     */
    public static CheckSpeedPassResponderFragment newInstance(boolean selectProvider, String encryptedId) {
        CheckSpeedPassResponderFragment fragment = new CheckSpeedPassResponderFragment();
        Bundle args = new Bundle();
        args.putBoolean(SELECT_PROVIDER, selectProvider);
        args.putString(ENCRYPTED_ID, encryptedId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fail early with ClassCastException if the activity does not implement the listener.
        getListener();
    }

    public OnCheckSpeedPassListener getListener() {
        return (OnCheckSpeedPassListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int statusCode, String jsonResponse) {
        if (statusCode == HttpURLConnection.HTTP_OK && jsonResponse != null) {
            Gson gson = new Gson();
            SpeedPass speedPass = gson.fromJson(jsonResponse, SpeedPass.class);
            getListener().onSpeedPassEligibilityResponse(speedPass);
        } else if (statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
            // No visit to copy: the member is not eligible and goes through the intake.
            getListener().onSpeedPassEligibilityResponse(new SpeedPass());
        } else {
            handleRestClientError(statusCode, jsonResponse);
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        String accountKey = memberAppData.getAccountKey();
        // Without an account key no request is sent and no callback follows.
        if (accountKey != null) {
            Bundle args = getArguments();
            Bundle params = new Bundle();
            if (args.getBoolean(SELECT_PROVIDER)) {
                params.putString(PROVIDER_ID, args.getString(ENCRYPTED_ID));
            } else {
                params.putString(ON_DEMAND_SPECIALTY_ID, args.getString(ENCRYPTED_ID));
            }
            requestData(Utils.getOnlineCareBaseUrl(getActivity()), SPEED_PASS_PATH, 1,
                    accountKey, memberAppData.getDeviceToken(), params);
        }
    }
}
