/*
 * Final screen after a video conference, showing an optional end message passed as a string
 * resource id. Both the OK button and back reset the launched URI type in MemberAppData. OK also
 * restarts the app from the splash screen and closes this one.
 */
package com.taldavo.android.member.activity.participant;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.SplashActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.UriType;

public class VideoConferenceEndedActivity extends BaseApplicationFragmentActivity {
	private static final String  END_MESSAGE_RESOURCE = "end_meesage_resource";
	
	public static Intent makeIntent(final @NonNull Context context, @StringRes final int endMessageResource) {
		Intent intent = new Intent(context, VideoConferenceEndedActivity.class);
		intent.putExtra(END_MESSAGE_RESOURCE, endMessageResource);
		return intent;
	}
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.video_conference_ended);
		
		// Zero is the default when no extra was passed, and in that case the layout's own text is
		// kept. A caller must not pass 0 as a real resource id.
		int endMessageResource = getIntent().getIntExtra(END_MESSAGE_RESOURCE, 0);
		if (endMessageResource != 0) {
			TextView messageTextView = (TextView)findViewById(R.id.end_message);
			messageTextView.setText(endMessageResource);
		}
		Button okButton = (Button)findViewById(R.id.btn_ended_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	restartApp();
            }
        });			
	}
	
	@Override
	public void onBackPressed() {
       	// Back resets the URI type but, unlike OK, does not relaunch the splash screen.
       	MemberAppData memberAppData = MemberAppData.getInstance();
       	memberAppData.setLaunchedUriType(new UriType(0));

		super.onBackPressed();
	}
	
    private void restartApp() {
       	MemberAppData memberAppData = MemberAppData.getInstance();
       	memberAppData.setLaunchedUriType(new UriType(0));
		
    	// The splash screen is started before finish(), so the app does not close once this screen
    	// is gone.
    	Intent intent = SplashActivity.makeIntent(this, false);
    	startActivity(intent);
    	finish();
    }

}
