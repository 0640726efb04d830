/*
 * Looks up a member's account email from last name and date of birth, without a member login. The
 * bundle built by newInstance is posted unchanged, so lastName and dob are the request fields. The
 * host activity, which must implement RecoverEmailListener, hears either a found member or a
 * not-found signal.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

public class RecoverEmailResponderFragment extends RestClientResponderFragment {

	private static final String RECOVER_EMAIL_PATH = "/restws/anon/entities/auth/recoverEmail";
	private static final String DOB = "dob";
	private static final String LAST_NAME = "lastName";
	
	public interface RecoverEmailListener {
		public void onRecoverEmailMemberFound(Member member);
		public void onRecoverEmailMemberNotFound();
	}
	
	public static RecoverEmailResponderFragment newInstance(String sLastName, String sDob) {
		RecoverEmailResponderFragment instance = new RecoverEmailResponderFragment();
		Bundle args = new Bundle();
		args.putString(LAST_NAME, sLastName);
		args.putString(DOB, sDob);
		instance.setArguments(args);
		
		return instance;
	}
	
	public RecoverEmailListener getListener() {
		return (RecoverEmailListener) getActivity();
	}
	
	@Override
	public void handleRestClientResult(int requestCode, String result) {
		
		// Only a 200 or 404 with a non-null body reaches the listener. Any other code, or a 404
		// without a body, goes to the base error handling.
		if(requestCode == 200) {
			if(result != null) {
				Gson gson = new Gson();
				Member member = gson.fromJson(result, Member.class);
				
				getListener().onRecoverEmailMemberFound(member);
			}
		} else if (requestCode == 404 && result != null) {
			getListener().onRecoverEmailMemberNotFound();
		} else {
			handleRestClientError(requestCode, result);
		}
	}

	@Override
	public void sendRequest() {
		// The request authenticates with the anonymous user and password from string resources,
		// not with a member account key and device token.
		final String sLogin = getString(R.string.online_care_anon_user);
		final String sPass = getString(R.string.online_care_anon_password);
		
		final Bundle args = this.getArguments();
		// The fragment arguments go out as the post data, so any key added to them in newInstance
		// is also sent to the server.
		requestData(Utils.getOnlineCareBaseUrl(getActivity()), RECOVER_EMAIL_PATH, 1, sLogin, sPass, args);
	}
}
