package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.util.Utils;

/**
 * Notifies the Service that the Engagement failed to start due to an issue
 * with Vidyo.
 */
public class VidyoEngagementFailureResponderFragment extends RestClientResponderFragment {
    /**
     * The full path is this prefix, the encrypted engagement id, then ENGAGEMENT_FAILURE_PATH. For
     * example, id "e1" gives /restws/mem/entities/vidyoEngagement/e1/engVidyoFailed.
     */
    private static final String ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";
    private static final String ENGAGEMENT_FAILURE_PATH = "/engVidyoFailed";

    private static final String ENGAGEMENT_INFO = "engagementInfo";
    private static final String FAILURE_REASON = "failureReason";

    public static VidyoEngagementFailureResponderFragment newInstance(EngagementInfo engagementInfo, String failureReason) {
        VidyoEngagementFailureResponderFragment fragment = new VidyoEngagementFailureResponderFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(ENGAGEMENT_INFO, engagementInfo);
        bundle.putString(FAILURE_REASON, failureReason);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // this will throw a ClassCastException here and not later.
        getListener();
    }

    public interface OnVidyoEngagementFailureCompleteListener {
        /**
         * This is called when we've successfully notified the Service that the
         * Engagement failed to start due to issue with Vidyo.
         */
        void onVidyoEngagementFailureComplete();

        /**
         * This is called when the error happens when trying to notify the
         * Service that the Engagement failed to start due to issue with Vidyo.
         */
        void onVidyoEngagementFailureError();
    }

    /**
     * Casts the host activity on every call, so that activity must implement
     * OnVidyoEngagementFailureCompleteListener.
     */
    public OnVidyoEngagementFailureCompleteListener getListener() {
        return ((OnVidyoEngagementFailureCompleteListener) getActivity());
    }

    @Override
    public boolean showProgressDialog() {
        return false;
    }

    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {
        // Only 204 counts as success. Any other code, including 200, calls
        // onVidyoEngagementFailureError without passing the code or body.
        if (responseCode == 204) {
            getListener().onVidyoEngagementFailureComplete();
        } else {
            getListener().onVidyoEngagementFailureError();
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memAppData = MemberAppData.getInstance();
        Bundle bundle = this.getArguments();
        EngagementInfo engagement = bundle.getParcelable(ENGAGEMENT_INFO);
        String reason = bundle.getString(FAILURE_REASON);
        // Authenticated with the member's stored account key and device token.
        String accountKey = memAppData.getAccountKey();
        String deviceToken = memAppData.getDeviceToken();
        Bundle resource = new Bundle();
        // The failure reason is the only body field, and it is put even when null.
        resource.putString(FAILURE_REASON, reason);

        StringBuilder query = new StringBuilder(ENGAGEMENT_PATH);
        query.append(engagement.getEngagementId().getEncryptedId());
        query.append(ENGAGEMENT_FAILURE_PATH);

        requestData(Utils.getOnlineCareBaseUrl(getActivity()), query.toString(), 3,
                accountKey, deviceToken, resource);
    }

}
