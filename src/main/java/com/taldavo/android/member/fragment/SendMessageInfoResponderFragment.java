/*
 * Builds and sends a secure-message request and reports the message the server created back to the
 * host activity. newInstance stores the caller's fields in the fragment arguments. sendRequest
 * later reads them back, adds reply details only when a source message was given, and passes
 * everything to the inherited requestData. handleRestClientResult turns a 200 JSON body into a
 * SecureMessage, records the send with the event tracker and hands the message to the activity,
 * which must implement OnEmailSentListener.
 */
package com.taldavo.android.member.fragment;

import android.net.Uri;
import android.os.Bundle;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.secureMessages.SecureMessage;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

public class SendMessageInfoResponderFragment extends RestClientResponderFragment {

    /**
     * Argument keys for the fragment bundle; several double as request parameter names, while
     * TO_LIST, TOPIC_TYPE and ATTACHED_IMAGE are used only as request parameter names.
     */
    private static final String TO = "to";
    private static final String SUBJECT = "subject";
    private static final String TOPIC_KEY = "topicKey";
    private static final String BODY = "body";
    private static final String SOURCE_MESSAGE_ID = "sourceMessageId";
    private static final String SOURCE_MESSAGE_TYPE = "sourceMessageType";
    private static final String ATTACHED_IMAGE_URI = "attachedImageUri";
    private static final String SRC_MSG = "srcMsg";
    private static final String ACTION_TYPE = "actionType";
    private static final String SECURE_MESSAGE_PATH = "/restws/mem/entities/secureMessage/";
    private static final String TO_LIST = "toList";
    private static final String TOPIC_TYPE = "topicType";
    private static final String ATTACHED_IMAGE = "attachedImage";
    /**
     * Action type sent whenever no source message is stored in the arguments.
     */
    private static final String ACTION_TYPE_NEW = "New";

    // factory methods
    public static SendMessageInfoResponderFragment newInstance(final String paramTo, final String paramSubject,
            final String paramTopicKey, final String paramBody, final Uri attachedImage,
            final SecureMessage sourceMessage, final SecureMessage.ActionType actionType,
            final String sourceMessageType) {

        // Every value is kept in the arguments bundle so it survives fragment recreation;
        // sourceMessage, actionType and sourceMessageType may be null for a new message, since
        // sendRequest reads the action type only when a source message exists.
        SendMessageInfoResponderFragment fragment = new SendMessageInfoResponderFragment();
        Bundle args = new Bundle();
        args.putString(TO, paramTo);
        args.putString(SUBJECT, paramSubject);
        args.putString(TOPIC_KEY, paramTopicKey);
        args.putString(BODY, paramBody);
        args.putString(SOURCE_MESSAGE_TYPE, sourceMessageType);
        args.putParcelable(ATTACHED_IMAGE_URI, attachedImage);
        args.putParcelable(SRC_MSG, sourceMessage);
        args.putParcelable(ACTION_TYPE, actionType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // The cast inside getListener throws ClassCastException here, at creation time, if the
        // host activity does not implement OnEmailSentListener; the local value is not used
        // further.
        super.onActivityCreated(savedInstanceState);
        // verify parent implements OnEmailSentListener
        OnEmailSentListener listener = getListener();
    }

    public OnEmailSentListener getListener() {
        // Returns the host activity cast to the listener type; before the fragment is attached
        // getActivity returns null, so this does too.
        return (OnEmailSentListener) getActivity();
    }

    @Override
    public void handleRestClientResult(final int resultCode, final String resultData) {

        LogUtil.i("SendEmailFragment", "resp code=" + resultCode + ";result=" + resultData);
        // A 200 without a body is treated like any other failure and goes to
        // handleRestClientError.
        if (resultCode == 200 && resultData != null) {
            Gson gson = new Gson();
            final SecureMessage newMessage = gson.fromJson(resultData, SecureMessage.class);
            MemberAppData memberAppData = MemberAppData.getInstance();
            memberAppData.getEventTrackerCollection().trackMessageSent(null, newMessage);
            getListener().onEmailSent(newMessage);
        } else {
            handleRestClientError(resultCode, resultData);
        }
    }

    @Override
    protected CharSequence getProgressDialogMessage() {
        return getString(R.string.secureMessage_sending_message);
    }

    @Override
    public void sendRequest() {

        Bundle args = getArguments();
        // get data
        String toList = args.getString(TO);
        String subject = args.getString(SUBJECT);
        // The topic key argument is sent under the topicType parameter name, just as the to
        // argument is sent under toList.
        String topicType = args.getString(TOPIC_KEY);
        String body = args.getString(BODY);
        String sourceMessageType = args.getString(SOURCE_MESSAGE_TYPE);
        Uri imageUri = args.getParcelable(ATTACHED_IMAGE_URI);
        final SecureMessage sourceMessage = args.getParcelable(SRC_MSG);
        String messageId = null;
        String actionType = ACTION_TYPE_NEW;
        // Without a source message the request carries a null sourceMessageId, an empty
        // sourceMessageType even if one was passed, and action type New; with one, its encrypted
        // id and the stored action type's string form are sent instead.
        if (sourceMessage == null) {
            sourceMessageType = "";
        } else {
            messageId = sourceMessage.getId().getEncryptedId();
            actionType = args.getParcelable(ACTION_TYPE).toString();
        }

        MemberAppData memberAppData = MemberAppData.getInstance();

        String accountKey = memberAppData.getAccountKey();
        // When there is no account key nothing is sent, so no result callback follows.
        if (accountKey != null) {
            String authHeader = accountKey;
            String deviceToken = memberAppData.getDeviceToken();
            String path = SECURE_MESSAGE_PATH;
            // Set the request parameters
            Bundle params = new Bundle();
            params.putString(TO_LIST, toList);
            params.putString(SUBJECT, subject);
            params.putString(TOPIC_TYPE, topicType);
            params.putString(BODY, body);
            params.putString(SOURCE_MESSAGE_ID, messageId);
            params.putString(ACTION_TYPE, actionType);
            params.putString(SOURCE_MESSAGE_TYPE, sourceMessageType);
            // The image Uri is added as a Parcelable rather than a string; a null Uri is stored as
            // null.
            params.putParcelable(ATTACHED_IMAGE, imageUri);
            String baseUrl = Utils.getOnlineCareBaseUrl(getActivity());
            // send request
            requestData(baseUrl, path, 5, authHeader, deviceToken, params);
        }
    }

    /**
     * Implemented by the host activity to receive the message returned by the server.
     */
    public interface OnEmailSentListener {
        void onEmailSent(SecureMessage newMessage);
    }
}
