/*
 * Fetches one video participant by invite id and reports it to the hosting activity. newInstance
 * stores the id in the arguments, sendRequest builds the participant path from it and calls
 * requestData with the anonymous credentials, and the response comes back through
 * handleRestClientResult. That method parses the JSON wrapper and passes the participant to the
 * activity's listener, or calls the listener's error method instead.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.participant.VideoParticipant;
import com.taldavo.android.member.entities.participant.VideoParticipantWrapper;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.net.HttpURLConnection;

public class GetVideoParticipantResponderFragment extends RestClientResponderFragment {
    /**
     * The hosting activity must implement this; each handled result triggers exactly one of the
     * two callbacks.
     */
    public interface OnVideoParticipantRetrievedListener {
        void onVideoParticipantRetrieved(VideoParticipant videoParticipant);

        void onVideoParticipantRetrievedError();
    }

    /**
     * newInstance writes the invite id under this key and sendRequest reads it back.
     */
    private static final String VIDEO_INIVITE_ID = "VIDEO_INIVITE_ID";

    /**
     * The LOG_TAG.
     */
    protected static final String LOG_TAG = GetVideoParticipantResponderFragment.class.getName();

    /**
     * The API Path to get a video participant
     */
    private static final String PARTICIPANT_PATH = "/restws/api/videoParticipant/";

    public static GetVideoParticipantResponderFragment newInstance(String videoInviteId) {
        GetVideoParticipantResponderFragment fragment = new GetVideoParticipantResponderFragment();

        Bundle args = new Bundle();
        args.putString(VIDEO_INIVITE_ID, videoInviteId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // check if the activity implements the required listener
        getListener();
    }

    public OnVideoParticipantRetrievedListener getListener() {
        return (OnVideoParticipantRetrievedListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int code, String result) {
        // Any other code or a null body, including other 2xx codes such as 201, goes to the
        // listener's error callback rather than to handleRestClientError.
        if (code == HttpURLConnection.HTTP_OK && result != null) {
            LogUtil.i(getTag(), "Received video participant");
            Gson gson = new Gson();
            VideoParticipantWrapper videoParticipantWrapper = gson.fromJson(result, VideoParticipantWrapper.class);
            getListener().onVideoParticipantRetrieved(videoParticipantWrapper.getVideoParticipant());
        } else {
            getListener().onVideoParticipantRetrievedError();
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData.getInstance();
        Bundle args = getArguments();
        // For invite id "abc" the path is "/restws/api/videoParticipant/abc"; a missing argument
        // appends "null".
        String path = PARTICIPANT_PATH + args.getString(VIDEO_INIVITE_ID);
        String user = getString(R.string.online_care_anon_user);
        String password = getString(R.string.online_care_anon_password);
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), path, 1, user, password, null);
    }
}
