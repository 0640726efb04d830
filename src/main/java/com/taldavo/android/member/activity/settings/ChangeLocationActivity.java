/*
 * Lets the member change their country and state of legal residence. The activity hosts
 * ChangeLocationFragment, and the layout depends on how the activity was started. When launched
 * for a result, the fragment goes straight into android.R.id.content and the home button is
 * hidden; otherwise it goes into the settings layout with up navigation. The fragment opens
 * LocationPickerActivity, and on a valid result it adds an UpdateLegalResidenceResponderFragment
 * for the chosen codes. The activity implements that responder's listener: onLocationUpdated
 * stores the location and, when the activity was started for a result, finishes with RESULT_OK.
 */
package com.taldavo.android.member.activity.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.countries.Country;
import com.taldavo.android.member.fragment.UpdateLegalResidenceResponderFragment;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;

public class ChangeLocationActivity extends BaseApplicationFragmentActivity implements UpdateLegalResidenceResponderFragment.OnLocationUpdatedListener {

	private static final String LOG_TAG = ChangeLocationActivity.class.getName();
	/**
	 * This key serves both as the intent extra name and as the fragment argument name.
	 */
	private static final String STATE_NAME = "stateName";
	private static final String UPDATE_LEGAL_RESIDENCE_RESPONDER_TAG = "LegalResidenceResponder";

	/**
	 * stateName may be null; the extra is then present but holds null.
	 */
	public static Intent makeIntent(Context context, final String stateName) {
		Intent intent = new Intent(context, ChangeLocationActivity.class);
		intent.putExtra(STATE_NAME, stateName);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    LogUtil.d(LOG_TAG, "onCreate returned");

	    String stateName = null;
	    if (getIntent() != null) {
	    	stateName = getIntent().getStringExtra(STATE_NAME);
	    }

	    // getCallingActivity is non-null only when the activity was started with
	    // startActivityForResult, so it decides the layout and the action bar mode.
	    if (getCallingActivity() == null) {
	        setContentView(R.layout.settings_content);
	    }
	    // Attach the new fragment
	    if (savedInstanceState == null) {
	      FragmentManager fm = getSupportFragmentManager();
	      FragmentTransaction ft = fm.beginTransaction();
	      ChangeLocationFragment fragment = ChangeLocationFragment.newInstance(stateName);
		  if(getCallingActivity() == null) {
	        if(getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);	
            }

	        ft.add(R.id.settings_content, fragment);
	        ft.commit();
	      } else {
				if (getSupportActionBar() != null) {
					getSupportActionBar().setDisplayHomeAsUpEnabled(false);
					getSupportActionBar().setDisplayShowHomeEnabled(false);
					getSupportActionBar().setHomeButtonEnabled(false);
				}
				// Note we don't set a new content view since we don't need the FrameLayout added by setContentView.
	    	  ft.add(android.R.id.content, fragment);
	    	  ft.commit();
	      }
	    }
	}

	  
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}	
	
	@Override
	public void onLocationUpdated(String countryCode, String stateCode) {
		// The location is stored only when a country code is given, but the toast always shows.
		// The activity finishes itself only when it was started for a result.
		if(countryCode != null){
			MemberAppData memberAppData = MemberAppData.getInstance();
			memberAppData.setLocation(countryCode, stateCode);
		}
		
		Toast.makeText(this, R.string.reset_location_success_message, Toast.LENGTH_SHORT).show();
		if (getCallingActivity() != null) {
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * This shows the same toast and brings SettingsActivity forward with CLEAR_TOP, which removes
	 * the activities above an existing SettingsActivity in the task. It does not call finish on
	 * this activity.
	 */
	public void startNextActivity() {
		Toast.makeText(this, R.string.reset_location_success_message, Toast.LENGTH_SHORT).show();
		Intent nextIntent = new Intent(this, SettingsActivity.class);
        nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(nextIntent);
	}

	public static class ChangeLocationFragment extends TrackingFragment {

		// reference to the member app data
		final MemberAppData memAppData = MemberAppData.getInstance();
		/**
		 * One request code serves both the country row and the state row, so onActivityResult
		 * handles their results alike.
		 */
		private static final int LOCATION_PICKER = 1;

		private TextView selectedCountryTextView;
		private TextView selectedStateTextView;

		/**
		 * Arguments are attached only when stateName is non-null; otherwise getArguments stays
		 * null.
		 */
		public static ChangeLocationFragment newInstance(final String stateName) {

			final ChangeLocationFragment fragment = new ChangeLocationFragment();
			if (stateName != null) {
				final Bundle args = new Bundle();
				args.putString(STATE_NAME, stateName);
				fragment.setArguments(args);
			}
			return fragment;
		}

		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
				final Bundle savedInstanceState) {

			// Inflate the layout for this fragment
			final View v = inflater.inflate(R.layout.choose_location, container, false);

			// The country comes from the stored country code; member info is absent when login starts this screen.
			Country currentCountry = memAppData.getInstallationConfiguration().getCountry(memAppData.getCountryCode());

			// In a multi-country setup the country row is shown, and the state row appears only
			// when the current country has more than one state; a country with one state shows
			// only the country row. In a single-country setup the state row is always shown.
			boolean isMultiCountry = memAppData.getInstallationConfiguration().isMultiCountry();

			if (isMultiCountry) {
				selectedCountryTextView = (TextView) v.findViewById(R.id.country_textView);

				// This requires getCountry to find the stored country code, because currentCountry
				// is dereferenced without a check.
				selectedCountryTextView.setText(currentCountry.getName());

				LinearLayout countryLayout = (LinearLayout) v.findViewById(R.id.country_layout);

				countryLayout.setVisibility(View.VISIBLE);

				countryLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						Intent dialogActivity = new Intent(getContext(), LocationPickerActivity.class);

						startActivityForResult(dialogActivity, LOCATION_PICKER);
					}
				});

				if (currentCountry.getStates().size() > 1) {
					showStateLayout(v);
				}
			}
			else {
				showStateLayout(v);
			}

			return v;
		}

		/**
		 * Shows the state selection layout of the given view.
		 * @param v - the fragment's view
		 */
		private void showStateLayout(final View v) {
			selectedStateTextView = (TextView) v.findViewById(R.id.state_textview);

			// The current state name is filled in only when member info exists; otherwise the row
			// starts blank.
			if (memAppData.getMemberInfo() != null) {
				selectedStateTextView.setText(memAppData.getMemberInfo().getState().getName());
			}

			LinearLayout stateLayout = (LinearLayout) v.findViewById(R.id.state_layout);

			stateLayout.setVisibility(View.VISIBLE);

			stateLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					Intent dialogActivity = new Intent(getContext(), LocationPickerActivity.class);

					// The state picker receives the stored country code under countryCode; the
					// country picker receives no extra.
					dialogActivity.putExtra("countryCode", memAppData.getCountryCode());

					startActivityForResult(dialogActivity, LOCATION_PICKER);
				}
			});
		}

		@Override
		public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
			switch (requestCode) {

			case LOCATION_PICKER:

				if (resultCode == Activity.RESULT_OK) {
					// data is read only on RESULT_OK. The responder is added only when both codes
					// are present.
					String countryCode = data.getStringExtra("country_code");
					String stateCode = data.getStringExtra("state_code");
					if (countryCode != null && stateCode != null) {
						final FragmentManager fm = getFragmentManager();
						final FragmentTransaction ft = fm.beginTransaction();
						final UpdateLegalResidenceResponderFragment updateLegalResidenceResponder = UpdateLegalResidenceResponderFragment
								.newInstance(countryCode, stateCode);
						ft.add(updateLegalResidenceResponder, UPDATE_LEGAL_RESIDENCE_RESPONDER_TAG);
						ft.commit();

						// Each TextView is assigned only when its row was shown, hence the null
						// checks. The labels change right after the commit, without waiting for
						// onLocationUpdated.
						if (selectedCountryTextView != null)
							selectedCountryTextView.setText(memAppData.getInstallationConfiguration()
									.getCountry(countryCode).getName());
						if (selectedStateTextView != null)
							selectedStateTextView.setText(memAppData.getInstallationConfiguration()
									.getState(countryCode, stateCode).getName());
					}
					else {
						// A RESULT_OK with either code missing shows the must-select-state alert
						// instead of updating anything.
						mustSelectStateAlertDialog();
					}
				}
			}
		}

		/**
		 * If State is missing. Alert dialog will appear.
		 * @param : none
		 * @return : none
		 */
		public void mustSelectStateAlertDialog() {
			// This builds a one-button dialog with OK, shown under the tag must_select_state and
			// with no listener.
			final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
			params.buildOneButtonDialog(R.string.state_alertdialog,
					R.string.misc_ok, true);
			CustomAlertDialogFragment.showDialog(getActivity(), "must_select_state",
					params, null);
		}

	}

}
