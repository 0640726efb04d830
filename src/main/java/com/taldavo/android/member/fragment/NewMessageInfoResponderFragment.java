/*
 * Requests the contacts entity from the online-care base URL with the stored account key and
 * device token. A 200 reply is parsed with Gson into a Contacts object and passed to the host
 * activity through OnContactInfoUpdatedListener. Any other reply goes to the inherited
 * handleRestClientError.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.contacts.Contacts;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

public class NewMessageInfoResponderFragment extends
		RestClientResponderFragment {

	public static NewMessageInfoResponderFragment newInstance() {
		NewMessageInfoResponderFragment fragment = new NewMessageInfoResponderFragment();
		return fragment;
	}

	private static final String CONTACTS_PATH = "/restws/mem/entities/contacts/";

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Verify that the host activity implements the callback interface
		OnContactInfoUpdatedListener listener = getListener();
	}

	/**
	 * Casts the host activity on every call, so a host that does not implement the interface
	 * throws ClassCastException. Calling it from onActivityCreated makes that happen when the
	 * fragment is attached, not when a reply arrives.
	 */
	public OnContactInfoUpdatedListener getListener() {
		return (OnContactInfoUpdatedListener) getActivity();
	}

	@Override
	public void handleRestClientResult(int statusCode, String responseString) {
		// A 200 status with a null body counts as an error, not as an empty result.
		if (statusCode == 200 && responseString != null) {
			Gson gson = new Gson();
			Contacts contactInfo = gson.fromJson(responseString, Contacts.class);
			getListener().onContactInfoUpdated(contactInfo);
		} else {
			handleRestClientError(statusCode, responseString);
		}
	}

	@Override
	public void sendRequest() {
		MemberAppData appData = MemberAppData.getInstance();
		// check if the accountKey is there to avoid access and authentication
		// issues
		String memberId = appData.getAccountKey();
		// Without an account key nothing is sent, so the listener is never called.
		if (memberId != null) {
			String oUrl = com.taldavo.android.member.util.Utils.getOnlineCareBaseUrl(getActivity());
			String relativeUrl = CONTACTS_PATH;
			int requestType = 1;
			String limit = memberId;
			String offSet = appData.getDeviceToken();
			requestData(oUrl, relativeUrl, requestType, limit, offSet, null);
		}
	}

	public interface OnContactInfoUpdatedListener {

		public void onContactInfoUpdated(Contacts contactInfo);
	}

}
