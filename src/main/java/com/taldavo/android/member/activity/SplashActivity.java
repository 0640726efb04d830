/*
 * Shows a splash screen while the app gets ready, then sends the user to the right next screen.
 * onCreate fills the shared MemberAppData singleton with screen size and language, records how the
 * app was launched through setAppLaunchedUriType, and adds a retained SplashFragment. Unless the
 * delay is bypassed, a Handler posts splashRunnable on resume and cancels it on pause. When the
 * runnable fires, getInstallationConfig starts a headless responder fragment, or shows a retry
 * dialog if offline. The responder calls back into onInstallationConfigUpdated, and startApp then
 * branches on the stored launch type: video invite, appointment (authenticate, fetch account info,
 * open the appointment), upgrade prompt, or the normal passcode, login or tutorial choice.
 */
package com.taldavo.android.member.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.appointments.CheckForAppointmentActivity;
import com.taldavo.android.member.activity.appointments.StartAppointmentActivity;
import com.taldavo.android.member.activity.participant.StartVideoParticipantActivity;
import com.taldavo.android.member.activity.setup.TutorialActivity;
import com.taldavo.android.member.application.MyApplication;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.UriType;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.fragment.AuthenticateForEngagementResponderFragment;
import com.taldavo.android.member.fragment.GetAccountInfoResponderFragment;
import com.taldavo.android.member.fragment.InstallationConfigurationResponderFragment;
import com.taldavo.android.member.gcm.GcmRegistrationIdTask;
import com.taldavo.android.member.tracking.CrashlyticsInitializer;
import com.taldavo.android.member.tracking.EventTrackerCollection;
import com.taldavo.android.member.util.Constants;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.taldavo.android.member.util.VersionUtils;

public class SplashActivity extends BaseApplicationFragmentActivity implements
        InstallationConfigurationResponderFragment.OnInstallationConfigUpdatedListener,
        AuthenticateForEngagementResponderFragment.AuthenticateMemberForEngagementListener,
        GetAccountInfoResponderFragment.OnAccountInfoRetrievedListener
{
    private static final String LOG_TAG = SplashActivity.class.getName();
    /**
     * Tags used to find responder fragments and dialogs in the FragmentManager; the config and
     * account-info retries look up the old fragment by tag and remove it before adding a new one.
     */
    private static final String AUTHENTICATE_FOR_ENGAGEMENT_RESPONDER_TAG = "AuthenticateForEngagementResponderFragment";
    private static final String ACCOUNT_INFO_RESPONDER_TAG = "AccountInfoResponder";

    private static final String INSTALLATION_CONFIG_RESPONDER_TAG = "InstallationConfigResponderFragment";
    private static final String UPDATE_APP_DIALOG_TAG = "UpdateAppDialog";
    private static final String INTERNET_REQUIRED_DIALOG_TAG = "InternetRequiredDialog";
    private static final String THN_ENGAGEMENT_ERROR_TAG = "THNEngagementErrorDialog";
    private static final String THN_PAIRING_CODE_ERROR_TAG = "THNPairingCodeErrorDialog";
    /**
     * BYPASS_SPLASH_TIME is an intent extra key. The other three are query parameter names read
     * from a launch URI, and ENGAGEMENT_ID and VIDEO_INVITE_ID also key the UriType params map.
     */
    private static final String BYPASS_SPLASH_TIME = "bypassSplashTime";
    private static final String ANDROID_VERSION = "androidVersion";
    private static final String ENGAGEMENT_ID = "engagementId";
    private static final String VIDEO_INVITE_ID = "videoInviteId";

    private int          _splashTime = 5000; // Time to display splash screen in milliseconds
    /**
     * Non-null only while the timed splash path is in use; onResume, onPause and onResumeFragments
     * test it to decide whether that path is active.
     */
    private Handler      handler;
    private boolean      bypassSplashTime = false;

    /**
     * FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing instance of this activity.
     * A null pBypassSplashTime adds no extra, so onCreate ends up with false.
     */
    public static Intent makeIntent(Context pContext, Boolean pBypassSplashTime) {
        Intent intent =  new Intent(pContext, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        if(pBypassSplashTime!=null) {
            intent.putExtra(BYPASS_SPLASH_TIME, pBypassSplashTime);
        }

        return intent;
    }

    /****
     * Retrieves the installation configuration once the splash delay has elapsed.
     */
    private final Runnable splashRunnable = new Runnable() {
        // Runs on the thread that created the Handler, which is the main thread because the
        // Handler is built in onCreate or in a dialog callback.
        public void run() {
            getInstallationConfig();
        }
    };

    /**
     * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(LOG_TAG, "onCreate called");

        // Set to false in case it's set to true already
        isReauthenticationRequired=false;

        // Pull data that may be associated with the intent
        final Bundle bundle = getIntent().getExtras();
        
        // See if we are to bypass our splash delay
        if(null != bundle) {
            // getBoolean returns false when the extra is absent, so only an explicit true skips
            // the delay.
            bypassSplashTime = bundle.getBoolean(BYPASS_SPLASH_TIME);
        }

        // Set the fields of the MemberAppData object to be held globally
        configMemberAppData();
        
        // Only on a fresh start. After a configuration change the retained SplashFragment and the
        // launch type in MemberAppData already exist, so adding the fragment or reclassifying the
        // launch again is skipped.
        if(null == savedInstanceState) {
            CrashlyticsInitializer.initialize(this);

            // Must run before startApp, which reads the launch type this stores in MemberAppData.
            setAppLaunchedUriType(getIntent());

            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            final SplashFragment fragment = SplashFragment.newInstance();
            ft.add(android.R.id.content, fragment);
            ft.commit();

            MemberAppData memAppData = MemberAppData.getInstance();
            // With bypass, a config that is already loaded and has an app name goes straight to
            // LoginActivity. Otherwise the config is fetched at once instead of after the delay.
            if (bypassSplashTime) {
                if (memAppData.getInstallationConfiguration() != null && memAppData.getInstallationConfiguration().getAppName() != null) {
                    LogUtil.d(LOG_TAG, "bypassing the splash time");
                    final Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                    startActivity(intent);
                    if (handler != null) {
                        handler.removeCallbacks(splashRunnable);
                        handler = null;
                    }
                } else {
                    LogUtil.d(LOG_TAG, "Need to get installation config");
                    getInstallationConfig();
                }
            }

            //set splash from start event
            EventTrackerCollection eventTrackers = memAppData.getEventTrackerCollection();
            if (eventTrackers != null) {
                eventTrackers.trackAppLaunchFromSplash(this, getIntent());
            }
        }

        // The Handler is created only for the timed path; on the bypass path it stays null, so
        // onResume posts nothing.
        if(!bypassSplashTime && null == handler) {
            LogUtil.d(LOG_TAG, "handler created");
            handler = new Handler();
        }

    }

    /**
     * @see android.support.v4.app.FragmentActivity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(LOG_TAG, "onResume called");

        // Start our timer delay runnable if it hasn't started
        if(null != handler) {
            LogUtil.d(LOG_TAG, "starting splash delay");
            // Removing first keeps at most one pending post. Each resume restarts the full wait:
            // pausing after 3000 ms and resuming means another 5000 ms before the config fetch.
            handler.removeCallbacks(splashRunnable);
            handler.postDelayed(splashRunnable, _splashTime);
        }
    }

    /**
     * @see android.support.v4.app.FragmentActivity#onResumeFragments()
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // Check to see if the "Internet Access"-required dialog is present.
        final FragmentManager fm = getSupportFragmentManager();
        // A leftover connection dialog is dropped on resume when a handler exists. The re-posted
        // splash runnable checks connectivity again and shows the dialog anew if still offline.
        final Fragment internetRequired = fm.findFragmentByTag(INTERNET_REQUIRED_DIALOG_TAG);
        if (null != internetRequired && null != handler) {
            // Remove the dialog
            final FragmentTransaction ft = fm.beginTransaction();
            ft.remove(internetRequired);
            ft.commit();
        }
    }

    /**
     * Stops the pending splash delay.
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();

        // Cancelling here means the delay only runs out while the activity is in the foreground;
        // onResume posts it again.
        if(null != handler) {
            LogUtil.d(LOG_TAG, "removing splashRunnable callback");
            handler.removeCallbacks(splashRunnable);
        }
    }

    /**
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(LOG_TAG, "onDestroy called");
    }

    /**
     * Called when the installation configuration has been received.
     */
    @Override
    public void onInstallationConfigUpdated() {
        LogUtil.d(LOG_TAG, "Installation config received. Starting app");

        // Now that we have the config go to the appropriate activity
        startApp();
    }

    /**
     * Configure the MemberAppData so we start with the appropriate settings since the singleton might be set from a previous run
     */
    private void configMemberAppData() {
        LogUtil.d(LOG_TAG, "Configure MemberAppData ");

        MyApplication app = (MyApplication)getApplication();
        app.setDeviceId();
        app.setDeviceToken();
        MemberAppData memAppData = MemberAppData.getInstance();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Screen size in pixels from the default display.
        memAppData.setDeviceHeight(displaymetrics.heightPixels);
        memAppData.setDeviceWidth(displaymetrics.widthPixels);
        // Reads the language key from the private MyPrefsFile preferences; it is null when none
        // was saved.
        memAppData.setLanguageKey(app.getSharedPreferences("MyPrefsFile", MODE_PRIVATE).getString(Constants.LANGUAGE_KEY, null));
    }

    /**
     * Proceed according to the type of URI the app was launched with.
     */
    private void startApp() {
        MemberAppData memAppData = MemberAppData.getInstance();
        UriType uriType = memAppData.getLaunchedUriType();
        // The video-invite and appointment branches read the id that setAppLaunchedUriType put in
        // the params map. A null type, or any other type such as a new-message notification, falls
        // through to processNormalLaunch.
        if(null != uriType && uriType.getLaunchedURI() == UriType.APP_START_FROM_VIDEO_PARTICIPANT) {
            String videoInviteId = (String) uriType.getParams().get(VIDEO_INVITE_ID);
            Intent intent = StartVideoParticipantActivity.makeIntent(this, videoInviteId);
            startActivity(intent);
        } else if(null != uriType && uriType.getLaunchedURI() == UriType.APP_START_FROM_APPOINTMENT) {
            String engagementId = (String) uriType.getParams().get(ENGAGEMENT_ID);
            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            // Authentication runs in a headless fragment, and its result arrives in the
            // onMemberAuthenticationForEngagement callbacks below.
            final AuthenticateForEngagementResponderFragment responder = AuthenticateForEngagementResponderFragment.newInstance(engagementId);
            ft.add(responder, AUTHENTICATE_FOR_ENGAGEMENT_RESPONDER_TAG);
            // commitAllowingStateLoss lets the commit proceed even if the activity state was
            // already saved, at the cost of losing it on restore.
            ft.commitAllowingStateLoss();
        } else if(null != uriType && uriType.getLaunchedURI() == UriType.APP_START_UPGRADE) {
            String messageText = getString(R.string.update_for_feature);
            CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
            // The final false is passed through to the dialog builder unchanged; only the two
            // button labels and the message differ from a simple dialog.
            params.buildTwoButtonDialog(messageText, R.string.misc_ok, R.string.misc_cancel, false);
            CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
                @Override
                public void onPositiveClick(int actionId) {
                    // Builds the store URI from the string resource and this package name, then
                    // opens it with a VIEW intent.
                    String marketUri = getString(R.string.google_play_market_uri, getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri));
                    startActivity(intent);
                }

                @Override
                public void onNegativeClick(int actionId) {
                    // Declining resets the launch type to regular, so anything reading
                    // MemberAppData afterward treats this as a normal start.
                    uriType.setLaunchedURI(UriType.APP_START_REGULAR);
                    processNormalLaunch();
                }
            };
            CustomAlertDialogFragment.showDialog(this, UPDATE_APP_DIALOG_TAG, params, listener);
        } else  {
            processNormalLaunch();
        }
    }

    /**
     *
     * We need to get the installation config
     */
    private void getInstallationConfig() {

        // Ensure we have an internet connection
        if(Utils.isInternetConnected(this)) {
            // Clean up the retained fragment first in case the last attempt was unsuccessful
            final FragmentManager fm = getSupportFragmentManager();
            // One transaction both removes a stale responder and adds the new one, so afterward
            // only the new fragment holds this tag.
            final FragmentTransaction ft = fm.beginTransaction();
            InstallationConfigurationResponderFragment installationConfigResponder
                    = (InstallationConfigurationResponderFragment) fm.findFragmentByTag(INSTALLATION_CONFIG_RESPONDER_TAG);
            if (null != installationConfigResponder) {
                ft.remove(installationConfigResponder);
            }

            // Begin the Installation Configuration Responder to get the Installation Configuration
            LogUtil.d(LOG_TAG, "Retrieving installation config");
            installationConfigResponder = InstallationConfigurationResponderFragment.newInstance();
            ft.add(installationConfigResponder, INSTALLATION_CONFIG_RESPONDER_TAG);
            ft.commitAllowingStateLoss();

            // Kick off the Google Cloud Messaging registration
            new Thread(new GcmRegistrationIdTask(getApplicationContext(), getString(R.string.gcm_project_number))).start();
        } else {
            // Offline path: a dialog replaces the fetch, and nothing continues until the user taps
            // OK.
            String messageText = Utils.formatMessage(this, getString(R.string.error_no_connection), getString(R.string.app_name));
            CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
                @Override
                public void onNegativeClick(int actionId) {
                    // Don't need to do anything for this one
                }

                @Override
                public void onPositiveClick(int actionId) {
                    // No handler exists when the splash delay was bypassed
                    if (handler == null) {
                        handler = new Handler();
                    }
                    // The retry arms the same delay, so the next connectivity check happens 5000
                    // ms after the tap rather than at once.
                    handler.postDelayed(splashRunnable, _splashTime);
                }
            };
            CustomAlertDialogFragment.showSimpleDialog(this, INTERNET_REQUIRED_DIALOG_TAG, messageText, listener);
        }
    }

    /**
     * Classifies the launch from the intent and always stores a new UriType in MemberAppData,
     * replacing any from an earlier run. Link parameters are checked in order: a pairingCode stops
     * processing with an error dialog, then videoInviteId wins over engagementId, which wins over
     * androidVersion. For example, a link carrying both videoInviteId and engagementId becomes a
     * video-participant launch. Without link data, a non-empty new_message extra marks a
     * notification launch; otherwise it is a regular start.
     */
    public void setAppLaunchedUriType(Intent intent) {

        MemberAppData memAppData = MemberAppData.getInstance();
        EventTrackerCollection eventTrackers = memAppData.getEventTrackerCollection();
        UriType uriType = new UriType();

        // Handle a launch from a link
        Uri data = intent.getData();
        if (data != null) {
            String pairingCode = data.getQueryParameter("pairingCode");
            if(!TextUtils.isEmpty(pairingCode)) {
                // Stores a new UriType so no type from an earlier launch is kept.
                memAppData.setLaunchedUriType(uriType);
                CustomAlertDialogFragment.showSimpleDialog(this, THN_PAIRING_CODE_ERROR_TAG, R.string.telehealth_now_pairing_code_error);
                return;
            }

            String engagementId = data.getQueryParameter(ENGAGEMENT_ID);
            String videoInviteId = data.getQueryParameter(VIDEO_INVITE_ID);
            String version = data.getQueryParameter(ANDROID_VERSION);

            if (null != videoInviteId ) {
                uriType.setLaunchedURI(UriType.APP_START_FROM_VIDEO_PARTICIPANT);
                uriType.addParam(VIDEO_INVITE_ID, videoInviteId);

            } else if ( null != engagementId )  {
                uriType.setLaunchedURI(UriType.APP_START_FROM_APPOINTMENT);
                uriType.addParam(ENGAGEMENT_ID, engagementId);
                if (eventTrackers != null) {
                    //set invite accept
                    eventTrackers.trackTelehealthInvite();
                }

            } else if ( (null != version) ) {
                String currentVersion = Utils.getDefaultAppVersion(this);
                // Only an unsupported version sets the upgrade type. A supported version, or a
                // link with none of these parameters, leaves the new UriType without a
                // setLaunchedURI call.
                if(!VersionUtils.isVersionSupportedBySet(currentVersion, version)) {
                    uriType.setLaunchedURI(UriType.APP_START_UPGRADE);
                }
            }
        }else { // push notifications handling
            String messageId = intent.getStringExtra("new_message");
            if(!TextUtils.isEmpty(messageId)){
                uriType.setLaunchedURI(UriType.APP_START_FROM_NEW_MESSAGE_NOTIFICATION);
            }else {
                uriType.setLaunchedURI(UriType.APP_START_REGULAR);
            }
        }
        memAppData.setLaunchedUriType(uriType);
    }

    /**
     * Go to the appropriate screen for a normal launch.
     */
    private void processNormalLaunch() {

        final MemberAppData memAppData = MemberAppData.getInstance();

        Intent intent;
        // A non-empty device id is checked first, so it takes priority over a device token. With
        // neither one, the user goes to the tutorial.
        if(!TextUtils.isEmpty(memAppData.getDeviceId())) {
            intent = new Intent(this, EnterPasscodeActivity.class);
        } else if(!TextUtils.isEmpty(memAppData.getDeviceToken())) {
            intent = new Intent(this, LoginActivity.class);
        } else {
            // Go where our setup begins
            intent = new Intent(this, TutorialActivity.class);
        }
        startActivity(intent);
    }

    /**
     * {@link com.taldavo.android.member.fragment.AuthenticateForEngagementResponderFragment.AuthenticateMemberForEngagementListener#onMemberAuthenticationForEngagementSuccessful()}
     */
    @Override
    public void onMemberAuthenticationForEngagementSuccessful()
    {
        final MemberAppData memAppData = MemberAppData.getInstance();
        // Read after authentication succeeds, so the account key is taken from MemberAppData at
        // this point.
        final String accountKey = memAppData.getAccountKey();

        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        // Clean up our retained Fragment in case the last attempt failed.
        Fragment responder = fm.findFragmentByTag(ACCOUNT_INFO_RESPONDER_TAG);
        if(null != responder) {
            ft.remove(responder);
        }
        // The account-info result arrives in onAccountInfoRetrieved.
        responder = GetAccountInfoResponderFragment.newInstance(accountKey);
        ft.add(responder, ACCOUNT_INFO_RESPONDER_TAG);
        ft.commit();
    }

    /**
     * @see com.taldavo.android.member.fragment.GetAccountInfoResponderFragment.OnAccountInfoRetrievedListener#onAccountInfoRetrieved(com.taldavo.android.member.entities.member.Member)
     */
    @Override
    public void onAccountInfoRetrieved(Member pMember) {
        Log.d(LOG_TAG, "onAccountInfoRetrieved Called");

        final MemberAppData memAppData = MemberAppData.getInstance();
        UriType uriType = memAppData.getLaunchedUriType();

        Intent intent;
        // Appointment launches open that engagement directly; any other launch type goes to the
        // appointment check screen.
        if(uriType.getLaunchedURI() == UriType.APP_START_FROM_APPOINTMENT) {
            String engagementId = (String) uriType.getParams().get(ENGAGEMENT_ID);
            intent = StartAppointmentActivity.makeIntent(this, engagementId, true);
        } else {
            intent = new Intent(this, CheckForAppointmentActivity.class);
        }

        startActivity(intent);
    }

    /**
     * {@link com.taldavo.android.member.fragment.AuthenticateForEngagementResponderFragment.AuthenticateMemberForEngagementListener#onMemberAuthenticationForEngagementFailed()}
     */
    @Override
    public void onMemberAuthenticationForEngagementFailed() {
        final MemberAppData memAppData = MemberAppData.getInstance();
        Intent intent;
        // Same device-id test as processNormalLaunch, but without a device id this always goes to
        // login and never to the tutorial.
        if(!TextUtils.isEmpty(memAppData.getDeviceId())) {
            intent = new Intent(this, EnterPasscodeActivity.class);
        } else {
            intent = new Intent(this, LoginActivity.class);
        }
        startActivity(intent);
    }

    /**
     * {@link com.taldavo.android.member.fragment.AuthenticateForEngagementResponderFragment.AuthenticateMemberForEngagementListener#onMemberAuthenticationForEngagementError()}
     */
    @Override
    public void onMemberAuthenticationForEngagementError() {
        // Shows the error dialog only; no next activity is started here.
        CustomAlertDialogFragment.showSimpleDialog(this, THN_ENGAGEMENT_ERROR_TAG, R.string.telehealth_now_engagement_not_found);
    }

    /**
     * Used to display a background and logo while the app is getting ready.
     */
    public static class SplashFragment extends TrackingFragment {

        static SplashFragment newInstance() {
            return new SplashFragment();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Retained, so the same instance survives configuration changes; the activity adds it
            // only when there is no saved state, which avoids a second copy.
            setRetainInstance(true);
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // attachToRoot is false because the fragment manager attaches the returned view to the
            // container itself.
            return inflater.inflate(R.layout.splash, container, false);
        }

        /**
         * Hides the splash background while the fragment is paused.
         * @see android.support.v4.app.Fragment#onPause()
         */
        @Override
        public void onPause() {
            super.onPause();
            LogUtil.d(LOG_TAG, "onPause called");
            
            // Turn off our background
            getActivity().findViewById(R.id.splash_logo_background).setVisibility(View.GONE);
        }

        /**
         * Shows the splash background again when the fragment resumes.
         * @see android.support.v4.app.Fragment#onResume()
         */
        @Override
        public void onResume() {
            super.onResume();
            LogUtil.d(LOG_TAG, "onResume called");
            
            //Turn on our background
            getActivity().findViewById(R.id.splash_logo_background).setVisibility(View.VISIBLE);
        }
    }

}
