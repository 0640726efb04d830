package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.Subscription;
import com.taldavo.android.member.entities.enrollment.HealthPlan;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.tracking.EventTrackerCollection;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * A non-UI {@link Fragment} to retrieve account info.
 *
 */
public class GetAccountInfoResponderFragment extends RestClientResponderFragment {

    private static final String ACCT_KEY = "acctKey";

    private static final String MEMBER_PATH = "/restws/mem/entities/member/";

    protected static final String LOG_TAG = GetAccountInfoResponderFragment.class.getName();

    /**
     * Callbacks which must be implemented by the containing {@link Activity}
     */
    public interface OnAccountInfoRetrievedListener {
        void onAccountInfoRetrieved(final Member member);
    }

    /**
     * @return a new instance of the fragment
     */
    public static GetAccountInfoResponderFragment newInstance(final String acctKey) {
        GetAccountInfoResponderFragment fragment = new GetAccountInfoResponderFragment();
        Bundle args = new Bundle();
        args.putString(ACCT_KEY, acctKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //
        // Make sure that the containing Activity implements the proper callback interface.
        //
        getListener();
    }

    public OnAccountInfoRetrievedListener getListener() {
        return (OnAccountInfoRetrievedListener) getActivity();
    }

    @Override
    public void handleRestClientResult(final int statusCode, final String result) {
        // Success needs both a 200 and a body. Everything else goes to handleRestClientError, and
        // this listener is not called.
        if (statusCode == 200 && result != null) {
            Gson gson = new Gson();
            LogUtil.i(getTag(), "Received account info");
            Member member = gson.fromJson(result, Member.class);

            MemberAppData memAppData = MemberAppData.getInstance();
            // Done before setMemberInfo so the stored member already carries its resolved health
            // plan.
            attachHealthPlanToMember(member, memAppData.getInstallationConfiguration());

            memAppData.setMemberInfo(member);
            // The response must include both country and state. If either is missing, this line
            // throws.
            memAppData.setLocation(member.getCountry().getCode(), member.getState().getCode());

            // set userId for event tracker in the account info, after the user has logged into the account
            EventTrackerCollection eventTrackers = memAppData.getEventTrackerCollection();
            // Tracking is optional. With no tracker collection, the user id is simply not set.
            if (eventTrackers != null) {
                eventTrackers.setUserId(member.getId());
            }
            getListener().onAccountInfoRetrieved(member);

        } else {
            handleRestClientError(statusCode, result);
        }
    }

    /**
     * Attaches the health plan referenced by the member's subscription, looked up in the installation configuration.
     * <p/>
     * If the subscription already holds a health plan object, it is left as it is.
     *
     * @param member            - member entity
     * @param installationConfig - installation configuration
     */
    private void attachHealthPlanToMember(final Member member, final InstallationConfiguration installationConfig) {
        // Find the member's subscription
        Subscription subscription = member.getSubscription();

        // If the member does not have a health plan id element, exit with no error
        if (subscription != null && subscription.getHealthPlan() == null && subscription.getHealthPlanId() != null) {
            // The id of the health plan we are looking for
            String healthPlanId = subscription.getHealthPlanId().getPersistentId();
            // Stays null when there is no persistent id or the configuration has no matching plan.
            // The subscription is then left without a plan.
            HealthPlan healthPlan = null;

            // If the api returned a healthplan id with the user, look it up
            if (healthPlanId != null) {
                // Attempt to find the health plan
                healthPlan = installationConfig.getHealthPlanById(healthPlanId);
            }

            // If found, attach it to the subscription
            if (healthPlan != null) {
                // Only fills an empty slot. A plan already present on the subscription never
                // reaches this point.
                subscription.setHealthPlan(healthPlan);
            }
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        Bundle args = getArguments();
        // The user is the key passed to newInstance, not the account key stored in MemberAppData.
        String user = args.getString(ACCT_KEY);
        String password = memberAppData.getDeviceToken();
        int method = 1;
        String baseUrl = Utils.getOnlineCareBaseUrl(getActivity());
        // No request parameters. The member is identified by the credentials alone.
        requestData(baseUrl, MEMBER_PATH, method, user,	password, null);
    }
}
