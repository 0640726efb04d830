/*
 * Polls the status of an IVR engagement and tells the hosting activity whether the poll succeeded.
 * newInstance stores the IVREngagementInfo in the arguments. sendRequest builds the status URI
 * from its encrypted id and calls requestData with the member's account key, device token and an
 * empty data bundle. handleRestClientResult reads the same info back from the arguments and passes
 * it to the success or failure callback of OnIVREngagementStatusPolledListener, so the activity
 * learns which engagement the result belongs to.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.IVREngagement.IVREngagementInfo;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.util.Utils;

public class GetIVREngagementStatusResponderFragment extends RestClientResponderFragment {
    private static final String ENGAGEMENT_STATUS_PATH = "/engagementStatus";
    private static final String IVR_ENGAGEMENT_PATH = "/restws/mem/entities/ivrEngagement/";
    private static final String IVR_ENGAGEMENT_INFO = "ivrEngagementInfo";

    protected static final String LOG_TAG = GetIVREngagementStatusResponderFragment.class.getName();

    /**
     * Callbacks which must be implemented by the containing {@link Activity}
     */
    public interface OnIVREngagementStatusPolledListener {
        void onIVREngagementStatusSuccess(IVREngagementInfo ivrEngagementInfo);
        void onIVREngagementStatusFailure(IVREngagementInfo ivrEngagementInfo);
    }

    /**
     * @return a new instance of the fragment
     */
    public static GetIVREngagementStatusResponderFragment newInstance(IVREngagementInfo ivrEngagementInfo) {
        GetIVREngagementStatusResponderFragment getIVREngagementStatusResponderFragment = new GetIVREngagementStatusResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(IVR_ENGAGEMENT_INFO, ivrEngagementInfo);
        getIVREngagementStatusResponderFragment.setArguments(args);
        return getIVREngagementStatusResponderFragment;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //
        // Make sure that the containing Activity implements the proper callback interface.
        //
        getListener();
    }

    public OnIVREngagementStatusPolledListener getListener() {
        // The cast throws ClassCastException when the activity does not implement the listener,
        // which is what the early call in onActivityCreated relies on.
        return (OnIVREngagementStatusPolledListener) getActivity();
    }

    /**
     * Answers false to the base class's progress-dialog hook for this poll.
     */
    @Override
    public boolean showProgressDialog() { return false; }

    @Override
    public void handleRestClientResult(final int statusCode, final String content) {
        // The response body is ignored, so only the status code and the stored engagement info
        // reach the listener.
        IVREngagementInfo ivrEngagementInfo = getArguments().getParcelable(IVR_ENGAGEMENT_INFO);

        if (statusCode == 200) {
            //
            // A 200 OK status response is reported as success
            //
            getListener().onIVREngagementStatusSuccess(ivrEngagementInfo);
        } else {
            //
            // Anything other than 200 OK is reported as failure
            //
            getListener().onIVREngagementStatusFailure(ivrEngagementInfo);
        }
    }

    @Override
    public void sendRequest() {
        IVREngagementInfo ivrEngagementInfo = getArguments().getParcelable(IVR_ENGAGEMENT_INFO);

        MemberAppData memberAppData = MemberAppData.getInstance();

        String user = memberAppData.getAccountKey(); // The Member Account Key
        String password = memberAppData.getDeviceToken(); // The device token

        String encryptedId = ivrEngagementInfo.getEngagementId().getEncryptedId();
        // Example: an encrypted id of abc gives
        // /restws/mem/entities/ivrEngagement/abc/engagementStatus, with no trailing slash, unlike
        // the other engagement paths.
        String uri = IVR_ENGAGEMENT_PATH + encryptedId + ENGAGEMENT_STATUS_PATH;

        Bundle data = new Bundle();
        //There is no data to be passed

        int method = 1;
        String baseUrl = Utils.getOnlineCareBaseUrl(getActivity());
        requestData(baseUrl, uri, method, user, password, data);
    }

}
