/*
 * Submits an edited dependent's details as request parameters and routes the server's answer to
 * one of three listener callbacks. Three newInstance variants parcel the Dependent, optionally
 * adding an eligibility request id or an ignore-eligibility flag, and sendRequest copies only
 * those optional keys that were set. handleRestClientResult branches on the status code. 200
 * reports the dependent as added with an optional eligibility warning. 202 asks the listener to
 * run an eligibility check. 400 or 304 with a body passes a parsed RestClientError. Anything else
 * goes to handleRestClientError.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.member.EligibilityRequest;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Using the RestCLient framework to asynchronously perform edit dependent.
 * 
 */
public class EditDependentResponderFragment extends
		RestClientResponderFragment {


	protected static final String LOG_TAG = EditDependentResponderFragment.class.getName();

	private static final String EDIT_DEPENDENT_PATH = "/restws/mem/entities/dependents";
	private static final String DEPENDENT = "dependent";
	/**
	 * These key strings serve both as argument keys and as the request parameter names sent to the
	 * server.
	 */
	private static final String REQUEST_ID = "eligibilityRequestId";
	private static final String IGNORE_ELIGIBILITY = "ignoreEligibility";

	public interface OnEditDependentListener {
		public void onEditDependentAdded(Dependent dependent, RestClientErrorReason reason);
		public void onEditDependentError(Dependent dependent, RestClientError restClientError);
		public void onPerformEligibilityCheck(Dependent dependent, EligibilityRequest eligibilityRequest);
	}

	public static EditDependentResponderFragment newInstance(Dependent dep) {
		EditDependentResponderFragment fragment = new EditDependentResponderFragment();
		Bundle args = new Bundle();
		args.putParcelable(DEPENDENT, dep);
		fragment.setArguments(args);
		return fragment;
	}
	/**
	 * This variant carries an eligibility request id, which sendRequest forwards to the server.
	 */
	public static EditDependentResponderFragment newInstance(Dependent dep, String requestId) {
		EditDependentResponderFragment fragment = new EditDependentResponderFragment();
		Bundle args = new Bundle();
		args.putParcelable(DEPENDENT, dep);
		args.putString(REQUEST_ID, requestId);
		fragment.setArguments(args);
		return fragment;
	}
	/**
	 * This variant carries the ignore-eligibility flag, which sendRequest forwards as a boolean
	 * parameter.
	 */
	public static EditDependentResponderFragment newInstance(Dependent dep, boolean ignoreEligibilityAndAdd) {
		EditDependentResponderFragment fragment = new EditDependentResponderFragment();
		Bundle args = new Bundle();
		args.putParcelable(DEPENDENT, dep);
		args.putBoolean(IGNORE_ELIGIBILITY, ignoreEligibilityAndAdd);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The result is discarded. The cast makes a host that does not implement
		// OnEditDependentListener fail when the activity is created.
		getListener();
	}

	public OnEditDependentListener getListener() {
		return (OnEditDependentListener) getActivity();
	}

	@Override
	public void sendRequest() {
		final MemberAppData maData = MemberAppData.getInstance();
		final InstallationConfiguration config = maData.getInstallationConfiguration();
		final String baseUrl = Utils.getOnlineCareBaseUrl(getActivity());

		final String memberUsername = maData.getAccountKey();
		final String memberPassword = maData.getDeviceToken();

		// With no account key, nothing is sent and no listener callback follows.
		if (memberUsername != null) {
			final Bundle params = new Bundle();
			final Dependent dep = (Dependent) getArguments().getParcelable(
					DEPENDENT);
			params.putString("dependentId", dep.getId().getEncryptedId());
			params.putString("firstName", dep.getFirstName());
			params.putString("middleInitial", dep.getMiddleInitial());
			params.putString("lastName", dep.getLastName());
			params.putString("dob", dep.getDob());
			params.putString("gender", dep.getGender());
			params.putString("subscriberId", dep.getSubscription().getSubscriberId());
			// When the subscription has no health plan, an empty string is sent instead of an id.
			params.putString("healthPlanId", (dep.getSubscription().getHealthPlan()!=null?dep.getSubscription().getHealthPlan().getId().getEncryptedId():""));
			params.putString("subscriberSuffix", dep.getSubscription().getSuffix());
			// The relationship code is sent only when the installation configuration accepts it.
			// Otherwise the parameter is an empty string.
			params.putString("relToPrimSubscriber", 
					(config.isValidRelationshipCode(dep.getSubscription().getSubscriberRelationship())) ? Integer.toString(dep.getSubscription().getSubscriberRelationship()) : "");
			params.putString("primSubscriberFirstName", dep.getSubscription().getSubscriberFirstName());
			params.putString("primSubscriberLastName", dep.getSubscription().getSubscriberLastName());
			params.putString("primSubscriberDob", dep.getSubscription().getSubscriberDateOfBirth());
			
			//add eligibility request id for rebuilding registrationData object later if it was passed
			if (getArguments().containsKey(REQUEST_ID))
				params.putString(REQUEST_ID, getArguments().getString(REQUEST_ID));
			
			//add the ignore eligibility flag if it was passed
			if (getArguments().containsKey(IGNORE_ELIGIBILITY))
				params.putBoolean(IGNORE_ELIGIBILITY, getArguments().getBoolean(IGNORE_ELIGIBILITY));

			requestData(baseUrl, EDIT_DEPENDENT_PATH,
					3, memberUsername, memberPassword,
					params);
		}
	}

	@Override
	public void handleRestClientResult(int code, String jsonToParse) {
		final Dependent dependent = (Dependent) getArguments().getParcelable(DEPENDENT);
		// A 200 may carry an "eligibilityError" name. It is mapped to a RestClientErrorReason and
		// passed as a warning, while the add is still reported as successful.
		if (code == 200) {
		    RestClientErrorReason warning = null;
		    try {
	            final JSONObject json = new JSONObject(jsonToParse);
	            if (json.has("eligibilityError")) {
	                warning = RestClientErrorReason.valueOf(json.getString("eligibilityError"));
            }
            
        } catch (JSONException e) {
            // Malformed JSON leaves the warning null, and the add is still reported.
            LogUtil.d(LOG_TAG, "failed to obtain eligibilityError for json : " + jsonToParse);
            // failing to retrieve the error is not a terrible thing. do not
            // throw an exception
        } catch (IllegalArgumentException e) {
            // RestClientErrorReason.valueOf throws IllegalArgumentException for a name it does not
            // know. That case is logged and the warning stays null.
            LogUtil.d(LOG_TAG, "unknown eligibilityError in json : " + jsonToParse);
        }
		    getListener().onEditDependentAdded(dependent, warning);
		}

		else if (code == 202) {
			final Gson gson = new Gson();
			final EligibilityRequest eligibilityRequest = gson.fromJson(
					jsonToParse, EligibilityRequest.class);
			eligibilityRequest.setForDependent(true);
			getListener().onPerformEligibilityCheck(dependent, eligibilityRequest);
		}
		// 400 and 304 carry an error body that is handed to the listener
		else if ((code == 400 || code == 304)
				&& jsonToParse != null) {
			final Gson gson = new Gson();
			final RestClientError restClientError = gson.fromJson(jsonToParse,
					RestClientError.class);
			getListener().onEditDependentError(dependent, restClientError);
		} else {
			handleRestClientError(code, jsonToParse);
		}
	}

}
