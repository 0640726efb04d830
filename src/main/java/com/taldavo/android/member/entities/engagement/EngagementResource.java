/*
 * Carries a large set of engagement values as plain mutable fields. Each field is read and written
 * by a getter and setter that do no checking, copying or derivation. The only behaviour beyond
 * storage is Parcelable support: writeToParcel turns the whole object, nested objects included,
 * into one JSON string with Gson, and CREATOR parses that string back into a fresh instance.
 * Because Gson reflects over fields, the JSON keys are the field names rather than the accessor
 * names. Null fields are left out of the string and come back as null.
 */
package com.taldavo.android.member.entities.engagement;

import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.Admittance;
import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.pharmacies.Pharmacy;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.provider.info.LegalEntity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Has only the implicit no-arg constructor, so a new instance and one rebuilt by Gson both start
 * with every boolean false and every reference null until a setter or a JSON key fills it.
 */
public class EngagementResource implements Parcelable {


    /**
     * Declared as List, so when Gson rebuilds the object it reads the element type from this
     * generic declaration and fills an ArrayList of Topic.
     */
    private List<Topic> topics;
    private String providerSearchType;
    private String firstAvailableSearchResult;
    /**
     * Both search times are kept as strings, so whatever format the setter receives is passed
     * through unchanged; nothing in this class parses them.
     */
    private String firstAvailSearchStartTm;
    private String firstAvailSearchEndTm;
    /**
     * Boxed Long so it can be unset: a null count is omitted from the JSON and reads back as null,
     * never as 0, so callers that unbox it must check for null first.
     */
    private Long firstAvailProvAskCount;


    private String otherTopic;
    private boolean confirmRelationship;
    private Practice practice;
    private Admittance admittance;
    private Pharmacy pharmacy;
    private Identity transferFromEngagementIdentity;
    private boolean speedPassOffered;
    private OnDemandSpecialty onDemandSpecialty;
    private String dependentId;
    private String firstName, lastName, gender, pin, phoneNumber;
    /**
     * Parcelled through Gson's default Date adapter, which writes formatted text rather than epoch
     * milliseconds, so sub-second precision does not survive a round trip.
     */
    private Date dob;
    private boolean hasHealthHistory;
    private Intake triageIntake;
    /**
     * The getter hands back this same list and the setter keeps the caller's list, so later edits
     * on either side show up here and in the next parcel.
     */
    private ArrayList<String> triageAnswers;
    /**
     * Both fields share one element type and are each rebuilt as an ArrayList of
     * MedicalHistoryItem when read from a parcel.
     */
    private List<MedicalHistoryItem> conditions, allergies;
    private List<Medication> medications;
    private Disclaimer privacyDisclaimer;
    private Vitals vitals;
    private Dependent dependent;
    /**
     * The JSON key is this field name, isMatchmakerConversation, while the setter is
     * setMatchmakerConversation; renaming the field changes the parcelled key without touching the
     * accessors.
     */
    private boolean isMatchmakerConversation;
    private boolean providerCanPrescribe;
    private boolean privacyDisclaimerChecked;
    private boolean topicEndSet;
    private boolean shareHealthSummary, emailSummary;
    private ArrayList<String> inviteEmails;

    private LegalEntity legalEntity;

    /**
     * As with isMatchmakerConversation, the JSON key carries the is prefix, while the setter is
     * setOtherProvidersAvailable.
     */
    private boolean isOtherProvidersAvailable;
    private boolean conditionsEnabled, allergiesEnabled, medicationsEnabled, vitalsEnabled;
    private boolean feedbackShown;
    private String feedbackQuestion;
    private String feedbackAnswer;
    /**
     * Held as an array; the getter returns this same array, so a caller writing into it changes
     * this object.
     */
    private String[] feedbackResponses;

    /**
     * Read by hasEndDatedPharmacy(), which shares the field's name; the JSON key is likewise
     * hasEndDatedPharmacy.
     */
    private boolean hasEndDatedPharmacy;

    /**
     * @return the dependentId
     */
    public String getDependentId() {
        return dependentId;
    }

    /**
     * @param dependentId the dependentId to set
     */
    public void setDependentId(String dependentId) {
        this.dependentId = dependentId;
    }

    /**
     * @return the firstName
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * @param firstName the firstName to set
     */
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * @return the lastName
     */
    public String getLastName() {
        return lastName;
    }

    /**
     * @param lastName the lastName to set
     */
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * @return the gender
     */
    public String getGender() {
        return gender;
    }

    /**
     * @param gender the gender to set
     */
    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * @return the dob
     */
    public Date getDob() {
        return dob;
    }

    /**
     * @param dob the dob to set
     */
    public void setDob(Date dob) {
        this.dob = dob;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public boolean isHasHealthHistory() {
        return hasHealthHistory;
    }

    public void setHasHealthHistory(boolean hasHealthHistory) {
        this.hasHealthHistory = hasHealthHistory;
    }

    public boolean isProviderCanPrescribe() {
        return providerCanPrescribe;
    }

    public void setProviderCanPrescribe(boolean providerCanPrescribe) {
        this.providerCanPrescribe = providerCanPrescribe;
    }

    public boolean isPrivacyDisclaimerChecked() {
        return privacyDisclaimerChecked;
    }

    public void setPrivacyDisclaimerChecked(boolean privacyDisclaimerChecked) {
        this.privacyDisclaimerChecked = privacyDisclaimerChecked;
    }

    public boolean isTopicEndSet() {
        return topicEndSet;
    }

    public void setTopicEndSet(boolean topicEndSet) {
        this.topicEndSet = topicEndSet;
    }

    public boolean isShareHealthSummary() {
        return shareHealthSummary;
    }

    public void setShareHealthSummary(boolean shareHealthSummary) {
        this.shareHealthSummary = shareHealthSummary;
    }

    public boolean isEmailSummary() {
        return emailSummary;
    }

    public void setEmailSummary(boolean emailSummary) {
        this.emailSummary = emailSummary;
    }

    public boolean isConfirmRelationship() {
        return confirmRelationship;
    }

    public void setConfirmRelationship(boolean confirmRelationship) {
        this.confirmRelationship = confirmRelationship;
    }

    public boolean isConditionsEnabled() {
        return conditionsEnabled;
    }

    public void setConditionsEnabled(boolean conditionsEnabled) {
        this.conditionsEnabled = conditionsEnabled;
    }

    public boolean isAllergiesEnabled() {
        return allergiesEnabled;
    }

    public void setAllergiesEnabled(boolean allergiesEnabled) {
        this.allergiesEnabled = allergiesEnabled;
    }

    public boolean isMedicationsEnabled() {
        return medicationsEnabled;
    }

    public void setMedicationsEnabled(boolean medicationsEnabled) {
        this.medicationsEnabled = medicationsEnabled;
    }

    public boolean isVitalsEnabled() {
        return vitalsEnabled;
    }

    public void setVitalsEnabled(boolean vitalsEnabled) {
        this.vitalsEnabled = vitalsEnabled;
    }

    /**
     * @return the otherTopic
     */
    public String getOtherTopic() {
        return otherTopic;
    }

    /**
     * @param otherTopic the otherTopic to set
     */
    public void setOtherTopic(String otherTopic) {
        this.otherTopic = otherTopic;
    }

    /**
     * @return the topics
     */
    public List<Topic> getTopics() {
        // Returns the stored list itself, not a copy. It may be null if no topics were set or none
        // came back from the parcel.
        return topics;
    }

    /**
     * @param topics the topics to set
     */
    public void setTopics(List<Topic> topics) {
        this.topics = topics;
    }

    public Intake getTriageIntake() {
        return triageIntake;
    }

    public void setTriageIntake(Intake triageIntake) {
        this.triageIntake = triageIntake;
    }

    public ArrayList<String> getTriageAnswers() {
        return triageAnswers;
    }

    public void setTriageAnswers(ArrayList<String> triageAnswers) {
        this.triageAnswers = triageAnswers;
    }

    public List<MedicalHistoryItem> getConditions() {
        return conditions;
    }

    public void setConditions(List<MedicalHistoryItem> conditions) {
        this.conditions = conditions;
    }

    /**
     * @return the allergies
     */
    public List<MedicalHistoryItem> getAllergies() {
        return allergies;
    }

    /**
     * @param allergies the allergies to set
     */
    public void setAllergies(List<MedicalHistoryItem> allergies) {
        this.allergies = allergies;
    }

    /**
     * @return the privacyDisclaimer
     */
    public Disclaimer getPrivacyDisclaimer() {
        return privacyDisclaimer;
    }

    /**
     * @param privacyDisclaimer the privacyDisclaimer to set
     */
    public void setPrivacyDisclaimer(Disclaimer privacyDisclaimer) {
        this.privacyDisclaimer = privacyDisclaimer;
    }

    public Vitals getVitals() {
        return vitals;
    }

    public void setVitals(Vitals vitals) {
        this.vitals = vitals;
    }

    public Admittance getAdmittance() {
        return admittance;
    }

    public void setAdmittance(Admittance admittance) {
        this.admittance = admittance;
    }

    public Pharmacy getPharmacy() {
        return pharmacy;
    }

    public void setPharmacy(Pharmacy pharmacy) {
        this.pharmacy = pharmacy;
    }

    public Practice getPractice() {
        return practice;
    }

    public void setPractice(Practice practice) {
        this.practice = practice;
    }

    public Identity getTransferFromEngagementIdentity() {
        return transferFromEngagementIdentity;
    }

    public void setTransferFromEngagementIdentity(Identity transferFromEngagementIdentity) {
        this.transferFromEngagementIdentity = transferFromEngagementIdentity;
    }

    public List<Medication> getMedications() {
        return medications;
    }

    public void setMedications(List<Medication> medications) {
        this.medications = medications;
    }

    public OnDemandSpecialty getOnDemandSpecialty() {
        return onDemandSpecialty;
    }

    public void setOnDemandSpecialty(OnDemandSpecialty onDemandSpecialty) {
        this.onDemandSpecialty = onDemandSpecialty;
    }

    public boolean isMatchmakerConversation() {
        return isMatchmakerConversation;
    }

    public void setMatchmakerConversation(boolean isMatchmaker) {
        this.isMatchmakerConversation = isMatchmaker;
    }

    public Dependent getDependent() {
        return dependent;
    }

    public void setDependent(Dependent dependent) {
        this.dependent = dependent;
    }

    public boolean isFeedbackShown() {
        return feedbackShown;
    }

    public void setFeedbackShown(boolean feedbackShown) {
        this.feedbackShown = feedbackShown;
    }

    public String getFeedbackQuestion() {
        return feedbackQuestion;
    }

    public void setFeedbackQuestion(String feedbackQuestion) {
        this.feedbackQuestion = feedbackQuestion;
    }

    public String[] getFeedbackResponses() {
        return feedbackResponses;
    }

    public void setFeedbackResponses(String[] feedbackResponses) {
        this.feedbackResponses = feedbackResponses;
    }

    public String getFeedbackAnswer() {
        return feedbackAnswer;
    }

    public void setFeedbackAnswer(String feedbackAnswer) {
        this.feedbackAnswer = feedbackAnswer;
    }

    public boolean hasEndDatedPharmacy() {
        return hasEndDatedPharmacy;
    }

    public void setHasEndDatedPharmacy(boolean hasEndDatedPharmacy) {
        this.hasEndDatedPharmacy = hasEndDatedPharmacy;
    }

    public LegalEntity getLegalEntity() {
        return legalEntity;
    }

    public void setLegalEntity(LegalEntity legalEntity) {
        this.legalEntity = legalEntity;
    }

    public boolean isOtherProvidersAvailable() {
        return isOtherProvidersAvailable;
    }

    public void setOtherProvidersAvailable(boolean otherProvidersAvailable) {
        isOtherProvidersAvailable = otherProvidersAvailable;
    }

    public ArrayList<String> getInviteEmails() {
        return inviteEmails;
    }

    public void setInviteEmails(ArrayList<String> emails) {
        this.inviteEmails = emails;
    }


    public String getProviderSearchType() {
        return providerSearchType;
    }

    public void setProviderSearchType(String providerSearchType) {
        this.providerSearchType = providerSearchType;
    }

    public String getFirstAvailableSearchResult() {
        return firstAvailableSearchResult;
    }

    public void setFirstAvailableSearchResult(String firstAvailableSearchResult) {
        this.firstAvailableSearchResult = firstAvailableSearchResult;
    }

    public Long getFirstAvailProvAskCount() {
        return firstAvailProvAskCount;
    }

    public void setFirstAvailProvAskCount(Long firstAvailProvAskCount) {
        this.firstAvailProvAskCount = firstAvailProvAskCount;
    }

    public String getFirstAvailSearchEndTm() {
        return firstAvailSearchEndTm;
    }

    public void setFirstAvailSearchEndTm(String firstAvailSearchEndTm) {
        this.firstAvailSearchEndTm = firstAvailSearchEndTm;
    }

    public String getFirstAvailSearchStartTm() {
        return firstAvailSearchStartTm;
    }

    public void setFirstAvailSearchStartTm(String firstAvailSearchStartTm) {
        this.firstAvailSearchStartTm = firstAvailSearchStartTm;
    }

    public boolean isSpeedPassOffered() {
        return speedPassOffered;
    }

    public void setSpeedPassOffered(boolean speedPassOffered) {
        this.speedPassOffered = speedPassOffered;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only one string and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A new Gson with default settings is built on every call. With those defaults, null
        // fields are skipped and static fields such as CREATOR are not written. Every nested
        // object is serialized by reflection too, so none of them may refer back to this object,
        // or Gson recurses until the stack overflows.
        Gson gson = new Gson();
        // The entire object goes into the parcel as a single string, and createFromParcel reads
        // back exactly one string, so the two must stay in step; flags are ignored.
        dest.writeString(gson.toJson(this));
    }

    public static final Parcelable.Creator<EngagementResource> CREATOR = new Parcelable.Creator<EngagementResource>() {
        @Override
        public EngagementResource createFromParcel(Parcel in) {
            Gson gson = new Gson();
            // Gson builds the instance through the no-arg constructor and then sets only the
            // fields whose keys appear in the JSON, so anything omitted keeps its default of false
            // or null.
            return gson.fromJson(in.readString(), EngagementResource.class);
        }

        @Override
        public EngagementResource[] newArray(int size) {
            // Only sizes the typed array for Parcel's array readers; its slots start null.
            return new EngagementResource[size];
        }
    };
}
