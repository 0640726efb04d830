package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.net.HttpURLConnection;

/**
 * Responder that updates the member's group key.
 */
public class UpdateGroupKeyResponderFragment extends RestClientResponderFragment {

    private static final String UPDATE_GROUP_KEY_PATH = "/restws/mem/entities/member/updateGroupKey";

    private static final String GROUP_KEY = "groupKey";

    /**
     * Filled in sendRequest(). The success callback reports this value, not one read from the
     * response.
     */
    private String groupKey;

    /**
     * Creates a new instance of UpdateGroupKeyResponderFragment.
     *
     * @param groupKey
     * @return a new fragment
     */
    public static UpdateGroupKeyResponderFragment newInstance(String groupKey) {
        UpdateGroupKeyResponderFragment frag = new UpdateGroupKeyResponderFragment();

        Bundle bundle = new Bundle();
        bundle.putString(GROUP_KEY, groupKey);

        // Set Bundle as Arguments
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // assume that our activity will be the listener
        getListener();
    }

    /**
     * Gets the listener to handle responses.
     *
     * @return a listener or null
     */
    public OnGroupKeyUpdatedListener getListener() {
        // assume that the parent activity will be the Listener
        return (OnGroupKeyUpdatedListener) getActivity();
    }

    @Override
    public void handleRestClientResult(final int httpCode, final String responseText) {
        if (httpCode == HttpURLConnection.HTTP_OK) {
            // The 200 body is ignored; the listener gets the key that was sent.
            getListener().onGroupKeyUpdated(groupKey);
        } else if (httpCode == HttpURLConnection.HTTP_BAD_REQUEST && responseText != null) {
            final Gson gson = new Gson();
            RestClientError restError = gson.fromJson(responseText, RestClientError.class);
            // The whole parsed error is passed on, not just its reason.
            getListener().onUpdateGroupKeyError(restError);
        } else {
            // handle all other error cases
            handleRestClientError(httpCode, responseText);
        }
    }

    @Override
    public void sendRequest() {
        final Bundle arguments = getArguments();
        // Re-read on every send so that the field matches the key in the request.
        groupKey = arguments.getString(GROUP_KEY);

        final MemberAppData memberAppData = MemberAppData.getInstance();
        final String authUsername = memberAppData.getAccountKey();
        // The request goes out only if both the account key and the group key are present.
        // Otherwise nothing is sent and no callback follows.
        if (authUsername != null && groupKey != null) {
            final String authPassword = memberAppData.getDeviceToken();
            final Bundle params = new Bundle();
            params.putString(GROUP_KEY, groupKey);
            requestData(Utils.getOnlineCareBaseUrl(getActivity()), UPDATE_GROUP_KEY_PATH,
                    3, authUsername, authPassword, params);
        }
    }

    /**
     * Listener interface for this fragment's responses.
     */
    public interface OnGroupKeyUpdatedListener {

        /**
         * On response received.
         * @param groupKey
         */
        void onGroupKeyUpdated(String groupKey);

        /**
         * On error from request.
         * @param error
         */
        void onUpdateGroupKeyError(RestClientError error);
    }
}
