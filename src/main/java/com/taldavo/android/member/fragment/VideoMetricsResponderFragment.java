/*
 * Sends one report of video-session metrics for an engagement and account to the server. The
 * factory stores the engagement info, the account key, three state flags, a failure reason and two
 * retry counts in the arguments. sendRequest copies the flags, reason and counts into a separate
 * resource bundle, builds the path from the engagement's encrypted id and the account key, and
 * authenticates with the anonymous credentials held in string resources. Only a 204 response
 * counts as success, and it is just logged; any other code goes to the base class error handling,
 * and no listener is involved.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

public class VideoMetricsResponderFragment extends RestClientResponderFragment {
    private static final String VIDEO_METRICS_PATH = "/restws/api/engagement/";

    private static final String ENGAGEMENT_INFO = "engagementInfo";
    /**
     * The key string is "accountId" but the value is the account key; it is read back only to
     * build the path and is not copied into the resource bundle.
     */
    private static final String ACCOUNT_KEY = "accountId";
    private static final String IS_JOINED = "isJoined";
    private static final String IS_SIGNEDIN = "isSignedIn";
    private static final String IS_END_REQUESTED = "isEndRequested";
    private static final String VIDEO_FAILURE_REASON = "videoFailureReason";
    private static final String MANUAL_RETRY_COUNT = "manualRetryCount";
    private static final String AUTO_RETRY_COUNT = "autoRetryCount";

    protected static final String LOG_TAG = CreateVideoParticipantResponderFragment.class.getName();

    public static VideoMetricsResponderFragment newInstance(EngagementInfo engagementInfo, String accountKey,
            boolean isJoined, boolean isSignedIn, boolean isEndRequested, String videoFailureReason, int manualRetryCount, int autoRetryCount) {
        VideoMetricsResponderFragment fragment = new VideoMetricsResponderFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(ENGAGEMENT_INFO, engagementInfo);
        bundle.putString(ACCOUNT_KEY, accountKey);
        bundle.putBoolean(IS_JOINED, isJoined);
        bundle.putBoolean(IS_SIGNEDIN, isSignedIn);
        bundle.putBoolean(IS_END_REQUESTED, isEndRequested);
        bundle.putString(VIDEO_FAILURE_REASON, videoFailureReason);
        bundle.putInt(MANUAL_RETRY_COUNT, manualRetryCount);
        bundle.putInt(AUTO_RETRY_COUNT, autoRetryCount);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {
        // 204 is the only success code; 200 or 201 would go to the error handler.
        if (responseCode == 204) {
            LogUtil.i(getTag(), "Received video Metrics");
        } else {
            handleRestClientError(responseCode, responseBody);
        }
    }

    @Override
    public void sendRequest() {
        Bundle bundle = this.getArguments();
        EngagementInfo engagement = bundle.getParcelable(ENGAGEMENT_INFO);
        String accountKey = bundle.getString(ACCOUNT_KEY);
        // The anonymous credentials from string resources are used here, not the member's account
        // key and device token.
        String user = getString(R.string.online_care_anon_user);
        String password = getString(R.string.online_care_anon_password);
        Bundle resource = new Bundle();
        // The values are copied one by one, so the engagement info and account key from the
        // arguments never reach the resource bundle.
        resource.putBoolean(IS_JOINED, bundle.getBoolean(IS_JOINED));
        resource.putBoolean(IS_SIGNEDIN, bundle.getBoolean(IS_SIGNEDIN));
        resource.putBoolean(IS_END_REQUESTED, bundle.getBoolean(IS_END_REQUESTED));
        resource.putString(VIDEO_FAILURE_REASON, bundle.getString(VIDEO_FAILURE_REASON));
        resource.putInt(MANUAL_RETRY_COUNT, bundle.getInt(MANUAL_RETRY_COUNT));
        resource.putInt(AUTO_RETRY_COUNT, bundle.getInt(AUTO_RETRY_COUNT));

        // For example, encrypted id E1 and account key K1 give
        // /restws/api/engagement/E1/account/K1/videoMetrics/consumerApp. A null account key is
        // appended as the text "null".
        StringBuilder query = new StringBuilder(VIDEO_METRICS_PATH);
        query.append(engagement.getEngagementId().getEncryptedId());
        query.append("/account/");
        query.append(accountKey);
        query.append("/videoMetrics/consumerApp");

        requestData(Utils.getOnlineCareBaseUrl(getActivity()), query.toString(), 3, user,
                password, resource);
    }

    public VideoMetricsResponderFragment() {
        super();
    }

    /**
     * Returns false, so no progress dialog is requested for this metrics call.
     */
    @Override
    public boolean showProgressDialog() {
        return false;
    }

}
