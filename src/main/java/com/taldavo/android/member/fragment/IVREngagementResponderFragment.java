package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.IVREngagement.IVREngagementInfo;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.EngagementResource;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.net.HttpURLConnection;

/**
 * Responsible for creating an IVR engagement.
 */
public class IVREngagementResponderFragment extends RestClientResponderFragment {

    /**
     * Both callbacks receive an IVREngagementInfo holding the practice, provider, phone number,
     * PIN and share flag from this fragment's arguments.
     */
    public interface OnIVREngagementCreatedListener {
        /**
         * IVR Engagement created successfully
         */
        void onIVREngagementCreated(IVREngagementInfo ivrEngagementInfo);

        /**
         * IVR Engagement create with error.
         */
        void onIVREngagementCreatedError(IVREngagementInfo ivrEngagementInfo, RestClientErrorReason error);

    }

    /**
     * Path to the IVR engagement API
     */
    private static final String IVR_ENGAGEMENT_PATH = "/restws/mem/entities/ivrEngagement";

    /**
     * Bundle Argument Key for providerId
     */
    private static final String PROVIDER_ID = "providerId";

    /**
     * Bundle Argument Key for the patient's phoneNumber
     */
    private static final String PHONE_NUMBER = "phoneNumber";

    /**
     * Bundle Argument Key for the patient's shareHealthSummary.
     */
    private static final String SHARE_HEALTH_SUMMARY = "shareHealthSummary";

    /**
     * Bundle Argument Key for the patient's emailReport.
     */
    private static final String EMAIL_REPORT = "emailReport";

    /**
     * Bundle Argument Key for the patient's disclaimerId.
     */
    private static final String DISCLAIMER_IDS = "disclaimerIds";

    /**
     * Bundle Argument key for the patient's feedbackQuestion.
     */
    private static final String FEEDBACK_QUESTION = "feedbackQuestion";

    /**
     * Bundle Argument Key for the patient's feedbackAnswer.
     */
    private static final String FEEDBACK_ANSWER = "feedbackAnswer";

    /**
     * Bundle Argument Key for the PIN
     */
    private static final String PIN = "pin";

    /**
     * Bundle Argument Key for the DEVICE_MODEL
     */
    private static final String DEVICE_MODEL = "deviceModel";

    /**
     * Bundle Argument Key for the DEVICE_OS (operating system)
     */
    private static final String DEVICE_OS = "deviceOS";

    /**
     * Practice is kept only to fill the result info. It is never sent as a request parameter.
     */
    private static final String PRACTICE = "practice";

    /**
     * The provider is stored whole so that sendRequest can read its id and the result info can
     * carry it.
     */
    private static final String PROVIDER = "provider";

    /**
     * Constructs a new instance of this fragment and initializes the argument bundle.
     *
     * @return a new instance of this fragment.
     */
    public static IVREngagementResponderFragment newInstance(Provider provider, EngagementResource engagement) {

        IVREngagementResponderFragment fragment = new IVREngagementResponderFragment();

        Bundle args = new Bundle();
        args.putParcelable(PRACTICE, engagement.getPractice());
        args.putParcelable(PROVIDER, provider);
        args.putBoolean(SHARE_HEALTH_SUMMARY, engagement.isShareHealthSummary());
        args.putBoolean(EMAIL_REPORT, engagement.isEmailSummary());
        // Exactly one disclaimer id is sent. newInstance throws if the engagement has no privacy
        // disclaimer or id.
        String[] array = new String[1];
        array[0] = engagement.getPrivacyDisclaimer().getId().getEncryptedId();
        args.putStringArray(DISCLAIMER_IDS, array);
        args.putString(FEEDBACK_QUESTION, engagement.getFeedbackQuestion());
        args.putString(FEEDBACK_ANSWER, engagement.getFeedbackAnswer());
        args.putString(PHONE_NUMBER, engagement.getPhoneNumber());
        // The PIN is kept for the result info only. sendRequest never sends it.
        args.putString(PIN, engagement.getPin());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // check if the activity implements the required listener
        getListener();
    }

    /**
     * Returns the containing activity cast as an {@link OnIVREngagementCreatedListener}.
     *
     * @return a non-null value.
     * @throws ClassCastException if the Activity does not implement
     *                            OnIVREngagementCreatedListener
     * @throws NullPointerException if there is not containing activity.
     */
    public OnIVREngagementCreatedListener getListener() {
        return (OnIVREngagementCreatedListener) getActivity();
    }

    @Override
    public void handleRestClientResult(int code, String result) {
        // Success here is 201 Created, not 200.
        if (code == HttpURLConnection.HTTP_CREATED && result != null) {
            Gson gson = new Gson();
            IVREngagementInfo ivrEngagementInfo = gson.fromJson(result, IVREngagementInfo.class);
            addRequestDataToIVREngagementInfo(ivrEngagementInfo);

            getListener().onIVREngagementCreated(ivrEngagementInfo);
        } else if (code == HttpURLConnection.HTTP_BAD_REQUEST && result != null) {
            // if the error returned has an olc error reason then
            // pass it to the listener, otherwise fall back to the
            // generic error handling
            Gson gson = new Gson();
            // A 400 body that does not parse to an error with an olc reason falls back to generic
            // handling.
            RestClientError error = gson.fromJson(result, RestClientError.class);
            if ((error != null) && (error.getOlcError() != null)) {
                RestClientErrorReason reason = error.getOlcError();
                // The response carries no engagement, so a new info is built from the request data
                // alone.
                IVREngagementInfo ivrEngagementInfo = new IVREngagementInfo();
                addRequestDataToIVREngagementInfo(ivrEngagementInfo);
                getListener().onIVREngagementCreatedError(ivrEngagementInfo, reason);
            } else {
                handleRestClientError(code, result);
            }
        } else {
            handleRestClientError(code, result);
        }
    }

    /**
     * Add the data that was used to create the engagement since that was not returned in the response.
     *
     * @param ivrEngagementInfo the engagement info to fill with the request data
     */
    private void addRequestDataToIVREngagementInfo(IVREngagementInfo ivrEngagementInfo) {
        Bundle args = getArguments();
        Practice practice = args.getParcelable(PRACTICE);
        Provider provider = args.getParcelable(PROVIDER);
        String phonenumber = args.getString(PHONE_NUMBER);
        String pin = args.getString(PIN);
        // Only practice, provider, phone number, PIN and the share flag are copied. emailReport,
        // disclaimers and feedback are not copied.
        boolean shareHealthSummary = args.getBoolean(SHARE_HEALTH_SUMMARY);
        ivrEngagementInfo.setPractice(practice);
        ivrEngagementInfo.setProvider(provider);
        ivrEngagementInfo.setPhoneNumber(phonenumber);
        ivrEngagementInfo.setPin(pin);
        ivrEngagementInfo.setShareHealthSummary(shareHealthSummary);
    }

    @Override
    public void sendRequest() {

        MemberAppData memberAppData = MemberAppData.getInstance();

        String user = memberAppData.getAccountKey();
        String password = memberAppData.getDeviceToken();

        Bundle args = getArguments();

        Provider provider = args.getParcelable(PROVIDER);
        String phoneNumber = args.getString(PHONE_NUMBER);
        boolean shareHealthSummary = args.getBoolean(SHARE_HEALTH_SUMMARY);
        String[] disclaimerIds = args.getStringArray(DISCLAIMER_IDS);
        String feedbackQuestion = args.getString(FEEDBACK_QUESTION);
        String feedbackAnswer = args.getString(FEEDBACK_ANSWER);
        boolean emailReport = args.getBoolean(EMAIL_REPORT);

        Bundle parameters = new Bundle();
        // The provider must have an id, or this throws before any request is sent.
        parameters.putString(PROVIDER_ID, provider.getId().getEncryptedId());
        parameters.putString(PHONE_NUMBER, phoneNumber);
        // Booleans go out as the strings "true" and "false" because the parameters bundle holds
        // strings.
        parameters.putString(SHARE_HEALTH_SUMMARY, Boolean.toString(shareHealthSummary));
        parameters.putString(EMAIL_REPORT, Boolean.toString(emailReport));
        parameters.putStringArray(DISCLAIMER_IDS, disclaimerIds);
        parameters.putString(FEEDBACK_QUESTION, feedbackQuestion);
        parameters.putString(FEEDBACK_ANSWER, feedbackAnswer);
        // Device model and OS are read when the request is sent, not stored in the arguments.
        parameters.putString(DEVICE_MODEL, Utils.getDeviceModel());
        parameters.putString(DEVICE_OS, Utils.getDeviceOS());

        requestData(Utils.getOnlineCareBaseUrl(getActivity()), IVR_ENGAGEMENT_PATH, 2, user, password, parameters);
    }
}
