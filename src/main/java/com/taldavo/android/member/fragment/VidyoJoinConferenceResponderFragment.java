package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.VidyoInfo;
import com.taldavo.android.member.util.LogUtil;

import java.net.HttpURLConnection;

/**
 * Asks the video portal named in the visit's {@link VidyoInfo} to put the signed in video user into
 * a conference room, with the video account's own credentials. A member joins the room of the
 * member's own account (the requestEid from {@link VidyoMyAccountResponderFragment}); a guest joins
 * the room of the visit. The hosting activity must implement
 * {@link OnVidyoJoinConferenceUpdatedListener}.
 */
public class VidyoJoinConferenceResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = VidyoJoinConferenceResponderFragment.class.getName();

    private static final String VIDYO_INFO = "vidyoInfo";
    /**
     * Argument key and request parameter name.
     */
    private static final String CONFERENCE_ID = "conferenceId";

    private static final String JOIN_CONFERENCE_PATH = "/vidyo/joinConference";

    /**
     * Exactly one of these fires for each response.
     */
    public interface OnVidyoJoinConferenceUpdatedListener {
        /**
         * The portal accepted the join; the conference itself starts through the video client.
         */
        void onVidyoJoinConferenceUpdated();

        /**
         * @param statusCode the HTTP status, 0 when the portal could not be reached
         * @param resultData the response body, may be null
         */
        void onVidyoJoinConferenceError(int statusCode, String resultData);
    }

    /**
     * @param vidyoInfo    the portal and the video account
     * @param conferenceId the entity id of the room to join
     */
    public static VidyoJoinConferenceResponderFragment newInstance(VidyoInfo vidyoInfo, String conferenceId) {
        VidyoJoinConferenceResponderFragment fragment = new VidyoJoinConferenceResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(VIDYO_INFO, vidyoInfo);
        args.putString(CONFERENCE_ID, conferenceId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fail early with ClassCastException if the activity does not implement the listener.
        getListener();
    }

    public OnVidyoJoinConferenceUpdatedListener getListener() {
        return (OnVidyoJoinConferenceUpdatedListener) getActivity();
    }

    /**
     * Runs during the video visit, which shows its own progress.
     */
    @Override
    public boolean showProgressDialog() {
        return false;
    }

    @Override
    public void handleRestClientResult(int statusCode, String response) {
        // Failures go back to the video screen, which counts them and retries.
        if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
            getListener().onVidyoJoinConferenceUpdated();
        } else {
            LogUtil.w(LOG_TAG, "join conference request failed with status " + statusCode);
            getListener().onVidyoJoinConferenceError(statusCode, response);
        }
    }

    @Override
    public void sendRequest() {
        Bundle args = getArguments();
        VidyoInfo vidyoInfo = (VidyoInfo) args.getParcelable(VIDYO_INFO);
        Bundle params = new Bundle();
        params.putString(CONFERENCE_ID, args.getString(CONFERENCE_ID));
        requestData(VidyoMyAccountResponderFragment.getPortalUrl(vidyoInfo), JOIN_CONFERENCE_PATH, 2,
                vidyoInfo.getVidyoUsername(), vidyoInfo.getVidyoPassword(), params);
    }
}
