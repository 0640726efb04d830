/*
 * Updates an existing video engagement, identified by the engagement id of an Appointment, and
 * reports the outcome to the host activity. newInstance stores the appointment and the
 * engagement's answers in the arguments Bundle. sendRequest reads them back, adds account and
 * language data, and posts to that engagement's update path. handleRestClientResult treats 200 as
 * success and sends 400 or 410 error reasons to the error callback, in both cases filling the
 * EngagementInfo through addRequestDataToEngagementInfo. The arguments Bundle is the only state
 * these steps share.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;
import android.text.TextUtils;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.appointment.Appointment;
import com.taldavo.android.member.entities.engagement.EngagementResource;
import com.taldavo.android.member.entities.engagement.Intake;
import com.taldavo.android.member.entities.engagement.Topic;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Handle POST to vidyoEngagement to update an existing engagement.
 */
public class VidyoEngagementUpdateResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = VidyoEngagementUpdateResponderFragment.class.getName();

    private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";//$NON-NLS$

    /**
     * Suffix appended after the encrypted engagement id; for example, the id "abc" gives
     * "/restws/mem/entities/vidyoEngagement/abc/updateEngagement".
     */
    private static final String UPDATE_ENGAGEMENT_PATH = "/updateEngagement";

    private static final String ACCOUNT_KEY = "accountKey";//$NON-NLS$
    private static final String DISCLAIMER_IDS = "disclaimerIds";//$NON-NLS$
    private static final String CALLBACK = "callback";//$NON-NLS$
    private static final String ENGAGEMENT_LANGUAGE = "engagementLanguage";//$NON-NLS$
    private static final String CONFIRMED_RELATIONSHIP = "confirmedRelationship";//$NON-NLS$
    private static final String TRIAGE_INTAKE_ID = "triageIntakeId";//$NON-NLS$
    private static final String TRIAGE_INTAKE_ANSWERS = "triageIntakeAnswers";//$NON-NLS$

    /**
     * Used only as an argument key: the appointment supplies the engagement id for the path and
     * the provider for the result, and is never sent as a parameter.
     */
    private static final String APPOINTMENT = "appointment";
    private static final String SHARE_HEALTH_SUMMARY = "shareHealthSummary";//$NON-NLS$
    private static final String ENGAGEMENT_TOPIC = "engagementTopic";//$NON-NLS$
    private static final String ENGAGEMENT_TOPIC_IDS = "engagementTopicIds";//$NON-NLS$
    private static final String FEEDBACK_QUESTION = "feedbackQuestion";
    private static final String FEEDBACK_ANSWER = "feedbackAnswer";
    
    /**
     * The provider argument is not stored; the provider reported back comes from the appointment.
     * engagement, its topic list and its privacy disclaimer with its id must be non-null, because
     * the disclaimer is always stored here, with no legal-entity check.
     */
    public static VidyoEngagementUpdateResponderFragment newInstance(Provider provider,
            EngagementResource engagement, Appointment appointment) {
        final VidyoEngagementUpdateResponderFragment responder = new VidyoEngagementUpdateResponderFragment();

        Bundle arguments = new Bundle();

        arguments.putParcelable(APPOINTMENT, appointment);
        arguments.putString(CALLBACK, engagement.getPhoneNumber());
        arguments.putBoolean(SHARE_HEALTH_SUMMARY, engagement.isShareHealthSummary());
        arguments.putString(ENGAGEMENT_TOPIC, engagement.getOtherTopic());
        arguments.putBoolean(CONFIRMED_RELATIONSHIP, engagement.isConfirmRelationship());
        arguments.putString(FEEDBACK_QUESTION, engagement.getFeedbackQuestion());
        arguments.putString(FEEDBACK_ANSWER, engagement.getFeedbackAnswer());
        String[] disclaimerArr = { engagement.getPrivacyDisclaimer().getId().getEncryptedId() };
        arguments.putStringArray(DISCLAIMER_IDS, disclaimerArr);

        // Only selected topics are sent.
        ArrayList<String> aimsTopics = new ArrayList<String>();
        for (Topic topic : engagement.getTopics()) {
            if (topic.isSelected()) {
                aimsTopics.add(topic.getId().getEncryptedId());
            }
        }
        arguments.putStringArrayList(ENGAGEMENT_TOPIC_IDS, aimsTopics);
        Intake triageIntake = engagement.getTriageIntake();
        // Intake id and answers are stored together; sendRequest sends them only when both read
        // back non-null.
        if (triageIntake != null && triageIntake.getId() != null) {
            arguments.putString(TRIAGE_INTAKE_ID, triageIntake.getId().getEncryptedId());
            arguments.putStringArrayList(TRIAGE_INTAKE_ANSWERS, engagement.getTriageAnswers());
        }

        responder.setArguments(arguments);

        return responder;
    }

    /**
     * Listener for vidyoEngagement update response.
     */
    public interface OnVidyoEngagementUpdatedListener {
        public void onVidyoEngagementUpdated(EngagementInfo engagementInfo);

        public void onVidyoEngagementUpdatedError(EngagementInfo engagementInfo,
                RestClientErrorReason restError);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // verify that the activity implements the response listener.
        getListener();
    }

    /**
     * Returns the listener to callback on.
     * 
     * @return the listener to callback on
     * @throws ClassCastException
     *             if the host activity does not implement OnVidyoEngagementUpdatedListener
     */
    public OnVidyoEngagementUpdatedListener getListener() {
        return (VidyoEngagementUpdateResponderFragment.OnVidyoEngagementUpdatedListener) getActivity();
    }

    /**
     * 200 is success. A 400 or 410 with a body whose error reason is set goes to the error
     * callback with whatever reason it holds, unlike the create request's 410 handling. Anything
     * else, including an empty body, goes to the inherited handleRestClientError.
     */
    @Override
    public void handleRestClientResult(int resultCode, String resultData) {
        if (resultCode == HttpURLConnection.HTTP_OK) {
            Gson gson = new Gson();
            EngagementInfo engagementInfo = gson.fromJson(resultData, EngagementInfo.class);
            addRequestDataToEngagementInfo(engagementInfo);
            getListener().onVidyoEngagementUpdated(engagementInfo);
        } else if((resultCode == HttpURLConnection.HTTP_BAD_REQUEST || resultCode == HttpURLConnection.HTTP_GONE) && resultData != null) {
            Gson gson = new Gson();
            RestClientError restError = gson.fromJson(resultData, RestClientError.class);
            if (restError != null && restError.getOlcError() != null) {
                // The error body is not an engagement, so an empty EngagementInfo carries only the
                // request-side values.
                EngagementInfo engagementInfo = new EngagementInfo();
                RestClientErrorReason error = restError.getOlcError();
                addRequestDataToEngagementInfo(engagementInfo);
                getListener().onVidyoEngagementUpdatedError(engagementInfo, error);
            } else {
                handleRestClientError(resultCode, resultData);
            }
        } else {
            handleRestClientError(resultCode, resultData);
        }
    }

    /**
     * The appointment and its engagement id must be non-null, since both build the path.
     * Disclaimer ids are sent without a null or empty check.
     */
    @Override
    public void sendRequest() {
        final MemberAppData memberData = MemberAppData.getInstance();

        Bundle args = getArguments();
        Appointment appointment = args.getParcelable(APPOINTMENT);
        String[] aimDisclaimers = args.getStringArray(DISCLAIMER_IDS);
        boolean confirmedRelationship = args.getBoolean(CONFIRMED_RELATIONSHIP);
        String engagementTopic = args.getString(ENGAGEMENT_TOPIC);
        ArrayList<String> topicIds = args.getStringArrayList(ENGAGEMENT_TOPIC_IDS);
        String callback = args.getString(CALLBACK);

        String feedbackQuestion = args.getString(FEEDBACK_QUESTION);
        String feedbackAnswer = args.getString(FEEDBACK_ANSWER);

        boolean shareHelathSummary = args.getBoolean(SHARE_HEALTH_SUMMARY);

        String triageIntakeId = args.getString(TRIAGE_INTAKE_ID);
        ArrayList<String> triageIntakeAnswers = args.getStringArrayList(TRIAGE_INTAKE_ANSWERS);

        final String accountKey = memberData.getAccountKey();
        final String authenticationToken = memberData.getDeviceToken();

        Bundle params = new Bundle();
        params.putString(ACCOUNT_KEY, memberData.getAccountKey());
        params.putStringArray(DISCLAIMER_IDS, aimDisclaimers);
        params.putString(ENGAGEMENT_TOPIC, engagementTopic);
        params.putStringArray(ENGAGEMENT_TOPIC_IDS, Utils.stringArrayListToArray(topicIds));
        params.putBoolean(CONFIRMED_RELATIONSHIP, confirmedRelationship);
        params.putString(CALLBACK, callback);
        params.putString(FEEDBACK_QUESTION,feedbackQuestion);
        params.putString(FEEDBACK_ANSWER,feedbackAnswer);
        params.putBoolean(SHARE_HEALTH_SUMMARY, shareHelathSummary);

        // Only the part of the language key after MemberAppData.LANGUAGE_KEY_PREFIX is sent; a
        // non-empty key must be at least as long as the prefix.
        String aimLangKey = memberData.getLanguageKey(true);
        if (!TextUtils.isEmpty(aimLangKey)) {
            String lang = aimLangKey.substring(MemberAppData.LANGUAGE_KEY_PREFIX.length());
            params.putString(ENGAGEMENT_LANGUAGE, lang);
        }
        params.putString(ENGAGEMENT_TOPIC, engagementTopic);

        // Both values must be non-null, so a missing answers list also leaves out the intake id.
        if (triageIntakeId != null && triageIntakeAnswers != null) {
            params.putString(TRIAGE_INTAKE_ID, triageIntakeId);
            params.putStringArray(TRIAGE_INTAKE_ANSWERS,
                    Utils.stringArrayListToArray(triageIntakeAnswers));
        }

        // The engagement id goes between the base path and UPDATE_ENGAGEMENT_PATH, as in the
        // example on that constant.
        final String path = VIDYO_ENGAGEMENT_PATH + appointment.getEngagementId().getEncryptedId() + UPDATE_ENGAGEMENT_PATH;
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), path,
                2, accountKey, authenticationToken,
                params);
    }

    /**
     * populate the engagment info with values that might have set in this class.
     * 
     * @param engagementInfo the engagement info to populate
     */
    private void addRequestDataToEngagementInfo(EngagementInfo engagementInfo) {
        Bundle args = getArguments();
        Appointment appointment = args.getParcelable(APPOINTMENT);
        Provider provider = appointment.getProvider();
        boolean shareHealthSummary = args.getBoolean(SHARE_HEALTH_SUMMARY);
        String callback = args.getString(CALLBACK);
        String feedbackQuestion = args.getString(FEEDBACK_QUESTION);
        String feedbackAnswer = args.getString(FEEDBACK_ANSWER);

        if (!Utils.isBlank(callback)) {
            // Persist the phone number on the member
            MemberAppData memAppData = MemberAppData.getInstance();
            Member member = memAppData.getMemberInfo();
            member.setPhoneNumber(callback);
        }

        engagementInfo.setProvider(provider);
        engagementInfo.setShareHealthSummary(shareHealthSummary);
        engagementInfo.setCallback(callback);
        engagementInfo.setFeedbackQuestion(feedbackQuestion);
        engagementInfo.setFeedbackAnswer(feedbackAnswer);
    }
}
