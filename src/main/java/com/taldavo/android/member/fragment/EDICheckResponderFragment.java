/*
 * Asks the server for the EDI status of one engagement and passes the answer to the hosting
 * activity. newInstance stores the EngagementInfo in the fragment arguments, and sendRequest reads
 * it back to build the request path and credentials. A 200 response is parsed with Gson into
 * EDIStatusResponse for OnEDIStatusCheckListener; other codes go to handleRestClientError.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.EDIStatusResponse;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * EDICheckResponderFragment requests the EDI status of an engagement.
 */
public class EDICheckResponderFragment extends RestClientResponderFragment {

    protected final static String LOG_TAG = EDICheckResponderFragment.class.getName();

    private static final String ENGAGEMENT_INFO = "engagementInfo";

    private static final String ENGAGEMENT_PATH = "/restws/mem/entities/engagement/";

    private static final String EDI_CHECK_PATH = "/ediCheck";

    /**
     * The engagement is kept in the arguments Bundle rather than a field, so it is still there
     * when the fragment is recreated.
     */
    public static EDICheckResponderFragment newInstance(final EngagementInfo engagementInfo) {
        final EDICheckResponderFragment fragment = new EDICheckResponderFragment();

        final Bundle args = new Bundle();

        args.putParcelable(ENGAGEMENT_INFO, engagementInfo);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The result is ignored; the cast makes a host without OnEDIStatusCheckListener fail here
        // instead of when the response arrives.
        getListener();
    }

    public interface OnEDIStatusCheckListener {
        void onEDIStatusCheck(EDIStatusResponse response);
    }

    public OnEDIStatusCheckListener getListener() {
        return (OnEDIStatusCheckListener) getActivity();
    }

    @Override
    public boolean showProgressDialog() {
        // This check runs without a progress dialog.
        return false;
    }
    
    @Override
    public void handleRestClientResult(final int code, final String result) {
        if (code == 200 && result != null) {
            Gson gson = new Gson();
            // The whole body is mapped onto EDIStatusResponse by field names; parse errors are not
            // caught here.
            EDIStatusResponse response = gson.fromJson(result, EDIStatusResponse.class);
            getListener().onEDIStatusCheck(response);
        } else {
            handleRestClientError(code, result);
        }
    }

    @Override
    public void sendRequest() {
    	MemberAppData memberAppData = MemberAppData.getInstance();
        final EngagementInfo engagementInfo = getArguments().getParcelable(ENGAGEMENT_INFO);
        final String user = engagementInfo.getAccountKey();
        final String password = memberAppData.getDeviceToken();
        // The account key and the device token act as user and password. For an encrypted id "abc"
        // the path is "/restws/mem/entities/engagement/abc/ediCheck".
        final String path = ENGAGEMENT_PATH + engagementInfo.getEngagementId().getEncryptedId() + EDI_CHECK_PATH;
        
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), path, 1, user, password, null);
    }

}
