/*
 * Fetches the member's pending updates from the server once, when asked, and passes the parsed
 * result to the host activity. sendRequest sends the stored account key and device token to the
 * update-check path. The base class then delivers the outcome to handleRestClientResult, which
 * reports either the parsed updates or an error through OnMemberUpdatesListener.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.MemberUpdates;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.net.HttpURLConnection;

public class MemberUpdatesResponderFragment extends RestClientResponderFragment {

	private static final String MEMBER_UPDATES_PATH = "/restws/mem/entities/member/checkForUpdates";
	public static final String MEMBER_UPDATES_RESPONDER_TAG = "memberUpdatesResponder";

	public interface OnMemberUpdatesListener {

		public void onMemberUpdates(MemberUpdates memberUpdates);
		public void onMemberUpdatesError();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// trigger the cast exception early, if activity cannot handle the protocol.
		getListener();

	}

	/**
	 * The cast throws ClassCastException when the host activity does not implement
	 * OnMemberUpdatesListener; onActivityCreated calls this once so such an activity fails when
	 * created rather than on the first response.
	 */
	public OnMemberUpdatesListener getListener() {
		return (OnMemberUpdatesListener) this.getActivity();
	}

	@Override
	public void handleRestClientResult(final int resultCode, final String content) {
		if (resultCode == HttpURLConnection.HTTP_OK && content != null) {
			
			final Gson gson = new Gson();
			final MemberUpdates memberUpdates = gson.fromJson(content, MemberUpdates.class);
			getListener().onMemberUpdates(memberUpdates);
		} else {
			
			// Any non-200 code, or a 200 with null content, reaches the activity as
			// onMemberUpdatesError with no details.
			getListener().onMemberUpdatesError();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void sendRequest() {

		final MemberAppData mData = MemberAppData.getInstance();
		// With no stored account key nothing is sent, so neither callback fires.
		final String user = mData.getAccountKey();

		// if we have saved login credentials
		if (user != null) {
			final String password = mData.getDeviceToken();
			String baseUrl = Utils.getOnlineCareBaseUrl(getActivity());
			this.requestData(baseUrl , MEMBER_UPDATES_PATH, 1, user, password, null);
		}
	}
}
