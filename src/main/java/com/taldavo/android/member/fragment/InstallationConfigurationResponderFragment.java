package com.taldavo.android.member.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.SplashActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.util.CustomIndeterminate;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.net.HttpURLConnection;

/**
 * Fetches the installation configuration into MemberAppData. The polling fragment reads its
 * polling interval from there.
 */
public class InstallationConfigurationResponderFragment extends RestClientResponderFragment {
    public interface OnInstallationConfigUpdatedListener {
        /**
         * InstallationConfig has been updated.
         */
        void onInstallationConfigUpdated();
    }

    /**
     * Path to the installation configuration API
     */
    private static final String INSTALLATION_CONFIGURATION_PATH = "/restws/anon/entities/installationConfig";

    /**
     * Constructs a new instance of this fragment.
     *
     * @return a new instance of this fragment.
     */
    public static InstallationConfigurationResponderFragment newInstance() {

        InstallationConfigurationResponderFragment fragment = new InstallationConfigurationResponderFragment();

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // check if the activity implements the required listener
        getListener();

    }

    /**
     * Returns the containing activity cast as an {@link OnInstallationConfigUpdatedListener}.
     *
     * @return a non-null value.
     * @throws ClassCastException   if the Activity does not implement
     *                              OnInstallationConfigUpdatedListener
     * @throws NullPointerException if there is not containing activity.
     */
    public OnInstallationConfigUpdatedListener getListener() {
        return (OnInstallationConfigUpdatedListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int code, String result) {
        if (code == HttpURLConnection.HTTP_OK && result != null) {
            Gson gson = new Gson();
            InstallationConfiguration installationConfig = gson.fromJson(result, InstallationConfiguration.class);
            MemberAppData memAppData = MemberAppData.getInstance();
            // The configuration is stored before the listener fires, so the listener can read the
            // new values from MemberAppData.
            memAppData.setInstallationConfiguration(installationConfig);
            getListener().onInstallationConfigUpdated();
        } else {
            handleRestClientError(code, result);
        }
    }

    @Override
    public void onErrorDialogDismissed() {
        Activity activity = getActivity();

        // The activity may already be gone when the dialog is dismissed. In that case nothing is
        // relaunched.
        if (activity != null) {
            CustomIndeterminate.destroyInstance("InstallationConfigurationResponderFragment error dialog dismissed");
            // re-launch the splash activity
            Intent intent = SplashActivity.makeIntent(activity, false);
            startActivity(intent);
        }
    }

    @Override
    public void sendRequest() {
        String user = getString(R.string.online_care_anon_user);
        String password = getString(R.string.online_care_anon_password);
        // Uses the anonymous credentials from string resources, not member credentials.
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), INSTALLATION_CONFIGURATION_PATH, 1, user, password, null);
    }
}
