/*
 * Sends the member's answer, accepted or not, on extending an engagement, and reports to the
 * hosting activity whether the server took the call. newInstance stores the engagement info and
 * the accepted flag in the arguments. sendRequest rebuilds the URI from the engagement's encrypted
 * id, copies the flag into the request data, and calls requestData with the member's account key
 * and device token. handleRestClientResult reduces the reply to one boolean for
 * OnExtendEngagementListener.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.util.Utils;

public class ExtendEngagementResponderFragment extends RestClientResponderFragment {
    private static final String ENGAGEMENT_INFO = "engagementInfo";
    private static final String ACCEPTED = "accepted";

    private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";
    private static final String EXTEND_PATH = "/extendEngagement/";

    protected static final String LOG_TAG = ExtendEngagementResponderFragment.class.getName();

    /**
     * Callbacks which must be implemented by the containing {@link Activity}
     */
    public interface OnExtendEngagementListener {
        void onExtendEngagement(boolean successful);
    }

    /**
     * @return a new instance of the fragment
     */
    public static ExtendEngagementResponderFragment newInstance(final EngagementInfo engagementInfo, boolean accepted) {
        ExtendEngagementResponderFragment fragment = new ExtendEngagementResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
        args.putBoolean(ACCEPTED, accepted);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //
        // Make sure that the containing Activity implements the proper callback interface.
        //
        getListener();
    }

    public OnExtendEngagementListener getListener() {
        // The cast throws ClassCastException if the activity lacks OnExtendEngagementListener, so
        // the call in onActivityCreated surfaces a wrong host early.
        return (OnExtendEngagementListener) getActivity();
    }

    @Override
    public void handleRestClientResult(final int statusCode, final String content) {
        // Only status 200 counts as success, and the response body is not read.
        getListener().onExtendEngagement(statusCode == 200);
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        Bundle args = getArguments();
        EngagementInfo info = (EngagementInfo) args.getParcelable(ENGAGEMENT_INFO);
        boolean accepted = args.getBoolean(ACCEPTED);

        String user = memberAppData.getAccountKey();
        String password = memberAppData.getDeviceToken();

        // The flag goes into a separate bundle, so only accepted is sent as request data and the
        // engagement info stays out of it.
        Bundle data = new Bundle();
        data.putBoolean(ACCEPTED, accepted);

        // Example: an encrypted id of abc yields
        // /restws/mem/entities/vidyoEngagement/abc/extendEngagement/.
        String uri = VIDYO_ENGAGEMENT_PATH + info.getEngagementId().getEncryptedId() + EXTEND_PATH;

        int method = 3;
        String baseUrl = Utils.getOnlineCareBaseUrl(getActivity());
        requestData(baseUrl, uri, method, user, password, data);
    }
}
