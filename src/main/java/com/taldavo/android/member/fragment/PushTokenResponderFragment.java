/*
 * Registers the device's push registration id with the server and only logs the outcome.
 * sendRequest reads the account key, device token and registration id from the shared
 * MemberAppData singleton and posts them, while handleRestClientResult never calls back into the
 * activity, so callers get no success or failure notice.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.net.HttpURLConnection;

public class PushTokenResponderFragment extends RestClientResponderFragment {
    protected static final String LOG_TAG = PushTokenResponderFragment.class.getName();
    private static final String PUSH_TOKEN_PATH = "/restws/mem/entities/push_notification_token/";

    public static PushTokenResponderFragment newInstance() {
        return new PushTokenResponderFragment();
    }

    @Override
    public void handleRestClientResult(int requestCode, String result) {
        if (requestCode == HttpURLConnection.HTTP_OK) {
            Log.d(LOG_TAG, "The push token was added successfully");
        } else if ((requestCode == HttpURLConnection.HTTP_BAD_REQUEST) && (result != null)) {
            Gson gson = new Gson();
            RestClientError error = gson.fromJson(result, RestClientError.class);
            // If the body parses to null, as Gson returns for an empty string, the raw body is
            // logged in place of a message.
            Log.d(LOG_TAG, "Bad Request, Push Token error: " + (error != null ? error.getMessage() : result));
        } else {
            Log.d(LOG_TAG, "Push Token error: code = " + requestCode);
        }
    }

    @Override
    public void sendRequest() {
        final MemberAppData memberData = MemberAppData.getInstance();
        final String regId = memberData.getGcmRegistrationId();
        // With no registration id nothing is sent and no result callback follows. Otherwise the
        // account key and device token serve as the request credentials.
        if (!TextUtils.isEmpty(regId)) {
            final String login = memberData.getAccountKey();
            final String pass = memberData.getDeviceToken();

            Bundle postData = new Bundle();
            postData.putString("accountKey", login);
            postData.putString("registrationId", memberData.getGcmRegistrationId());

            // then send it
            requestData(Utils.getOnlineCareBaseUrl(getActivity()), PUSH_TOKEN_PATH, 2, login, pass, postData);
        }
    }
}
