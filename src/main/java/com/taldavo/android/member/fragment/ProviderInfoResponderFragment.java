/*
 * Loads the info entity for one provider. newInstance stores the provider, the availability flag,
 * the appointment date and a progress-dialog flag in the arguments. onCreate copies the dialog
 * flag into a field that showProgressDialog returns. sendRequest builds the provider's info path
 * and adds availability parameters only when they were asked for. A 200 reply is parsed into
 * ProviderInfo for the host activity; other replies go to handleRestClientError.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.util.Calendar;

public class ProviderInfoResponderFragment extends
		RestClientResponderFragment {

	private static final String AVAILABILITY = "includeAppointmentAvailability";
	private static final String APPOINTMENT_DATE = "appointmentDate";
	private static final String PROVIDER = "provider";
	private static final String MEM_PROVIDER_PATH = "/restws/mem/entities/provider/";
	private static final String INFO_PATH = "/info";
	/**
	 * Copied from the arguments in onCreate; it is false before that runs.
	 */
	private boolean showProgressDialog;
	private static final String SHOW_PROGRESS_DIALOG = "showProgressDialog";
	private static final String USER_CURRENT_TIME = "currentTime";
	private static final String USER_TIME_ZONE = "timeZone";

	public static ProviderInfoResponderFragment newInstance(
			Provider provider, boolean includeAppointmentAvailability,
			final String appointmentDate, boolean showProgressDialog) {

		ProviderInfoResponderFragment fragment = new ProviderInfoResponderFragment();
		Bundle args = new Bundle();
		args.putParcelable(PROVIDER, provider);
		args.putBoolean(AVAILABILITY, includeAppointmentAvailability);
		args.putString(APPOINTMENT_DATE, appointmentDate);
		args.putBoolean(SHOW_PROGRESS_DIALOG, showProgressDialog);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showProgressDialog = getArguments().getBoolean(SHOW_PROGRESS_DIALOG);
	}

	@Override
	public boolean showProgressDialog() {
		return showProgressDialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Verify that the host activity implements the callback interface
		OnProviderInfoUpdatedListener listener = getListener();
	}

	public OnProviderInfoUpdatedListener getListener() {
		return (OnProviderInfoUpdatedListener) getActivity();
	}

	@Override
	public void handleRestClientResult(int statusCode, String responseString) {
		// A 200 status with a null body is handled as an error.
		if (statusCode == 200 && responseString != null) {
			Gson gson = new Gson();
			ProviderInfo providerInfo = gson.fromJson(responseString, ProviderInfo.class);
			getListener().onProviderInfoUpdated(providerInfo);
		} else {
			handleRestClientError(statusCode, responseString);
		}
	}

	@Override
	public void sendRequest() {
		Bundle args = getArguments();
		Provider provider = (Provider) args.getParcelable(PROVIDER);
		// No request is sent for a null provider or for one whose encrypted id equals the
		// home_loadMore string resource; the listener is then never called.
		String id = getResources().getString(R.string.home_loadMore);
		if (provider != null && !provider.getId().getEncryptedId().equals(id)) {
			MemberAppData appData = MemberAppData.getInstance();
			String providerId = provider.getId().getEncryptedId();
			final String accountKey = appData.getAccountKey();
			if (accountKey != null) {
				// Example: provider id "abc" yields "/restws/mem/entities/provider/abc/info".
				String relativePath = MEM_PROVIDER_PATH + providerId + INFO_PATH;
				String limit = accountKey;
				String offSet = appData.getDeviceToken();
				Bundle params = null;
				// When availability is false, params stays null and only the path, account key and
				// device token are passed. Otherwise the stored appointment date is sent as it is,
				// even when null, along with the current time and zone ID.
				if (args.getBoolean(AVAILABILITY)) {
					params = new Bundle();
					params.putBoolean(AVAILABILITY, args.getBoolean(AVAILABILITY));
					params.putString(APPOINTMENT_DATE,
							args.getString(APPOINTMENT_DATE));
					params.putString(USER_CURRENT_TIME,
							Utils.formatISODateTime(Calendar.getInstance().getTime(),
									Utils.getMemberTimeZone(getContext())));
					params.putString(USER_TIME_ZONE, Utils.getMemberTimeZone(getContext()).getID());
				}
				requestData(Utils.getOnlineCareBaseUrl(getActivity()),
						relativePath, 1, limit,
						offSet, params);
			}
		}
	}

	public interface OnProviderInfoUpdatedListener {
		void onProviderInfoUpdated(ProviderInfo providerInfo);
	}
	

}
