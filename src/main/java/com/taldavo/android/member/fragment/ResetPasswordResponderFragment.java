/*
 * Requests a password reset for an account identified by email, last name and date of birth, plus
 * health plan subscription details when present. newInstance stores a NewAccount in the arguments.
 * sendRequest copies its fields into the post data and sends them with the anonymous user and
 * password from string resources. handleRestClientResult gives the host activity, which must
 * implement ResetPasswordListener, the link time-to-live on a 200 or an error signal on a 404 with
 * a body.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.enrollment.NewAccount;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordResponderFragment extends RestClientResponderFragment {

	private static final String LOG_TAG = ResetPasswordResponderFragment.class.getName();

	private static final String HEALTH_PLAN_ID = "healthPlanId";
	private static final String SUBSCRIBER_ID = "subscriberId";
	private static final String EMAIL = "email";
	private static final String RESET_PASSWORD_PATH = "/restws/anon/entities/auth/resetPassword";
	private static final String NEW_ACCOUNT = "newAccount";
	private static final String LAST_NAME = "lastName";
	private static final String DOB = "dob";

	public interface ResetPasswordListener {
		/**
		 * timeToLive is null when the 200 body has no linkTimeToLive field or cannot be parsed as
		 * a JSON object.
		 */
		public void onResetPassword(String timeToLive);
		public void onResetPasswordError();
	}

	public static ResetPasswordResponderFragment newInstance(NewAccount account) {
		ResetPasswordResponderFragment instance = new ResetPasswordResponderFragment();
		final Bundle args = new Bundle();
		args.putParcelable(NEW_ACCOUNT, account);
		instance.setArguments(args);

		return instance;
	}

	public ResetPasswordListener getListener() {
		return (ResetPasswordListener) getActivity();
	}

	@Override
	public void handleRestClientResult(int requestCode, String result) {

		if (requestCode == 200) {
			String linkTimeToLive = null;
			try {
				JSONObject json = new JSONObject(result);
				linkTimeToLive = json.getString("linkTimeToLive");
			} catch (JSONException e) {
				// The failure is only logged. The listener below is still called, with a null
				// time-to-live.
				LogUtil.d(LOG_TAG, "unable to parse json response: " + result);
			}
			getListener().onResetPassword(linkTimeToLive);
		} else if (requestCode == 404 && result != null) {
			getListener().onResetPasswordError();
		} else {
			handleRestClientError(requestCode, result);
		}
	}

	@Override
	public void sendRequest() {
		final String login = getString(R.string.online_care_anon_user);
		final String pass = getString(R.string.online_care_anon_password);

		final Bundle fragmentArgs = getArguments();
		// The account given to newInstance needs a non-null subscription, because getSubscription
		// is dereferenced below without a check.
		NewAccount account = fragmentArgs.getParcelable(NEW_ACCOUNT);

		final Bundle requestBundle = new Bundle();
		requestBundle.putString(EMAIL, account.getEmail());
		requestBundle.putString(LAST_NAME, account.getLastName());
		requestBundle.putString(DOB, account.getDob());

		// healthPlanId and subscriberId are sent only when both the subscriber id and health plan are present
		if ((account.getSubscription().getSubscriberId() != null) && (account.getSubscription().getHealthPlan() != null)) {
			requestBundle.putString(HEALTH_PLAN_ID,
					account.getSubscription().getHealthPlan().getId().getEncryptedId());
			requestBundle.putString(SUBSCRIBER_ID, account.getSubscription().getSubscriberId());
		}

		requestData(Utils.getOnlineCareBaseUrl(getActivity()), RESET_PASSWORD_PATH, 3, login, pass, requestBundle);
	}
}
