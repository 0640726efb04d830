/*
 * Loads the full detail of one secure message from the server and passes it to the host activity.
 * newInstance records the message's encrypted id and mailbox type as fragment arguments.
 * sendRequest reads them back to address the message path and to add the mailbox type parameter.
 * handleRestClientResult parses a 200 JSON body into a SecureMessage for
 * OnMessageDetailUpdatedListener. The two getters expose the same arguments, so callers can tell
 * which message a given instance is for.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.secureMessages.SecureMessage;
import com.taldavo.android.member.util.MessageConstants;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.net.HttpURLConnection;

public class MessageDetailResponderFragment extends RestClientResponderFragment {

	private static final String SECURE_MESSAGE_PATH = "/restws/mem/entities/secureMessage/";
	private static final String MESSAGE_TYPE = "messageType";
	private static final String ENCRYPTED_ID = "encryptedId";

	public interface OnMessageDetailUpdatedListener {

		public void onMessageDetailUpdated(SecureMessage secureMessage);
	}

	public static MessageDetailResponderFragment newInstance(final Identity messageId, final MessageConstants.MailboxType mailboxType) {

		final MessageDetailResponderFragment retval = new MessageDetailResponderFragment();

		final Bundle args = new Bundle();
		args.putString(ENCRYPTED_ID, messageId.getEncryptedId());
		args.putString(MESSAGE_TYPE, mailboxType.toString());
		retval.setArguments(args);

		return retval;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// trigger the cast exception early, if activity cannot handle the
		// protocol.
		getListener();
	}

	/**
	 * Throws ClassCastException if the activity does not implement OnMessageDetailUpdatedListener;
	 * onActivityCreated calls it early so the mismatch surfaces when the activity is created.
	 */
	public OnMessageDetailUpdatedListener getListener() {
		return (OnMessageDetailUpdatedListener) this.getActivity();
	}

	@Override
	public void handleRestClientResult(final int resultCode, final String content) {
		// A 200 with null content counts as a failure and goes to handleRestClientError along with
		// every non-200 code; malformed JSON makes Gson throw before either callback is reached.
		if (resultCode == HttpURLConnection.HTTP_OK && content != null) {

			final Gson gson = new Gson();
			final SecureMessage secureMessage = gson.fromJson(content, SecureMessage.class);
			getListener().onMessageDetailUpdated(secureMessage);
		} else {
			handleRestClientError(resultCode, content);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void sendRequest() {

		// Reads back the values newInstance stored; beyond these arguments, the request needs only
		// the stored credentials.
		final Bundle args = this.getArguments();
		final String encryptedId = args.getString(ENCRYPTED_ID);
		final String content = args.getString(MESSAGE_TYPE);

		final MemberAppData mData = MemberAppData.getInstance();
		final String user = mData.getAccountKey();

		// if we have saved login credentials
		if (user != null) {
			final String password = mData.getDeviceToken();
			String baseUrl = Utils.getOnlineCareBaseUrl(getActivity());
			final String requestPath = SECURE_MESSAGE_PATH + encryptedId;
			final Bundle params = new Bundle();
			params.putString(MESSAGE_TYPE, content);
			this.requestData(baseUrl , requestPath, 1, user, password, params);
		}
	}

	/**
	 * Returns the same argument sendRequest puts into the request path, so it identifies the
	 * message this instance fetches.
	 */
	public String getEncryptedId() {
		return this.getArguments().getString(ENCRYPTED_ID);
	}

	public String getMessageType() {
		return this.getArguments().getString(MESSAGE_TYPE);
	}

}
