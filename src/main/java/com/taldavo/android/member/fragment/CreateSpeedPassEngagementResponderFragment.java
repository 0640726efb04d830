package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.EngagementResource;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * Creates an online care engagement with a provider.
 */
public class CreateSpeedPassEngagementResponderFragment extends RestClientResponderFragment {

    /**
     * Tag under which callers register this fragment; changing it breaks lookups of a running
     * request by tag.
     */
    public static final String CREATE_SPEED_PASS_ENGAGEMENT_RESPONDER_TAG = "CreateSpeedPassEngagementResponderFragment";
    protected static final String LOG_TAG = CreateSpeedPassEngagementResponderFragment.class.getName();

    private static final String PROVIDER_ID = "providerId";
    /**
     * This key names both the argument entry and the POST parameter, so renaming it changes the
     * request the server receives.
     */
    private static final String ENGAGEMENT_ID = "prevEngagementId";
    private static final String ACCOUNT_KEY = "accountKey";
    private static final String DEPENDENT = "dependent";
    private static final String PROVIDER = "provider";
    private static final String PRACTICE = "practice";
    private static final String CALLBACK = "callback";
    private static final String SHARE_HEALTH_SUMMARY = "shareHealthSummary";
    private static final String MATCHMAKER_CONVERSATION = "matchmakerConversation";
    private static final String OTHER_PROVIDERS_AVAILABLE = "otherProvidersAvailable";
    private static final String CREATE_SPEED_PASS_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/speedPassCopyEngagement";

    /**
     * Create a new fragment object
     *
     * @param provider                  The provider to create an engagement with
     * @param encryptedEngagementId     The engagement id we are trying to speedpass
     * @param previousEngagementDetails The details of previous engagement
     *                                  if firing a create engagement request for a speed pass scenario. Can be null.
     * @return The fragment object
     */

    public static CreateSpeedPassEngagementResponderFragment newInstance(Provider provider, String encryptedEngagementId,
                                                                         EngagementResource previousEngagementDetails) {
        // Arguments are kept in a Bundle so they survive the fragment being re-created.
        CreateSpeedPassEngagementResponderFragment fragment =
                new CreateSpeedPassEngagementResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(PROVIDER, provider);
        args.putString(ENGAGEMENT_ID, encryptedEngagementId);
        // With null previous details, dependent, callback and the three flags are never stored, so
        // addRequestDataToEngagementInfo later reads null and false for them.
        if (previousEngagementDetails != null) {
            args.putParcelable(DEPENDENT, previousEngagementDetails.getDependent());
            args.putString(CALLBACK, previousEngagementDetails.getPhoneNumber());
            args.putBoolean(SHARE_HEALTH_SUMMARY, previousEngagementDetails.isShareHealthSummary());
            args.putBoolean(MATCHMAKER_CONVERSATION, previousEngagementDetails.isMatchmakerConversation());
            args.putBoolean(OTHER_PROVIDERS_AVAILABLE, previousEngagementDetails.isOtherProvidersAvailable());
        }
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
    public OnCreateSpeedPassEngagementListener getListener() {
        // The cast throws ClassCastException when the activity does not implement the listener. It
        // returns null while the fragment is detached.
        return (OnCreateSpeedPassEngagementListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int resultCode, String response) {

        if (resultCode == 201) { // Created
            Gson gson = new Gson();
            EngagementInfo engagementInfo = gson.fromJson(response, EngagementInfo.class);
            // The parsed response is supplemented with values kept from the request, so the
            // listener gets provider, dependent, callback and flags on one object.
            addRequestDataToEngagementInfo(engagementInfo);
            getListener().onSpeedPassEngagementCreated(engagementInfo);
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
                // The placeholder carries only the request data; no server fields are set on it.
                addRequestDataToEngagementInfo(engagementInfo);
                getListener().onSpeedPassEngagementCreatedError(engagementInfo, rce);
            } else { // otherwise just handle a general error
                handleRestClientError(resultCode, response);
            }
        } else if (resultCode == 410 && response != null) { // Gone
            Gson gson = new Gson();
            RestClientError error = gson.fromJson(response, RestClientError.class);
            // attempt to parse an Exception error
            if (error != null) {
                // On 410, only MATCHMAKER_NO_TICKET_AVAILABLE reaches the listener. For that case
                // the same response body is parsed a second time as an EngagementInfo.
                if (RestClientErrorReason.MATCHMAKER_NO_TICKET_AVAILABLE == error.getOlcError()) {
                    EngagementInfo engagementInfo = gson.fromJson(response, EngagementInfo.class);
                    addRequestDataToEngagementInfo(engagementInfo);
                    getListener().onSpeedPassEngagementCreatedError(engagementInfo, error.getOlcError());
                } else {
                    handleRestClientError(resultCode, response);
                }
            } else { // otherwise just handle a general error
                handleRestClientError(resultCode, response);
            }
        } else {
            // Some other response
            handleRestClientError(resultCode, response);
        }
    }

    /**
     * Copies the request arguments onto the engagement info. It runs on the success path and on
     * both error paths.
     */
    private void addRequestDataToEngagementInfo(EngagementInfo engagementInfo) {

        Bundle args = getArguments();
        Provider provider = args.getParcelable(PROVIDER);
        boolean shareHealthSummary = args.getBoolean(SHARE_HEALTH_SUMMARY);
        String callback = args.getString(CALLBACK);
        Dependent dependent = args.getParcelable(DEPENDENT);
        boolean otherProvidersAvailable = args.getBoolean(OTHER_PROVIDERS_AVAILABLE);
        boolean isMatchmakerConversation = args.getBoolean(MATCHMAKER_CONVERSATION);

        // A non-blank callback number also replaces the phone number on the shared member record,
        // on error paths as well as on success.
        if (!Utils.isBlank(callback)) {
            MemberAppData memAppData = MemberAppData.getInstance();
            Member member = memAppData.getMemberInfo();
            member.setPhoneNumber(callback);
        }

        engagementInfo.setProvider(provider);
        engagementInfo.setDependent(dependent);
        engagementInfo.setShareHealthSummary(shareHealthSummary);
        engagementInfo.setCallback(callback);
        engagementInfo.setOtherProvidersAvailable(otherProvidersAvailable);
        engagementInfo.setMatchmakerConversation(isMatchmakerConversation);

    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        String baseUrl = Utils.getOnlineCareBaseUrl(getActivity());
        String user = memberAppData.getAccountKey();
        // Without an account key no request is sent, and the listener is never called.
        if (user != null) {
            String pass = memberAppData.getDeviceToken();
            String path = CREATE_SPEED_PASS_ENGAGEMENT_PATH;
            Bundle args = getArguments();
            Bundle postArgs = new Bundle();

            // The provider id and engagement id are only posted when present. A missing value is
            // left out of the body, not sent as null.
            if (args.containsKey(PROVIDER)) {
                Provider provider = args.getParcelable(PROVIDER);
                if (provider != null && provider.getId() != null) {
                    postArgs.putString(PROVIDER_ID,
                            provider.getId().getEncryptedId());
                }
            }

            if (args.containsKey(ENGAGEMENT_ID)) {
                String engagementId = args.getString(ENGAGEMENT_ID);
                if (engagementId != null) {
                    postArgs.putString(ENGAGEMENT_ID, engagementId);
                }
            }

            // The account key is sent both as the request user and as a form parameter.
            postArgs.putString(ACCOUNT_KEY, memberAppData.getAccountKey());

            this.requestData(baseUrl, path, 2, user, pass, postArgs);
        }
    }

    /**
     * Interface for activities that want to respond to the result of a {@link #sendRequest()}
     **/
    public interface OnCreateSpeedPassEngagementListener {

        /**
         * Callback for when an engagement is successfully created with a provider.
         *
         * @param engagementInfo Provides an engagement if the request was successful
         */
        void onSpeedPassEngagementCreated(EngagementInfo engagementInfo);

        /**
         * Callback for when an engagement is unsuccessfully created with a provider.
         *
         * @param engagementInfo An engagement info with only provider information set
         * @param error          The error if it is an OLC error
         */
        void onSpeedPassEngagementCreatedError(EngagementInfo engagementInfo,
                                               RestClientErrorReason error);
    }
}
