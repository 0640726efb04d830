/*
 * Creates a video engagement by posting a request built from an EngagementResource, then reports
 * the server's answer to the host activity. newInstance copies the needed engagement and provider
 * values into the fragment's arguments Bundle. sendRequest reads them back, adds account, language
 * and device details, and calls the inherited requestData. handleRestClientResult parses the reply
 * with Gson and, on success or on a recognized error, fills the EngagementInfo from the same
 * arguments before calling OnVidyoEngagementCreatedListener on the activity. The arguments Bundle
 * is the only state these steps share, so the fragment must come from newInstance, since
 * sendRequest and addRequestDataToEngagementInfo dereference getArguments() directly.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;
import android.text.TextUtils;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.EngagementResource;
import com.taldavo.android.member.entities.engagement.Intake;
import com.taldavo.android.member.entities.engagement.Topic;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Handle POST to vidyoEngagement to create an engagement.
 */
public class VidyoEngagementResponderFragment extends RestClientResponderFragment {

    protected static final String LOG_TAG = VidyoEngagementResponderFragment.class.getName();

    /**
     * Relative path handed to requestData with the online-care base URL; it carries no engagement
     * id because this request creates a new engagement.
     */
    private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";//$NON-NLS$

    /**
     * Each key names an entry in the arguments Bundle and, where sendRequest copies the value, the
     * request parameter of the same name. DEPENDENT, PRACTICE, OTHER_PROVIDERS_AVAILABLE and
     * GUEST_EMAILS are never sent; they are only read back in addRequestDataToEngagementInfo.
     * PROVIDER_ID, ACCOUNT_KEY, ENGAGEMENT_LANGUAGE and the DEVICE_ keys exist only as parameters.
     */
    private static final String DEPENDENT_ID = "dependentId";//$NON-NLS$
    private static final String PROVIDER_ID = "providerId";//$NON-NLS$
    private static final String ACCOUNT_KEY = "accountKey";//$NON-NLS$
    private static final String DISCLAIMER_IDS = "disclaimerIds";//$NON-NLS$
    private static final String CALLBACK = "callback";//$NON-NLS$
    private static final String ENGAGEMENT_LANGUAGE = "engagementLanguage";//$NON-NLS$
    private static final String CONFIRMED_RELATIONSHIP = "confirmedRelationship";//$NON-NLS$
    private static final String TRIAGE_INTAKE_ID = "triageIntakeId";//$NON-NLS$
    private static final String TRIAGE_INTAKE_ANSWERS = "triageIntakeAnswers";//$NON-NLS$
    private static final String PROVIDER = "provider";//$NON-NLS$
    private static final String DEPENDENT = "dependent";//$NON-NLS$
    private static final String SHARE_HEALTH_SUMMARY = "shareHealthSummary";//$NON-NLS$
    private static final String OTHER_PROVIDERS_AVAILABLE = "otherProvidersAvailable";//$NON-NLS$
    private static final String PRACTICE = "practice";//$NON-NLS$
    private static final String TRANSFER_FROM_ENGAGEMENT_ID = "transferFromEngagementId";//$NON-NLS$
    private static final String DEVICE_MODEL = "deviceModel";//$NON-NLS$
    private static final String DEVICE_OS = "deviceOS";//$NON-NLS$
    private static final String DEVICE_CONNECTION = "connectionType";//$NON-NLS$
    private static final String ENGAGEMENT_TOPIC = "engagementTopic";//$NON-NLS$
    private static final String ENGAGEMENT_TOPIC_IDS = "engagementTopicIds";//$NON-NLS$
    private static final String MATCHMAKER_CONVERSATION = "matchmakerConversation";//$NON-NLS$
    private static final String PROVIDER_SEARCH_TYPE = "providerSearchType";//$NON-NLS$
    private static final String SPEED_PASS_OFFERED = "speedPassOffered";//$NON-NLS$
    private static final String FIRST_AVAIL_SEARCH_START_TM = "firstAvailSearchStartTm";//$NON-NLS$
    private static final String FIRST_AVAIL_SEARCH_END_TM = "firstAvailSearchEndTm";//$NON-NLS$
    private static final String FIRST_AVAIL_PROV_ASK_COUNT = "firstAvailProvAskCount";//$NON-NLS$
    private static final String GUEST_EMAILS = "guestEmails";//$NON-NLS$

    /**
     * Values sent under DEVICE_CONNECTION: whenever Utils.isWifiConnected returns false the
     * request reports Cellular.
     */
    private static final String CONNECTION_TYPE_WIFI = "WiFi";//$NON-NLS$
    private static final String CONNECTION_TYPE_CELLULAR = "Cellular";//$NON-NLS$

    /**
     * engagement, its topic list and, when it has no legal entity, its privacy disclaimer with its
     * id must be non-null, since each is dereferenced here. provider may be null, in which case
     * sendRequest omits providerId.
     */
    public static VidyoEngagementResponderFragment newInstance(Provider provider, EngagementResource engagement) {
        final VidyoEngagementResponderFragment responder = new VidyoEngagementResponderFragment();

        Bundle arguments = new Bundle();

        arguments.putParcelable(PRACTICE, engagement.getPractice());
        arguments.putString(DEPENDENT_ID, engagement.getDependentId());
        arguments.putParcelable(DEPENDENT, engagement.getDependent());
        arguments.putParcelable(PROVIDER, provider);
        arguments.putString(CALLBACK, engagement.getPhoneNumber());
        arguments.putBoolean(SHARE_HEALTH_SUMMARY, engagement.isShareHealthSummary());
        arguments.putBoolean(CONFIRMED_RELATIONSHIP, engagement.isConfirmRelationship());
        arguments.putBoolean(OTHER_PROVIDERS_AVAILABLE, engagement.isOtherProvidersAvailable());
        arguments.putBoolean(SPEED_PASS_OFFERED, engagement.isSpeedPassOffered());
        // Stored only when present; otherwise sendRequest reads null and puts a null
        // transferFromEngagementId into the parameters.
        if (engagement.getTransferFromEngagementIdentity() != null) {
            arguments.putString(TRANSFER_FROM_ENGAGEMENT_ID, engagement.getTransferFromEngagementIdentity().getEncryptedId());
        }

        // Only topics flagged as selected are kept, by encrypted id. For example, three topics
        // with only the second selected give a one-element list. An empty list is still stored.
        ArrayList<String> aimsTopics = new ArrayList<String>();
        for (Topic topic : engagement.getTopics()) {
            if (topic.isSelected()) {
                aimsTopics.add(topic.getId().getEncryptedId());
            }
        }
        arguments.putStringArrayList(ENGAGEMENT_TOPIC_IDS, aimsTopics);

        Intake triageIntake = engagement.getTriageIntake();
        // Intake id and answers are stored together. sendRequest sends them only when both read
        // back non-null, so a null answers list also drops the intake id from the request.
        if (triageIntake != null && triageIntake.getId() != null) {
            arguments.putString(TRIAGE_INTAKE_ID, triageIntake.getId().getEncryptedId());
            arguments.putStringArrayList(TRIAGE_INTAKE_ANSWERS, engagement.getTriageAnswers());
        }
        arguments.putString(ENGAGEMENT_TOPIC, engagement.getOtherTopic());
        arguments.putBoolean(MATCHMAKER_CONVERSATION, engagement.isMatchmakerConversation());
        // A disclaimer id is added only when there is no legal entity; with one, DISCLAIMER_IDS
        // stays absent and sendRequest sends no disclaimerIds.
        if (engagement.getLegalEntity() == null) {
            String[] disclaimerArr = { engagement.getPrivacyDisclaimer().getId().getEncryptedId() };
            arguments.putStringArray(DISCLAIMER_IDS, disclaimerArr);
        }

        arguments.putStringArrayList(GUEST_EMAILS, engagement.getInviteEmails());

        // default the provider search type to DIRECT when none is set
        if (engagement.getProviderSearchType() != null) {
            arguments.putString(PROVIDER_SEARCH_TYPE, engagement.getProviderSearchType());
        } else {
            arguments.putString(PROVIDER_SEARCH_TYPE, "DIRECT");
        }
        // Populate first available Provider params in case this is a First Available Search engagement
        arguments.putString(FIRST_AVAIL_SEARCH_START_TM, engagement.getFirstAvailSearchStartTm());
        arguments.putString(FIRST_AVAIL_SEARCH_END_TM, engagement.getFirstAvailSearchEndTm());
        // The count is a nullable value stored as a primitive long only when set. sendRequest
        // reads it with a default of 0 and sends it only when a search start time exists, so a
        // start time without a count is sent with a count of 0.
        if (engagement.getFirstAvailProvAskCount() != null) {
            arguments.putLong(FIRST_AVAIL_PROV_ASK_COUNT, engagement.getFirstAvailProvAskCount());
        }

        responder.setArguments(arguments);

        return responder;
    }

    /**
     * Listener for vidyoEngagement response.
     */
    public interface OnVidyoEngagementCreatedListener {
        public void onVidyoEngagementCreated(EngagementInfo engagementInfo);

        public void onVidyoEngagementCreatedError(EngagementInfo engagementInfo,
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
     *             if the host activity does not implement OnVidyoEngagementCreatedListener
     */
    public VidyoEngagementResponderFragment.OnVidyoEngagementCreatedListener getListener() {
        // Casting a null activity yields null rather than throwing, so when no activity is
        // attached the failure shows up as a NullPointerException at the callback instead of a
        // ClassCastException.
        return (VidyoEngagementResponderFragment.OnVidyoEngagementCreatedListener) getActivity();
    }

    /**
     * Routes the reply by HTTP status. 201 is success. A 400 whose body carries an olcError
     * reason, and a 410 whose reason is MATCHMAKER_NO_TICKET_AVAILABLE, go to the error callback.
     * Every other case, including a 400 or 410 with no body, goes to the inherited
     * handleRestClientError.
     */
    @Override
    public void handleRestClientResult(int resultCode, String resultData) {
        if (resultCode == HttpURLConnection.HTTP_CREATED) {
            Gson gson = new Gson();
            EngagementInfo engagementInfo = gson.fromJson(resultData, EngagementInfo.class);
            // Fields parsed from the server are then overwritten with the provider, dependent,
            // callback and other values kept from the request arguments.
            addRequestDataToEngagementInfo(engagementInfo);
            getListener().onVidyoEngagementCreated(engagementInfo);
        } else if (resultCode == HttpURLConnection.HTTP_BAD_REQUEST && resultData != null) {
            Gson gson = new Gson();
            RestClientError restError = gson.fromJson(resultData, RestClientError.class);
            if (restError != null && restError.getOlcError() != null) {
                // A 400 body is an error object rather than an engagement, so an empty
                // EngagementInfo carries only the request-side data to the listener.
                EngagementInfo engagementInfo = new EngagementInfo();
                RestClientErrorReason error = restError.getOlcError();
                addRequestDataToEngagementInfo(engagementInfo);
                getListener().onVidyoEngagementCreatedError(engagementInfo, error);
            } else {
                handleRestClientError(resultCode, resultData);
            }
        } else if (resultCode == HttpURLConnection.HTTP_GONE && resultData != null) {
            Gson gson = new Gson();
            RestClientError restError = gson.fromJson(resultData, RestClientError.class);
            if (restError != null) {
                if (RestClientErrorReason.MATCHMAKER_NO_TICKET_AVAILABLE == restError.getOlcError()) {
                    // The same 410 body is parsed a second time as an EngagementInfo, so any
                    // engagement fields it holds reach the listener along with the error reason.
                    EngagementInfo engagementInfo = gson.fromJson(resultData, EngagementInfo.class);
                    addRequestDataToEngagementInfo(engagementInfo);
                    getListener().onVidyoEngagementCreatedError(engagementInfo,
                            restError.getOlcError());
                } else {
                    handleRestClientError(resultCode, resultData);
                }
            } else {
                handleRestClientError(resultCode, resultData);
            }
        } else {
            handleRestClientError(resultCode, resultData);
        }
    }

    /**
     * Reads the arguments saved by newInstance and turns them into request parameters. The account
     * key and device token come from the MemberAppData singleton at send time, not from the
     * arguments.
     */
    @Override
    public void sendRequest() {
        final Bundle args = getArguments();

        String dependentId = args.getString(DEPENDENT_ID);
        Provider provider = args.getParcelable(PROVIDER);
        String[] aimDisclaimers = args.getStringArray(DISCLAIMER_IDS);
        boolean confirmedRelationship = args.getBoolean(CONFIRMED_RELATIONSHIP);
        String engagementTopic = args.getString(ENGAGEMENT_TOPIC);
        ArrayList<String> topicIds = args.getStringArrayList(ENGAGEMENT_TOPIC_IDS);
        String triageIntakeId = args.getString(TRIAGE_INTAKE_ID);
        ArrayList<String> triageIntakeAnswers = args.getStringArrayList(TRIAGE_INTAKE_ANSWERS);
        String firstAvailSearchStartTm = args.getString(FIRST_AVAIL_SEARCH_START_TM);
        String firstAvailSearchEndTm = args.getString(FIRST_AVAIL_SEARCH_END_TM);
        long firstAvailProvAskCount = args.getLong(FIRST_AVAIL_PROV_ASK_COUNT, 0);
        String callback = args.getString(CALLBACK);
        boolean shareHelathSummary = args.getBoolean(SHARE_HEALTH_SUMMARY);
        String transferFromEngagementId = args.getString(TRANSFER_FROM_ENGAGEMENT_ID);
        boolean matchmakerConversation = args.getBoolean(MATCHMAKER_CONVERSATION);
        String providerSearchType = args.getString(PROVIDER_SEARCH_TYPE);
        boolean speedPassOffered = args.getBoolean(SPEED_PASS_OFFERED);

        MemberAppData memberData = MemberAppData.getInstance();
        final String accountKey = memberData.getAccountKey();
        final String authenticationToken = memberData.getDeviceToken();

        Bundle params = new Bundle();
        // Optional ids are added only when present, so the request then has no dependentId or
        // providerId key at all rather than a null value.
        if (dependentId != null) {
            params.putString(DEPENDENT_ID, dependentId);
        }

        if (provider != null && provider.getId() != null) {
            params.putString(PROVIDER_ID, provider.getId().getEncryptedId());
        }

        params.putString(ACCOUNT_KEY, memberData.getAccountKey());
        // A null or empty disclaimer array leaves out the disclaimerIds key.
        if (aimDisclaimers != null && aimDisclaimers.length > 0) {
            params.putStringArray(DISCLAIMER_IDS, aimDisclaimers);
        }

        params.putString(ENGAGEMENT_TOPIC, engagementTopic);
        params.putStringArray(ENGAGEMENT_TOPIC_IDS, Utils.stringArrayListToArray(topicIds));

        if (triageIntakeId != null && triageIntakeAnswers != null) {
            params.putString(TRIAGE_INTAKE_ID, triageIntakeId);
            params.putStringArray(TRIAGE_INTAKE_ANSWERS,
                    Utils.stringArrayListToArray(triageIntakeAnswers));
        }

        params.putBoolean(CONFIRMED_RELATIONSHIP, confirmedRelationship);
        params.putString(CALLBACK, callback);
        params.putBoolean(SHARE_HEALTH_SUMMARY, shareHelathSummary);
        // Only the part of the language key after MemberAppData.LANGUAGE_KEY_PREFIX is sent; for
        // example, with a 4-character prefix and a 6-character key, the last 2 characters are
        // sent. A non-empty key must be at least as long as the prefix for substring to succeed.
        String aimLangKey = memberData.getLanguageKey(true);
        if (!TextUtils.isEmpty(aimLangKey)) {
            String lang = aimLangKey.substring(MemberAppData.LANGUAGE_KEY_PREFIX.length());
            params.putString(ENGAGEMENT_LANGUAGE, lang);
        }
        params.putString(TRANSFER_FROM_ENGAGEMENT_ID, transferFromEngagementId);
        params.putString(DEVICE_MODEL, Utils.getDeviceModel());
        params.putString(DEVICE_OS, Utils.getDeviceOS());
        params.putString(DEVICE_CONNECTION,
                Utils.isWifiConnected(getActivity()) ? CONNECTION_TYPE_WIFI : CONNECTION_TYPE_CELLULAR);

        params.putBoolean(MATCHMAKER_CONVERSATION, matchmakerConversation);

        // Always non-null here, because newInstance falls back to DIRECT.
        params.putString(PROVIDER_SEARCH_TYPE,providerSearchType);
        
        //add params for firstAvailProvider search if needed
        if(firstAvailSearchStartTm != null){
            // The start time alone gates all three values, so the end time is sent even when null.
            params.putString(FIRST_AVAIL_SEARCH_START_TM,firstAvailSearchStartTm);
            params.putString(FIRST_AVAIL_SEARCH_END_TM,firstAvailSearchEndTm);
            params.putLong(FIRST_AVAIL_PROV_ASK_COUNT,firstAvailProvAskCount);
        }
        // The request goes through the inherited requestData with the account key and device token
        // read above; the literal 2 is passed through unchanged.
        params.putBoolean(SPEED_PASS_OFFERED,speedPassOffered);
        
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), VIDYO_ENGAGEMENT_PATH,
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
        Practice practice = args.getParcelable(PRACTICE);
        Provider provider = args.getParcelable(PROVIDER);
        boolean shareHealthSummary = args.getBoolean(SHARE_HEALTH_SUMMARY);
        String callback = args.getString(CALLBACK);
        Dependent dependent = args.getParcelable(DEPENDENT);
        boolean otherProvidersAvailable = args.getBoolean(OTHER_PROVIDERS_AVAILABLE);
        boolean isMatchmakerConversation = args.getBoolean(MATCHMAKER_CONVERSATION);
        ArrayList<String> guestEmails = args.getStringArrayList(GUEST_EMAILS);
        if (!Utils.isBlank(callback)) {
            // Persist the phone number on the member
            MemberAppData memAppData = MemberAppData.getInstance();
            Member member = memAppData.getMemberInfo();
            member.setPhoneNumber(callback);
        }

        engagementInfo.setProvider(provider);
        engagementInfo.setDependent(dependent);
        engagementInfo.setShareHealthSummary(shareHealthSummary);
        engagementInfo.setCallback(callback);
        engagementInfo.setOtherProvidersAvailable(otherProvidersAvailable);
        engagementInfo.setInviteEmails(guestEmails);
        engagementInfo.setMatchmakerConversation(isMatchmakerConversation);
    }
}
