package com.taldavo.android.member.fragment;

import android.content.res.Resources;
import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.application.MyApplication;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.authenticate.AuthInfo;
import com.taldavo.android.member.entities.engagement.Disclaimer;
import com.taldavo.android.member.entities.member.UnenrolledMember;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import org.apache.http.HttpStatus;

/**
 * The Class AuthenticateMemberResponderFragment.
 */
public class AuthenticateMemberResponderFragment extends RestClientResponderFragment {

	/**
	 * When an activity implement this interface it will be notified of a member
	 * authentication. The activity will be notified to be able to stop or start
	 * other fragments and/or activities that needs to be stopped or started.
	 */
	public interface AuthenticateMemberListener {
		
		/**
		 * Complete enrollment
		 * 
		 * @param username
		 *            the username
		 * @param password
		 *            the password
		 * @param missingLegalResidency
		 *            the missing legal residency
		 * @param member
		 *            the member
		 */
		void onCompleteEnrollment(String username, String password, boolean missingLegalResidency, UnenrolledMember member);
		
		/**
		 * On authentication successful.
		 * 
		 * @param missingLegalResidency
		 *            the missing legal residency
		 * @param updatedDisclaimer
		 *            the updated disclaimer
		 * @param memberDisclaimer
		 *            the member disclaimer
		 */
		void onAuthenticationSuccessful(boolean missingLegalResidency, boolean updatedDisclaimer,
				Disclaimer memberDisclaimer);

		/**
		 * On invalid username password.
		 */
		void onInvalidUsernamePassword();
	}

	/**
	 * The listener interface for receiving disclaimerAccepted events. The class
	 * that is interested in processing a disclaimerAccepted event implements
	 * this interface, and the object created with that class is registered with
	 * a component using the component's method. When the disclaimerAccepted
	 * event occurs, that object's appropriate method is invoked.
	 */
	public interface DisclaimerAcceptedListener {

		/**
		 * On member disclaimer accepted.
		 * 
		 * @param valid
		 *            the valid
		 */
		void onMemberDisclaimerAccepted(boolean valid);
	}

	/** The Constant AUTH_MEMBER_PATH. */
	private static final String AUTH_MEMBER_PATH = "/restws/anon/entities/auth";

	/** The Constant DEVICE_TOKEN. */
	private static final String DEVICE_TOKEN = "deviceToken";

	/** The Constant DEVICE_NAME. */
	private static final String DEVICE_NAME = "deviceName";

	/** The Constant REMEMBER_USERNAME. */
	private static final String REMEMBER_USERNAME = "rememberUsername";

	/** The Constant PASSWORD. */
	private static final String PASSWORD = "password";

	/** The Constant USERNAME. */
	private static final String USERNAME = "username";

	/**
	 * Instantiates a new authenticate member responder fragment.
	 */
	public AuthenticateMemberResponderFragment() {
	}

	/**
	 * New instance.
	 * 
	 * @param username
	 *            the username
	 * @param password
	 *            the password
	 * @param rememberUsername
	 *            the remember username
	 * @return the authenticate member responder fragment
	 */
	public static AuthenticateMemberResponderFragment newInstance(
			String username, String password, boolean rememberUsername) {
		AuthenticateMemberResponderFragment fragment = new AuthenticateMemberResponderFragment();

		Bundle args = new Bundle();
		args.putString(USERNAME, username);
		args.putString(PASSWORD, password);
		args.putBoolean(REMEMBER_USERNAME, rememberUsername);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Gets the listener.
	 * 
	 * @return the listener
	 */
	public AuthenticateMemberListener getListener() {
		// There is no onActivityCreated check here, so a host without the interface fails only
		// when a response is handled.
		return (AuthenticateMemberListener) getActivity();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.taldavo.android.member.fragment.RestClientResponderFragment
	 * #handleRestClientResult(int, java.lang.String)
	 */
	@Override
	public void handleRestClientResult(int httpStatus, String result) {
		if (httpStatus == HttpStatus.SC_OK && result != null) {
			MemberAppData memAppData = MemberAppData.getInstance();

			Gson gson = new Gson();
			AuthInfo authInfo = gson.fromJson(result, AuthInfo.class);

			// -- Store the device token in the application
			MyApplication app = (MyApplication) getActivity().getApplication();
			// The token is saved without a null check, unlike in the engagement authentication.
			app.saveDeviceToken(authInfo.getDeviceToken());

			// These are the arguments set in newInstance, holding the username, password and
			// remember flag.
			Bundle params = getArguments();
			String username = params.getString(USERNAME);
			boolean rememberUsername = params.getBoolean(REMEMBER_USERNAME);

			// -- Remember the username if the member requested it to be
			// remembered
			if (rememberUsername) {
				Utils.writeSharedPreferenceString(getActivity(),
						"my_username", username);
			} else {
				// Both branches write the key, so every successful login replaces any earlier
				// stored username.
				Utils.writeSharedPreferenceString(getActivity(),
						"my_username", null);
			}
			
			// When enrollment must be completed, no account key is stored. The username and
			// password from the arguments go to the listener instead.
			if (authInfo.isCompleteEnrollment()) {
				String password = params.getString(PASSWORD);
				getListener().onCompleteEnrollment(username, password, authInfo.isMissingLegalResidency(), authInfo.getMember());
			} else {
				// The account key is stored before the listener runs, so later requests made from
				// the callback can use it.
				memAppData.setAccountKey(authInfo.getAccountKey());

				getListener().onAuthenticationSuccessful(authInfo.isMissingLegalResidency(),
					authInfo.isUpdatedDisclaimer(), authInfo.getMemberDisclaimer());
			}
		} else if (httpStatus == HttpStatus.SC_UNAUTHORIZED && result != null) {
			// A 401 with a body means bad credentials. A 401 without a body goes to
			// handleRestClientError.
			getListener().onInvalidUsernamePassword();
		} else {
			handleRestClientError(httpStatus, result);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.taldavo.android.member.fragment.RestClientResponderFragment
	 * #sendRequest()
	 */
	@Override
	public void sendRequest() {

		Resources res = getResources();
		// The login call itself is made with the anonymous credentials. The member's username and
		// password travel as parameters.
		String anonUsername = res.getString(R.string.online_care_anon_user);
		String anonPassword = res.getString(R.string.online_care_anon_password);

		MemberAppData memAppData = MemberAppData.getInstance();

		Bundle params = getArguments();

		String username = params.getString(USERNAME);
		String password = params.getString(PASSWORD);

		// These writes put back the values just read. The net change to the arguments is the added
		// device name and token.
		params.putString(USERNAME, username);
		params.putString(PASSWORD, password);
		params.putString(DEVICE_NAME, Utils.getDeviceName());
		params.putString(DEVICE_TOKEN, memAppData.getDeviceToken());

		requestData(Utils.getOnlineCareBaseUrl(getActivity()), AUTH_MEMBER_PATH,
				2, anonUsername, anonPassword,
				params);
	}
}
