/*
 * Updates the device's security provider through Google Play services before handing off to
 * SplashActivity. installIfNeededAsync reports back through onProviderInstalled or
 * onProviderInstallFailed. If Play services shows its resolution dialog, the dialog's result sets
 * mRetryProviderInstall, and onPostResume then retries the install. Every other outcome calls
 * continueToSplash, which forwards the launch data and extras into a new task and finishes this
 * activity.
 */
package com.taldavo.android.member.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.util.LogUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;

public class StartActivity extends Activity implements ProviderInstaller.ProviderInstallListener {

    private static final String LOG_TAG = StartActivity.class.getName();

    /**
     * Request code passed to the Play services error dialog and matched in onActivityResult.
     */
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 1972;

    /**
     * Set in onActivityResult and consumed in onPostResume.
     */
    private boolean mRetryProviderInstall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(LOG_TAG, "onCreate called");

        ProviderInstaller.installIfNeededAsync(this, this);
    }

    @Override
    public void onProviderInstalled() {
        LogUtil.e(LOG_TAG, "onProviderInstalled");
        continueToSplash();
    }

    @Override
    public void onProviderInstallFailed(final int errorCode, final Intent recoveryIntent) {
        LogUtil.e(LOG_TAG, "onProviderInstallFailed");
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();

        int code = api.isGooglePlayServicesAvailable(this);
        // Play services is present but the install still failed, so no resolution is available;
        // continue without the provider update.
        if (code == ConnectionResult.SUCCESS) {
            onProviderInstallerNotAvailable();
        } else if (api.isUserResolvableError(code) && api.showErrorDialogFragment(this, code, REQUEST_GOOGLE_PLAY_SERVICES)) {
            // Recoverable error. The resolution UI for the error has been shown.
        } else {
            continueToSplash();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_GOOGLE_PLAY_SERVICES) {
            // Any result code, whether the user fixed the problem or cancelled, schedules one more
            // install attempt.
            mRetryProviderInstall = true;
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (mRetryProviderInstall) {
            // We can now safely retry installation.
            LogUtil.e(LOG_TAG, "ProviderInstaller - retry install");
            ProviderInstaller.installIfNeededAsync(this, this);
        }
        // Cleared every time, so each dialog result leads to exactly one retry.
        mRetryProviderInstall = false;
    }

    private void onProviderInstallerNotAvailable() {
        LogUtil.e(LOG_TAG, "onProviderInstaller - not available");
        continueToSplash();
    }

    private void continueToSplash() {

        final Intent intent = getIntent();

        final Intent newIntent = new Intent(this, SplashActivity.class);
        // NEW_TASK with CLEAR_TASK clears the existing task, so SplashActivity becomes its root.
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if(intent.getData() != null) {

            if(getResources().getBoolean(R.bool.internal_build)) {
                // Internal builds only: override the base URL with the "referrer" parameter
                final String referrerURL = intent.getData().getQueryParameter("referrer");
                if(referrerURL!=null) {
                    // Strips one trailing slash: "abc/" is stored as "abc", while "abc//" becomes
                    // "abc/".
                    final String referrer = referrerURL.endsWith("/") ? referrerURL.substring(0, referrerURL.length()-1) : referrerURL;
                    LogUtil.d(LOG_TAG, "SETTING CARETALKS URL TO " + referrer);
                    final SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                    final SharedPreferences.Editor preferencesEditor = settings.edit();
                    preferencesEditor.putString("online_care_base_url", referrer).commit();
                }
            }
            // Forwards the link so SplashActivity.setAppLaunchedUriType can read its query
            // parameters.
            newIntent.setData(intent.getData());
        }
        if(intent.getExtras() != null) {
            newIntent.putExtras(intent.getExtras());
        }

        startActivity(newIntent);

        // Finishing here keeps Back from returning to this activity.
        finish();
    }
}
