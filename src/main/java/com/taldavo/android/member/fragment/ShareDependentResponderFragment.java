/*
 * Asks the server either for dependents not yet shared with a requesting member, or to grant or
 * deny such a share request, and reports the outcome to the host activity through
 * OnShareDependentListener. The three newInstance overloads choose the mode by which keys they put
 * in the arguments: a fetch flag, a requestor and notification for a deny, or a requestor,
 * dependent ids and notification for a grant. sendRequest reads those keys back to pick the path
 * and parameters. handleRestClientResult tells the outcomes apart by whether the 200 response has
 * a body: a body naming a requestor carries fetched dependents, while an empty one signals a
 * finished grant or deny.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;
import android.text.TextUtils;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.Dependents;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareDependentResponderFragment extends RestClientResponderFragment {

    public static final String SHARE_DEPENDENT_RESPONDER_TAG = "ShareDependentResponderFragment";
    // parameters
    private static final String FETCH_DEPENDENTS = "fetchDependents";
    private static final String REQUESTOR_ID = "requestorId";
    private static final String DEPENDENT_IDS = "dependentIds";
    private static final String NOTIFICATION_ID = "notificationId";
    // path
    private static final String SHARE_DEPENDENT_PATH = "/restws/mem/entities/dependents";
    protected static final String LOG_TAG = ShareDependentResponderFragment.class.getName();

    /**
     * Fetch mode; passing false creates a fragment whose sendRequest sends nothing.
     */
    public static ShareDependentResponderFragment newInstance(final boolean fetchDependents) {

        ShareDependentResponderFragment fragment = new ShareDependentResponderFragment();
        Bundle args = new Bundle();
        args.putBoolean(FETCH_DEPENDENTS, fetchDependents);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Deny mode: no dependent ids are stored, so sendRequest posts to denyShareRequest.
     */
    public static ShareDependentResponderFragment newInstance(final String requestorId,
            final String notificationId) {

        ShareDependentResponderFragment fragment = new ShareDependentResponderFragment();
        Bundle args = new Bundle();
        args.putString(REQUESTOR_ID, requestorId);
        args.putString(NOTIFICATION_ID, notificationId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Grant mode: the presence of the dependent ids key is what selects grantShareRequest.
     */
    public static ShareDependentResponderFragment newInstance(final String requestorId,
            final ArrayList<String> dependentIds, final String notificationId) {

        ShareDependentResponderFragment fragment = new ShareDependentResponderFragment();
        Bundle args = new Bundle();
        args.putString(REQUESTOR_ID, requestorId);
        args.putStringArrayList(DEPENDENT_IDS, dependentIds);
        args.putString(NOTIFICATION_ID, notificationId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // The cast inside getListener throws ClassCastException at this point if the host activity
        // does not implement the listener interface.
        super.onActivityCreated(savedInstanceState);
        // verify parent implements OnShareDependentListener
        OnShareDependentListener listener = getListener();
    }

    public OnShareDependentListener getListener() {
        return (OnShareDependentListener) getActivity();
    }

    /**
     * Builds first name, a space, then the middle initial plus a period and space only when the
     * installation shows middle initials and one is present, then last name; first A, middle B,
     * last C gives "A B. C", or "A C" without the initial. A missing first or last name stops the
     * build and the partial text is returned, e.g. "A " when the last name is absent.
     */
    public String getRequestorName(JSONObject requestor) {
        MemberAppData memAppData = MemberAppData.getInstance();
        InstallationConfiguration installationConfig = memAppData.getInstallationConfiguration();
        StringBuilder name = new StringBuilder();
        try {
            name.append(requestor.getString("firstName"));
            name.append(" ");
            if (installationConfig.isShowMiddleInitialOnEnrollment()
                    && !TextUtils.isEmpty(requestor.optString("middleInitial"))) {
                name.append(requestor.optString("middleInitial"));
                name.append(". ");
            }
            name.append(requestor.getString("lastName"));
        } catch (JSONException ex) {
            LogUtil.d(LOG_TAG, "failed to get requestor name json : ");
        }
        return name.toString();
    }

    /**
     * Only a 200 result is handled; any other code is ignored here without calling
     * handleRestClientError.
     */
    @Override
    public void handleRestClientResult(final int resultCode, final String resultData) {

        // successful response
        if (resultCode == 200) {
            // if a body was sent in the response
            if (resultData != null) {
                Gson gson = new Gson();
                try {
                    JSONObject json = new JSONObject(resultData);

                    // This is a plain substring test on the raw text, so a 200 body that lacks it
                    // produces no callback at all.
                    if (resultData.contains("requestor")) {
                        JSONObject requestor = json.getJSONObject("requestor");
                        String requestorName = getRequestorName(requestor);
                        String requestorGender = requestor.getString("gender");
                        // Both ids come from nested id objects: the requestor's from inside
                        // requestor, the notification's from the top-level id.
                        String requestorId = requestor.getJSONObject("id").getString("encryptedId");
                        String notificationId = json.getJSONObject("id").getString("encryptedId");

                        // Gson parses the same body a second time into Dependents, separately from
                        // the JSONObject reads above.
                        Dependents dependents = gson.fromJson(resultData, Dependents.class);
                        getListener().onUnsharedDependentsReceived(requestorId, requestorName, requestorGender,
                                dependents, notificationId);
                    }
                } catch (JSONException ex) {
                    // A JSON error is only logged; the listener is not called.
                    LogUtil.d(LOG_TAG, "failed to get unshared dependent for json : " + resultData);
                }
            } else {
                // A 200 with no body is taken as a completed grant or deny.
                getListener().onShareDependentsGrantOrDeny();
            }
        }
    }

    @Override
    public void sendRequest() {

        MemberAppData memberAppData = MemberAppData.getInstance();

        // init GET data
        String baseUrl = Utils.getOnlineCareBaseUrl(getActivity());
        String authHeader = memberAppData.getAccountKey();
        // Without an account key no request is sent.
        if (authHeader != null) {
            String deviceToken = memberAppData.getDeviceToken();

            // The path starts at the dependents root and gets a suffix per mode; a POST made with
            // no stored requestor id keeps the bare root and empty parameters.
            String path = SHARE_DEPENDENT_PATH;
            Bundle args = getArguments();

            Bundle params = new Bundle();
            // The presence of the fetch key, not its value, selects this branch, so a stored false
            // reaches neither request.
            if (args.containsKey(FETCH_DEPENDENTS)) {
                boolean fetchDependents = args.getBoolean(FETCH_DEPENDENTS);
                if (fetchDependents) {
                    params.putBoolean(FETCH_DEPENDENTS, fetchDependents);
                    path += "/getUnsharedDependents";
                    // send GET request
                    requestData(baseUrl, path, 1, authHeader, deviceToken, params);
                }
            } else {
                // init POST data
                if (args.containsKey(REQUESTOR_ID)) {
                    String requestorId = args.getString(REQUESTOR_ID);
                    params.putString(REQUESTOR_ID, requestorId);

                    // containsKey is true even when null was stored, and both requestor overloads
                    // always put this key.
                    if (args.containsKey(NOTIFICATION_ID)) {
                        params.putString(NOTIFICATION_ID, args.getString(NOTIFICATION_ID));
                    }

                    if (args.containsKey(DEPENDENT_IDS)) {
                        ArrayList<String> dependentIds = args.getStringArrayList(DEPENDENT_IDS);
                        // The list is copied into a String array before it is added to the
                        // parameters.
                        String[] ids = dependentIds.toArray(new String[0]);
                        params.putStringArray(DEPENDENT_IDS, ids);

                        path += "/grantShareRequest";
                    } else {
                        path += "/denyShareRequest";
                    }
                }
                // send POST request
                requestData(baseUrl, path, 2, authHeader, deviceToken, params);
            }
        }
    }

    /**
     * onShareDependentsGrantOrDeny fires after a bodiless 200; onUnsharedDependentsReceived
     * carries the requestor details, dependents and notification id parsed from a fetch.
     */
    public interface OnShareDependentListener {
        void onShareDependentsGrantOrDeny();

        void onUnsharedDependentsReceived(String requestorId, String requestorName, String requestorGender,
                Dependents dependents, String notificationId);
    }
}
