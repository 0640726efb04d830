/*
 * Carries a set of arrays, strings, doubles and flags, together with nested Pharmacy and Provider
 * objects, behind getters and setters that store and return values unchanged. For Parcelable
 * support, writeToParcel turns the whole object into one JSON string with Gson, and CREATOR
 * rebuilds a fresh instance from that string. Every field, nested ones included, must therefore be
 * something Gson can write and read by reflection.
 */
package com.taldavo.android.member.entities.engagement;

import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.AnalyticsEventData;
import com.taldavo.android.member.entities.pharmacies.Pharmacy;
import com.taldavo.android.member.entities.providers.Provider;
import com.google.gson.Gson;

public class WrapUp implements Parcelable {

    /**
     * Arrays are stored and returned as the same references, with no copy; a caller that writes
     * into a returned array changes this object and what the next parcel carries.
     */
    private AgendaItem[] followUps;
    private Diagnose[] diagnoses;
    private Prescription[] prescriptions;
    private String providerNotes;
    private AdditionalItem[] additionalItems;
    private Pharmacy pharmacy;
    private String engType;
    private String membershipLevel;
    /**
     * Primitive doubles default to 0.0 and are always written to the JSON; a NaN or infinite value
     * makes Gson's default settings throw IllegalArgumentException in writeToParcel.
     */
    private double cost;
    private double extensionCopay;
    /**
     * Primitive booleans start false and, unlike null references, always appear in the JSON.
     */
    private boolean providerWaived;
    private boolean couponUsed;
    private String sharingConvoTerms1;
    private String sharingConvoTerms2;
    /**
     * The nested Provider is written field by field; a null one leaves its key out and reads back
     * as null.
     */
    private Provider transferToProvider;
    private String healthSystemMoreInfo;
    private String healthSystemLinkText;
    /**
     * Kept as a plain string; nothing here checks or parses it as a URL.
     */
    private String healthSystemLinkURL;
    private boolean feedbackShown;
    private String feedbackQuestion;
    private String[] feedbackResponses;

    private AnalyticsEventData[] analyticsData;

    private boolean socialMediaEnabled;
    private String socialMediaText, socialMediaLink;

    /**
     * Null when unset; Gson writes an empty array as [] and reads it back as an empty array, so
     * the two cases stay apart across a parcel.
     */
    private String[] videoInviteEmails;

    public AgendaItem[] getFollowUps() {
        return followUps;
    }

    public void setFollowUps(AgendaItem[] followUps) {
        this.followUps = followUps;
    }

    public Diagnose[] getDiagnoses() {
        return diagnoses;
    }

    public void setDiagnoses(Diagnose[] diagnoses) {
        this.diagnoses = diagnoses;
    }

    public Prescription[] getPrescriptions() {
        return prescriptions;
    }

    public void setPrescriptions(Prescription[] prescriptions) {
        this.prescriptions = prescriptions;
    }

    public String getProviderNotes() {
        return providerNotes;
    }

    public void setProviderNotes(String providerNotes) {
        this.providerNotes = providerNotes;
    }

    public AdditionalItem[] getAdditionalItems() {
        return additionalItems;
    }

    public void setAdditionalItems(AdditionalItem[] additionalItems) {
        this.additionalItems = additionalItems;
    }

    public Pharmacy getPharmacy() {
        return pharmacy;
    }

    public void setPharmacy(Pharmacy pharmacy) {
        this.pharmacy = pharmacy;
    }

    public String getEngType() {
        return engType;
    }

    public void setEngType(String engType) {
        this.engType = engType;
    }

    public String getMembershipLevel() {
        return membershipLevel;
    }

    public void setMembershipLevel(String membershipLevel) {
        this.membershipLevel = membershipLevel;
    }

    public String getSharingConvoTerms1() {
        return sharingConvoTerms1;
    }

    public void setSharingConvoTerms1(String sharingConvoTerms1) {
        this.sharingConvoTerms1 = sharingConvoTerms1;
    }

    public String getSharingConvoTerms2() {
        return sharingConvoTerms2;
    }

    public void setSharingConvoTerms2(String sharingConvoTerms2) {
        this.sharingConvoTerms2 = sharingConvoTerms2;
    }

    public boolean isCouponUsed() {
        return couponUsed;
    }

    public void setCouponUsed(boolean couponUsed) {
        this.couponUsed = couponUsed;
    }

    public boolean isProviderWaived() {
        return providerWaived;
    }

    public void setProviderWaived(boolean providerWaived) {
        this.providerWaived = providerWaived;
    }

    /**
     * Returns the stored value as is, with no rounding or currency formatting.
     */
    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public double getExtensionCopay() {
        return extensionCopay;
    }

    public void setExtensionCopay(double extensionCopay) {
        this.extensionCopay = extensionCopay;
    }

    public Provider getTransferToProvider() {
        return transferToProvider;
    }

    public void setTransferToProvider(Provider transferToProvider) {
        this.transferToProvider = transferToProvider;
    }

    public String getHealthSystemMoreInfo() {
        return healthSystemMoreInfo;
    }

    public void setHealthSystemMoreInfo(String healthSystemMoreInfo) {
        this.healthSystemMoreInfo = healthSystemMoreInfo;
    }

    public String getHealthSystemLinkText() {
        return healthSystemLinkText;
    }

    public void setHealthSystemLinkText(String healthSystemLinkText) {
        this.healthSystemLinkText = healthSystemLinkText;
    }

    public String getHealthSystemLinkURL() {
        return healthSystemLinkURL;
    }

    public void setHealthSystemLinkURL(String healthSystemLinkURL) {
        this.healthSystemLinkURL = healthSystemLinkURL;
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

    public AnalyticsEventData[] getAnalyticsData() {
        return analyticsData;
    }

    public void setAnalyticsData(AnalyticsEventData[] analyticsData) {
        this.analyticsData = analyticsData;
    }

    /**
     * get social media settings enabled
     */
    public boolean isSocialMediaEnabled() {
        return socialMediaEnabled;
    }

    public void setSocialMediaEnabled(boolean value) {
        this.socialMediaEnabled = value;
    }

    /**
     * get social media post text
     */
    public String getSocialMediaText() {
        return socialMediaText;
    }

    public void setSocialMediaText(String value) {
        this.socialMediaText = value;
    }


    /**
     * Get the URL to share on social media
     */
    public String getSocialMediaLink() {
        return this.socialMediaLink;
    }

    public void setSocialMediaLink(String value) {
        this.socialMediaLink = value;
    }

    public String[] getVideoInviteEmails() {
        return videoInviteEmails;
    }

    public void setVideoInviteEmails(String[] videoInviteEmails) {
        this.videoInviteEmails = videoInviteEmails;
    }

    @Override
    public int describeContents() {
        // Returns 0 since only a string is written, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Uses default Gson settings, building a fresh instance on each call: null fields are
        // skipped and the static CREATOR is not written.
        Gson gson = new Gson();
        // The whole object goes out as one string and flags are ignored; createFromParcel must
        // read exactly that one string back.
        dest.writeString(gson.toJson(this));
    }

    public static final Parcelable.Creator<WrapUp> CREATOR = new Parcelable.Creator<WrapUp>() {
        @Override
        public WrapUp createFromParcel(Parcel in) {
            Gson gson = new Gson();
            // Gson instantiates WrapUp and fills only the keys present in the JSON; missing ones
            // stay 0.0, false or null.
            return gson.fromJson(in.readString(), WrapUp.class);
        }

        @Override
        public WrapUp[] newArray(int size) {
            // Sizes the typed array Parcel needs; its slots start null.
            return new WrapUp[size];
        }
    };
}
