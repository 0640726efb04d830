/*
 * Creates a matchmaker request from a matching mode and an EngagementResource, and routes the
 * server's answer to the hosting activity's OnMatchmakerCreateRequestListener. sendRequest posts
 * the mode and the on-demand specialty's encrypted id, adding the user's language when known and
 * the dependent's id when the engagement has one. On 200 the JSON body becomes a MatchmakerStatus
 * whose state selects which callback runs. A 409 is reported through
 * onMatchmakerRequestCreateError, and any other result shows an error dialog instead of calling
 * the listener.
 */
package com.taldavo.android.member.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.EngagementResource;
import com.taldavo.android.member.entities.matchmaker.MatchmakerStatus;
import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.net.HttpURLConnection;

public class MatchmakerCreateRequestResponderFragment extends RestClientResponderFragment {

    public static final String MATCHMAKER_CREATE_REQUEST_RESPONDER_TAG = "matchmakerCreateRequestResponder";
    private static final String MATCHMAKER_CREATE_REQUEST_PATH = "/restws/mem/commands/matchmakerCommand/createRequest";
    private static final String CONTACT_POLICY = "matchingMode";
    private static final String ONDEMAND_SPECIALTY_ID = "onDemandSpecialtyId";
    private static final String LANGUAGE_SPOKEN = "languageSpoken";
    private static final String ENGAGEMENT = "engagement";
    private static final String DEPENDENT_ID = "dependentId";

    protected static final String LOG_TAG = MatchmakerCreateRequestResponderFragment.class.getName();

    public interface OnMatchmakerCreateRequestListener {
        public void onMatchmakerRequestProviderAvailable(Provider provider, ProviderInfo providerInfo, String providerSearchType, String firstAvailSearchStartTm,
                String firstAvailSearchEndTm);

        public void onMatchmakerRequestCreated(String firstAvailSearchStartTm);

        public void onMatchmakerRequestCreateError(int statusCode);
    }

    public OnMatchmakerCreateRequestListener getListener() {
        return (OnMatchmakerCreateRequestListener) getActivity();
    }

    public static MatchmakerCreateRequestResponderFragment newInstance(String contactPolicy, EngagementResource engagementResource) {
        MatchmakerCreateRequestResponderFragment frag = new MatchmakerCreateRequestResponderFragment();
        Bundle args = new Bundle();
        args.putString(CONTACT_POLICY, contactPolicy);
        args.putParcelable(ENGAGEMENT, engagementResource);
        frag.setArguments(args);
        // Retaining the instance keeps this fragment object, with its arguments, alive when the
        // hosting activity is re-created.
        frag.setRetainInstance(true);
        return frag;
    }

    public MatchmakerCreateRequestResponderFragment() {
    } // END Constructor

    /**
     * If no activity is attached, the cast in getListener yields null and the parsed status is
     * discarded.
     */
    public void handleCreateResponse(String response) {
        LogUtil.d(LOG_TAG, "handlingCreateResponse");
        // parse from json
        Gson gson = new Gson();
        MatchmakerStatus status = gson.fromJson(response, MatchmakerStatus.class);
        OnMatchmakerCreateRequestListener listener = getListener();
        if (listener != null) {
            if (status.getMatchmakerStatus() != null) {
                LogUtil.i(LOG_TAG, "Matchmaker create response: " + status.getMatchmakerStatus().toString());
            }
            if (status.getProvider() != null) {
                LogUtil.i(LOG_TAG, "Matchmaker create response provider: " + status.getProvider().getFirstName() + " " + status.getProvider().getLastName());
            }
            // Only PROVIDER_AVAILABLE and CREATED reach the listener. PROVIDER_AVAILABLE passes
            // the provider, its info, the search type and the search window's start and end;
            // CREATED passes only the start time. Any other status is logged and dropped.
            switch (status.getMatchmakerStatus()) {
                case PROVIDER_AVAILABLE:
                    listener.onMatchmakerRequestProviderAvailable(status.getProvider(), status.getProviderInfo(), status.getProviderSearchType(), status.getFirstAvailSearchStartTm(),
                            status.getFirstAvailSearchEndTm());
                    break;
                case CREATED:
                    listener.onMatchmakerRequestCreated(status.getFirstAvailSearchStartTm());
                    break;
                default:
                    // do nothing
            }
        }

    }

    @Override
    public void handleRestClientResult(int statusCode, String response) {
        if (statusCode == HttpURLConnection.HTTP_OK && response != null) {
            Log.d(LOG_TAG, "Got back 200/OK from matchmaker create request");
            handleCreateResponse(response);
        } else if (statusCode == HttpURLConnection.HTTP_CONFLICT) {
            Log.d(LOG_TAG, "Got back 409/CONFLICK from matchmaker create request");
            // A 409 is handed to the listener with its code rather than shown as a dialog, leaving
            // the reaction to the activity.
            getListener().onMatchmakerRequestCreateError(statusCode);
        } else {
            Log.e(LOG_TAG, "Did not get back a 200/OK from matchmaker create request.  Code = " + statusCode + ". Result = \n" + response);
            // Unlike the other responders, this branch does not call handleRestClientError; the
            // user sees a fixed error message instead.
            Activity activity = getActivity();

            // The dialog needs an attached activity, so a failure that arrives while detached is
            // only logged.
            if (activity != null) {
                CustomAlertDialogFragment.showSimpleDialog(getActivity(), "matchmaker_create_error", getString(R.string.matchmaker_create_error));
            }

        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        String baseurl = Utils.getOnlineCareBaseUrl(getActivity());
        String username = memberAppData.getAccountKey();
        if (username != null) {
            String password = memberAppData.getDeviceToken();
            Bundle args = getArguments();
            String contactPolicy = args.getString(CONTACT_POLICY);
            EngagementResource engagementResource = args.getParcelable(ENGAGEMENT);
            // An empty or null language leaves languageSpoken out of the post rather than sending
            // a blank value.
            String language = memberAppData.getLanguageKey(true);
            // The engagement must carry an on-demand specialty with an id, because the specialty
            // id is always posted.
            String onDemandSpecialtyId = engagementResource.getOnDemandSpecialty().getId().getEncryptedId();
            Bundle postData = new Bundle();
            postData.putString(CONTACT_POLICY, contactPolicy);
            if (!TextUtils.isEmpty(language)) {
                postData.putString(LANGUAGE_SPOKEN, language);
            }
            postData.putString(ONDEMAND_SPECIALTY_ID, onDemandSpecialtyId);
            // The dependent is optional; without one, no dependentId is posted.
            if (engagementResource.getDependent() != null) {
                postData.putString(DEPENDENT_ID, engagementResource.getDependent().getId().getEncryptedId());
            }
            Log.d(LOG_TAG, "Sending matchmaker create request");
            requestData(baseurl, MATCHMAKER_CREATE_REQUEST_PATH, 2, username, password, postData);
        }
    }

}// END Class
