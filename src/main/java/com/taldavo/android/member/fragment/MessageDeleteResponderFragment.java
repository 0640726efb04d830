/*
 * Deletes one secure message on the server and tells the host activity when the delete succeeds.
 * newInstance stores the message's encrypted id, persistent id and mailbox type in the fragment
 * arguments. sendRequest builds the request path from the encrypted id and passes the mailbox type
 * as a parameter. On a 200 result, handleRestClientResult reports the persistent id to the
 * activity as DELETED.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.activity.messages.OnMessageStatusChangedListener;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.secureMessages.SecureMessage;
import com.taldavo.android.member.util.MessageConstants;
import com.taldavo.android.member.util.Utils;

import java.net.HttpURLConnection;

public class MessageDeleteResponderFragment extends RestClientResponderFragment {

	private static final String SECURE_MESSAGE_PATH = "/restws/mem/entities/secureMessage/";
	private static final String MESSAGE_TYPE = "messageType";
	private static final String ENCRYPTED_ID = "encryptedId";
	private static final String PERSISTENT_ID = "persistentId";

	public static MessageDeleteResponderFragment newInstance(final SecureMessage secureMessage, final MessageConstants.MailboxType mailboxType) {

		final MessageDeleteResponderFragment retval = new MessageDeleteResponderFragment();

		final Bundle args = new Bundle();
		// Both ids are kept because they are used in different places: the encrypted id addresses
		// the message in the request path, while the persistent id is the one handed back to the
		// activity.
		args.putString(ENCRYPTED_ID, secureMessage.getId().getEncryptedId());
		args.putString(PERSISTENT_ID, secureMessage.getId().getPersistentId());
		args.putString(MESSAGE_TYPE, mailboxType.toString());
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
	public void handleRestClientResult(final int resultCode, final String content) {
		// Content is not checked here, so any 200 counts as a successful delete even with an empty
		// body; every other code goes to the base class's handleRestClientError.
		if (resultCode == HttpURLConnection.HTTP_OK) {
			final String persistentId = this.getArguments().getString(PERSISTENT_ID);
			getListener().onMessageStatusChanged(persistentId, OnMessageStatusChangedListener.MessageStatusChange.DELETED, true);
		} else {
			handleRestClientError(resultCode, content);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void sendRequest() {

		final Bundle args = this.getArguments();
		final String encryptedId = args.getString(ENCRYPTED_ID);
		final String content = args.getString(MESSAGE_TYPE);

		final MemberAppData mData = MemberAppData.getInstance();
		final String user = mData.getAccountKey();

		// if we have saved login credentials
		if (user != null) {
			final String password = mData.getDeviceToken();
			String baseUrl = Utils.getOnlineCareBaseUrl(getActivity());
			// For example, encrypted id abc gives the path /restws/mem/entities/secureMessage/abc.
			final String requestPath = SECURE_MESSAGE_PATH + encryptedId;
			final Bundle params = new Bundle();
			params.putString(MESSAGE_TYPE, content);
			this.requestData(baseUrl , requestPath, 4, user, password, params);
		}
	}

}
