/*
 * Ends one engagement on the server and tells the hosting activity whether that worked. The
 * EngagementInfo is parcelled into the arguments. sendRequest builds the end-engagement path from
 * its encrypted id with the member's account key and device token. The response is reduced to a
 * single boolean. No progress dialog is requested.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.util.Utils;

/**
 * Using the RestCLient framework to asynchronously end an engagement.
 * 
 */
public class EndEngagementResponderFragment extends RestClientResponderFragment {
    protected static final String LOG_TAG = EndEngagementResponderFragment.class.getName();
    
    private static final String VIDYO_ENGAGEMENT_PATH  = "/restws/mem/entities/vidyoEngagement/";
    private static final String END_ENGAGEMENT_PATH = "/endEngagement/";
    private static final String ENGAGEMENT_INFO = "engagementInfo";
    
    public interface OnEndEngagementListener {
        public void onEndEngagement(boolean success);
    }
    
    public static EndEngagementResponderFragment newInstance(EngagementInfo engagementInfo) {
        EndEngagementResponderFragment fragment = new EndEngagementResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The result is discarded. The cast makes a host that does not implement
        // OnEndEngagementListener fail when the activity is created.
        getListener();
    }
    
    public OnEndEngagementListener getListener() {
        return (OnEndEngagementListener)getActivity();
    }

    @Override
    public boolean showProgressDialog() {
        return false;
    }
    
    @Override
    public void sendRequest() {
        MemberAppData maData = MemberAppData.getInstance();
        Bundle arguments = getArguments();
        
        // Getting the request data from the fragment arguments object
        EngagementInfo engagementInfo = arguments.getParcelable(ENGAGEMENT_INFO);
        
        String accountKey = maData.getAccountKey();
        String passCode = maData.getDeviceToken();

        // An engagement id "e1" gives "/restws/mem/entities/vidyoEngagement/e1/endEngagement/".
        StringBuilder sb = new StringBuilder(VIDYO_ENGAGEMENT_PATH).append(engagementInfo.getEngagementId().getEncryptedId()).append(END_ENGAGEMENT_PATH);
        String endUri = sb.toString();
        
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), endUri, 3, accountKey, passCode, null);
    }

    @Override
    public void handleRestClientResult(int code, String jsonToParse) {
        // Success means exactly 200. Every other code is reported as false and is not passed to
        // handleRestClientError.
        getListener().onEndEngagement(code == 200);
    }
}
