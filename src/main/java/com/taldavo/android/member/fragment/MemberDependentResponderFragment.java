package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Dependents;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.net.HttpURLConnection;

/**
 * Retrieves the member's dependents: the existing dependents, the member's proxies and whether the
 * member may add dependents. The hosting activity must implement {@link OnExistingDependentListener}.
 */
public class MemberDependentResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = MemberDependentResponderFragment.class.getName();

    /**
     * The same collection the add (POST) and edit (PUT) dependent requests write to.
     */
    private static final String DEPENDENTS_PATH = "/restws/mem/entities/dependents";

    /**
     * Callback which must be implemented by the containing activity.
     */
    public interface OnExistingDependentListener {
        /**
         * Notification that the member's dependents were retrieved.
         *
         * @param dependents the member's dependents
         */
        void onExistingDependentsRetrieved(Dependents dependents);
    }

    /**
     * Returns a new instance of the member dependents responder.
     */
    public static MemberDependentResponderFragment newInstance() {
        MemberDependentResponderFragment fragment = new MemberDependentResponderFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fail early with ClassCastException if the activity does not implement the listener.
        getListener();
    }

    public OnExistingDependentListener getListener() {
        return (OnExistingDependentListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int statusCode, String jsonResponse) {
        if (statusCode == HttpURLConnection.HTTP_OK && jsonResponse != null) {
            Gson gson = new Gson();
            Dependents dependents = gson.fromJson(jsonResponse, Dependents.class);
            getListener().onExistingDependentsRetrieved(dependents);
        } else {
            handleRestClientError(statusCode, jsonResponse);
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        String accountKey = memberAppData.getAccountKey();
        // Without an account key no request is sent and no callback follows.
        if (accountKey != null) {
            String deviceToken = memberAppData.getDeviceToken();
            requestData(Utils.getOnlineCareBaseUrl(getActivity()), DEPENDENTS_PATH, 1,
                    accountKey, deviceToken, null);
        }
    }
}
