package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * Creates an online care vidyo transfer engagement with a provider.
 */
public class CreateTransferVidyoEngagementFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = CreateTransferVidyoEngagementFragment.class.getName();

    private static final String PROVIDER_ID = "providerId";
    /**
     * This key names both the argument entry and the POST parameter.
     */
    private static final String TRANSFER_FROM_ENGAGEMENT_ID = "transferFromEngagementId";
    private static final String ACCOUNT_KEY = "accountKey";
    private static final String PROVIDER = "provider";

    private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/transferEngagement";

    /**
     * Create a new fragment object
     *
     * @param provider                    The provider to create an engagement with
     * @param transferFromEngagementInfo  The engagement we are trying to transfer from
     * @return The fragment object
     */
    public static CreateTransferVidyoEngagementFragment newInstance(Provider provider,
                                                                    Identity transferFromEngagementInfo) {
        // transferFromEngagementInfo must be non-null. Only its encrypted id is kept in the
        // arguments.
        CreateTransferVidyoEngagementFragment fragment = new CreateTransferVidyoEngagementFragment();
        Bundle args = new Bundle();
        args.putParcelable(PROVIDER, provider);
        args.putString(TRANSFER_FROM_ENGAGEMENT_ID, transferFromEngagementInfo.getEncryptedId());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fail early if the activity does not implement the listener
        getListener();
    }

    /**
     * Get the listener for the callback
     *
     * @return The callback
     **/
    public OnTransferVidyoEngagementCreatedListener getListener() {
        return (OnTransferVidyoEngagementCreatedListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int resultCode, String response) {

        if (resultCode == 201) { // Created
            Gson gson = new Gson();
            EngagementInfo engagementInfo = gson.fromJson(response, EngagementInfo.class);
            // Only the success path marks the info as a quick transfer and attaches the provider.
            addRequestDataToEngagementInfo(engagementInfo);
            getListener().onTransferVidyoEngagementCreated(engagementInfo);
        } else if (resultCode == 400 && response != null) { // Post condition failed
            Gson gson = new Gson();
            RestClientError error = gson.fromJson(response, RestClientError.class);
            // attempt to parse an OLC error
            if (error != null && error.getOlcError() != null) {
                // This isn't really an engagement info, but the views all base off of the
                // EngagementInfo description of the engagement, so we create a dummy
                // engagement at this point to pass along to the listener.
                EngagementInfo engagementInfo = new EngagementInfo();
                RestClientErrorReason rce = error.getOlcError();
                // Unlike the speed-pass flow, this placeholder stays empty: no provider and no
                // quick-transfer flag are set.
                getListener().onTransferVidyoEngagementCreatedError(engagementInfo, rce);
            } else { // otherwise just handle a general error
                handleRestClientError(resultCode, response);
            }
        } else {
            // Some other response
            handleRestClientError(resultCode, response);
        }
    }

    @Override
    public boolean showProgressDialog() {
        // This request runs without the base class progress dialog.
        return false;
    }

    @Override
    public void sendRequest() {
        Bundle args = getArguments();
        // The provider must be non-null and have an id, because provider.getId() is dereferenced
        // below without a check.
        Provider provider = args.getParcelable(PROVIDER);
        String transferFromEngagementId = args.getString(TRANSFER_FROM_ENGAGEMENT_ID);
        MemberAppData memberAppData = MemberAppData.getInstance();
        String baseUrl = Utils.getOnlineCareBaseUrl(getActivity());
        String user = memberAppData.getAccountKey();
        // The member's account key and device token are the request credentials. The account key
        // is also posted as a form field.
        String pass = memberAppData.getDeviceToken();

        Bundle postArgs = new Bundle();
        postArgs.putString(PROVIDER_ID, provider.getId().getEncryptedId());
        postArgs.putString(ACCOUNT_KEY, memberAppData.getAccountKey());
        postArgs.putString(TRANSFER_FROM_ENGAGEMENT_ID, transferFromEngagementId);
        this.requestData(baseUrl, VIDYO_ENGAGEMENT_PATH, 2, user, pass, postArgs);

    }

    private void addRequestDataToEngagementInfo(EngagementInfo engagementInfo) {

        Bundle args = getArguments();
        Provider provider = args.getParcelable(PROVIDER);

        engagementInfo.setQuickTransfer(true);
        engagementInfo.setProvider(provider);
    }

    /**
     * Interface for activities that want to respond to the result of a {@link #sendRequest()}
     **/
    public interface OnTransferVidyoEngagementCreatedListener {

        /**
         * Callback for when an engagement is successfully created with a provider.
         *
         * @param engagementInfo Provides an engagement if the request was successful
         */
        void onTransferVidyoEngagementCreated(EngagementInfo engagementInfo);

        /**
         * Callback for when an engagement is unsuccessfully created with a provider.
         *
         * @param engagementInfo An empty engagement info
         * @param error The error if it is an OLC error
         */
        void onTransferVidyoEngagementCreatedError(EngagementInfo engagementInfo,
                                                   RestClientErrorReason error);
    }
}
