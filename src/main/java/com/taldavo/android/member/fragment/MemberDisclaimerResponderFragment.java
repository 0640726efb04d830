/*
 * Fetches the member disclaimer without a member login, using the anonymous user and password from
 * string resources, and passes the Gson-parsed Disclaimer to the hosting activity's
 * GetDisclaimerListener.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.engagement.Disclaimer;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.net.HttpURLConnection;

public class MemberDisclaimerResponderFragment extends RestClientResponderFragment {
	private static final String GET_ANON_MEMBER_DISCLAIMER_PATH = "/restws/anon/entities/enrollment/mem/disclaimer";
	
	public interface GetDisclaimerListener {
	    public void handle(Disclaimer disclaimer);
	}
	
    /**
     * No onActivityCreated check exists here, so an activity without this interface fails with
     * ClassCastException only when a 200 response is delivered.
     */
    public GetDisclaimerListener getListener() {
        return (GetDisclaimerListener) getActivity();
    }
	
	@Override
	public void handleRestClientResult(int status, String content) {
		if (status == HttpURLConnection.HTTP_OK && content != null) {
			Gson gson = new Gson();
			Disclaimer disclaimer = gson.fromJson(content, Disclaimer.class);
			
			getListener().handle(disclaimer);
		}
        else {
            handleRestClientError(status, content);
        }
	}

	@Override
	public void sendRequest() {
		// An empty bundle, not null, is sent as the request parameters.
		Bundle extras = new Bundle();
        String user = getString(R.string.online_care_anon_user);
        String password = getString(R.string.online_care_anon_password);

        requestData(Utils.getOnlineCareBaseUrl(getActivity()),
        		GET_ANON_MEMBER_DISCLAIMER_PATH,
                 1, user, password, extras);
	}
}
