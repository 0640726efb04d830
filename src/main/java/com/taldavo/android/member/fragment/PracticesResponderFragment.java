/*
 * Loads the member's practices from the online-care service when an account key is stored. It
 * records in MemberAppData whether there is more than one practice. It then passes the parsed
 * Practices, with the reply's notifyLinkDependent flag, to the host activity. Error statuses go to
 * the inherited handleRestClientError.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.practices.Practices;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class PracticesResponderFragment extends RestClientResponderFragment {

	private static final String PRACTICES_PATH = "/restws/mem/entities/member/practices";
	private static final String NOTIFY_LINK_DEPENDENT = "notifyLinkDependent";

	public static PracticesResponderFragment newInstance() {
		PracticesResponderFragment fragment = new PracticesResponderFragment();
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Verify that the host activity implements the callback interface
		OnPracticesUpdatedListener listener = getListener();
	}

	public OnPracticesUpdatedListener getListener() {
		return (OnPracticesUpdatedListener) getActivity();
	}

	/**
	 * Returns true only for a 200 status; null or any other code gives false.
	 */
	@Override
	public boolean cacheResult(final Integer statusCode) {
		return statusCode != null && statusCode.equals(200);
	}

	@Override
	public void handleRestClientResult(int statusCode, String responseString) {
		if (statusCode == 200 && responseString != null) {
			Gson gson = new Gson();
			Practices practices = gson.fromJson(responseString, Practices.class);
			// Example: two practices store true, one or none store false. This is set before the
			// JSON flag is read, so it happens even when no callback follows.
			MemberAppData.getInstance().setHasMultiplePractices(
					practices.getPractices().length > 1);
			try {
				// The listener is called only when notifyLinkDependent is present. A JSONException
				// is logged and no callback fires.
				final JSONObject json = new JSONObject(responseString);
				if (json.has(NOTIFY_LINK_DEPENDENT)) {
					final boolean notifyLinkDependent = json.getBoolean(NOTIFY_LINK_DEPENDENT);
					getListener().onPracticesUpdated(practices, notifyLinkDependent);
				}
			} catch (JSONException jex) { // not likely
				LogUtil.d("Test", "failed to get dependent for json : " + responseString);
			}
		} else {
			handleRestClientError(statusCode, responseString);
		}
	}

	@Override
	public void sendRequest() {
		// The parameter bundle stays empty; the request goes out only when an account key is
		// stored.
		Bundle params = new Bundle();
		MemberAppData appData = MemberAppData.getInstance();
		final String accountKey = appData.getAccountKey();
		final String deviceId = appData.getDeviceToken();
		if (accountKey != null) {
			requestData(Utils.getOnlineCareBaseUrl(getActivity()),
					PRACTICES_PATH, 1, accountKey,
					deviceId, params);
		}
	}

	public interface OnPracticesUpdatedListener {
		void onPracticesUpdated(Practices practices, boolean notifyLinkDependent);
	}
}
