/*
 * Shows the scheduled_maintenance layout. Its single button and the back key both call the
 * inherited requestLogin(false), so the user cannot go back past this screen. The screen can only
 * be left through that call.
 */
package com.taldavo.android.member.activity.setup;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;

public class ScheduledMaintenanceActivity extends BaseApplicationFragmentActivity {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowHomeEnabled(false);
		}

		setContentView(R.layout.scheduled_maintenance);
		
		final Button awesomeButton = (Button) findViewById(R.id.scheduled_maintenance_btn);

		awesomeButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v) {
				requestLogin(false);
				
			}
		});
	}

	/**
	 * Back is overridden so it does not simply finish to the previous screen, and it does exactly
	 * what the button does.
	 */
	@Override
	public void onBackPressed() {
		requestLogin(false);
	}
	
}
