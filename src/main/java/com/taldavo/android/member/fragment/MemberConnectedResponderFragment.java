/*
 * Tells the server that the member has connected to a video engagement and reports success to the
 * hosting activity. newInstance stores the EngagementInfo as a parcelable argument. sendRequest
 * reads it back to build an engagement-specific path and sends it, without parameters, using the
 * member's account key and device token. handleRestClientResult only checks for HTTP 200 and
 * ignores the response body.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.util.Utils;

import java.net.HttpURLConnection;

public class MemberConnectedResponderFragment extends RestClientResponderFragment {

    public interface OnMemberConnectedListener {
        public void onMemberConnectedResponse();
    }

    protected final static String LOG_TAG = MemberConnectedResponderFragment.class.getName();

    private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";
    private static final String MEMBER_CONNECTED_PATH = "/memberConnected/";

    private static final String ENGAGEMENT_INFO = "engagementInfo";

    public static MemberConnectedResponderFragment newInstance(EngagementInfo engagementInfo) {
        MemberConnectedResponderFragment f = new MemberConnectedResponderFragment();

        Bundle args = new Bundle();
        args.putParcelable(ENGAGEMENT_INFO, engagementInfo);

        f.setArguments(args);

        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Called only for its cast: an activity that does not implement OnMemberConnectedListener
        // throws ClassCastException here, when it is created.
        getListener();
    }

    public OnMemberConnectedListener getListener() {
        return (OnMemberConnectedListener) getActivity();
    }

    @Override
    public boolean showProgressDialog() {
        return false;
    }

    @Override
    public void handleRestClientResult(int status, String content) {
        if (status == HttpURLConnection.HTTP_OK) {
            getListener().onMemberConnectedResponse();
        }
        else {
            handleRestClientError(status, content);
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();

        EngagementInfo engagementInfo = getArguments().getParcelable(ENGAGEMENT_INFO);

        // With an encrypted id of "abc", the path becomes
        // "/restws/mem/entities/vidyoEngagement/abc/memberConnected/"; the id sits between two
        // constants that each supply their own slashes.
        StringBuilder path = new StringBuilder(VIDYO_ENGAGEMENT_PATH)
                .append(engagementInfo.getEngagementId().getEncryptedId())
                .append(MEMBER_CONNECTED_PATH);

        String user = memberAppData.getAccountKey();
        String password = memberAppData.getDeviceToken();

        requestData(Utils.getOnlineCareBaseUrl(getActivity()), path.toString(), 3,
                user, password, null);
    }

}
