/*
 * Asks the server whether an email address is free to use as a username and reports the answer
 * through one of four listener callbacks on the hosting activity. newInstance stores the account
 * key and, when given, a specific email. sendRequest sends the account key with the device token
 * and adds the email parameter only when it is non-empty; otherwise no parameters go out and the
 * member's own email is the one being checked. handleRestClientResult reads the JSON reply and
 * picks the callback pair according to whether an email argument was stored.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class MemberEmailAvailableResponderFragment extends RestClientResponderFragment {
		
    public interface OnMemberEmailAvailableListener {
        public void onMemberEmailAvailable();
        public void onMemberEmailNotAvailable(boolean userNeedsResetPassword);
        public void onSpecificEmailAvailable();
        public void onSpecificEmailNotAvailable(boolean userNeedsResetPassword);
    }
    
    private static final String LOG_TAG = MemberEmailAvailableResponderFragment.class.getName();
	
	private static final String ACCOUNT_KEY = "accountKey";
	private static final String EMAIL = "email";
	private static final String EMAIL_AVAIL_PATH = "/restws/mem/entities/member/emailAvailable";

	public OnMemberEmailAvailableListener getListener() {
        return (OnMemberEmailAvailableListener) getActivity();
    }
	
	/**
	 * accountKey becomes the request user name in place of the one held in MemberAppData. A null
	 * email leaves the EMAIL key absent, which later selects the onMemberEmail callbacks.
	 */
	public static MemberEmailAvailableResponderFragment newInstance(String accountKey, String email) {
		MemberEmailAvailableResponderFragment f = new MemberEmailAvailableResponderFragment();
		
		Bundle args = new Bundle();
		args.putString(ACCOUNT_KEY, accountKey);
		
		if (email != null) {
			args.putString(EMAIL, email);
		}
		
		f.setArguments(args);
		
		return f;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListener();
    }
	
	@Override
	public void handleRestClientResult(int status, String content) {
		// Decided by key presence, not content: an empty email passed to newInstance is still
		// stored, so the specific callbacks are chosen even though sendRequest sends no email
		// parameter for it.
		final boolean isSpecificEmail = getArguments().containsKey(EMAIL);
		
		if (status == HttpURLConnection.HTTP_OK) {
            try {
	            JSONObject obj = new JSONObject(content);
	            // Example: {"userExists":false} makes available true and takes the first branch,
	            // where "passwordExpired" is never read and may be absent.
	            final boolean available = !obj.getBoolean("userExists");
	            
	            if (available) {
	            	Log.d(LOG_TAG, "email is available");
	            	if(isSpecificEmail) {
	            		getListener().onSpecificEmailAvailable();
	            	}
	            	else {
	            		getListener().onMemberEmailAvailable();
	            	}
	            }
	            else {
	            	Log.d(LOG_TAG, "email is NOT available");
	            	// Only here must the reply carry "passwordExpired";
	            	// {"userExists":true,"passwordExpired":true} calls the NotAvailable callback
	            	// with true.
	            	boolean passwordExpired = obj.getBoolean("passwordExpired");
	            	
	            	Log.d(LOG_TAG, "other account password expired? - " + passwordExpired);
	            	
	            	if(isSpecificEmail) {
	            		getListener().onSpecificEmailNotAvailable(passwordExpired);
	            	}
	            	else {
	            		getListener().onMemberEmailNotAvailable(passwordExpired);
	            	}
	            }
			} catch (JSONException e) {
				// A missing key or an unparsable body ends up here. It is logged and passed to the
				// error handler.
				LogUtil.d(LOG_TAG, "failed to get json : " + content);
				handleRestClientError(status, content);
			}
		}
        else {
            handleRestClientError(status, content);
        }
	}

	@Override
	public void sendRequest() {
		MemberAppData memberAppData = MemberAppData.getInstance();
		
		Bundle args = getArguments();
		
		String user = args.getString(ACCOUNT_KEY);
        String password = memberAppData.getDeviceToken();
        
        String email = args.getString(EMAIL);
        
        // Stays null when no email is given, so the request then carries no parameters at all.
        Bundle params = null;
        
        if(!TextUtils.isEmpty(email)) {
        	Log.d(LOG_TAG, "asking caretalks if email is available for use as username - " + email);
        	
            params = new Bundle();
            params.putString(EMAIL, email);
        }
        else {
        	Log.d(LOG_TAG, "asking caretalks if member's email is available for use as username - " + memberAppData.getMemberInfo().getEmail());
        }
		
		requestData(Utils.getOnlineCareBaseUrl(getActivity()),
				EMAIL_AVAIL_PATH,
                1, user, password, params);
	}
	
}
