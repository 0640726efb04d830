/*
 * Describes one engagement as it moves between screens: its identity, provider, dependent, how it
 * ended, feedback, transfer target and invite emails, on top of the cost fields inherited from
 * EngagementCostInfo. Cost data arriving separately is merged in by setEngagementCostInfo, which
 * copies some fields always and others only when present. For parceling, the whole object,
 * inherited fields included, is written as one Gson JSON string and parsed back from it.
 */
package com.taldavo.android.member.entities.vidyoEngagement;

import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.providers.Provider;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Contains all info about the Engagement along with the cost information.
 */
public class EngagementInfo extends EngagementCostInfo implements Parcelable {

    /**
     * Gson writes an enum constant by its name, so renaming a constant changes the JSON, and a
     * string written with the old name will no longer map to it.
     */
    public enum EndReason {
        PROVIDER_DECLINE,
        PROVIDER_DECLINE_AND_TRANSFER,
        ASSISTANT_DECLINE,
        ASSISTANT_DECLINE_AND_TRANSFER,
        PROVIDER_LOGOUT,
        PROVIDER_DISCONNECT,
        PROVIDER_BAIL,
        MEMBER_END,
        PROVIDER_END,
        MEMBER_CANCEL,
        WAITING_ROOM_EXPIRED,
        ENGAGEMENT_EXPIRED,
        MEMBER_FORCED_DISCONNECT,
        MEMBER_DISCONNECT_PRE_THRESHOLD,
        MEMBER_DISCONNECT_POST_THRESHOLD
    }

    private Identity engagementId;
    private Provider provider;
    private Identity dependentId;
    private Dependent dependent;
    /**
     * Unlike the other fields this one is package-private, so classes in this package can change
     * it without the setter; Gson still serializes it.
     */
    boolean shareHealthSummary;
    private boolean anonymous;
    private String declinedComments;
    private EndReason endReason;
    private String callback;
    private String feedbackQuestion;
    private String feedbackAnswer;
    /**
     * The JSON key is isMatchmakerConversation, taken from the field name, while the setter drops
     * the is prefix.
     */
    private boolean isMatchmakerConversation;

    private Provider transferToProvider;
    private boolean quickTransfer;
    private boolean otherProvidersAvailable;
    private ArrayList<String> inviteEmails;
    /**
     * The account the engagement runs under, which the older video screen and its eligibility
     * check authenticate with.
     */
    private String accountKey;

    public boolean isMatchmakerConversation() {
        return isMatchmakerConversation;
    }

    public void setMatchmakerConversation(boolean matchmakerConversation) {
        isMatchmakerConversation = matchmakerConversation;
    }

    public Identity getEngagementId() {
        return engagementId;
    }

    public void setEngagementId(Identity engagementId) {
        this.engagementId = engagementId;
    }

    public Provider getProvider() {
        return provider;
    }

    public void setProvider(Provider provider) {
        this.provider = provider;
    }

    public Identity getDependentId() {
        return dependentId;
    }

    public void setDependentId(Identity dependentId) {
        this.dependentId = dependentId;
    }

    public Dependent getDependent() {
        return dependent;
    }

    public void setDependent(Dependent dependent) {
        this.dependent = dependent;
    }

    public boolean isShareHealthSummary() {
        return shareHealthSummary;
    }

    public void setShareHealthSummary(boolean shareHealthSummary) {
        this.shareHealthSummary = shareHealthSummary;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public String getDeclinedComments() {
        return declinedComments;
    }

    public void setDeclinedComments(String declinedComments) {
        this.declinedComments = declinedComments;
    }

    public EndReason getEndReason() {
        return endReason;
    }

    public void setEndReason(EndReason endReason) {
        this.endReason = endReason;
    }

    public String getCallback() {
        return callback;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }

    public String getFeedbackQuestion() {
        return feedbackQuestion;
    }

    public void setFeedbackQuestion(String feedbackQuestion) {
        this.feedbackQuestion = feedbackQuestion;
    }

    public String getFeedbackAnswer() {
        return feedbackAnswer;
    }

    public void setFeedbackAnswer(String feedbackAnswer) {
        this.feedbackAnswer = feedbackAnswer;
    }

    public Provider getTransferToProvider() {
        return transferToProvider;
    }

    public void setTransferToProvider(Provider transferToProvider) {
        this.transferToProvider = transferToProvider;
    }

    public boolean isQuickTransfer() {
        return quickTransfer;
    }

    public void setQuickTransfer(boolean quickTransfer) {
        this.quickTransfer = quickTransfer;
    }

    public boolean isOtherProvidersAvailable() {
        return otherProvidersAvailable;
    }

    public void setOtherProvidersAvailable(boolean otherProvidersAvailable) {
        this.otherProvidersAvailable = otherProvidersAvailable;
    }

    public ArrayList<String> getInviteEmails() {
        return inviteEmails;
    }

    public void setInviteEmails(ArrayList<String> inviteEmails) {
        this.inviteEmails = inviteEmails;
    }

    /**
     * No setter exists, so this class itself only fills the field when Gson parses JSON into it,
     * such as in createFromParcel.
     */
    public String getAccountKey() {
        return accountKey;
    }

    /**
     * A null argument throws a NullPointerException at the first call. The first group of values
     * is copied unconditionally, so nulls and false values from the argument overwrite what this
     * object held.
     */
    public void setEngagementCostInfo(EngagementCostInfo engagementCostInfo) {
        this.setCostCalculationStatus(engagementCostInfo.getCostCalculationStatus());
        this.setZeroCostEngagement(engagementCostInfo.isZeroCostEngagement());
        this.setEngagementCost(engagementCostInfo.getEngagementCost());
        this.setEngagementExtensionCost(engagementCostInfo.getEngagementExtensionCost());
        this.setTransferCostChanged(engagementCostInfo.isTransferCostChanged());
        this.setEligRequestStatus(engagementCostInfo.getEligRequestStatus());
        this.setEligRequestError(engagementCostInfo.getEligRequestError());
        this.setPracticeNotAvailable(engagementCostInfo.isPracticeNotAvailable());
        this.setEnabledDeferredBilling(engagementCostInfo.getEnabledDeferredBilling());
        this.setDeferredBillingText(engagementCostInfo.getDeferredBillingText());
        this.setDeferredBillingWrapUpText(engagementCostInfo.getDeferredBillingWrapUpText());

        // The wrapper getters are checked so an absent value keeps this object's current setting
        // instead of being turned into false by isAllowCouponCode or isResidencyCheckRequired.
        if (engagementCostInfo.getAllowCouponCode() != null) {
            this.setAllowCouponCode(engagementCostInfo.isAllowCouponCode());
        }
        if (engagementCostInfo.getResidencyCheckRequired() != null) {
            this.setResidencyCheckRequired(engagementCostInfo.isResidencyCheckRequired());
        }

        // Like the two flags, these three are copied only when non-null: if this object already
        // has a coupon code and the incoming one is null, the existing code stays, whereas a null
        // eligRequestError above replaces the existing one.
        if (engagementCostInfo.getCouponCode() != null) {
            this.setCouponCode(engagementCostInfo.getCouponCode());
        }
        if (engagementCostInfo.getCreditCards() != null) {
            // The list is shared by reference, not copied, so later edits through either object
            // are visible in both.
            this.setCreditCards(engagementCostInfo.getCreditCards());
        }
        if (engagementCostInfo.getPaymentMethod() != null) {
            this.setPaymentMethod(engagementCostInfo.getPaymentMethod());
        }
    }

    @Override
    public int describeContents() {
        // Zero: the parcel holds only a string, no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Gson gson = new Gson();
        // Gson includes fields declared in EngagementCostInfo, so the cost data survives the
        // parcel round trip along with the engagement fields.
        dest.writeString(gson.toJson(this));
    }

    public static final Creator<EngagementInfo> CREATOR = new Creator<EngagementInfo>() {

        @Override
        public EngagementInfo createFromParcel(Parcel source) {
            Gson gson = new Gson();
            // Reading back exactly one string keeps this symmetric with writeToParcel, which wrote
            // the whole object as that one string.
            return gson.fromJson(source.readString(), EngagementInfo.class);
        }

        @Override
        public EngagementInfo[] newArray(int size) {
            return new EngagementInfo[size];
        }
    };

}
