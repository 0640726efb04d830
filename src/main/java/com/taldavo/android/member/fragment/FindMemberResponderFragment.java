/*
 * Looks up a member by email for the forgot-password flow, using the anonymous user and password
 * from string resources. The fragment arguments, which hold only the email, are sent as the
 * request parameters. handleRestClientResult then tells the hosting
 * ForgotPasswordFindMemberListener whether the member was found.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

public class FindMemberResponderFragment extends RestClientResponderFragment {
    private static final String EMAIL = "email";

    private static final String FIND_MEMBER_PATH = "/restws/anon/entities/auth/findMember";

    /**
     * Callbacks which must be implemented by the containing {@link Activity}
     */
    public interface ForgotPasswordFindMemberListener {
        void onForgotPasswordFindMemberFound(String email);
        void onForgotPasswordFindMemberNotFound(RestClientError memberError);
    }

    /**
     * @return a new instance of the fragment
     */
    public static FindMemberResponderFragment newInstance(String email) {
        FindMemberResponderFragment fragment = new FindMemberResponderFragment();
        Bundle bundle = new Bundle();
        bundle.putString(EMAIL, email);
        fragment.setArguments(bundle);
        return fragment;
    }

    public ForgotPasswordFindMemberListener getListener() {
        return (ForgotPasswordFindMemberListener)getActivity();
    }

    @Override
    public void handleRestClientResult(final int statusCode, final String result) {
        // A 200 reports the member as found, using the email from the arguments. A 404 with a body
        // is parsed as RestClientError and reported as not found. Any other status, or a 404
        // without a body, calls neither listener method.
        if (statusCode == 200) {
            String email = getArguments().getString(EMAIL);
            getListener().onForgotPasswordFindMemberFound(email);
        } else if (statusCode == 404 && result != null) {
            Gson gson = new Gson();
            RestClientError findMemberError = gson.fromJson(result, RestClientError.class);
            getListener().onForgotPasswordFindMemberNotFound(findMemberError);
        }
    }

    @Override
    public void sendRequest() {
        String user = getString(R.string.online_care_anon_user);
        String password = getString(R.string.online_care_anon_password);

        int method = 2;
        String baseUrl = Utils.getOnlineCareBaseUrl(getActivity());
        // Passing getArguments directly means the request parameters are exactly the email entry
        // stored by newInstance.
        requestData(baseUrl, FIND_MEMBER_PATH, method, user, password, getArguments());
    }
}
