package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.util.Utils;

/**
 * Sends the decline-end request for an engagement and notifies the activity when any result
 * arrives.
 */
public class DeclineEndEngagementResponderFragment extends RestClientResponderFragment {

    private static final String ENGAGEMENT_INFO = "engagementInfo";
    private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";
    private static final String DECLINE_END_PATH = "/declineEndEngagement/";

    /**
     * Create a new fragment object
     *
     * @param engagementInfo {@link EngagementInfo}
     * @return The fragment object
     */
    public static DeclineEndEngagementResponderFragment newInstance(EngagementInfo engagementInfo) {
        DeclineEndEngagementResponderFragment fragment = new DeclineEndEngagementResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Get the listener for the callback
     *
     * @return The callback, or null if the activity does not implement it
     **/
    public OnDeclinedEndEngagementListener getListener() {
        // A missing listener is tolerated here. Null is returned instead of a ClassCastException,
        // and onActivityCreated makes no early check.
        return getActivity() instanceof OnDeclinedEndEngagementListener ? (OnDeclinedEndEngagementListener) getActivity() : null;
    }

    @Override
    public void handleRestClientResult(int resultCode, String response) {

        // Every result code, success or failure, is reported the same way, and the response body
        // is ignored.
        OnDeclinedEndEngagementListener callback = getListener();
        if (callback != null) {
            callback.onDeclinedEndEngagement();
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        EngagementInfo info = getArguments().getParcelable(ENGAGEMENT_INFO);

        String accountKey = memberAppData.getAccountKey();
        String deviceToken = memberAppData.getDeviceToken();

        // The info must be non-null and have an engagement id. For example, id "abc" gives
        // "/restws/mem/entities/vidyoEngagement/abc/declineEndEngagement/".
        String path = VIDYO_ENGAGEMENT_PATH + info.getEngagementId().getEncryptedId() + DECLINE_END_PATH;

        // No form parameters are sent with this request.
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), path, 3, accountKey, deviceToken, null);
    }

    /**
     * Interface for activities that want to respond to the result of a {@link #sendRequest}
     **/
    public interface OnDeclinedEndEngagementListener {
        void onDeclinedEndEngagement();
    }
}
