/*
 * Pairs the device with a member account. sendRequest sends the stored device id and the PIN given
 * to newInstance to the paired-accounts path on the umbrella REST URL. handleRestClientResult then
 * maps the status code to exactly one listener callback. On 200 the first paired account's key
 * becomes the app-wide account key, which the other responder fragments need before they send
 * anything. A 404 also removes the stored device id from the application before the host is told.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.application.MyApplication;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.pairedAccounts.PairedAccount;
import com.taldavo.android.member.entities.pairedAccounts.PairedAccounts;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

public class PairAccountsResponderFragment extends
		RestClientResponderFragment {

	private static final String PIN = "pin";
	private static final String PAIRED_ACCOUNTS_PATH = "/entities/pairedAccounts";

	/**
	 * The PIN is kept in the fragment arguments so that sendRequest can read it later.
	 */
	public static PairAccountsResponderFragment newInstance(String pin) {
		PairAccountsResponderFragment fragment = new PairAccountsResponderFragment();
		Bundle args = new Bundle();
		args.putString(PIN, pin);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Verify that the host activity implements the callback interface
		OnPairedAccountsUpdatedListener listener = getListener();
	}

	public OnPairedAccountsUpdatedListener getListener() {
		return (OnPairedAccountsUpdatedListener) getActivity();
	}

	@Override
	public void handleRestClientResult(int statusCode, String responseString) {
		// A 200 status with a null body skips every specific branch and ends in
		// onServerError(200).
		if (statusCode == 200 && responseString != null) {
			Gson gson = new Gson();
			MemberAppData appData = MemberAppData.getInstance();
			PairedAccounts pairedAccounts =
					gson.fromJson(responseString, PairedAccounts.class);

			// Only the first paired account is used
			String accountKey = null;
			PairedAccount[] pairedAccountArray = pairedAccounts
					.getPairedAccounts();
			// With an empty array the key stays null, and setAccountKey(null) replaces any key
			// stored earlier. Requests that check for an account key then send nothing.
			if (pairedAccountArray.length > 0) {
				accountKey = pairedAccountArray[0].getAccountKey();
			}
			appData.setAccountKey(accountKey);

			LogUtil.i(getTag(), "Device is now paired with account");
			getListener().onPairedAccountsUpdated(pairedAccounts);
		} else if (statusCode == 401) {
			// Invalid PIN entered (or some other issue with authentication)
			LogUtil.w(getTag(), "Attempted to pair account, but PIN was invalid.");
			getListener().onInvalidPin();
		} else if (statusCode == 404) {
			// The device id is not found on the server, so the stored device id is removed
			LogUtil.w(getTag(), "Could not find account to pair; member's data is being reset.");
			// The application is cast to MyApplication to reach removeDeviceId, so the stored id
			// is gone before onInvalidDevice runs.
			MyApplication app = (MyApplication) getActivity().getApplication();
			app.removeDeviceId();
			getListener().onInvalidDevice();
		} else if (statusCode == 400) {
			LogUtil.w(getTag(), "Attempted to pair account, but received a bad request - possibly an incompatible version.");
			getListener().onVersionIncompatible();
		} else {
			// Any status not handled above, for example 500, is passed unchanged to onServerError.
			getListener().onServerError(statusCode);
		}
	}

	@Override
	public void sendRequest() {
		final String pin = getArguments().getString(PIN);
		MemberAppData appData = MemberAppData.getInstance();
		String umbrellaUrl = com.taldavo.android.member.util.Utils.getUmbrellaRestWSUrl(getActivity());
		requestData(umbrellaUrl,
				PAIRED_ACCOUNTS_PATH, 1,
				appData.getDeviceId(), pin, null);

	}

	public interface OnPairedAccountsUpdatedListener {

        void onPairedAccountsUpdated(PairedAccounts pairedAccounts);

        void onInvalidPin();

        void onInvalidDevice();

        void onVersionIncompatible();

        void onServerError(int statusCode);
    }


}
