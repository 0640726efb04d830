package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.util.Utils;

import java.net.HttpURLConnection;

/**
 * Simple responder to set terms of use accepted status.
 */
public class TermsOfUseAcceptedResponderFragment extends RestClientResponderFragment {

    private static final String ACCEPT_MEMBER_DISCLAIMER_PATH = "/restws/mem/entities/member/disclaimer/accept";
    private static final String MEMBER_DISCLAIMER_ACCEPTED = "acceptedMemberDisclaimer";

    /**
     * Creates a new instance of TermsOfUseAcceptedResponderFragment.
     *
     * @param memberDisclaimerAccepted true if member disclaimer has been accepted
     * @return a new fragment
     */
    public static TermsOfUseAcceptedResponderFragment newInstance(final boolean memberDisclaimerAccepted) {
        TermsOfUseAcceptedResponderFragment frag = new TermsOfUseAcceptedResponderFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean(MEMBER_DISCLAIMER_ACCEPTED, memberDisclaimerAccepted);

        // Set Bundle as Arguments
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // assume that our activity will be the listener
        getListener();
    }

    /**
     * Gets the listener to handle responses.
     *
     * @return a listener or null
     */
    public AuthenticateMemberResponderFragment.DisclaimerAcceptedListener getListener() {
        // assume that the parent activity will be the Listener
        AuthenticateMemberResponderFragment.DisclaimerAcceptedListener l =
                (AuthenticateMemberResponderFragment.DisclaimerAcceptedListener) getActivity();
        // Returns null while the fragment is detached. A host that does not implement
        // DisclaimerAcceptedListener fails the cast.
        return l;
    }

    /**
     * Only 200 counts as success. The body is ignored and the listener always receives true,
     * whatever flag was sent.
     */
    @Override
    public void handleRestClientResult(int httpCode, final String responseText) {
        if (httpCode == HttpURLConnection.HTTP_OK) {
            // this API responds only with a status code
            getListener().onMemberDisclaimerAccepted(true);
        } else {
            // handle all other error cases
            handleRestClientError(httpCode, responseText);
        }
    }



    @Override
    public void sendRequest() {
        final Bundle arguments = getArguments();
        final MemberAppData memberAppData = MemberAppData.getInstance();
        final String authUsername = memberAppData.getAccountKey();
        // getBoolean() gives false when the key is absent, so a fragment built without
        // newInstance() sends false.
        final Boolean memberDisclaimerAccepted = arguments.getBoolean(MEMBER_DISCLAIMER_ACCEPTED);
        // The request is sent if the account key is present or the flag is true. Otherwise nothing
        // is sent and no listener call follows.
        if (authUsername != null || memberDisclaimerAccepted) {
            final String authPassword = memberAppData.getDeviceToken();

            final Bundle params = new Bundle();
            params.putBoolean(MEMBER_DISCLAIMER_ACCEPTED, memberDisclaimerAccepted);
            requestData(Utils.getOnlineCareBaseUrl(getActivity()), ACCEPT_MEMBER_DISCLAIMER_PATH,
                    3, authUsername, authPassword, params);
        }
    }
}
