package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.application.MyApplication;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.authenticate.AuthInfo;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.restws.RestClientEnrollmentError;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Sends the upgrade request that turns an anonymous device login into a registered one, then
 * reports the outcome to the host activity.
 */
public class UpgradeMemberAuthenticationResponderFragment extends
        RestClientResponderFragment {
    private static final String UPGRADE_MEMBER_AUTH_PATH = "/restws/anon/entities/auth/upgrade";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String ACCOUNT_ID = "accountId";
    private static final String ACCOUNT_KEY = "accountKey";
    private static final String DEVICE_NAME = "deviceName";

    /**
     * Username and password go into the arguments only when both are non-null. If either is null,
     * neither is stored.
     */
    public static UpgradeMemberAuthenticationResponderFragment newInstance(
            String username, String password) {
        UpgradeMemberAuthenticationResponderFragment fragment = new UpgradeMemberAuthenticationResponderFragment();
        Bundle bundle = new Bundle();
        if (username != null && password != null) {
            bundle.putString(USERNAME, username);
            bundle.putString(PASSWORD, password);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    public UpgradeMemberAuthenticationResponderFragment() {
        super();
    }

    /**
     * Casts the host activity on every call, so that activity must implement
     * OnMemberAuthUpgradedListener.
     */
    public OnMemberAuthUpgradedListener getListener() {
        return (OnMemberAuthUpgradedListener) getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // this will throw a ClassCastException here and not later.
        getListener();
    }

    @Override
    public void handleRestClientResult(int responseCode, String responseBody) {
        // Both 200 and 201 count as success. A success with a null body updates nothing and
        // notifies no listener.
        if ((responseCode == 200) || (responseCode == 201)) {
            if (responseBody != null) {
                MemberAppData memAppData = MemberAppData.getInstance();
                Gson gson = new Gson();
                AuthInfo authInfo = gson.fromJson(responseBody, AuthInfo.class);

                // update member application data - save our account key if
                // one was returned
                if (authInfo.getAccountKey() != null) {
                    memAppData.setAccountKey(authInfo.getAccountKey());
                }

                // The device token is saved and the device id removed before the listener fires,
                // so the listener already sees the upgraded state.
                MyApplication application = (MyApplication) getActivity().getApplication();
                application.saveDeviceToken(authInfo.getDeviceToken());
                application.removeDeviceId();

                // no longer need to keep the username on the device - it is no longer anonymous
                Utils.writeSharedPreferenceString(getActivity(), "my_username", null);

                // Reached only after the account key, device token and username preference have
                // all been updated.
                getListener().onMemberAuthUpgraded();
            }
        } else {
            // A failure response with a null body is dropped without calling the listener.
            if (responseBody != null) {
                // then error result, handle with standard parsing
                Gson gson = new Gson();
                RestClientEnrollmentError error;
                try {
                    error = gson.fromJson(responseBody, RestClientEnrollmentError.class);
                } catch (JsonParseException e) {
                    error = null;
                }
                // Falls back to the generic error handling when the body parses to null or does not parse.
                if (error != null) {
                    getListener().onMemberAuthError(error);
                } else {
                    handleRestClientError(responseCode, responseBody);
                }
            }
        }
    }

    @Override
    public void sendRequest() {
        // This request uses the site credentials from resources, not the member's account key and
        // device token.
        String user = getString(R.string.umbrella_site_restws_user);
        String password = getString(R.string.umbrella_site_restws_password);
        MemberAppData memAppData = MemberAppData.getInstance();
        Member member = memAppData.getMemberInfo();
        // Without both a stored account key and member info, no request is sent and the listener
        // is never called.
        if ((memAppData.getAccountKey() != null) && (member != null)) {
            Bundle bundle = this.getArguments();
            String newUsername = bundle.getString(USERNAME);
            String newPassword = bundle.getString(PASSWORD);
            if (newUsername != null) {
                // add to our bundle
                bundle.putString(USERNAME, newUsername);
            }
            if (newPassword != null) {
                // add to our bundle
                bundle.putString(PASSWORD, newPassword);
            }
            // send our encrypted account id and account key along with the new credentials
            bundle.putString(ACCOUNT_ID, member.getId().getEncryptedId());
            bundle.putString(ACCOUNT_KEY, memAppData.getAccountKey());
            bundle.putString(DEVICE_NAME, Utils.getDeviceName());

            // The fragment's own arguments Bundle is the request body, so the new credentials and
            // account fields stay in it after sending.
            requestData(Utils.getOnlineCareBaseUrl(getActivity()),
                    UPGRADE_MEMBER_AUTH_PATH, 3, user, password, bundle);
        }
    }

    /**
     * Callback used by calling activity when upgrading anonymous to registered
     * authentication.
     */
    public interface OnMemberAuthUpgradedListener {

        public void onMemberAuthUpgraded();

        /**
         * This is called when the member authentication returned an error.
         *
         * @param result error returned by the server
         */
        public void onMemberAuthError(RestClientEnrollmentError result);
    }
}
