/*
 * Sends a cancel command for the matchmaker task, optionally scoped to a dependent, and reports
 * success to the hosting activity through OnMatchmakerCancelRequestListener. The boolean given to
 * newInstance is never posted to the server. It stays in the arguments and is handed back
 * unchanged to onMatchmakerRequestCanceled when the server answers 200, so the activity receives
 * the same value it chose when creating the fragment.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.util.Utils;

import java.net.HttpURLConnection;

public class MatchmakerCancelRequestResponderFragment extends RestClientResponderFragment {

    public static final String MATCHMAKER_CANCEL_REQUEST_RESPONDER_TAG = "matchmakerCancelRequestResponder";
    private static final String MATCHMAKER_CANCEL_REQUEST_PATH = "/restws/mem/commands/matchmakerCommand/cancelMatchmakerTask";
    private static final String DEPENDENT = "dependent";
    private static final String DEPENDENT_ID = "dependentId";
    private static final String CANCELCANCELCANCEL = "cancelCancelCancel";

    protected static final String LOG_TAG = MatchmakerCancelRequestResponderFragment.class.getName();

    public interface OnMatchmakerCancelRequestListener {
        public void onMatchmakerRequestCanceled(boolean cancelCancelCancel);
    }

    /**
     * Casts the attached activity; throws ClassCastException if the activity does not implement
     * the listener.
     */
    public OnMatchmakerCancelRequestListener getListener() {
        return (OnMatchmakerCancelRequestListener) getActivity();
    }

    public static MatchmakerCancelRequestResponderFragment newInstance(Dependent dependent, boolean cancelCancelCancel) {
        MatchmakerCancelRequestResponderFragment frag = new MatchmakerCancelRequestResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(DEPENDENT, dependent);
        args.putBoolean(CANCELCANCELCANCEL, cancelCancelCancel);
        frag.setArguments(args);
        return frag;
    }

    public MatchmakerCancelRequestResponderFragment() {
    } // END Constructor

    @Override
    public void handleRestClientResult(int statusCode, String response) {
        // Only the status code matters here; the response body is ignored on success.
        if (statusCode == HttpURLConnection.HTTP_OK) {
            boolean cancelCancelCancel = getArguments().getBoolean(CANCELCANCELCANCEL);
            getListener().onMatchmakerRequestCanceled(cancelCancelCancel);
        } else {
            // Any other error just pass to RestClientResponder
            handleRestClientError(statusCode, response);
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        String baseurl = Utils.getOnlineCareBaseUrl(getActivity());
        String username = memberAppData.getAccountKey();
        if (username != null) {
            String password = memberAppData.getDeviceToken();
            // A null dependent yields an empty post bundle, so the cancel is sent without any
            // dependentId field.
            Dependent dependent = getArguments().getParcelable(DEPENDENT);
            Bundle postData = new Bundle();
            if (dependent != null) {
                postData.putString(DEPENDENT_ID, dependent.getId().getEncryptedId());
            }
            // The account key and device token are passed as credentials alongside the post
            // bundle.
            requestData(baseurl, MATCHMAKER_CANCEL_REQUEST_PATH, 3, username, password, postData);
        }
    }
}// END Class
