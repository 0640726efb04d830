package com.taldavo.android.member.fragment;

import android.location.Address;
import android.os.Bundle;

import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.member.EligibilityRequest;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.tracking.EventTrackerCollection;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Add a dependent.
 */
public class AddDependentResponderFragment extends RestClientResponderFragment {

	public static final String ADD_DEPENDENT_RESPONDER_TAG = "AddDependentResponderFragment";

	private static final String DEPENDENT = "dependent";
	private static final String REQUEST_ID = "eligibilityRequestId";
	private static final String PERFORM_DEPENDENT_LOOKUP = "performLookup";
	private static final String IGNORE_ELIGIBILITY = "ignoreEligibility";
	private static final String EMAILADDRESS = "guardianEmailAddress";

	private static final String ADD_DEPENDENT_PATH = "/restws/mem/entities/dependents";
	private static final String REQUEST_DEPENDENT_ACCESS_PATH = "/restws/mem/entities/accessRequest";

	/**
	 * Each response produces at most one callback. A 200 without matchFound produces none.
	 */
	public interface OnAddDependentListener {

		void onAddDependentAdded(Dependent newDependent, RestClientErrorReason reason);
		  void onAddDependentError(Dependent newDependent, RestClientError error);
		void onPartialMatchFoundForDependent(Dependent newDependent, EligibilityRequest request, boolean eligibilityMatchFound);
		void onPerformEligibilityCheck(Dependent newDependent, EligibilityRequest request);
	}

	protected static final String LOG_TAG = AddDependentResponderFragment.class.getName();

    /**
	 * Returns a new instance of the add dependent service responder.
	 * 
	 * @param dependent
	 *            Dependent to associate with the member
	 */
	public static AddDependentResponderFragment newInstance(Dependent dependent) {
		AddDependentResponderFragment responder = new AddDependentResponderFragment();

		Bundle args = new Bundle();
		args.putParcelable(DEPENDENT, dependent);
		responder.setArguments(args);

		return responder;
	}

	/**
	 * Returns a new instance of the add dependent service responder.
	 * 
	 * @param dependent
	 *            Dependent to associate with the member
	 * @param eligReqId
	 *            Eligibility request ID
	 */
	public static AddDependentResponderFragment newInstance(Dependent dependent, String eligReqId) {
		AddDependentResponderFragment responder = new AddDependentResponderFragment();
		
		Bundle args = new Bundle();
		args.putParcelable(DEPENDENT, dependent);
		args.putString(REQUEST_ID, eligReqId);
		responder.setArguments(args);
		
		return responder;
	}
	
	/**
	 * Returns a new instance of the add dependent service responder.
	 * 
	 * @param dependent
	 *            Dependent to associate with the member
	 * @param ignoreEligibility
	 *            Whether to ignore the eligibility check
	 * @param performLookup
	 *            Whether to perform a lookup before eligibility check
	 */
    public static AddDependentResponderFragment newInstance(Dependent dependent, boolean ignoreEligibility,
            boolean performLookup) {
		AddDependentResponderFragment responder = new AddDependentResponderFragment();
		
		Bundle args = new Bundle();
		args.putParcelable(DEPENDENT, dependent);
		args.putBoolean(IGNORE_ELIGIBILITY, ignoreEligibility);
		args.putBoolean(PERFORM_DEPENDENT_LOOKUP, performLookup);
		responder.setArguments(args);
		
		return responder;
	}
	
	/**
	 * Returns a new instance of the add dependent by email service responder.
	 * 
	 * @param emailAddress
	 *            Dependent's guardian email address validating access to the account
	 */
	public static AddDependentResponderFragment newInstance(String emailAddress) {
		AddDependentResponderFragment responder = new AddDependentResponderFragment();

		Bundle args = new Bundle();
		args.putString(EMAILADDRESS, emailAddress);
		responder.setArguments(args);

		return responder;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Called only to fail early with ClassCastException if the activity does not implement the
		// listener.
		getListener();
	}

	public OnAddDependentListener getListener() {
		return (OnAddDependentListener) getActivity();  // throw an exception if listener is not registered
	}

	@Override
	public void handleRestClientResult(int statusCode, String jsonResponse) {
		Bundle args = getArguments();
		Dependent newDependent = (Dependent) args.getParcelable(DEPENDENT);

		// 201 means the dependent was created. Its encrypted and persistent ids are taken from the
		// response.
		if (statusCode == HttpURLConnection.HTTP_CREATED) {
			RestClientErrorReason eligibilityError = null;
			// Parse server response to get any returned identifiers
			try {
				JSONObject data = new JSONObject(jsonResponse);
				if (data.has("eligibilityError")) {
					// A name not in RestClientErrorReason is logged and left out.
					try {
						eligibilityError = RestClientErrorReason.valueOf(data.getString("eligibilityError"));
					} catch (IllegalArgumentException e) {
						LogUtil.d(LOG_TAG, "unknown eligibilityError in json : " + jsonResponse);
					}
				}
				
				// dependent object in the response includes encrypted id and persistent id
				JSONObject jsDependent = data.getJSONObject("dependent");
				String encryptedIdStr = jsDependent.getString("encryptedId");
				String persistenIdStr = jsDependent.getString("persistentId");
				
				Identity id = new Identity();
				id.setEncryptedId(encryptedIdStr);
				id.setPersistentId(persistenIdStr);
				
				// newDependent is null when the request was built by the email-only newInstance.
				if (newDependent != null) {
				    newDependent.setId(id);
				}
				
			} catch (JSONException e) {
				// On a parse failure the dependent keeps no id, but it is still tracked and
				// reported as added.
				LogUtil.d(LOG_TAG, "failed to get dependent for json : " + jsonResponse);
			}
			
			// track the added dependent
			MemberAppData appData = MemberAppData.getInstance();
			EventTrackerCollection trackerColl = appData.getEventTrackerCollection();
			if (newDependent != null) {
				newDependent.setCanEditDependent(true);
			}
			// Child enrollment is tracked for every 201, even when parsing failed.
			trackerColl.trackChildEnrollment();
			
			getListener().onAddDependentAdded(newDependent, eligibilityError);
		} else if (statusCode == HttpURLConnection.HTTP_ACCEPTED) {
			Gson gson = new Gson();
			EligibilityRequest eligibilityCheckRequest = gson.fromJson(jsonResponse, EligibilityRequest.class);
			// Mark this request as being for the dependent
			eligibilityCheckRequest.setForDependent(true);
			getListener().onPerformEligibilityCheck(newDependent, eligibilityCheckRequest);
		} else if (statusCode == HttpURLConnection.HTTP_OK) {
		    // eligibility match found if result contains match found element
			if (jsonResponse != null) {
				try {
					JSONObject data = new JSONObject(jsonResponse);
					// Only a 200 containing matchFound reaches the listener. Other 200 bodies, and
					// null bodies, are dropped without a callback.
					if (data.has("matchFound")) {
						Gson gson = new Gson();
						EligibilityRequest eligibilityCheckRequest = gson.fromJson(jsonResponse, EligibilityRequest.class);
						// Mark this request as being for the dependent
						eligibilityCheckRequest.setForDependent(true);
						getListener().onPartialMatchFoundForDependent(newDependent, eligibilityCheckRequest,
								data.getBoolean("matchFound"));
					}
				} catch (JSONException e) {
					LogUtil.d(LOG_TAG, "failed to get match found status for json : " + jsonResponse);
				}
			}
		} 
		else if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST && jsonResponse != null) {
			// Pass the error details returned by the server to the listener
			Gson gson = new Gson();
			// A 400 with a body carries a structured error. A 400 without a body falls through to
			// the generic handler.
			RestClientError error = gson.fromJson(jsonResponse, RestClientError.class);
			getListener().onAddDependentError(newDependent, error);			
		}
		else {
			handleRestClientError(statusCode, jsonResponse);
		}
	}

	@Override
	public void sendRequest() {
		MemberAppData memberAppData = MemberAppData.getInstance();
		InstallationConfiguration instCfg = memberAppData.getInstallationConfiguration();

		String baseUrl = Utils.getOnlineCareBaseUrl(getActivity());
		
		String accountKey = memberAppData.getAccountKey();

		// Without an account key, nothing is sent and no callback follows.
		if (accountKey==null) {
			return;
		}
		String user = accountKey;
		String pass = memberAppData.getDeviceToken();
		
		String reqDependentPath=ADD_DEPENDENT_PATH;
		// This is null for the email variant and is used only in the enrolment branch.
		Dependent newDependent = (Dependent) getArguments().getParcelable(DEPENDENT);
		
		Bundle params = new Bundle();
		//determine if adding an existing dependent by email, or enrolling another dependent
		if (getArguments().containsKey(EMAILADDRESS)) {
			params.putString("emailAddress", getArguments().getString(EMAILADDRESS));
			// The email variant posts to /restws/mem/entities/dependents/accessRequest with only
			// the email address.
			reqDependentPath = ADD_DEPENDENT_PATH + "/accessRequest";
		} else {
			params.putString("firstName", newDependent.getFirstName());
			params.putString("middleInitial", newDependent.getMiddleInitial());
			params.putString("lastName", newDependent.getLastName());
			params.putString("dob", newDependent.getDob());
			params.putString("gender", newDependent.getGender());
			
			params.putString("subscriberId", newDependent.getSubscription().getSubscriberId());
			// Sent as an empty string when the subscription has no health plan.
			params.putString("healthPlanId", 
			        newDependent.getSubscription().getHealthPlan() != null 
			        ? newDependent.getSubscription().getHealthPlan().getId().getEncryptedId() : "");
			params.putString("subscriberSuffix", newDependent.getSubscription().getSuffix());
			// The relationship code is sent only if the installation configuration accepts it,
			// otherwise as an empty string. For example, a valid code 2 is sent as "2".
			params.putString(
			        "relToPrimSubscriber",
			        instCfg.isValidRelationshipCode(newDependent.getSubscription().getSubscriberRelationship()) ? Integer
                            .toString(newDependent.getSubscription().getSubscriberRelationship()) : "");
			params.putString(
					"primSubscriberFirstName",
					newDependent.getSubscription().getSubscriberFirstName());
			params.putString(
					"primSubscriberLastName",
					newDependent.getSubscription().getSubscriberLastName());
			String dateOfBirth = newDependent.getSubscription().getSubscriberDateOfBirth();
			params.putString("primSubscriberDob", dateOfBirth);
			params.putString("accountKey", accountKey);

			// Add eligibility request ID if present
			if (getArguments().containsKey(REQUEST_ID)) {
			    params.putString("eligibilityRequestId",getArguments().getString(REQUEST_ID));
			}
			// Add whether to ignore eligibility if present
			if (getArguments().containsKey(IGNORE_ELIGIBILITY) ) {
			    params.putBoolean("ignoreEligibility", getArguments().getBoolean(IGNORE_ELIGIBILITY));
			}
			
			// get the current geo location
			Address address = memberAppData.getGeoLocationAddress();
			
			// Location fields are sent only when the address's admin area maps to an abbreviation
			// in Utils.getStates. Otherwise all of them are omitted.
			Map<String, String> stateAbbrsMap = Utils.getStates();
			if (address != null) {
				String addrStateAbbr = stateAbbrsMap.get(address.getAdminArea());
				if (addrStateAbbr != null) {
					// getMaxAddressLineIndex returns -1 when the address has no lines.
					if (address.getMaxAddressLineIndex() >= 0) {
						params.putString("locationAddress1", address.getAddressLine(0));
						if (address.getMaxAddressLineIndex() > 2) {
							params.putString("locationAddress2", address.getAddressLine(1));
						}
					}
					params.putString("locationCity", address.getLocality());
					params.putString("locationAddressState", addrStateAbbr);
					params.putString("locationZipCode", address.getPostalCode());
				}
			}
			
			// Add whether to perform a lookup before eligibility check if present
			if (getArguments().containsKey(PERFORM_DEPENDENT_LOOKUP) ) {
			    // The constant itself is the parameter name, so the key is performLookup.
			    params.putBoolean(PERFORM_DEPENDENT_LOOKUP, getArguments().getBoolean(PERFORM_DEPENDENT_LOOKUP));
			}
		}

		// issue the request
		requestData(baseUrl, reqDependentPath,
                2, user, pass, params);
	}
}
