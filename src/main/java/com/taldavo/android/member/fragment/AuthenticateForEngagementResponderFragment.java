package com.taldavo.android.member.fragment;

import android.content.res.Resources;
import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.application.MyApplication;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.authenticate.AuthInfo;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import org.apache.http.HttpStatus;

/**
 * The Class AuthenticateForEngagementResponderFragment.
 */
public class AuthenticateForEngagementResponderFragment extends RestClientResponderFragment {

	/**
	 * When an activity implement this interface it will be notified of a member
	 * authentication for engagement. The activity will be notified to be able
	 * to stop or start other fragments and/or activities that needs to be
	 * stopped or started.
	 * 
	 * 
	 */
	public interface AuthenticateMemberForEngagementListener {

		/**
		 * On member authenticated for engagement successful.
		 */
		void onMemberAuthenticationForEngagementSuccessful();

		/**
		 * On member authenticated for engagement error.
		 */
		void onMemberAuthenticationForEngagementError();

		/**
		 * On member authenticated for failed.
		 */
		void onMemberAuthenticationForEngagementFailed();
	}

	/** The Constant AUTH_MEMBER_ENGAGEMENT_PATH. */
	private static final String AUTH_MEMBER_ENGAGEMENT_PATH = "/restws/anon/entities/auth/engagement";

	/** The Constant DEVICE_TOKEN. */
	private static final String DEVICE_TOKEN = "deviceToken";

	/** The Constant DEVICE_NAME. */
	private static final String DEVICE_NAME = "deviceName";

	/** The Constant ENGAGEMENT_ID. */
	private static final String ENGAGEMENT_ID = "engagementId";

	/**
	 * Instantiates a new authenticate for engagement responder fragment.
	 */
	public AuthenticateForEngagementResponderFragment() {
	}

	/**
	 * New instance.
	 * 
	 * @param engagementId the engagement id
	 * @return the authenticate for engagement responder fragment
	 */
	public static AuthenticateForEngagementResponderFragment newInstance(String engagementId) {
		AuthenticateForEngagementResponderFragment fragment = new AuthenticateForEngagementResponderFragment();

		Bundle args = new Bundle();
		args.putString(ENGAGEMENT_ID, engagementId);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Gets the listener.
	 * 
	 * @return the listener
	 */
	public AuthenticateMemberForEngagementListener getListener() {
		// This class has no onActivityCreated check. A host that lacks the interface fails only
		// when a response is handled.
		return (AuthenticateMemberForEngagementListener) getActivity();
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
		// Both 201 and 200 count as success, but only when a body is present.
		if ((httpStatus == HttpStatus.SC_CREATED || httpStatus == HttpStatus.SC_OK) && result != null) {
			MemberAppData memAppData = MemberAppData.getInstance();

			Gson gson = new Gson();
			AuthInfo authInfo = gson.fromJson(result, AuthInfo.class);

			// The account key is overwritten only when the response carries one; otherwise the
			// earlier key stays.
			if (authInfo.getAccountKey() != null) {
				memAppData.setAccountKey(authInfo.getAccountKey());
			}

			// -- Store the device token in the application
			if (authInfo.getDeviceToken() != null) {
				// This needs an attached activity whose application is a MyApplication.
				MyApplication app = (MyApplication) getActivity().getApplication();
				app.saveDeviceToken(authInfo.getDeviceToken());
			}
			getListener().onMemberAuthenticationForEngagementSuccessful();
		} else if (httpStatus == HttpStatus.SC_FORBIDDEN && result != null) {
			// A 403 or a 404 with a body both report failure. Without a body they go to
			// handleRestClientError.
			getListener().onMemberAuthenticationForEngagementFailed();
		} else if (httpStatus == HttpStatus.SC_NOT_FOUND && result != null) {
			getListener().onMemberAuthenticationForEngagementFailed();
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
		// The request authenticates with the anonymous credentials from resources, not with the
		// member's account key.
		String anonUsername = res.getString(R.string.online_care_anon_user);
		String anonPassword = res.getString(R.string.online_care_anon_password);

		MemberAppData memAppData = MemberAppData.getInstance();

		// The arguments bundle itself is modified. Device name and token are added next to
		// engagementId, and repeat calls overwrite the same keys.
		Bundle params = getArguments();
		params.putString(DEVICE_NAME, Utils.getDeviceName());
		params.putString(DEVICE_TOKEN, memAppData.getDeviceToken());

		requestData(Utils.getOnlineCareBaseUrl(getActivity()), AUTH_MEMBER_ENGAGEMENT_PATH,
			2, anonUsername, anonPassword, params);
	}
}
