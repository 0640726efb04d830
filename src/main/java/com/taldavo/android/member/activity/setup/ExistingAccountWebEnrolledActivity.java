/*
 * Presents the customer service phone number from the shared installation configuration with
 * cancel and login buttons, using the web-enrolled layout. On phones the number is underlined and
 * tapping it opens the dialer, while tablets show it as plain text. Cancel and a press outside the
 * window finish the activity, and login calls the inherited requestLogin.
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

public class ExistingAccountWebEnrolledActivity extends BaseApplicationFragmentActivity {

	private static final String LOG_TAG = ExistingAccountWebEnrolledActivity.class.getName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.d(LOG_TAG, "onCreate Called");
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayShowHomeEnabled(false);
		setContentView(R.layout.existing_account_web_enrolled);
		MemberAppData memAppData = MemberAppData.getInstance();
		// This is declared final so the dial click listener can read the phone number when it is
		// tapped.
		final InstallationConfiguration config = memAppData.getInstallationConfiguration();

		TextView csrPhoneNumberText = (TextView) findViewById(R.id.web_enrolled_csr_number_text);
		Button cancelBtn = (Button) findViewById(R.id.web_enrolled_cancel_btn);
		Button loginBtn = (Button) findViewById(R.id.web_enrolled_login_btn);

		// The plain number is set first so tablets still display it. Phones then replace it with
		// the underlined copy built below.
		csrPhoneNumberText.setText(config.getCsrPhoneNumber());

		boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		if (!isTablet) {
			SpannableString content = new SpannableString(config.getCsrPhoneNumber());
			content.setSpan(new UnderlineSpan(), 0, config.getCsrPhoneNumber().length(), 0);
			csrPhoneNumberText.setText(content);
			csrPhoneNumberText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tel: URI makes the dialer open with the number filled in rather than
					// placing the call.
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse("tel:" + config.getCsrPhoneNumber()));
					startActivity(intent);
				}
			});
		}

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		loginBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				requestLogin();
			}
		});
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A press that starts outside the window, as reported by Utils.isOutOfBounds, finishes the
		// activity and returns false. All other touches fall through to the default handling.
		if (event.getAction() == MotionEvent.ACTION_DOWN && Utils.isOutOfBounds(event, this, this)) {
			finish();
			return false;
		} else
			return super.onTouchEvent(event);
	}

}
