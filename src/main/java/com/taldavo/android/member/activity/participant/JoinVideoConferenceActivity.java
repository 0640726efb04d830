/*
 * Lets an invited guest enter a name and email to join a video conference. The invite id and
 * conference status come from the launching Intent and decide the screen: Started or Waiting leave
 * the form editable, and any other status greys it out and turns the button into OK. A valid
 * submission adds a headless CreateVideoParticipantResponderFragment. Its callbacks route to the
 * console, the waiting room or an error dialog, based on the status the server returns. Leaving
 * the app by back, restart or dialog OK each resets the launched URI type in MemberAppData first.
 */
package com.taldavo.android.member.activity.participant;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.SplashActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.UriType;
import com.taldavo.android.member.entities.participant.VideoParticipant;
import com.taldavo.android.member.fragment.CreateVideoParticipantResponderFragment;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

public class JoinVideoConferenceActivity extends BaseApplicationFragmentActivity implements CreateVideoParticipantResponderFragment.OnVideoParticipantCreatedListener {
	/**
	 * Extra keys shared by makeIntent and onCreate, so both sides must use the same constants.
	 */
	private static final String VIDEO_INVITE_ID = "videoInviteId";
	private static final String CONFERENCE_STATUS = "conferenceStatus";
	private static final String CREATE_VIDEO_PARTICIPANT_RESPONDER_TAG = "CreateVideoParticipantResponder";
	
	String videoInviteId;
	VideoParticipant.ConferenceStatus conferenceStatus;
	EditText nameEditText;
	EditText emailEditText;
	
	public static Intent makeIntent(final @NonNull Context context, final @NonNull VideoParticipant videoParticipant) {
		Intent intent = new Intent(context, JoinVideoConferenceActivity.class);
		intent.putExtra(VIDEO_INVITE_ID, videoParticipant.getId().getEncryptedId());
		// The status is put as a Serializable extra and read back with a cast in onCreate.
		intent.putExtra(CONFERENCE_STATUS, videoParticipant.getConferenceStatus());
		return intent;
	}
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.join_video_conference);
		
		// Get the Intent that started this Activity and extract the string id
		Intent intent = getIntent();
		this.videoInviteId = intent.getStringExtra(VIDEO_INVITE_ID);
		// If the extra is absent this is null. Every equals check below then fails, so the screen
		// falls through to the "ended" subtitle with the form disabled.
		this.conferenceStatus = (VideoParticipant.ConferenceStatus)intent.getSerializableExtra(CONFERENCE_STATUS);

		nameEditText = (EditText)findViewById(R.id.editTextName);
		emailEditText = (EditText)findViewById(R.id.editTextEmailAddress);
		
		View videoParticipantWelcome = findViewById(R.id.video_participant_welcome);
		View videoParticipantForm = findViewById(R.id.video_participant_form);
		TextView greetingView = (TextView)findViewById(R.id.textGreeting);
		TextView subTitleView = (TextView)findViewById(R.id.textSubtitle);
		Button doneButton = (Button)findViewById(R.id.video_participant_btnDone);
		
		if (VideoParticipant.ConferenceStatus.Started.equals(this.conferenceStatus)) {
			subTitleView.setText(R.string.video_participant_subtitle_started);
		}
		else if (VideoParticipant.ConferenceStatus.Waiting.equals(this.conferenceStatus)) {
			subTitleView.setText(R.string.video_participant_subtitle_waiting);
		}
		else {
			videoParticipantWelcome.setBackgroundResource(R.drawable.bg_gradient_appt_early);
			greetingView.setVisibility(View.GONE);
			if (VideoParticipant.ConferenceStatus.Disabled.equals(this.conferenceStatus)) {
				subTitleView.setText(R.string.video_participant_subtitle_disabled);
			}
			else if (VideoParticipant.ConferenceStatus.Cancelled.equals(this.conferenceStatus)) {
				subTitleView.setText(R.string.video_participant_subtitle_canceled);
			}
			else {
				subTitleView.setText(R.string.video_participant_subtitle_ended);
			}
			// For a conference that cannot be joined the fields are locked, and the button only
			// restarts the app.
			nameEditText.setEnabled(false);
			emailEditText.setEnabled(false);
			doneButton.setText(R.string.misc_ok);
		}

		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click branches on the status captured in onCreate, not on any newer status
				// from the server.
				if (VideoParticipant.ConferenceStatus.Started.equals(JoinVideoConferenceActivity.this.conferenceStatus) ||
					VideoParticipant.ConferenceStatus.Waiting.equals(JoinVideoConferenceActivity.this.conferenceStatus)) {
	                validateInputAndSubmit();
				}
				else {
					restartApp();
				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		Log.d(LOG_TAG, "onBackPressed Called");
		
		MemberAppData memberAppData = MemberAppData.getInstance();
		// The launched URI type is reset before the default back handling finishes this activity.
		memberAppData.setLaunchedUriType(new UriType(0));
		
		super.onBackPressed();
	}
	
    private void validateInputAndSubmit() {
        boolean validationSuccess = true;
        
        // Make sure everything is valid
        if (!Utils.validateHasText(this, nameEditText, R.string.video_participant_name_error, 1)
        		||!Utils.validateHasText(this,  emailEditText,  R.string.video_participant_email_error, 1)) {
            validationSuccess = false;
        }

        if (validationSuccess) {
        	String name = nameEditText.getText().toString().trim();
        	String email = emailEditText.getText().toString().trim();
			final FragmentManager fm = getSupportFragmentManager();
			final FragmentTransaction ft = fm.beginTransaction();
			// The responder has no view and is added only by tag; its result comes back through
			// onVideoParticipantCreated or onVideoParticipantCreatedError. Each valid tap adds
			// another responder under the same tag.
			final CreateVideoParticipantResponderFragment fragment = CreateVideoParticipantResponderFragment.newInstance(videoInviteId, email, name);
			ft.add(fragment, CREATE_VIDEO_PARTICIPANT_RESPONDER_TAG);
			ft.commit();
        }	
    }
    
    private void restartApp() {
		MemberAppData memberAppData = MemberAppData.getInstance();
		memberAppData.setLaunchedUriType(new UriType(0));

		Intent intent = SplashActivity.makeIntent(this, false);
		startActivity(intent);
    	finish();
    }

	@Override
	public void onVideoParticipantCreated(VideoParticipant videoParticipant) {
   		LogUtil.d(LOG_TAG, "retrieved video participant for videoInviteId=" + videoInviteId);
   		
		// Routing uses the status in the server's response, which can differ from the status this
		// screen was opened with.
		if (VideoParticipant.ConferenceStatus.Started.equals(videoParticipant.getConferenceStatus())) {
			Intent intent = VideoConsoleActivity.makeIntent(this, videoParticipant);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();			
		}
		else if (VideoParticipant.ConferenceStatus.Waiting.equals(videoParticipant.getConferenceStatus())) {
			Intent intent = WaitingRoomActivity.makeIntent(this, videoParticipant);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
		else {
			// conference cancelled, disabled or over
			int messageResource;
			if (VideoParticipant.ConferenceStatus.Cancelled.equals(videoParticipant.getConferenceStatus())) {
				messageResource = R.string.video_participant_subtitle_canceled;
			}
			else if (VideoParticipant.ConferenceStatus.Disabled.equals(videoParticipant.getConferenceStatus())) {
				messageResource= R.string.video_participant_subtitle_disabled;			
			}
			else {			
				messageResource = R.string.video_participant_subtitle_ended;
			}
			CustomAlertDialogFragment.CustomAlertDialogListener dialogListener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
				
				@Override
				public void onPositiveClick(int requestCode) {
					MemberAppData memberAppData = MemberAppData.getInstance();
					memberAppData.setLaunchedUriType(new UriType(0));
					JoinVideoConferenceActivity.this.finish();
				}
				
				@Override
				public void onNegativeClick(int requestCode) {
				}
			};
			CustomAlertDialogFragment.showSimpleDialog(this, "conference_error", messageResource, dialogListener);
		}
	}

	@Override
	public void onVideoParticipantCreatedError(final RestClientError restError) {
		// Any REST error, whatever its cause, is shown as the email validation error on the email
		// field.
		emailEditText.setError(getString(R.string.video_participant_email_error));
	}

}
