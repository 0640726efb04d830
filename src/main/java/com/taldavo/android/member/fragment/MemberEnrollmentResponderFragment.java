/*
 * Submits a new member enrollment to the anonymous enrollment endpoint and routes the server's
 * reply to one of four callbacks on the hosting activity. The three newInstance variants store a
 * NewAccount parcelable, plus optionally an eligibility request id or an ignore-eligibility flag.
 * sendRequest flattens the account, its subscription, device details, locale and, when usable, the
 * reverse-geocoded location into one parameter bundle sent with the anonymous credentials.
 * handleRestClientResult separates created, conflict, accepted, and bad-request or forbidden
 * replies; on creation it stores the new account key and device token before notifying the
 * listener.
 */
package com.taldavo.android.member.fragment;

import android.location.Address;
import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.application.MyApplication;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.enrollment.EnrolledAccount;
import com.taldavo.android.member.entities.enrollment.NewAccount;
import com.taldavo.android.member.entities.member.EligibilityRequest;
import com.taldavo.android.member.restws.RestClientEnrollmentError;
import com.taldavo.android.member.tracking.EventTrackerCollection;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.Map;

public class MemberEnrollmentResponderFragment extends RestClientResponderFragment {
    
    public static interface OnMemberEnrollmentListener {
        public void onMemberEnrollmentCreated(NewAccount newAccount, EnrolledAccount enrolledAccount);

        public void onMemberEnrollmentAccountMatched(RestClientEnrollmentError rce);

        public void onMemberEnrollmentError(NewAccount newAccount, RestClientEnrollmentError rce);

        public void onMemberEnrollmentPerformEligibilityCheck(NewAccount newAccount,
                EligibilityRequest eligibilityRequest);
    }

    private static final String MEMBER_ENROLLMENT_PATH = "/restws/anon/entities/enrollment";
    
    private static final String NEW_ACCOUNT = "newAccount";
    private static final String REQUEST_ID = "eligibilityRequestId";
    private static final String IGNORE_ELIGIBILITY = "ignoreEligibility";
    
    public static MemberEnrollmentResponderFragment newInstance(NewAccount newAccount) {
        MemberEnrollmentResponderFragment instance = new MemberEnrollmentResponderFragment();

        Bundle args = new Bundle();
        args.putParcelable(NEW_ACCOUNT, newAccount);

        instance.setArguments(args);

        return instance;
    }

    /**
     * The id is stored under REQUEST_ID, and sendRequest adds an "eligibilityRequestId" parameter
     * only when this variant was used.
     */
    public static MemberEnrollmentResponderFragment newInstance(NewAccount newAccount, String eligRequestId) {
        MemberEnrollmentResponderFragment instance = new MemberEnrollmentResponderFragment();

        Bundle args = new Bundle();
        args.putParcelable(NEW_ACCOUNT, newAccount);
        args.putString(REQUEST_ID, eligRequestId);

        instance.setArguments(args);

        return instance;
    }
    
    /**
     * The flag is sent as a boolean "ignoreEligibility" parameter; the other variants omit it
     * entirely rather than sending false.
     */
    public static MemberEnrollmentResponderFragment newInstance(NewAccount newAccount, boolean ignoreEligibility) {
        MemberEnrollmentResponderFragment instance = new MemberEnrollmentResponderFragment();

        Bundle args = new Bundle();
        args.putParcelable(NEW_ACCOUNT, newAccount);
        args.putBoolean(IGNORE_ELIGIBILITY, ignoreEligibility);
        
        instance.setArguments(args);

        return instance;
    }

    /**
     * The cast happens on every call, at result time, because this responder has no
     * onActivityCreated check.
     */
    public OnMemberEnrollmentListener getListener() {
        return (OnMemberEnrollmentListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int status, String content) {
        // Read before branching because the created, eligibility and error callbacks all receive
        // the submitted account.
        NewAccount newAccount = getArguments().getParcelable(NEW_ACCOUNT);

        EnrolledAccount enrolledAccount;
        RestClientEnrollmentError rce;
        EligibilityRequest eligRequest;
        
        Gson gson;
        
        // Status 201 with a body: the new account key goes into MemberAppData, the device token is
        // saved through the application, and enrollment is tracked with the member id, all before
        // the listener is called.
        if (status == HttpURLConnection.HTTP_CREATED && content != null) {
            gson = new Gson();
            MemberAppData memberAppData = MemberAppData.getInstance();
            
            enrolledAccount = gson.fromJson(content, EnrolledAccount.class);

            memberAppData.setAccountKey(enrolledAccount.getAccountKey());
            
            MyApplication app = (MyApplication) getActivity().getApplication();
            app.saveDeviceToken(enrolledAccount.getDeviceToken());
            
            EventTrackerCollection eventTrackers = memberAppData.getEventTrackerCollection();
            eventTrackers.trackMainEnrollment(enrolledAccount.getMemberID());
            
            getListener().onMemberEnrollmentCreated(newAccount, enrolledAccount);
        }
        else if (status == HttpURLConnection.HTTP_CONFLICT && content != null) {
            gson = new Gson();
            rce = gson.fromJson(content, RestClientEnrollmentError.class);

            getListener().onMemberEnrollmentAccountMatched(rce);
        }
        else if (status == HttpURLConnection.HTTP_ACCEPTED) {
            gson = new Gson();
            eligRequest = gson.fromJson(content, EligibilityRequest.class);
            
            getListener().onMemberEnrollmentPerformEligibilityCheck(newAccount, eligRequest);
        }
        else if (status == HttpURLConnection.HTTP_BAD_REQUEST || 
                 status == HttpURLConnection.HTTP_FORBIDDEN) {
            gson = new Gson();
            rce = gson.fromJson(content, RestClientEnrollmentError.class);
            
            // When a 400 or 403 body yields no error object, the generic error handler is used
            // instead of the enrollment error callback.
            if (rce != null) {
                getListener().onMemberEnrollmentError(newAccount, rce);
            }
            else {
                handleRestClientError(status, content);
            }
        }
        else {
            handleRestClientError(status, content);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void sendRequest() {
        // The account key and device token exist only after a 201 reply, so the anonymous user and
        // password from string resources are sent instead.
        String user = getString(R.string.online_care_anon_user);
        String password = getString(R.string.online_care_anon_password);
        
        MemberAppData memberAppData = MemberAppData.getInstance();
        
        NewAccount newAccount = getArguments().getParcelable(NEW_ACCOUNT);
        
        // store the country and state of the new account as the member's location
        if(newAccount != null) {
        	memberAppData.setLocation(newAccount.getCountry(), newAccount.getState());
        }
        
        Bundle params = new Bundle();
        
        // Device name, model, OS and the default locale string, such as "en_US", are sent with
        // every enrollment.
        params.putString("deviceName", Utils.getDeviceName());
        params.putString("deviceModel", Utils.getDeviceModel());
        params.putString("deviceOS", Utils.getDeviceOS());
        
        params.putString("mobileLocale", Locale.getDefault().toString());
        
        // new account fields
        params.putString("firstName", newAccount.getFirstName());
        params.putString("middleInitial", newAccount.getMiddleInitial());
        params.putString("lastName", newAccount.getLastName());
        params.putString("email", newAccount.getEmail());
        params.putString("password", newAccount.getPassword());
        params.putString("dob", newAccount.getDob());
        params.putString("gender", newAccount.getGender());
        params.putString("state", newAccount.getState());
        params.putString("country", newAccount.getCountry());
        params.putString("subscriberId", newAccount.getSubscription().getSubscriberId());
        params.putString("ignoreExisting", newAccount.getIgnoreExisting());
        
        // A missing health plan is sent as an empty string rather than omitted; otherwise the
        // plan's encrypted id is sent.
        params.putString("healthPlanId", newAccount.getSubscription().getHealthPlan() != null ? 
                newAccount.getSubscription().getHealthPlan().getId().getEncryptedId() : "");

        params.putString("employerCode", newAccount.getEnrollmentCode());

        params.putString("subscriberSuffix", newAccount.getSubscription().getSuffix());
        
        // The relationship Integer is sent as text, so 2 becomes "2", and null becomes an empty
        // string.
        params.putString("relationship", newAccount.getSubscription().getSubscriberRelationship() != null ?
                Integer.toString(newAccount.getSubscription().getSubscriberRelationship()) : "");
        
        params.putString("subFirstName", newAccount.getSubscription().getSubscriberFirstName());
        params.putString("subLastName", newAccount.getSubscription().getSubscriberLastName());
        
        params.putString("subDob", newAccount.getSubscription().getSubscriberDateOfBirth());

        if (getArguments().containsKey(REQUEST_ID)) {
            params.putString("eligibilityRequestId", getArguments().getString(REQUEST_ID));
        }
        
        if (getArguments().containsKey(IGNORE_ELIGIBILITY)) {
        	params.putBoolean("ignoreEligibility", getArguments().getBoolean(IGNORE_ELIGIBILITY));
        }
        
        params.putString("address1", newAccount.getAddress1());
        params.putString("address2", newAccount.getAddress2());
        params.putString("city", newAccount.getCity());
        params.putString("addressState", newAccount.getAddressStateCode());
        params.putString("addressCountry", newAccount.getAddressCountryCode());
        params.putString("zipCode", newAccount.getZipCode());
        
        params.putStringArray("groupKeys", newAccount.getGroupKeys());
        
        // The geocoded address is sent in addition to the address the user typed, under separate
        // "location" keys.
        Address location = memberAppData.getGeoLocationAddress();
        Map<String, String> states = Utils.getStates();
        
        // if reverse geo-coding was successful and has given us a usable address, let's submit that, too.
        if(location != null) {
        	String cAddress2 = location.getCountryCode();
        	// Utils.getStates maps the address's admin area to a state code; an area not in the
        	// map yields null, and then every location field is skipped.
        	String cState = states.get(location.getAdminArea());
        	        	
        	// location fields are only submitted when the state could be mapped to a known state code
        	if(cState != null) {
	        	// A max index of -1 means the address has no lines, so no street line is sent.
	        	if(location.getMaxAddressLineIndex() >= 0) {
	        		params.putString("locationAddress1", location.getAddressLine(0));
	        		
	        		// The second line is sent only when there are at least four lines (max index 3
	        		// or more). With two lines, max index 1, only locationAddress1 is sent.
	        		if(location.getMaxAddressLineIndex() > 2) {
	        			params.putString("locationAddress2", location.getAddressLine(1));
	        		}
	        	}
	        	
	        	params.putString("locationCity", location.getLocality());        	
	        	params.putString("locationAddressState", cState);
	        	params.putString("locationAddressCountry", cAddress2);
	        	params.putString("locationZipCode", location.getPostalCode());
	        }
        }

        requestData(Utils.getOnlineCareBaseUrl(getActivity()),
                MEMBER_ENROLLMENT_PATH,
                2, user, password, params);
    }

}
