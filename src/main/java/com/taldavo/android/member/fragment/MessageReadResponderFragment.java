/*
 * Marks one secure message as read on the server, without a progress dialog, and tells the host
 * activity when this succeeds. newInstance keeps the encrypted id for the request path and the
 * persistent id for the callback. sendRequest calls the message path with no extra parameters. A
 * 200 result is reported to OnMessageStatusChangedListener as READ.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.activity.messages.OnMessageStatusChangedListener;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.secureMessages.SecureMessage;
import com.taldavo.android.member.util.Utils;

import java.net.HttpURLConnection;

public class MessageReadResponderFragment extends RestClientResponderFragment {

	private static final String SECURE_MESSAGE_PATH = "/restws/mem/entities/secureMessage/";
	private static final String ENCRYPTED_ID = "encryptedId";
	private static final String PERSISTENT_ID = "persistentId";

	public static MessageReadResponderFragment newInstance(final SecureMessage secureMessage) {

		final MessageReadResponderFragment retval = new MessageReadResponderFragment();

		final Bundle args = new Bundle();
		args.putString(ENCRYPTED_ID, secureMessage.getId().getEncryptedId());
		args.putString(PERSISTENT_ID, secureMessage.getId().getPersistentId());
		retval.setArguments(args);

		return retval;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// trigger the cast exception early, if activity cannot handle the protocol.
		getListener();
	}

	/**
	 * Throws ClassCastException if the activity does not implement OnMessageStatusChangedListener;
	 * onActivityCreated calls it early so the mismatch shows when the activity is created.
	 */
	public OnMessageStatusChangedListener getListener() {
		return (OnMessageStatusChangedListener) this.getActivity();
	}
	
	@Override
	public boolean showProgressDialog() {
		//don't show progress dialog if just marking as read
		//shouldn't be slow
		return false;
	}

	@Override
	public void handleRestClientResult(final int resultCode, final String content) {
		// Only a 200 produces a callback; any other code is neither reported to the activity nor
		// passed to handleRestClientError.
		if (resultCode == HttpURLConnection.HTTP_OK) {
			final String persistentId = this.getArguments().getString(PERSISTENT_ID);
			getListener().onMessageStatusChanged(persistentId, OnMessageStatusChangedListener.MessageStatusChange.READ, true);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void sendRequest() {

		final Bundle args = this.getArguments();
		final String encryptedId = args.getString(ENCRYPTED_ID);

		final MemberAppData mData = MemberAppData.getInstance();
		// Without a stored account key, no request goes out and the activity never hears back.
		final String user = mData.getAccountKey();

		// if we have saved login credentials
		if (user != null) {
			final String password = mData.getDeviceToken();
			String baseUrl = Utils.getOnlineCareBaseUrl(getActivity());
			final String requestPath = SECURE_MESSAGE_PATH + encryptedId;
			this.requestData(baseUrl , requestPath, 3, user, password, null);
		}
	}

}
