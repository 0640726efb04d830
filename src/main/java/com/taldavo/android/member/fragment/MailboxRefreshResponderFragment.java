/*
 * Builds a fragment whose arguments carry a "since" value and a mailbox type. Its sendRequest
 * posts both to the mailbox-changes endpoint, using the account key and device token from
 * MemberAppData as credentials. A 200 response with a body is parsed from JSON into SecureMessages
 * and passed to the hosting activity, which must implement
 * MessagesResponderFragment.OnMessagesUpdatedListener; every other outcome goes to the inherited
 * error handler. No progress dialog is shown for this request.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.secureMessages.SecureMessages;
import com.taldavo.android.member.util.MessageConstants;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.net.HttpURLConnection;

/**
 * This is a fragment that handles requests for a list of secure messages
 * On successful response, it returns the SecureMessages object via its listener.
 */
public class MailboxRefreshResponderFragment extends RestClientResponderFragment {

    private static final String SECURE_MESSAGES_MAIL_BOX_CHANGES_PATH = "/restws/mem/entities/secureMessages/mailBoxChanges/";

    private static final String SINCE = "since";
    private static final String MESSAGE_TYPE = "messageType";

    /**
     * The type is stored as its toString() text, so the posted messageType is that constant's
     * string form rather than an ordinal.
     */
    public static MailboxRefreshResponderFragment newInstance(String since, MessageConstants.MailboxType mailType) {
        MailboxRefreshResponderFragment frag = new MailboxRefreshResponderFragment();
        Bundle args = new Bundle();
        args.putString(SINCE, since);
        args.putString(MESSAGE_TYPE, mailType.toString());
        frag.setArguments(args);
        return frag;
    }

    public MailboxRefreshResponderFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // crash if there is no valid activity listener
        getListener();
    }

    /**
     * Casts the attached activity on each call; an activity that does not implement the listener
     * fails with ClassCastException, which onActivityCreated triggers before any response arrives.
     */
    public MessagesResponderFragment.OnMessagesUpdatedListener getListener() {
        return (MessagesResponderFragment.OnMessagesUpdatedListener) getActivity();
    }

    @Override
    public boolean showProgressDialog() {
        return false;
    }

    @Override
    public void handleRestClientResult(int statusCode, String response) {
        // A 200 with a null body is treated as an error, not as an empty mailbox.
        if (statusCode == HttpURLConnection.HTTP_OK && response != null) {
            // parse from json
            Gson gson = new Gson();
            SecureMessages messages = gson.fromJson(response, SecureMessages.class);
            getListener().onMessagesUpdated(messages);
        } else {
            // Any other error just pass to RestClientResponder
            handleRestClientError(statusCode, response);
        }

    }

    @Override
    public void sendRequest() {
        Bundle args = getArguments();
        String since = args.getString(SINCE);
        String typeStr = args.getString(MESSAGE_TYPE);
        MemberAppData memberAppData = MemberAppData.getInstance();
        String username = memberAppData.getAccountKey();
        // With no account key stored, no request is made and no callback ever fires.
        if (username != null) {
            String password = memberAppData.getDeviceToken();

            Bundle postData = new Bundle();
            postData.putString(MESSAGE_TYPE, typeStr);
            postData.putString(SINCE, since);
            String baseurl = Utils.getOnlineCareBaseUrl(getActivity());
            // The arguments are copied into a fresh post bundle under the same keys they were
            // stored with.
            requestData(baseurl, SECURE_MESSAGES_MAIL_BOX_CHANGES_PATH, 1, username, password, postData);
        }
    }

}
