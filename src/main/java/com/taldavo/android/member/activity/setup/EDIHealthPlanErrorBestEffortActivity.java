/*
 * Shows a health plan error screen whose heading changes when a dependent is involved. The user
 * leaves the screen through its continue button, which returns RESULT_OK with the extras the
 * screen was launched with.
 */
package com.taldavo.android.member.activity.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.util.LogUtil;

public class EDIHealthPlanErrorBestEffortActivity extends BaseApplicationFragmentActivity {

	private static final String LOG_TAG = EDIHealthPlanErrorBestEffortActivity.class.getName();
	private static final String DEPENDENT = "dependent";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.d(LOG_TAG, "onCreate Called");
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayShowHomeEnabled(false);
		setContentView(R.layout.edi_health_plan_error_best_effort);

		TextView headingTxt = (TextView) findViewById(R.id.health_plan_error_titleTxt);

		// Only the presence of the dependent extra is checked; its value is never read.
		if (getIntent().hasExtra(DEPENDENT))
			headingTxt.setText(getString(R.string.edi_error_dependent_heading));
		else
			headingTxt.setText(getString(R.string.edi_error_heading));
		
		Button continueBtn = (Button) findViewById(R.id.health_plan_error_continue_btn);

		continueBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				// Copies the launching extras into the result unchanged, so the caller receives
				// the same data it passed in.
				intent.putExtras(getIntent().getExtras());
				setResult(RESULT_OK, intent);
				finish();
			}
		});

	}

	/**
	 * Override the back button so we don't exit this activity
	 */
	@Override
	public void onBackPressed() {
		LogUtil.d(LOG_TAG, "onBackPressed Called");
	}
}
