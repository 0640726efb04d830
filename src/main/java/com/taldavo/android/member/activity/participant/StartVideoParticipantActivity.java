/*
 * Entry point for a video invite. It receives an invite id, looks up the video participant through
 * a headless GetVideoParticipantResponderFragment, and then hands off. On success it opens
 * JoinVideoConferenceActivity with the participant and finishes. On failure it resets the launched
 * URI type and restarts from the splash screen.
 */
package com.taldavo.android.member.activity.participant;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.SplashActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.UriType;
import com.taldavo.android.member.entities.participant.VideoParticipant;
import com.taldavo.android.member.fragment.GetVideoParticipantResponderFragment;
import com.taldavo.android.member.util.LogUtil;

public class StartVideoParticipantActivity extends BaseApplicationFragmentActivity implements GetVideoParticipantResponderFragment.OnVideoParticipantRetrievedListener {
	private static final String VIDEO_INVITE_ID = "videoInviteId";
	private static final String GET_VIDEO_PARTICIPANT_RESPONDER_TAG = "GetVideoParticipantResponder";
	
	String videoInviteId;
	
	public static Intent makeIntent(final @NonNull Context context, final @NonNull String videoInviteId) {
		Intent intent = new Intent(context, StartVideoParticipantActivity.class);
		intent.putExtra(VIDEO_INVITE_ID, videoInviteId);
		return intent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowHomeEnabled(false);
		}
		setContentView(R.layout.start_video_participant);

		Intent intent = getIntent();
		this.videoInviteId = intent.getStringExtra(VIDEO_INVITE_ID);		

		// Only on first creation: after recreation the fragment manager restores the responder, so
		// adding it again would start a second request.
		if (savedInstanceState == null) {
			// Call our responder to get the details of the video participant
			final FragmentManager fm = getSupportFragmentManager();
			final FragmentTransaction ft = fm.beginTransaction();
			final GetVideoParticipantResponderFragment responder = GetVideoParticipantResponderFragment.newInstance(videoInviteId);
			ft.add(responder, GET_VIDEO_PARTICIPANT_RESPONDER_TAG);
			ft.commit();
		}
	}
	
   	@Override
	public void onVideoParticipantRetrieved(VideoParticipant videoParticipant) {
   		LogUtil.d(LOG_TAG, "retrieved video participant for videoInviteId=" + videoInviteId);
   		// CLEAR_TOP with finish() leaves the join screen in place of this loading screen, so back
   		// does not return here.
   		Intent intent = JoinVideoConferenceActivity.makeIntent(this, videoParticipant);
   		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
   		startActivity(intent);
   		finish();
   	}

   	@Override
	public void onVideoParticipantRetrievedError() {
   		LogUtil.e(LOG_TAG, "error trying to get video participant for videoInviteId=" + videoInviteId);
       	// The URI type is reset before restarting, so the splash screen is not given the invite
       	// launch again.
       	MemberAppData memberAppData = MemberAppData.getInstance();
    	memberAppData.setLaunchedUriType(new UriType(0));
    	
    	Intent intent = SplashActivity.makeIntent(this, false);
    	startActivity(intent);
    	finish();
	}

}
