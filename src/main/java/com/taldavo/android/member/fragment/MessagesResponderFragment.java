/*
 * Fetches one page of secure messages from a mailbox and passes the parsed list to the host
 * activity. newInstance stores the mailbox type, start index, page size and since value as
 * arguments. sendRequest copies all four unchanged into the request parameters for the
 * batch-messages path. handleRestClientResult parses a 200 JSON body into SecureMessages for
 * OnMessagesUpdatedListener. cacheResult answers the base class's question of which results may be
 * cached.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.secureMessages.SecureMessages;
import com.taldavo.android.member.util.MessageConstants;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.net.HttpURLConnection;

public class MessagesResponderFragment extends RestClientResponderFragment {

	private static final String SECURE_MESSAGES_BATCH_MESSAGES_PATH = "/restws/mem/entities/secureMessages/batchMessages/";
	private static final String MESSAGE_TYPE = "messageType";
	private static final String START_INDEX = "startIndex";
	private static final String MAX_RESULTS = "maxResults";
	private static final String SINCE = "since";

	public interface OnMessagesUpdatedListener {

		public void onMessagesUpdated(SecureMessages secureMessages);
	}

	public static MessagesResponderFragment newInstance(final MessageConstants.MailboxType messageType, final int startIndex,
			final int maxResults, final String since) {

		final MessagesResponderFragment retval = new MessagesResponderFragment();

		final Bundle args = new Bundle();
		args.putString(MESSAGE_TYPE, messageType.toString());
		args.putInt(START_INDEX, startIndex);
		args.putInt(MAX_RESULTS, maxResults);
		// since may be null; it is stored as is and passed the same way into the request
		// parameters.
		args.putString(SINCE, since);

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
	 * Throws ClassCastException if the activity does not implement OnMessagesUpdatedListener;
	 * onActivityCreated calls it early so the mismatch shows at once.
	 */
	public OnMessagesUpdatedListener getListener() {
		return (OnMessagesUpdatedListener) this.getActivity();
	}

	@Override
	public boolean cacheResult(final Integer resultCode){
		// A null code answers false without calling equals; otherwise only 200 answers true, so
		// 304 or 500 give false.
		return resultCode != null && resultCode.equals(HttpURLConnection.HTTP_OK);
	}

	@Override
	public void handleRestClientResult(final int resultCode, final String content) {
		// A 200 with null content, like any non-200 code, goes to handleRestClientError; malformed
		// JSON makes Gson throw instead.
		if (resultCode == HttpURLConnection.HTTP_OK && content != null) {

			final Gson gson = new Gson();
			final SecureMessages secureMessages = gson.fromJson(content, SecureMessages.class);
			getListener().onMessagesUpdated(secureMessages);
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
		final String messageType = args.getString(MESSAGE_TYPE);
		// The values are sent exactly as stored, with no paging arithmetic: startIndex 20 and
		// maxResults 10 go out as 20 and 10.
		final int startIndex = args.getInt(START_INDEX);
		final int maxResults = args.getInt(MAX_RESULTS);
		final String since = args.getString(SINCE);

		final Bundle params = new Bundle();
		params.putString(MESSAGE_TYPE, messageType);
		params.putInt(START_INDEX, startIndex);
		params.putInt(MAX_RESULTS, maxResults);
		params.putString(SINCE, since);

		final MemberAppData mData = MemberAppData.getInstance();
		final String user = mData.getAccountKey();

		// if we have saved login credentials
		if (user != null) {
			final String password = mData.getDeviceToken();
			String baseUrl = Utils.getOnlineCareBaseUrl(getActivity());
			this.requestData(baseUrl , SECURE_MESSAGES_BATCH_MESSAGES_PATH, 1, user, password, params);
		}
	}
}
