/*
 * Sends the user's approve-or-deny answer about a specific provider to the matchmaker
 * permission-feedback endpoint, and tells the hosting activity when the server accepts it.
 * newInstance stores the dependent, the approval flag and the provider as arguments. sendRequest
 * posts the flag, the provider's encrypted id and, when a dependent exists, its id, using the
 * account key and device token as credentials. A 200 calls
 * onMatchmakerProcessPermissionFeedbackRequested with no data; any other code goes to the
 * inherited error handler.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.util.Utils;

import java.net.HttpURLConnection;

public class MatchmakerProcessPermissionFeedbackRequestResponderFragment extends RestClientResponderFragment {

    public static final String MATCHMAKER_PROCESS_PERMISSION_FEEDBACK_REQUEST_RESPONDER_TAG = "matchmakerProcessPermissionFeedbackRequestResponder";
    private static final String MATCHMAKER_PROCESS_PERMISSION_FEEDBACK_REQUEST_PATH = "/restws/mem/commands/matchmakerCommand/processPermissionFeedback";
    private static final String APPROVED = "approved";
    private static final String PROVIDER_ID = "providerId";
    private static final String DEPENDENT = "dependent";
    private static final String PROVIDER = "provider";
    private static final String DEPENDENT_ID = "dependentId";

    protected static final String LOG_TAG = MatchmakerProcessPermissionFeedbackRequestResponderFragment.class.getName();

    public interface OnMatchmakerProcessPermissionFeedbackRequestListener {
        public void onMatchmakerProcessPermissionFeedbackRequested();
    }

    /**
     * Casts the attached activity, so a host that does not implement the listener causes a
     * ClassCastException once a 200 arrives.
     */
    public OnMatchmakerProcessPermissionFeedbackRequestListener getListener() {
        return (OnMatchmakerProcessPermissionFeedbackRequestListener) getActivity();
    }

    public static MatchmakerProcessPermissionFeedbackRequestResponderFragment newInstance(Dependent dependent, boolean approved, Provider provider) {
        MatchmakerProcessPermissionFeedbackRequestResponderFragment frag = new MatchmakerProcessPermissionFeedbackRequestResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(DEPENDENT, dependent);
        args.putBoolean(APPROVED, approved);
        args.putParcelable(PROVIDER, provider);
        frag.setArguments(args);
        return frag;
    }

    public MatchmakerProcessPermissionFeedbackRequestResponderFragment() {
    } // END Constructor

    @Override
    public boolean showProgressDialog() {
        return false;
    }

    @Override
    public void handleRestClientResult(int statusCode, String response) {
        // The response body is never read; only the status code decides the outcome.
        if (statusCode == HttpURLConnection.HTTP_OK) {
            OnMatchmakerProcessPermissionFeedbackRequestListener listener = getListener();
            listener.onMatchmakerProcessPermissionFeedbackRequested();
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
        // Without a stored account key, nothing is sent and the listener is never called.
        if (username != null) {
            String password = memberAppData.getDeviceToken();
            Bundle args = getArguments();
            boolean approved = args.getBoolean(APPROVED);
            // The provider is required, because its id is always posted; a null dependent just
            // leaves dependentId out.
            Provider provider = args.getParcelable(PROVIDER);
            Dependent dependent = args.getParcelable(DEPENDENT);

            Bundle postData = new Bundle();
            // Posted as a boolean carrying the same true or false value that was given to
            // newInstance.
            postData.putBoolean(APPROVED, approved);
            postData.putString(PROVIDER_ID, provider.getId().getEncryptedId());
            if (dependent != null) {
                postData.putString(DEPENDENT_ID, dependent.getId().getEncryptedId());
            }
            requestData(baseurl, MATCHMAKER_PROCESS_PERMISSION_FEEDBACK_REQUEST_PATH, 3, username, password, postData);
        }
    }
}// END Class
