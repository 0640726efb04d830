/*
 * Fetches the providers of one practice. The Practice, country, state, and the optional search
 * text, appointment date and scheduling flag are kept in the fragment arguments. sendRequest turns
 * them, along with device and member settings, into request parameters for the practice's
 * providers path. handleRestClientResult parses a 200 reply, attaches the same Practice, and hands
 * the result and search text to the host activity. Nothing is sent without a stored account key.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;
import android.text.TextUtils;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.providers.PracticeProviders;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class PracticeProvidersResponderFragment extends
		RestClientResponderFragment {

	private static final String COUNTRY = "country";
	private static final String STATE = "state";
	private static final String LANGUAGE_SPOKEN = "languageSpoken";
	private static final String SEARCH_TEXT = "searchText";
	private static final String FILTER = "filter";
	private static final String USE_IMAGE_URLS = "useImageURLs";
	private static final String USER_TIME_ZONE = "timeZone";
	private static final String USER_CURRENT_TIME = "currentTime";
	private static final String PRACTICE = "practice";
	private static final String PRACTICE_PROVIDERS_PATH = "/restws/mem/entities/providers/practice/";
	private static final String APPOINTMENT_DATE = "appointmentDate";
	private static final String IN_SCHEDULING_CONTEXT = "inSchedulingContext";
	private static final String NOTIFY_LINK_DEPENDENT = "notifyLinkDependent";

	/**
	 * Short form: no search text and no appointment date are stored, and inSchedulingContext reads
	 * as false in sendRequest.
	 */
	public static PracticeProvidersResponderFragment newInstance(
			Practice practice, String country, String state) {
		PracticeProvidersResponderFragment fragment = new PracticeProvidersResponderFragment();
		Bundle args = new Bundle();
		args.putParcelable(PRACTICE, practice);
		args.putString(COUNTRY, country);
		args.putString(STATE, state);
		fragment.setArguments(args);
		return fragment;
	}

	public static PracticeProvidersResponderFragment newInstance(
			Practice practice, String country, String state,
			String searchText, String appointmentDate, boolean inSchedulingContext) {
		PracticeProvidersResponderFragment fragment = new PracticeProvidersResponderFragment();
		Bundle args = new Bundle();
		args.putParcelable(PRACTICE, practice);
		args.putString(COUNTRY, country);
		args.putString(STATE, state);
		args.putString(SEARCH_TEXT, searchText);
		args.putString(APPOINTMENT_DATE, appointmentDate);
		args.putBoolean(IN_SCHEDULING_CONTEXT, inSchedulingContext);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Verify that the host activity implements the callback interface
		OnPracticeProvidersUpdatedListener listener = getListener();
	}

	public OnPracticeProvidersUpdatedListener getListener() {
		return (OnPracticeProvidersUpdatedListener) getActivity();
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
			Bundle args = getArguments();
			// The Practice is taken from the arguments and set on the parsed result, so the
			// listener receives it together with its providers.
			Practice practice = args.getParcelable(PRACTICE);
			PracticeProviders practiceProviders = gson.fromJson(responseString, PracticeProviders.class);
			practiceProviders.setPractice(practice);
			try {
				// The reply is parsed a second time as a JSONObject to read notifyLinkDependent.
				// The listener is called only when that key is present, so a 200 reply without it
				// reaches no callback.
				final JSONObject json = new JSONObject(responseString);
				if (json.has(NOTIFY_LINK_DEPENDENT)) {
					final boolean notifyLinkDependent = json.getBoolean(NOTIFY_LINK_DEPENDENT);
					getListener().onPracticeProvidersUpdated(practiceProviders,
							args.getString(SEARCH_TEXT), notifyLinkDependent);
				}
			} catch (JSONException jex) { // not likely
				// A JSONException is only logged, and the listener is not called.
				LogUtil.d("Test", "failed to get dependent for json : " + responseString);
			}

		} else {
			handleRestClientError(statusCode, responseString);
		}
	}

	@Override
	public void sendRequest() {
		Bundle args = getArguments();
		String country = args.getString(COUNTRY);
		String state = args.getString(STATE);
		Practice practice = args.getParcelable(PRACTICE);
		// The path ends with the practice's encrypted id, appended directly after the trailing
		// slash of PRACTICE_PROVIDERS_PATH.
		String id = practice.getId().getEncryptedId();
		Bundle params = new Bundle();
		final MemberAppData appData = MemberAppData.getInstance();
		final String accountKey = appData.getAccountKey();
		final String deviceId = appData.getDeviceToken();
		params.putString(COUNTRY, country);
		params.putString(STATE, state);
		// A filter is sent only when this resource flag is true and Utils.checkForFrontCamera
		// reports no front camera; in every other case no filter parameter is added.
		boolean limitVidyoConversationToFrontFacingCamera = getResources().
				getBoolean(R.bool.limitVidyoConversationToFrontFacingCamera);
		if (limitVidyoConversationToFrontFacingCamera) {
			if (!Utils.checkForFrontCamera(getActivity().getPackageManager())) {
				// Video conversations are limited to front-facing cameras and the device
				// has none, so a filter parameter is added to the practice providers request.
				params.putString(FILTER, "3");
			}
		}
		// Language, search text and appointment date are added only when non-empty.
		// inSchedulingContext and useImageURLs are always sent.
		String language = appData.getLanguageKey(true);
		if (!TextUtils.isEmpty(language)) {
			params.putString(LANGUAGE_SPOKEN, language);
		}

		String searchText = args.getString(SEARCH_TEXT);
		if (!TextUtils.isEmpty(searchText)) {
			params.putString(SEARCH_TEXT, searchText);
		}
		final boolean inSchedulingContext = args.getBoolean(IN_SCHEDULING_CONTEXT);
		params.putBoolean(IN_SCHEDULING_CONTEXT, inSchedulingContext);

		params.putBoolean(USE_IMAGE_URLS, true);
		final String appointmentDate = args.getString(APPOINTMENT_DATE);
		if (!TextUtils.isEmpty(appointmentDate)) {
			params.putString(APPOINTMENT_DATE, appointmentDate);
		}
		// The current time is formatted in the member's time zone, and that zone's ID is sent
		// beside it, so the server gets the time and its zone together.
		params.putString(USER_CURRENT_TIME,
				Utils.formatISODateTime(Calendar.getInstance().getTime(),
						Utils.getMemberTimeZone(getContext())));
		params.putString(USER_TIME_ZONE, Utils.getMemberTimeZone(getContext()).getID());
		String relativePath = PRACTICE_PROVIDERS_PATH + id;
		// Without an account key no request is made and the listener is never called.
		if (accountKey != null) {
			requestData(Utils.getOnlineCareBaseUrl(getActivity()), relativePath,
					1, accountKey, deviceId, params);
		}
	}

	public interface OnPracticeProvidersUpdatedListener {
		public void onPracticeProvidersUpdated(PracticeProviders practiceProviders,
											   String searchText,
											   boolean notifyLinkDependent);

	}

}
