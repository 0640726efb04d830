/*
 * Marks a participant as connected to a video invite and reports the server's answer to the host
 * activity. newInstance stores the invite id in the arguments. sendRequest posts connected=true to
 * the participant path for that id, using the anonymous user and password from string resources.
 * handleRestClientResult unwraps the returned participant, or passes a parsed error to the
 * activity, which must implement OnVideoParticipantUpdatedListener.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.participant.VideoParticipant;
import com.taldavo.android.member.entities.participant.VideoParticipantWrapper;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

public class PutVideoParticipantResponderFragment extends RestClientResponderFragment {

	private static final String CONNECTED = "connected";

	protected static final String LOG_TAG = PutVideoParticipantResponderFragment.class
			.getName();

	private static final String PARTICIPANT_PATH = "/restws/api/videoParticipant/";

	private static final String VIDEO_INIVITE_ID = "VIDEO_INIVITE_ID";
	
	/**
	 * Receives either the unwrapped participant after a 200 with a body, or a parsed server error
	 * after a 400 or 403.
	 */
	public interface OnVideoParticipantUpdatedListener {
		public void onVideoParticipantUpdated(VideoParticipant p);

		public void onVideoParticipantUpdatedError(RestClientError cError);
	}

	public static PutVideoParticipantResponderFragment newInstance(String videoInviteId) {
		PutVideoParticipantResponderFragment instance = new PutVideoParticipantResponderFragment();
		Bundle args = new Bundle();
		args.putString(VIDEO_INIVITE_ID, videoInviteId);
		instance.setArguments(args);
		return instance;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast inside getListener throws ClassCastException here if the activity does not
		// implement the listener, so a wrong host fails on creation rather than when a result
		// arrives.
		getListener();
	}

	public OnVideoParticipantUpdatedListener getListener() {
		return (OnVideoParticipantUpdatedListener) getActivity();
	}

	@Override
	public void handleRestClientResult(int requestCode, String result) {

		if (requestCode == 200 && result != null) {
			Gson gson = new Gson();
			LogUtil.i(this.getTag(), "Received video participant");
			VideoParticipantWrapper videoParticipantWrapper = gson.fromJson(
					result, VideoParticipantWrapper.class);
			getListener().onVideoParticipantUpdated(videoParticipantWrapper.getVideoParticipant());
		} else if (requestCode == 400
				|| requestCode == 403) {
			Gson gson = new Gson();
			RestClientError cError = gson.fromJson(result,
					RestClientError.class);
			// A null or empty error body makes Gson return null, and then the generic base
			// handling runs instead of the listener.
			if (cError != null) {
				getListener().onVideoParticipantUpdatedError(cError);
			} else {
				handleRestClientError(requestCode, result);
			}
		} else {
			handleRestClientError(requestCode, result);
		}
	}

	@Override
	public void sendRequest() {
		MemberAppData.getInstance();
		final Bundle arguments = getArguments();
		// The literal key matches VIDEO_INIVITE_ID, so the path ends with the invite id given to
		// newInstance.
		final String sPath = PARTICIPANT_PATH + arguments.getString("VIDEO_INIVITE_ID");
		final String sLogin = getString(R.string.online_care_anon_user);
		final String sPass = getString(R.string.online_care_anon_password);
		final Bundle postData = new Bundle();
		
		postData.putBoolean(CONNECTED, true);
		
		requestData(Utils.getOnlineCareBaseUrl(getActivity()), sPath, 3, sLogin, sPass, postData);
		
	}
}
