/*
 * Posts a new video participant for a video invite using anonymous online care credentials, then
 * hands the parsed participant or parsed error to the hosting activity, which must implement the
 * listener interface. newInstance stores the invite id, email and name in the arguments;
 * sendRequest reads them back into the POST body; handleRestClientResult routes on the status
 * code. Camera, audio and phone-state permissions are declared as required, and a denial shows a
 * dialog that can open the app's settings page.
 */
package com.taldavo.android.member.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.participant.VideoParticipant;
import com.taldavo.android.member.entities.participant.VideoParticipantWrapper;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * Creates a video participant for a video invite
 */
public class CreateVideoParticipantResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = CreateVideoParticipantResponderFragment.class.getName();

    /**
     * The invite id is not appended to this path; it travels in the POST body under the "id"
     * field.
     */
    private static final String PARTICIPANT_PATH = "/restws/api/videoParticipant/";

    // Arg bundle
    private static final String VIDEO_INIVITE_ID = "VIDEO_INIVITE_ID";
    /**
     * POST field name for the invite id, while VIDEO_INIVITE_ID is only the key used inside the
     * arguments bundle.
     */
    private static final String ID = "id";
    /**
     * EMAIL and NAME serve both as argument keys and as POST field names, so renaming one changes
     * both.
     */
    private static final String EMAIL = "email";
    private static final String NAME = "name";

    /**
     * Returned by getRequiredPermissions; onPermissionsDenied has dialog text for each of these
     * and also for CALL_PHONE, which is not listed here.
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Create a new fragment object
     *
     * @param videoInviteId The video invite id
     * @return The fragment object
     */
    public static CreateVideoParticipantResponderFragment newInstance(String videoInviteId,
                                                                      String email, String name) {
        CreateVideoParticipantResponderFragment fragment = new CreateVideoParticipantResponderFragment();
        Bundle args = new Bundle();
        // Values are stored as given, nulls included, and sendRequest forwards them unchanged.
        args.putString(VIDEO_INIVITE_ID, videoInviteId);
        args.putString(EMAIL, email);
        args.putString(NAME, name);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Calling getListener right after the activity exists makes a host without the interface fail
     * here with a ClassCastException instead of later when a result arrives.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fail early if the activity does not implement the listener
        getListener();
    }

    /**
     * Get the listener for the callback
     *
     * @return The callback
     **/
    public OnVideoParticipantCreatedListener getListener() {
        // A detached fragment yields null here, since casting a null activity gives null.
        return (OnVideoParticipantCreatedListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int resultCode, String response) {

        // A 201 with a null body skips this branch and ends in the final else as a generic error.
        if (resultCode == 201 && response != null) { // Created
            Gson gson = new Gson();
            LogUtil.i(getTag(), "Received video participant");
            VideoParticipantWrapper videoParticipantWrapper = gson.fromJson(response, VideoParticipantWrapper.class);
            getListener().onVideoParticipantCreated(videoParticipantWrapper.getVideoParticipant());
        } else if (resultCode == 400 || resultCode == 403) { // Post condition failed or forbidden (state incorrect)
            Gson gson = new Gson();
            RestClientError error = gson.fromJson(response, RestClientError.class);
            // attempt to parse an OLC error
            if (error != null) {
                // The listener gets the whole RestClientError, not just an OLC reason as in the
                // engagement fragments.
                getListener().onVideoParticipantCreatedError(error);
            } else { // otherwise just handle a general error
                handleRestClientError(resultCode, response);
            }
        } else {
            // Some other response
            handleRestClientError(resultCode, response);
        }
    }

    @Override
    public void sendRequest() {

        Bundle args = getArguments();
        String videoInviteId = args.getString(VIDEO_INIVITE_ID);
        String email = args.getString(EMAIL);
        String name = args.getString(NAME);

        // Anonymous credentials from string resources replace the member account key and device
        // token used by the other requests.
        String user = getString(R.string.online_care_anon_user);
        String pass = getString(R.string.online_care_anon_password);

        Bundle postArgs = new Bundle();
        postArgs.putString(ID, videoInviteId);
        postArgs.putString(EMAIL, email);
        postArgs.putString(NAME, name);

        // postArgs become the request parameters; the method code matches the one used by the
        // other create requests.
        this.requestData(Utils.getOnlineCareBaseUrl(getActivity()), PARTICIPANT_PATH, 2, user, pass, postArgs);
    }

    @Override
    protected String[] getRequiredPermissions() {
        return REQUIRED_PERMISSIONS;
    }

    @Override
    protected void onPermissionsDenied(final String deniedPermission) {

        // Captured as final so the click listener below can build the package URI from it.
        final Activity activity = getActivity();
        // the dialog needs an activity that is present and not finishing
        if (activity != null && !activity.isFinishing()) {

            String title = null;
            String message = null;

            // Each branch sets title and message together; READ_PHONE_STATE and CALL_PHONE share
            // the phone text.
            if (Manifest.permission.CAMERA.equals(deniedPermission)) {
                title = getString(R.string.camera_permission_denied_title);
                message = getString(R.string.camera_permission_denied_text);
            } else if (Manifest.permission.RECORD_AUDIO.equals(deniedPermission)) {
                title = getString(R.string.audio_permission_denied_title);
                message = getString(R.string.audio_permission_denied_text);
            } else if (Manifest.permission.READ_PHONE_STATE.equals(deniedPermission) ||
                    Manifest.permission.CALL_PHONE.equals(deniedPermission)) {
                title = getString(R.string.phone_permission_denied_title);
                message = getString(R.string.phone_permission_denied_text);
            }

            // catch for unknown
            if (message != null) {
                // A permission matching no branch leaves message null, so no dialog is shown for
                // it.
                CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
                params.buildOneButtonDialog(message, R.string.permissions_settings_button, true);
                if (title != null) {
                    params.setTitleText(title);
                }

                CustomAlertDialogFragment.CustomAlertDialogListener listener =
                        new CustomAlertDialogFragment.CustomAlertDialogListener() {
                            @Override
                            public void onPositiveClick(int id) {
                                try {
                                    //Open the specific App Info page:
                                    Uri uri = Uri.parse("package:" + activity.getPackageName());
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                                    startActivity(intent);

                                } catch (ActivityNotFoundException e) {
                                    //Open the generic Apps page:
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                    startActivity(intent);
                                }

                                // Runs after whichever settings intent was started, so the denial
                                // is cleared even when only the generic page opened.
                                clearDeniedPermission();
                            }

                            // Dismissing leaves the denied permission as it was.
                            @Override
                            public void onNegativeClick(int id) {
                                // nothing to do
                            }
                        };

                // Shown with this fragment as host under a fixed tag.
                CustomAlertDialogFragment.showDialog(this,
                        "permissions_denied_dialog", params, listener);
            }
        }
    }


    /**
     * Interface for activities that want to respond to the result of a {@link #sendRequest()}
     **/
    public interface OnVideoParticipantCreatedListener {

        /**
         * Callback for when a video participant was successfully created.
         *
         * @param videoParticipant The video participant if the request was successful
         */
        void onVideoParticipantCreated(VideoParticipant videoParticipant);

        /**
         * Callback for when a video participant was unsuccessfully created.
         *
         * @param error The error if it is an OLC error
         */
        void onVideoParticipantCreatedError(RestClientError error);
    }
}
