/*
 * Sends a complete-enrollment request and reports the outcome to the host activity. newInstance
 * packs the enrollment fields into the fragment arguments, sendRequest adds device details to them
 * and hands them to requestData, and handleRestClientResult turns the reply into a listener
 * callback. On success, the returned account key is stored in the shared MemberAppData singleton
 * before the listener is told.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import java.net.HttpURLConnection;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.authenticate.AuthInfo;
import com.taldavo.android.member.restws.RestClientEnrollmentError;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Fragment used to handle a completeEnrollment request issued by the RestClient.
 */
public class CompleteEnrollmentResponderFragment extends RestClientResponderFragment {

	//REST URL PATHS
	private static final String COMPLETE_ENROLLMENT_PATH = "/restws/anon/entities/auth/completeEnrollment";

	// BUNDLE PARAMS
	private static final String USERNAME = "username";
	private static final String NEW_USERNAME = "newUsername";
	private static final String PASSWORD = "password";
	private static final String NEW_PASSWORD = "newPassword";
	private static final String LEGAL_RESIDENCY_STATE = "legalResidencyState";
	private static final String LEGAL_RESIDENCY_COUNTRY = "legalResidencyCountry";
	private static final String GROUP_KEYS = "groupKeys";
	private static final String DEVICE_TOKEN = "deviceToken";
	
	
	/* ACTIVITY CALLBACK LISTENER */

	public interface OnEnrollmentCompletedListener {
		/**
		 * Called only after the account key from the response has been saved to MemberAppData, so
		 * the listener can read it.
		 */
		public void onEnrollmentCompleted();
		/**
		 * Receives the parsed server error when a non-success response body deserializes into
		 * RestClientEnrollmentError.
		 */
		public void onEnrollmentCompletedError(RestClientEnrollmentError error);
	}
	
	public static CompleteEnrollmentResponderFragment newInstance(String username, String newUsername, String oldPassword, String newPassword, String legalResidencyState, String legalResidencyCountry, String[] groupKeys) {
		CompleteEnrollmentResponderFragment f = new CompleteEnrollmentResponderFragment();

		Bundle args = new Bundle();
		args.putString(USERNAME, username);
		args.putString(NEW_USERNAME, newUsername);
		args.putString(PASSWORD, oldPassword);
		args.putString(NEW_PASSWORD, newPassword);
		args.putString(LEGAL_RESIDENCY_STATE, legalResidencyState);
		args.putString(LEGAL_RESIDENCY_COUNTRY, legalResidencyCountry);
		// Null strings are still stored under their keys, but the group keys entry is left out
		// entirely when null.
		if (groupKeys != null) {
			args.putStringArray(GROUP_KEYS, groupKeys);
		}

		f.setArguments(args);

		return f;
	}

	public OnEnrollmentCompletedListener getListener() {
		// The cast throws ClassCastException if the host activity does not implement
		// OnEnrollmentCompletedListener.
		return (OnEnrollmentCompletedListener)getActivity();
	}
	
	
	/* REQUESTER METHODS */


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The result is discarded; the call only makes a host activity of the wrong type fail
		// here, when it attaches, rather than when a response arrives.
		this.getListener();
	}


	@Override
	public void sendRequest() {
		// Credentials come from string resources rather than the stored account key, which the
		// success branch sets.
		String user = getString(R.string.online_care_anon_user);
		String password = getString(R.string.online_care_anon_password);

		MemberAppData memAppData = MemberAppData.getInstance();
		// The arguments bundle is changed in place, so each send overwrites the device entries
		// added below.
		Bundle bundle = this.getArguments();
		bundle.putString(DEVICE_TOKEN, memAppData.getDeviceToken());
		bundle.putString("deviceName", Utils.getDeviceName());
		bundle.putString("deviceModel", Utils.getDeviceModel());
		bundle.putString("deviceOS", Utils.getDeviceOS());
		
		this.requestData(Utils.getOnlineCareBaseUrl(this.getActivity()),
				COMPLETE_ENROLLMENT_PATH,
				3, 
				user, 
				password, 
				bundle);
	}

	@Override
	public void handleRestClientResult(int resultCode, String result) {
		MemberAppData memAppData = null;
		Gson gson = null;

		// Both 200 and 201 count as success. A null result matches neither this branch nor the
		// next, so no callback or error handling runs.
		if ((resultCode == HttpURLConnection.HTTP_OK || resultCode == HttpURLConnection.HTTP_CREATED) && (result != null)) {
		
			memAppData = MemberAppData.getInstance();
			gson = new Gson();
			AuthInfo authInfo = gson.fromJson(result, AuthInfo.class);
			memAppData.setAccountKey(authInfo.getAccountKey());
			this.getListener().onEnrollmentCompleted();
			
		} else if (result != null) {
			gson = new Gson();
			RestClientEnrollmentError error;
			try {
				error = gson.fromJson(result, RestClientEnrollmentError.class);
			} catch (JsonParseException e) {
				error = null;
			}
			
			// Gson returns null for an empty body; that and an unparsable body fall back to
			// generic error handling.
			if (error != null) {
				this.getListener().onEnrollmentCompletedError(error);
			} else {
				this.handleRestClientError(resultCode, result);
			}
		}
	}
	
	
}
