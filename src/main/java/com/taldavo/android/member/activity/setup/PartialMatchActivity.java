/*
 * Shows the partial_match layout with the support phone number from the installation
 * configuration. It behaves the same way as the multiple match screen: on non-tablet devices with
 * a configured number, the number is underlined and opens the dialer when tapped. The OK button
 * closes the activity, and so does a touch that starts outside its window.
 */
package com.taldavo.android.member.activity.setup;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

public class PartialMatchActivity extends BaseApplicationFragmentActivity {

	private static final String LOG_TAG = PartialMatchActivity.class.getName();

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LogUtil.d(LOG_TAG, "onCreate Called");
		
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowHomeEnabled(false);
		}
		
		setContentView(R.layout.partial_match);
				
		final MemberAppData memAppData = MemberAppData.getInstance();
		final InstallationConfiguration config = memAppData.getInstallationConfiguration();
		
		final TextView csrPhoneNumberText = (TextView) findViewById(R.id.partial_match_csr_number_text);
		final Button okBtn = (Button) findViewById(R.id.partial_match_ok_btn);
		
		// Setting the plain text first means the number still appears when it is not underlined or
		// made tappable.
		csrPhoneNumberText.setText(config.getCsrPhoneNumber());
		
		final boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		
		// Tablets, as flagged by the isTablet resource, get no underline and no dial action.
		if (!isTablet) {
			// Without this check, SpannableString and length() would be given a null number.
			if(config.getCsrPhoneNumber() != null){
				final SpannableString content = new SpannableString(config.getCsrPhoneNumber());
				content.setSpan(new UnderlineSpan(), 0, config.getCsrPhoneNumber().length(), 0);
				csrPhoneNumberText.setText(content);

				csrPhoneNumberText.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {

						// The dialer opens with the number already entered, and the user still has
						// to start the call.
						final Intent intent = new Intent(Intent.ACTION_DIAL);
						intent.setData(Uri.parse("tel:"+config.getCsrPhoneNumber()));  
						startActivity(intent);
					}
				});
			}
		}
		
		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				finish();
			}
		});
	}
	
	/**
	 * On ACTION_DOWN outside the window bounds the activity finishes, and the event is reported as
	 * unhandled without going to the superclass. Any other event is passed to the superclass,
	 * which decides the return value.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event) { 
		boolean result = true; 
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			//
			// if click is outside bounds, float should be removed
			//
			if(Utils.isOutOfBounds(event, this, this)){
				finish();
				result = false;
			}
		}
		
		if (result) {			
			result = super.onTouchEvent(event);
		}
		
		return result;
	}
	
}
