/*
 * Sends a change to the health plan of the member or of a dependent to the server, and passes the
 * HTTP status back to the host activity. One of three factory methods stores the subscription and
 * the dependent in the fragment arguments, plus an optional eligibility request id or ignore flag.
 * sendRequest reads the subscription and dependent back into fields, picks the member or dependent
 * path, builds the form parameters and calls requestData. handleRestClientResult then uses those
 * same fields, so it relies on sendRequest having run first. The host activity must implement
 * OnHealthPlanUpdatedListener, because getListener casts getActivity() to it.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.Subscription;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.member.EligibilityRequest;
import com.taldavo.android.member.restws.RestClientEnrollmentError;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.net.HttpURLConnection;

/**
 * RestClientResponderFragment that updates the health plan of the member or of a dependent.
 */
public class UpdateHealthPlanResponderFragment extends RestClientResponderFragment {
    /**
     * This key and IGNORE_ELIGIBILITY are used both as argument keys and as request parameter
     * names, because sendRequest copies each value across under the same key.
     */
    private static final String REQUEST_ID = "eligibilityRequestId";
    private static final String IGNORE_ELIGIBILITY = "ignoreEligibility";
    /**
     * Suffix placed after DEPENDENT_ENTITY and the dependent's encrypted id; for an id X the path
     * becomes /restws/mem/entities/dependent/X/updateHealthPlan.
     */
    private static final String UPDATE_DEPENDENT_HEALTH_PLAN_PATH = "/updateHealthPlan";
    //======================================================================================================================
    // Rest Interface
    //======================================================================================================================
    private static final String UPDATE_HEALTH_PLAN_PATH = "/restws/mem/entities/member/updateHealthPlan";
    private static final String DEPENDENT_ENTITY = "/restws/mem/entities/dependent/";
    private static final String DEPENDENT = "dependent";
    private static final String SUBSCRIPTION = "subscription";
    private static final String TAG = UpdateHealthPlanResponderFragment.class.getName();

    /**
     * Filled by sendRequest from the arguments and read again by handleRestClientResult, so a
     * result handled before sendRequest ran would see null here.
     */
    private Subscription subscription;
    /**
     * Null means the member's own plan is being changed. This decides both the request path and
     * whether the locally held subscription is replaced on success.
     */
    private Dependent dependent;

    /**
     * Stores neither an eligibility request id nor an ignore flag, so sendRequest sends neither
     * parameter; a null dependent selects the member's own path.
     */
    public static UpdateHealthPlanResponderFragment newInstance(Subscription subscription, Dependent dependent) {
        UpdateHealthPlanResponderFragment fragment = new UpdateHealthPlanResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(SUBSCRIPTION, subscription);
        args.putParcelable(DEPENDENT, dependent);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * @param subscription     which contains all values to save to member
     * @param eligibilityRequestReviewId identifier returned when the request for eligibility check was sent to the servers
     * @param dependent        Information about the dependent under whose name the health plan was saved.
     * @return a new fragment instance
     */
    public static UpdateHealthPlanResponderFragment newInstance(Subscription subscription, Dependent dependent,
                                                                String eligibilityRequestReviewId) {
        UpdateHealthPlanResponderFragment fragment = new UpdateHealthPlanResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(SUBSCRIPTION, subscription);
        args.putParcelable(DEPENDENT, dependent);
        // sendRequest checks only that the key is present, so an id stored here as null still
        // passes containsKey and is put into the parameters.
        args.putString(REQUEST_ID, eligibilityRequestReviewId);
        fragment.setArguments(args);
        return fragment;
    }

    // Passes the ignoreEligibility flag along with the health plan update
    public static UpdateHealthPlanResponderFragment newInstance(Subscription subscription, Dependent dependent,
                                                                boolean ignoreElig) {
        UpdateHealthPlanResponderFragment fragment = new UpdateHealthPlanResponderFragment();
        Bundle args = new Bundle();
        args.putParcelable(SUBSCRIPTION, subscription);
        args.putParcelable(DEPENDENT, dependent);
        // Stored even when false, so sendRequest always sends the flag for fragments built this
        // way, unlike the other two factories, which leave it out.
        args.putBoolean(IGNORE_ELIGIBILITY, ignoreElig);
        fragment.setArguments(args);
        return fragment;
    }



    //======================================================================================================================
    // Lifecycle methods
    //======================================================================================================================

    public interface OnHealthPlanUpdatedListener {
        void onHealthPlanUpdated(Subscription subscription);
        void onHealthPlanUpdatedError(Subscription subscription, RestClientEnrollmentError error);
        void onHealthPlanUpdatedPerformEligibilityCheck(Subscription subscription, EligibilityRequest eligibilityRequest);
        void onHealthPlanNotModified();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Casting here, right after the activity is created, makes a host that does not implement
        // the interface throw ClassCastException now rather than when a response arrives.
        getListener();
    }

    /**
     * Reads the activity again on every call instead of caching it; returns null while the
     * fragment is not attached.
     */
    public OnHealthPlanUpdatedListener getListener() {
        return (OnHealthPlanUpdatedListener) getActivity();
    }

    /**
     * Maps the HTTP status to a listener call: 200 means success, 304 means nothing changed, 202
     * means an eligibility check is needed, and 400 with a parseable error body is reported as an
     * error. Every other status goes to the base class error handling.
     */
    @Override
    public void handleRestClientResult(int requestCode, String data) {
        if (requestCode == HttpURLConnection.HTTP_OK) {

            MemberAppData memAppData = MemberAppData.getInstance();
            // If we were editing our own profile, then we need to update our local subscription.
            if (dependent == null) { // dependent is null if we are editing our own profile.
                memAppData.getMemberInfo().setSubscription(subscription);
            }
            // The listener is told for member and dependent updates alike; only the local copy
            // update depends on the dependent.
            getListener().onHealthPlanUpdated(subscription);

        } else if (requestCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
            //response 304
            getListener().onHealthPlanNotModified();

        } else if (requestCode == HttpURLConnection.HTTP_ACCEPTED) {
            //response 202
            Gson gson = new Gson();
            // The 202 body is parsed into the eligibility request that the listener receives to
            // carry out the check.
            EligibilityRequest eligibilityRequest = gson.fromJson(data, EligibilityRequest.class);
            getListener().onHealthPlanUpdatedPerformEligibilityCheck(subscription,eligibilityRequest);

        } else if (requestCode == HttpURLConnection.HTTP_BAD_REQUEST) {
            //response 400
            Gson gson = new Gson();
            // Gson returns null for a null or empty body, and that case goes to the generic error
            // path below instead of the listener.
            RestClientEnrollmentError error = gson.fromJson(data, RestClientEnrollmentError.class);
            if (error != null){
                getListener().onHealthPlanUpdatedError(subscription, error);
            }
            else {
                handleRestClientError(requestCode, data);
            }
        } else {
            handleRestClientError(requestCode, data);
        }


    }
    /**
     * Must run before any result is handled, because it fills subscription and dependent.
     */
    @Override
    public void sendRequest() {

        Bundle args = getArguments();
        subscription = args.getParcelable(SUBSCRIPTION);
        dependent = args.getParcelable(DEPENDENT);

        MemberAppData memberAppData = MemberAppData.getInstance();
        InstallationConfiguration installationConfig = memberAppData.getInstallationConfiguration();
        String accountKey = memberAppData.getAccountKey();
        String deviceToken = memberAppData.getDeviceToken();
        String path;
        // Uses the member path when there is no dependent; otherwise builds the dependent's entity
        // path from its encrypted id.
        if (dependent == null) {
            path = UPDATE_HEALTH_PLAN_PATH;
        } else {
            path = DEPENDENT_ENTITY + dependent.getId().getEncryptedId() + UPDATE_DEPENDENT_HEALTH_PLAN_PATH;
        }
        LogUtil.d(TAG, "Update health plan responder path=" + path);
        Bundle params = new Bundle();
        // A subscription with no health plan sends an empty id instead of leaving the parameter
        // out.
        params.putString("healthPlanId", subscription.getHealthPlan() != null ? subscription.getHealthPlan().getId().getEncryptedId() : "");
        params.putString("subscriberId", subscription.getSubscriberId());
        params.putString("subscriberSuffix", subscription.getSuffix());
        // The primary subscriber details are sent only when isPrimarySubscriber is explicitly
        // false. A null Boolean sends none of these four parameters.
        if (subscription.isPrimarySubscriber() != null && !subscription.isPrimarySubscriber()) {
            // A code the installation configuration rejects is sent as an empty string, and a
            // valid one as its decimal text; for example, 2 is sent as "2".
            params.putString("relToPrimSubscriber", installationConfig.isValidRelationshipCode(subscription.getSubscriberRelationship())
                    ? Integer.toString(subscription.getSubscriberRelationship()) : "");
            params.putString("primSubscriberFirstName", subscription.getSubscriberFirstName());
            params.putString("primSubscriberLastName", subscription.getSubscriberLastName());
            params.putString("primSubscriberDob", subscription.getSubscriberDateOfBirth());
        }
        if (getArguments().containsKey(REQUEST_ID)) {
            params.putString(REQUEST_ID, getArguments().getString(REQUEST_ID));
        }
        if(getArguments().containsKey(IGNORE_ELIGIBILITY)){
            params.putBoolean(IGNORE_ELIGIBILITY, getArguments().getBoolean(IGNORE_ELIGIBILITY));
        }


        // The base URL is taken from the activity, so the fragment must be attached when this
        // runs.
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), path, 3,
                accountKey, deviceToken, params);
    }

}
