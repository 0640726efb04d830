package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.util.Utils;

import java.net.HttpURLConnection;

/**
 * Answer a feedback question for the current engagement.
 */
public class AnswerConsumerFeedbackQuestionResponderFragment extends RestClientResponderFragment {
	
	/**
	 * These names serve as both argument keys and request parameter names.
	 */
	private static final String	FEEDBACK_QUESTION = "feedbackQuestion";
	private static final String	FEEDBACK_ANSWER = "feedbackAnswer";
	private static final String	ENGAGEMENT_ID = "engagementId";

	private static final String FEEDBACK_BASE = "/restws/mem/entities/engagement/";
	private static final String FEEDBACK_PATH = "/consumerFeedbackQuestion";
	
	public interface OnConsumerFeedbackUpdatedListener {
		void onConsumerFeedbackUpdated();
	}
	
	/**
	 * Returns a new instance of this service responder.
	 * @param engagementId The current engagement id
	 * @param questionFb The answered question
	 * @param answerFb The answer value
	 */
	public static AnswerConsumerFeedbackQuestionResponderFragment newInstance(String engagementId, String questionFb, String answerFb) {
		AnswerConsumerFeedbackQuestionResponderFragment responder = new AnswerConsumerFeedbackQuestionResponderFragment();
		
		Bundle args = new Bundle();
		args.putString(ENGAGEMENT_ID, engagementId);
		args.putString(FEEDBACK_QUESTION, questionFb);
		args.putString(FEEDBACK_ANSWER, answerFb);
		responder.setArguments(args);
		return responder;
	}
	
	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Called only to fail early with ClassCastException if the activity does not implement the
		// listener.
		getListener();
	}
	
	/**
	 * Returns listener that handles when the consumer feedback is updated.
	 * 
	 * @return listener Object that handles when the consumer feedback is updated.
	 */
	public OnConsumerFeedbackUpdatedListener getListener() {
		return (OnConsumerFeedbackUpdatedListener) getActivity();
	}
	

	@Override public void handleRestClientResult(int statusCode, String jsonResponse) {
		// Any status other than 200 goes to the generic error handler. On success the body is not
		// read.
		if (statusCode == HttpURLConnection.HTTP_OK) {
			
			// if ok is returned then the feedback is successfully updated on the server side
			getListener().onConsumerFeedbackUpdated();
		} else {
			handleRestClientError(statusCode, jsonResponse);
		}
	}
	
	@Override public void sendRequest() {
		Bundle args = getArguments();
		String engagementId = args.getString(ENGAGEMENT_ID);
		String questionFb = args.getString(FEEDBACK_QUESTION);
		String answerFb = args.getString(FEEDBACK_ANSWER);
		
		MemberAppData appData = MemberAppData.getInstance();
        String userId = appData.getAccountKey();

        // Without an account key, nothing is sent and the listener is never called.
        if (userId == null) {
            return;
        }
        String password = appData.getDeviceToken();
		
		String baseUrl = Utils.getOnlineCareBaseUrl(getActivity());
		Bundle params = new Bundle();
		params.putString(ENGAGEMENT_ID, engagementId);
		params.putString(FEEDBACK_QUESTION, questionFb);
		params.putString(FEEDBACK_ANSWER, answerFb);
		// For example, engagement id 42 gives
		// /restws/mem/entities/engagement/42/consumerFeedbackQuestion. The id is also repeated in
		// the params.
		String path = FEEDBACK_BASE + engagementId + FEEDBACK_PATH;
		
		requestData(baseUrl, path, 3, userId, password, params);
	}
}
