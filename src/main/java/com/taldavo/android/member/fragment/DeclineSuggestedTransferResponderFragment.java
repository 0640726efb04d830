/*
 * Sends a request that declines a suggested transfer for one engagement, then tells the hosting
 * activity once a response comes back. newInstance stores the EngagementInfo in the fragment
 * arguments. sendRequest reads it back, builds the path from the engagement's encrypted id and
 * passes the member's account key and device token to requestData. handleRestClientResult logs the
 * status code and notifies the listener whatever that code is, with no payload. No progress dialog
 * is requested for this call.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

/**
 * Using the RestCLient framework to asynchronously decline a suggested transfer.
 *
 */
public class DeclineSuggestedTransferResponderFragment extends RestClientResponderFragment {
    public static final String TAG = DeclineSuggestedTransferResponderFragment.class.getSimpleName();
    
    /**
     * The two path pieces wrap the engagement id. An id "e1" gives
     * "/restws/mem/entities/vidyoEngagement/e1/declineSuggestedTransfer/".
     */
    private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";
    private static final String DECLINE_TRANSFER_END_PATH = "/declineSuggestedTransfer/";
    
    private static final String ENGAGEMENT_INFO = "engagementInfo";
    
    /**
     * Interface used to notify an Engagement decline suggested transfer result.
     */
    public interface DeclineSuggestedTransferListener {
        public void onDeclineSuggestedTransferResponded();
    }
    
    public static DeclineSuggestedTransferResponderFragment newInstance(EngagementInfo engagementInfo) {
        DeclineSuggestedTransferResponderFragment fragment = new DeclineSuggestedTransferResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * Returns null rather than failing when the hosting activity does not implement the listener,
     * so a host that ignores the result can still run this request.
     */
    public DeclineSuggestedTransferListener getListener() {
        if(getActivity() instanceof DeclineSuggestedTransferListener) return (DeclineSuggestedTransferListener)getActivity();
        return null;
    }

    /**
     * Returning false means this request runs without a progress dialog.
     */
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

        StringBuilder sb = new StringBuilder(VIDYO_ENGAGEMENT_PATH).append(engagementInfo.getEngagementId().getEncryptedId()).append(DECLINE_TRANSFER_END_PATH);
        String endUri = sb.toString();
        
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), endUri, 3, accountKey, passCode, null);
    }

    @Override
    public void handleRestClientResult(int code, String jsonToParse) {
        LogUtil.d(TAG, "Decline suggested transfer request returned with result code " + code);
        
        DeclineSuggestedTransferListener listener = getListener();
        if (listener != null) listener.onDeclineSuggestedTransferResponded();
    }
}
