/*
 * Starts a video engagement on the server and turns the HTTP reply into callbacks on the hosting
 * activity, which must implement OnStartVidyoEngagementListener. newInstance stores the
 * EngagementInfo and the progress flag in the arguments bundle. onCreate copies the flag out,
 * sendRequest reads the EngagementInfo back to build the path and form parameters, and
 * handleRestClientResult reads it again so each callback carries it. Success codes go to
 * onStartVidyoEngagement, a chosen set of server error reasons goes to
 * onStartVidyoEngagementError, and every other reply falls through to the inherited
 * handleRestClientError. Camera, microphone and phone-state permissions are declared as required,
 * and a denied one opens a dialog that leads to the app's settings page.
 */
package com.taldavo.android.member.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.AnalyticsData;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * Simple responder to start Vidyo engagement.
 */
public class StartVidyoEngagementResponderFragment extends RestClientResponderFragment {

    /**
     * The first key names the argument bundle entry for the EngagementInfo. The rest are form
     * parameter names sent with the start request, so they must match what the server expects.
     */
    private static final String ENGAGEMENT_INFO = "engagementInfo";
    private static final String START_ENGAGEMENT_PATH = "/startEngagement";
    private static final String SHARE_HEALTH_SUMMARY = "shareHealthSummary";
    private static final String OTHER_PROVIDERS_AVAILABLE = "isOtherProvidersAvailable";
    private static final String INVITE_EMAILS = "inviteEmails";
    private static final String MATCHMAKER_CONVERSATION = "matchmakerConversation";

    /** Permissions needed before the engagement can start. */
    private static final String[] REQUIRED_PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE};

    /** Reference to the Log Tag. */
    protected static final String LOG_TAG = StartVidyoEngagementResponderFragment.class.getName();

    /**
     * The full request path is this prefix, then the encrypted engagement id, then
     * START_ENGAGEMENT_PATH, for example
     * "/restws/mem/entities/vidyoEngagement/<id>/startEngagement".
     */
    private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";
    private static final String SHOW_PROGRESS_DIALOG = "showProgressDialog";

    /**
     * Set from the arguments in onCreate and returned by showProgressDialog(). It stays false when
     * the fragment has no arguments.
     */
    private boolean showProgressDialog;

    OnStartVidyoEngagementListener listener;

    /**
     * Creates a new instance of StartVidyoEngagementResponderFragment.
     * 
     * @param engagementInfo info detailing the engagement attempt.
     * @param showProgressDialog true if a progress dialog is required, false otherwise.
     * @return a new fragment
     */
    public static StartVidyoEngagementResponderFragment newInstance(EngagementInfo engagementInfo,
            boolean showProgressDialog) {
        // Both values travel in the arguments bundle rather than in fields, so they are still
        // there when the system recreates the fragment.
        StartVidyoEngagementResponderFragment frag = new StartVidyoEngagementResponderFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable(ENGAGEMENT_INFO, engagementInfo);
        bundle.putBoolean(SHOW_PROGRESS_DIALOG, showProgressDialog);

        // Set Bundle as Arguments
        frag.setArguments(bundle);
        return frag;
    }

    /**
     * Only the progress flag is read here. The EngagementInfo is fetched from the arguments each
     * time it is needed, in sendRequest and in handleRestClientResult.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (null != arguments) {
            showProgressDialog = arguments.getBoolean(SHOW_PROGRESS_DIALOG);
        }
    }

    /**
     * The result of getListener() is discarded. Calling it makes the cast run while the activity
     * is attached, so an activity that does not implement the listener interface fails here with a
     * ClassCastException, before any response arrives.
     */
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
    public OnStartVidyoEngagementListener getListener() {

        // assume that the parent activity will be the Listener
        OnStartVidyoEngagementListener l = (OnStartVidyoEngagementListener) getActivity();
        return l;
    }

    /**
     * Dispatches on the status code. 204 is a success with no analytics, and 200 is a success
     * whose body is parsed as AnalyticsData. For 400, 410 and 409 with a body, the body is parsed
     * as RestClientError and only the reasons listed for that code reach
     * onStartVidyoEngagementError. Any other code, a null body, an unparsed error or an unlisted
     * reason goes to handleRestClientError.
     */
    @Override
    public void handleRestClientResult(final int httpCode, final String responseText) {
        EngagementInfo engagementInfo = getArguments().getParcelable(ENGAGEMENT_INFO);
        // A 204 reply has no body to parse, so the listener gets null for analyticsData.
        if (httpCode == HttpURLConnection.HTTP_NO_CONTENT) {
            getListener().onStartVidyoEngagement(engagementInfo, null);
        } else if (httpCode == HttpURLConnection.HTTP_OK) {
            final Gson gson = new Gson();
            AnalyticsData analyticsData = gson.fromJson(responseText, AnalyticsData.class);
            getListener().onStartVidyoEngagement(engagementInfo, analyticsData);
        } else if (httpCode == HttpURLConnection.HTTP_BAD_REQUEST && responseText != null) {
            final Gson gson = new Gson();
            RestClientError restError = gson.fromJson(responseText, RestClientError.class);
            if (restError != null) {
                RestClientErrorReason olcError = restError.getOlcError();
                // These card failures are forwarded with their reason unchanged, so the listener
                // can tell a decline apart from a validation or residency failure.
                if (RestClientErrorReason.CREDIT_CARD_DECLINED_ERROR == olcError
                        || RestClientErrorReason.CREDIT_CARD_VALIDATION_ERROR == olcError
                        || RestClientErrorReason.CREDIT_CARD_RESIDENCY_CHECK_FAILED == olcError) {
                    getListener().onStartVidyoEngagementError(engagementInfo, olcError);
                } else if (RestClientErrorReason.ENG_GENERIC_FAILURE == olcError
                        && restError.getMessage().contains("DeclinedBillingTransactionException")) {
                    // A generic failure whose message mentions a declined billing transaction is
                    // reported as CREDIT_CARD_DECLINED_ERROR, so the listener handles it the same
                    // way as a direct decline.
                    getListener().onStartVidyoEngagementError(engagementInfo,
                            RestClientErrorReason.CREDIT_CARD_DECLINED_ERROR);
                } else if (RestClientErrorReason.PROVIDER_OFFLINE == olcError) {
                    // PROVIDER_OFFLINE is forwarded under 400 here and also under 409 below.
                    getListener().onStartVidyoEngagementError(engagementInfo, olcError);
                } else {
                    handleRestClientError(httpCode, responseText);
                }
            } else {
                handleRestClientError(httpCode, responseText);
            }            
        } else if (httpCode == HttpURLConnection.HTTP_GONE && responseText != null) {
            final Gson gson = new Gson();
            RestClientError restError = gson.fromJson(responseText, RestClientError.class);
            if (restError != null) {
                // For 410, only an expired engagement, an invalid disposition or no available
                // matchmaker ticket is forwarded. Any other reason is treated as a general error.
                if (RestClientErrorReason.ENG_EXPIRED == restError.getOlcError()
                        || RestClientErrorReason.ENG_INVALID_DISPOSITION == restError.getOlcError()
                        || RestClientErrorReason.MATCHMAKER_NO_TICKET_AVAILABLE == restError.getOlcError()) {
                    getListener().onStartVidyoEngagementError(engagementInfo, restError.getOlcError());
                } else {
                    handleRestClientError(httpCode, responseText);
                }
            } else {
                handleRestClientError(httpCode, responseText);
            }
        } else if (httpCode == HttpURLConnection.HTTP_CONFLICT && responseText != null) {
            final Gson gson = new Gson();
            RestClientError restError = gson.fromJson(responseText, RestClientError.class);
            if (restError != null) {
                RestClientErrorReason olcError = restError.getOlcError();
                // For 409, the forwarded reasons all concern provider availability, licensing for
                // the member's state or waiting-room access.
                if (RestClientErrorReason.PROVIDER_BUSY == olcError
                        || RestClientErrorReason.PROVIDER_NOT_AVAILABLE == olcError
                        || RestClientErrorReason.PROVIDER_OFFLINE == olcError
                        || RestClientErrorReason.PROVIDER_NOT_LICENSED_FOR_MEMBER_STATE == olcError
                        || RestClientErrorReason.WAITING_ROOM_ACCESS_DENIED == olcError) {
                    getListener().onStartVidyoEngagementError(engagementInfo, olcError);
                } else {
                    handleRestClientError(httpCode, responseText);
                }
            } else {
                handleRestClientError(httpCode, responseText);
            }
        } else {
            // handle all other error cases
            handleRestClientError(httpCode, responseText);
        }
    }

    @Override
    public void sendRequest() {
    	// engagementInfo and its engagement id are dereferenced without checks, so both must be
    	// present in the arguments.
    	EngagementInfo engagementInfo = getArguments().getParcelable(ENGAGEMENT_INFO);
        final MemberAppData memberAppData = MemberAppData.getInstance();
        final String authUsername = memberAppData.getAccountKey();
        final String authPassword = memberAppData.getDeviceToken();

        final String engagementId = engagementInfo.getEngagementId().getEncryptedId();
        List<String> invites = engagementInfo.getInviteEmails();
        // A null invite list stays null. An empty list gives a zero-length array. Otherwise
        // toArray fills the pre-sized array, for example two invites give a two-element array.
        String[] inviteEmails = invites != null ? new String[invites.size()] : null;
        if (invites != null && !invites.isEmpty()) {
            inviteEmails = invites.toArray(inviteEmails);
        }
        String path = VIDYO_ENGAGEMENT_PATH + engagementId + START_ENGAGEMENT_PATH;

        // The flags and the invite array come straight from the EngagementInfo. The location
        // fields are added below only when a usable address is known.
        final Bundle params = new Bundle();
        params.putBoolean(SHARE_HEALTH_SUMMARY, engagementInfo.isShareHealthSummary());
        params.putBoolean(OTHER_PROVIDERS_AVAILABLE, engagementInfo.isOtherProvidersAvailable());
        params.putStringArray(INVITE_EMAILS, inviteEmails);
        params.putBoolean(MATCHMAKER_CONVERSATION, engagementInfo.isMatchmakerConversation());

        // Location fields are sent only when a geolocation address exists and its admin area is a
        // key in Utils.getStates(). If either check fails, none of the six location parameters is
        // sent.
        final Address geoLocationAddress = memberAppData.getGeoLocationAddress();
        final Map<String, String> stateIso2Map = Utils.getStates();
        if (geoLocationAddress != null) {
            String state = stateIso2Map.get(geoLocationAddress.getAdminArea());
            if (state != null) {
                if (geoLocationAddress.getMaxAddressLineIndex() >= 0) {
                    params.putString("locationAddress1", geoLocationAddress.getAddressLine(0));
                    if (geoLocationAddress.getMaxAddressLineIndex() > 2) {
                        params.putString("locationAddress2", geoLocationAddress.getAddressLine(1));
                    }
                }
                params.putString("locationCity", geoLocationAddress.getLocality());
                // The value sent as the state is the mapped value from the states map, not the raw
                // admin area.
                params.putString("locationAddressState", state);
                params.putString("locationZipCode", geoLocationAddress.getPostalCode());
                params.putString("locationAddressCountry", geoLocationAddress.getCountryCode());
            }
        }

        requestData(Utils.getOnlineCareBaseUrl(getActivity()), path, 3,
                authUsername, authPassword, params);
    }

    @Override
    protected String[] getRequiredPermissions() {
        return REQUIRED_PERMISSIONS;
    }

    @Override
    protected void onPermissionsDenied(String deniedPermission) {
        // The activity is captured in a final local so the dialog listener below can build the
        // settings URI from its package name. Nothing is shown if the activity is gone or
        // finishing.
        final Activity activity = getActivity();
        if (null != activity && !activity.isFinishing()) {
            String titleText = null;
            String messageText = null;
            // CALL_PHONE shares the phone-state texts even though it is not in
            // REQUIRED_PERMISSIONS. Any other permission leaves messageText null, and then no
            // dialog is shown.
            if (Manifest.permission.CAMERA.equals(deniedPermission)) {
                titleText = getString(R.string.camera_permission_denied_title);
                messageText = getString(R.string.camera_permission_denied_text);
            } else if (Manifest.permission.RECORD_AUDIO.equals(deniedPermission)) {
                titleText = getString(R.string.audio_permission_denied_title);
                messageText = getString(R.string.audio_permission_denied_text);
            } else if (Manifest.permission.READ_PHONE_STATE.equals(deniedPermission)
                    || Manifest.permission.CALL_PHONE.equals(deniedPermission)) {
                titleText = getString(R.string.phone_permission_denied_title);
                messageText = getString(R.string.phone_permission_denied_text);
            }

            if (messageText != null) {

                CustomAlertDialogBuilderParams alertDialogParams = new CustomAlertDialogBuilderParams();
                alertDialogParams.buildOneButtonDialog(messageText, R.string.permissions_settings_button, true);
                if (titleText != null) {
                    alertDialogParams.setTitleText(titleText);
                }

                CustomAlertDialogFragment.CustomAlertDialogListener dialogListener =
                        new CustomAlertDialogFragment.CustomAlertDialogListener() {
                    @Override
                    public void onPositiveClick(int id) {
                        // send the user to detail section of settings for this app
                        try {
                            // A "package:" URI opens the details settings page of this app. If no
                            // activity handles that intent, the general application list opens
                            // instead.
                            Uri uri = Uri.parse("package:" + activity.getPackageName());
                            Intent permissionIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    uri);
                            startActivity(permissionIntent);
                        } catch (ActivityNotFoundException anfex) {
                            final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                            startActivity(intent);
                        }

                        // Runs after whichever settings screen was started. An exception other
                        // than ActivityNotFoundException would skip it.
                        clearDeniedPermission();
                    }

                    @Override
                    public void onNegativeClick(int id) {
                        // this is unused
                    }
                };
                // The dialog is shown against this fragment under a fixed tag. Its one button is
                // the settings button set in alertDialogParams.
                CustomAlertDialogFragment.showDialog(StartVidyoEngagementResponderFragment.this,
                        "permissions_denied_dialog", alertDialogParams, dialogListener);
            }
        }
    }

    /**
     * Overrides the base class hook with the value captured from the arguments in onCreate.
     */
    @Override
    public boolean showProgressDialog() {
        return showProgressDialog;
    }

    /**
     * Listener interface for this fragment's responses.
     */
    public interface OnStartVidyoEngagementListener {

        /**
         * On response received.
         */
        void onStartVidyoEngagement(EngagementInfo info, AnalyticsData analyticsData);

        /**
         * On error from request.
         *
         * @param reason the error reason
         */
        void onStartVidyoEngagementError(EngagementInfo info, @NonNull RestClientErrorReason reason);
    }
}
