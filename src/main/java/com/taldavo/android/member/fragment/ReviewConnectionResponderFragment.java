/*
 * Fetches a provider's review connection for the signed-in member and hands it to the hosting
 * activity. newInstance stores the provider identity, and optionally a dependent identity, in the
 * fragment arguments. The base class calls sendRequest, which builds the provider path and sends
 * it through requestData using the account key and device token as credentials. The base class
 * then routes the reply to handleRestClientResult: a 200 reply with a body is parsed and passed to
 * OnReviewConnectionUpdatedListener, and every other reply goes to the shared error handling.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.provider.reviewConnection.ReviewConnection;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Fragment that gets triggered when a user wants to review their practitioner.
 */
public class ReviewConnectionResponderFragment extends RestClientResponderFragment {


    public static final String REVIEW_CONNECTION_RESPONDER_TAG = "ReviewConnectionResponderFragment";
    private static final String PROVIDER_IDENTITY = "providerIdentity";
    private static final String DEPENDENT_IDENTITY = "dependentIdentity";
    private static final String DEPENDENT_ID = "dependentId";

    /*
     * URL constants....
     */
    private static final String MEM_PROVIDER_PATH = "/restws/mem/entities/provider/";
    private static final String REVIEW_CONNECTION_PATH = "/reviewConnection";

    public interface OnReviewConnectionUpdatedListener {
        void onReviewConnectionUpdated(final ReviewConnection reviewConnection);
    }

    /**
     * The provider must not be null. The dependent key is written only when a dependent is given,
     * so sendRequest reads null for it otherwise.
     */
    public static ReviewConnectionResponderFragment newInstance(final Provider provider, final Dependent dependent) {
        final ReviewConnectionResponderFragment fragment = new ReviewConnectionResponderFragment();
        final Bundle args = new Bundle();
        args.putParcelable(PROVIDER_IDENTITY, provider.getId());
        if (dependent != null) {
            args.putParcelable(DEPENDENT_IDENTITY, dependent.getId());
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Both identities are stored as given, so a null dependent identity is read back as null by
     * sendRequest.
     */
    public static ReviewConnectionResponderFragment newInstance(final Identity providerIdentity, final Identity dependentIdentity) {
        final ReviewConnectionResponderFragment fragment = new ReviewConnectionResponderFragment();
        final Bundle args = new Bundle();
        args.putParcelable(PROVIDER_IDENTITY, providerIdentity);
        args.putParcelable(DEPENDENT_IDENTITY, dependentIdentity);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // Calling getListener here casts the activity right away, so a host that does not
        // implement the listener fails now with a ClassCastException rather than later when the
        // result arrives.
        super.onActivityCreated(savedInstanceState);
        //check that our listener is attached...
        getListener();
    }


    public OnReviewConnectionUpdatedListener getListener() {
        return (OnReviewConnectionUpdatedListener) getActivity();
    }


    @Override
    public void handleRestClientResult(final int httpStatusCode, final String webServiceResponseStr) {
        // The base class passes null for an empty body, so a 200 reply with no content also goes
        // to handleRestClientError.
        if (httpStatusCode == 200 && webServiceResponseStr != null) {

            final GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.setDateFormat("yyyy-MM-dd");
            final Gson gson = gsonBuilder.create();

            //create the object
            final ReviewConnection reviewConnection = gson.fromJson(webServiceResponseStr, ReviewConnection.class);
            // A parse failure throws a RuntimeException, which the base processRestClientResult
            // catches and shows as a general network error.
            getListener().onReviewConnectionUpdated(reviewConnection);
        } else {
            //update ui to remove progress dialog in case this is modal.
            handleRestClientError(httpStatusCode, webServiceResponseStr);
        }
    }


    @Override
    public void sendRequest() {
        final Bundle args = getArguments();
        // This relies on arguments set by newInstance.
        final Identity providerIdentity = args.getParcelable(PROVIDER_IDENTITY);
        final Identity dependentIdentity = args.getParcelable(DEPENDENT_IDENTITY);

        final MemberAppData memberAppData = MemberAppData.getInstance();

        //construct url
        final String providerId = providerIdentity.getEncryptedId();
        final String username = memberAppData.getAccountKey();

        // Without an account key nothing is sent and requestStatus stays null, so a later
        // checkRequestStatus will try again.
        if (username != null) {
            //logged in
            final String restPath = MEM_PROVIDER_PATH + providerId + REVIEW_CONNECTION_PATH;
            final String password = memberAppData.getDeviceToken();
            final Bundle params = new Bundle();
            if (dependentIdentity != null) {
                params.putString(DEPENDENT_ID, dependentIdentity.getEncryptedId());
            }

            // requestData returns without sending if there is no activity, if a request was
            // already sent, or if there is no connection. In the no-connection case it shows an
            // error dialog.
            requestData(Utils.getOnlineCareBaseUrl(getActivity()), restPath, 1, username, password, params);
        }
    }
}
