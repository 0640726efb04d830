/*
 * Displays a two-line notice built from string resources. The heading formats in the app name
 * resource, and the body formats in the customer service phone number from the shared installation
 * configuration. This class adds no buttons, listeners or result of its own.
 */
package com.taldavo.android.member.activity.setup;

import android.os.Bundle;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.util.LogUtil;

public class EDIHealthPlanFeedControlledActivity extends BaseApplicationFragmentActivity {

	private static final String LOG_TAG = EDIHealthPlanFeedControlledActivity.class.getName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.d(LOG_TAG, "onCreate Called");
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayShowHomeEnabled(false);
		setContentView(R.layout.edi_feed_controlled_error);
		// The configuration is dereferenced directly below, so MemberAppData must hold a loaded
		// InstallationConfiguration before this screen opens.
		MemberAppData memAppData = MemberAppData.getInstance();
		InstallationConfiguration config = memAppData.getInstallationConfiguration();

		TextView headingTextView = (TextView) findViewById(R.id.feed_controlled_headingTxt);
		TextView subHeadingTextView = (TextView) findViewById(R.id.feed_controlled_subHeadingTxt);

		// The app name comes from a config string resource and is substituted into the heading's
		// format placeholder. The body resource receives the phone number the same way.
		String appName = getString(R.string.config_onlineCareWeb);
		String headingText = getString(R.string.edi_feed_controlled_health_plan_header, appName);
		headingTextView.setText(headingText);

		String subHeadingText = getString(R.string.edi_feed_controlled_health_plan_content, config.getCsrPhoneNumber());
		subHeadingTextView.setText(subHeadingText);

	}
}
