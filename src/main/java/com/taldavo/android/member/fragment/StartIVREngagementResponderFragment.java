/*
 * Tells the server to start an IVR engagement and, on success, hands the same engagement details
 * back to the host activity. newInstance stores the IVREngagementInfo in the arguments.
 * sendRequest builds a path from its encrypted engagement id and sends the phone number, share
 * flag and attached image name. handleRestClientResult treats only 204 as success and passes every
 * other code to handleRestClientError.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.IVREngagement.IVREngagementInfo;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.util.Utils;

public class StartIVREngagementResponderFragment extends RestClientResponderFragment {

    // parameters
    private static final String IVR_ENGAGEMENT_INFO = "ivrEngagementInfo";
    private static final String PHONE_NUMBER = "phoneNumber";
    private static final String SHARE_HEALTH_SUMMARY = "shareHealthSummary";
    private static final String ATTACHED_IMAGE = "attachedImage";
    // path
    private static final String IVR_ENGAGEMENT_PATH = "/restws/mem/entities/ivrEngagement/";
    // path
    private static final String START_ENGAGEMENT_PATH = "/startEngagement";
    protected static final String LOG_TAG = StartIVREngagementResponderFragment.class.getName();

    public static StartIVREngagementResponderFragment newInstance(final String accountKey,
            final IVREngagementInfo ivrEngagementInfo) {

        StartIVREngagementResponderFragment fragment = new StartIVREngagementResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(IVR_ENGAGEMENT_INFO, ivrEngagementInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // The cast inside getListener throws ClassCastException here if the host activity does not
        // implement OnIVREngagementStartedListener.
        super.onActivityCreated(savedInstanceState);
        // verify parent implements OnIVREngagementStartedListener
        OnIVREngagementStartedListener listener = getListener();
    }

    public OnIVREngagementStartedListener getListener() {
        return (OnIVREngagementStartedListener) getActivity();
    }

    @Override
    public void handleRestClientResult(final int resultCode, final String resultData) {
        if (resultCode == 204) {
            // A 204 carries no body, so the listener receives the info stored in the arguments
            // rather than anything parsed from the response.
            IVREngagementInfo ivrEngagementInfo = (IVREngagementInfo) getArguments().getParcelable(IVR_ENGAGEMENT_INFO);
            getListener().onIVREngagementStarted(ivrEngagementInfo);
        } else {
            handleRestClientError(resultCode, resultData);
        }
    }

    @Override
    public void sendRequest() {

        IVREngagementInfo ivrEngagementInfo = (IVREngagementInfo) getArguments().getParcelable(IVR_ENGAGEMENT_INFO);

        MemberAppData memberAppData = MemberAppData.getInstance();
        String authHeader = memberAppData.getAccountKey();
        String token = memberAppData.getDeviceToken();
        String engagementId = ivrEngagementInfo.getEngagementId().getEncryptedId();
        // For an encrypted id of abc the path becomes
        // /restws/mem/entities/ivrEngagement/abc/startEngagement.
        String path = IVR_ENGAGEMENT_PATH + engagementId + START_ENGAGEMENT_PATH;
        Bundle params = new Bundle();
        params.putString(PHONE_NUMBER, ivrEngagementInfo.getPhoneNumber());
        // The boolean is sent as the string true or false.
        params.putString(SHARE_HEALTH_SUMMARY, Boolean.toString(ivrEngagementInfo.isShareHealthSummary()));
        params.putString(ATTACHED_IMAGE, ivrEngagementInfo.getAttachedImageFilename());

        // send request
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), path, 6, authHeader, token, params);
    }

    /**
     * Implemented by the host activity to learn that the engagement was started.
     */
    public interface OnIVREngagementStartedListener {
        void onIVREngagementStarted(IVREngagementInfo ivrEngagementInfo);
    }
}
