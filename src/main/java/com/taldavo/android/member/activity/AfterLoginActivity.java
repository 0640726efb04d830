/*
 * Checks, right after login, whether the member's geolocated state differs from their stored legal
 * residence and offers to switch it before moving on. Creation adds a
 * FetchAddressResponderFragment, whose onFetchAddressDone callback matches the geocoded admin area
 * against the legal residences configured for the geocoded country. On a mismatch a Yes/No dialog
 * is shown. Yes adds an UpdateLegalResidenceResponderFragment whose onLocationUpdated callback
 * stores the new location. No, or no mismatch, goes straight to startNextActivity.
 * geoLocationCountryCode and geoLocationStateCode carry the result from the match to the update
 * and are kept across recreation through the instance-state bundle.
 */
package com.taldavo.android.member.activity;

import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.appointments.CheckForAppointmentActivity;
import com.taldavo.android.member.activity.appointments.StartAppointmentActivity;
import com.taldavo.android.member.activity.messages.InboxActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.UriType;
import com.taldavo.android.member.entities.states.State;
import com.taldavo.android.member.fragment.UpdateLegalResidenceResponderFragment;
import com.taldavo.android.member.location.FetchAddressResponderFragment;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;

import java.util.List;

/**
 * An intermediate Activity that checks whether the member's geolocation matches their legal state of residence
 * and offers to update it, if required.
 *
 */
public class AfterLoginActivity extends AppCompatActivity implements FetchAddressResponderFragment.FetchAddressListener,
        UpdateLegalResidenceResponderFragment.OnLocationUpdatedListener {
	
	private static final String LOG_TAG = AfterLoginActivity.class.getName();
	private static final String FETCH_ADDRESS_RESPONDER_TAG = "FetchAddressResponder";
	private static final String UPDATE_LEGAL_RESIDENCE_RESPONDER_TAG = "LegalResidenceResponder";
	/**
	 * Tag used to find a dialog that the fragment manager restored after recreation, so its
	 * listener can be attached again.
	 */
	private static final String ALERT_DIALOG_TAG = "current_location_changed_alert";
	
	/**
	 * Bundle keys for the two geolocation fields saved in onSaveInstanceState.
	 */
	private static final String GEOLOCATION_STATE_CODE = "geoLocationStateCode";
	private static final String GEOLOCATION_COUNTRY_CODE = "geoLocationCountryCode";
	
	/* State used for reconfiguration */
	private String geoLocationCountryCode;
	/**
	 * Stays null unless a configured legal residence's name matches the geocoded admin area, and
	 * null means no dialog is offered.
	 */
	private String geoLocationStateCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }
        
        setContentView(R.layout.after_login);
        
        // The responder is added only on first creation, because on recreation the fragment
        // manager restores the existing one and adding another would produce a second fetch and a
        // second callback.
        if (savedInstanceState == null) {
        	FragmentManager fm = getSupportFragmentManager();
        	FragmentTransaction ft = fm.beginTransaction();
        	FetchAddressResponderFragment responder = new FetchAddressResponderFragment();
        	ft.add(responder, FETCH_ADDRESS_RESPONDER_TAG);
        	ft.commit();
        } else {
        	// The restored dialog still holds the listener of the destroyed instance, so this
        	// instance's listener is set so that clicks reach the live activity.
        	CustomAlertDialogFragment alertDialogFragment = (CustomAlertDialogFragment) getSupportFragmentManager().findFragmentByTag(ALERT_DIALOG_TAG);
        	if (alertDialogFragment != null) {
        		alertDialogFragment.setListener(listener);
        	}
        }
    }
    
    /*
     * FetchAddressResponderFragment.FetchAddressListener implementation.
     */
    
	@Override
	public void onFetchAddressDone() {
		LogUtil.d(LOG_TAG, "GeoLocation address fetched");
    	
    	MemberAppData memAppData = MemberAppData.getInstance();
    	Address geoLocationAddress = memAppData.getGeoLocationAddress();
    	
    	// Without member info the current code stays null, so any matched geolocated state counts
    	// as a change.
    	State currentState;
        if (memAppData.getMemberInfo() != null) {
            currentState = memAppData.getMemberInfo().getState();
        } else {
        	currentState = null;
        }
        
        String currentStateCode = null;
        if (currentState != null) {
        	currentStateCode = currentState.getCode();
        }
        
        String geoLocationState = null;
    	if (geoLocationAddress != null) {
    		geoLocationState = geoLocationAddress.getAdminArea();
    		geoLocationCountryCode = geoLocationAddress.getCountryCode();
    	}
    	// The geocoder gives a state name, not a code, so the name is compared case-insensitively
    	// with each configured residence; for example an admin area of "texas" matches a state
    	// named "Texas" and takes that state's code, and if several names match the last one wins.
    	List<State> states = memAppData.getInstallationConfiguration().getLegalResidences(geoLocationCountryCode);
    	for (State state : states) {
    		if (state.getName().equalsIgnoreCase(geoLocationState)) {
    			geoLocationStateCode = state.getCode();
    		}
    	}
    	
        // The dialog appears only when a code was matched and it differs from the stored one; no
        // match or the same state continues immediately.
        if (geoLocationStateCode != null && !geoLocationStateCode.equals(currentStateCode)) {
        	LogUtil.d(LOG_TAG, "GeoLocation address does not match current legal residency");
        	
        	CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        	// The message shows the admin area name exactly as the geocoder reported it.
        	String message = getString(R.string.current_location_changed, geoLocationState);
        	params.buildTwoButtonDialog(message, R.string.misc_yes, R.string.misc_no, true);
        	CustomAlertDialogFragment.showDialog(this, ALERT_DIALOG_TAG, params, listener);
        } else {
        	startNextActivity();
        }
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        // The state and country codes are saved so that a Yes on a dialog restored after rotation can still
        // update the residence.
        outState.putString(GEOLOCATION_STATE_CODE, geoLocationStateCode);
        outState.putString(GEOLOCATION_COUNTRY_CODE, geoLocationCountryCode);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
        geoLocationStateCode = savedInstanceState.getString(GEOLOCATION_STATE_CODE);
        geoLocationCountryCode = savedInstanceState.getString(GEOLOCATION_COUNTRY_CODE);
    }
    
    /*
     * Implementation methods
     */

    private final CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
        @Override
        public void onPositiveClick(int id) {
        	LogUtil.d(LOG_TAG, "listener - onPositiveClick");
            // Yes on the dialog triggers the update, which then continues through
            // onLocationUpdated.
            updateLocation();
        }

        @Override
        public void onNegativeClick(int id) {
        	LogUtil.d(LOG_TAG, "listener - onNegativeClick");
            // No keeps the stored residence and continues.
            startNextActivity();
        }
    };
    
    /**
     * Updates the legal residency location to the geolocation state.
     */
    private void updateLocation() {
        LogUtil.d(LOG_TAG, "updateLocation");

        // When no code was matched there is nothing to update, so the flow continues without a
        // request.
        if (geoLocationStateCode != null) {
        	FragmentManager fm = getSupportFragmentManager();
        	FragmentTransaction ft = fm.beginTransaction();
        	UpdateLegalResidenceResponderFragment updateLegalResidenceResponder = 
        			UpdateLegalResidenceResponderFragment.newInstance(geoLocationCountryCode, geoLocationStateCode);
        	// onLocationUpdated below is this activity's callback for that responder and is where
        	// the flow resumes.
        	ft.add(updateLegalResidenceResponder, UPDATE_LEGAL_RESIDENCE_RESPONDER_TAG);
        	ft.commit();        	
        } else {
            startNextActivity();
        }
    }

    /**
     * Starts the next activity, either InboxActivity, StartAppointmentActivity or CheckForAppointmentActivity.
     */
    private void startNextActivity() {
    	LogUtil.d(LOG_TAG, "Continue to next activity");
    	
    	Intent intent;
    	
    	MemberAppData memAppData = MemberAppData.getInstance();
    	// The destination depends on how the app was launched: a new-message notification opens
    	// the inbox, an appointment launch opens that appointment, and anything else checks for
    	// appointments.
    	UriType uriType = memAppData.getLaunchedUriType();
    	
		if (uriType.getLaunchedURI() == UriType.APP_START_FROM_NEW_MESSAGE_NOTIFICATION) {
			intent = new Intent(this, InboxActivity.class);
			startActivity(intent);
		} else if (uriType.getLaunchedURI() == UriType.APP_START_FROM_APPOINTMENT) {
			// The engagement id is read from the launch parameters under "engagementId" and cast
			// to String.
			String engagementId = (String) uriType.getParams().get("engagementId");
			intent = StartAppointmentActivity.makeIntent(this, engagementId, true);
			startActivity(intent);
		} else {
	    	intent = new Intent(this, CheckForAppointmentActivity.class);
	    	intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    	startActivity(intent);
		}
		// The launch type is reset once it has been used, and this activity finishes so that Back
		// does not return to it.
		uriType.resetAppLaunch();
        finish();
    }

	/*
	 * UpdateLegalResidenceResponderFragment.OnLocationUpdatedListener override implementation.
	 */
    
	@Override
	public void onLocationUpdated(String countryCode, String stateCode) {
		// The location is stored only when at least one code is non-null; with both null the
		// stored location is left as it is, and the flow continues either way.
		if (countryCode != null || stateCode != null) {
			MemberAppData memberAppData = MemberAppData.getInstance();
			memberAppData.setLocation(countryCode, stateCode);
		}
		
		startNextActivity();
	}

}
