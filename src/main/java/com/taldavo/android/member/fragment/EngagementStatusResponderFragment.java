/*
 * Asks the server for the current status of one engagement and hands the parsed result to the
 * hosting activity. newInstance stores the engagement info and an optional chat ordinal in the
 * fragment arguments. sendRequest reads them back, builds the status URI from the engagement's
 * encrypted id, and calls requestData with the member's account key and device token from
 * MemberAppData. The reply comes back through handleRestClientResult, which builds an
 * EngagementStatus in both of its branches, flagged successful or not, and forwards it to the
 * activity's OnEngagementStatusListener.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.EngagementStatus;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * A non-UI {@link Fragment} to retrieve the status of an engagement.
 */
public class EngagementStatusResponderFragment extends RestClientResponderFragment {

    private static final String ENGAGEMENT_INFO = "engagementInfo";
    private static final String CHAT_ORDINAL = "chatOrdinal";

    private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";
    private static final String ENGAGEMENT_STATUS_PATH = "/engagementStatus/";

    protected static final String LOG_TAG = EngagementStatusResponderFragment.class.getName();

    /**
     * Callbacks which must be implemented by the containing {@link Activity}
     */
    public interface OnEngagementStatusListener {
        void onEngagementStatus(EngagementStatus status);
    }

    /**
     * @return a new instance of the fragment
     */
    public static EngagementStatusResponderFragment newInstance(final EngagementInfo engagementInfo, final Long chatOrdinal) {
        EngagementStatusResponderFragment fragment = new EngagementStatusResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
        // A null ordinal leaves the key absent rather than stored, so sendRequest can tell "no
        // ordinal" apart from any long value by checking containsKey.
        if (chatOrdinal != null) {
            args.putLong(CHAT_ORDINAL, chatOrdinal);
        }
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

    /**
     * @return the listener
     */
    public OnEngagementStatusListener getListener() {
        // The cast throws ClassCastException when the hosting activity does not implement the
        // interface, which is what the call in onActivityCreated relies on to fail early.
        return (OnEngagementStatusListener) getActivity();
    }

    /**
     * Answers false to the progress-dialog hook of RestClientResponderFragment for this request.
     */
    @Override
    public boolean showProgressDialog() {
        return false;
    }

    @Override
    public void handleRestClientResult(final int statusCode,
            final String content) {
        EngagementStatus statusResult = null;
        LogUtil.d(LOG_TAG, "EngagmentStatusResponse: " + statusCode);
        // The body is parsed only on a 200 that has content. Any other status, or a null body,
        // gets a fresh EngagementStatus marked unsuccessful, so the listener receives an object in
        // either branch.
        if (statusCode == 200 && content != null) {
            Gson gson = new Gson();
            statusResult = gson.fromJson(content, EngagementStatus.class);
            statusResult.setSuccessful(true);
        } else {
            statusResult = new EngagementStatus();
            statusResult.setSuccessful(false);
        }

        getListener().onEngagementStatus(statusResult);
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        Bundle args = getArguments();
        EngagementInfo engagementInfo = (EngagementInfo) args.getParcelable(ENGAGEMENT_INFO);
        // Restores null when newInstance was given no ordinal, because the key is present only
        // when one was stored.
        Long chatOrdinal = args.containsKey(CHAT_ORDINAL) ? args.getLong(CHAT_ORDINAL) : null;
        String user = memberAppData.getAccountKey();
        String password = memberAppData.getDeviceToken();

        // Example: an encrypted id of abc gives
        // /restws/mem/entities/vidyoEngagement/abc/engagementStatus/.
        String uri = VIDYO_ENGAGEMENT_PATH + engagementInfo.getEngagementId().getEncryptedId() + ENGAGEMENT_STATUS_PATH;

        Bundle params = null;

        // The ordinal is the only request parameter. When there is none, params stays null and no
        // parameters are passed.
        if (chatOrdinal != null) {
            params = new Bundle();
            params.putLong(CHAT_ORDINAL, chatOrdinal);
        }

        int method = 1;
        String baseUrl = Utils.getOnlineCareBaseUrl(getActivity());
        requestData(baseUrl, uri, method, user, password, params);
    }

}
