/*
 * Holds one snapshot of an engagement's state: progress flags, wait and time counts, end and
 * decline texts, extension offer details, video invite counters, a possible transfer provider and
 * chat items. Gson fills it from JSON, and it moves between Android components as a Parcelable
 * whose whole content is a single JSON string. That makes the parcel format whatever Gson produces
 * from the field names, so renaming a field changes it. Getters and setters only read and write
 * fields and never check or derive values.
 */
package com.taldavo.android.member.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.chat.ChatItem;
import com.taldavo.android.member.entities.providers.Provider;
import com.google.gson.Gson;

import java.util.List;

public class EngagementStatus implements Parcelable {
    boolean successful;
    boolean engagementFinished;
    boolean addedToWaiting;
    boolean assistantHasSpoken;
    boolean transferSuggested;
    boolean endAlert;
    boolean hidePatientTimer;
    /**
     * Boxed Integer, unlike the int counters below, so null can mean the value was absent: Gson
     * leaves a missing key as null here, while a missing int stays 0.
     */
    Integer remainingMins;
    Integer patientsAheadOfYou;

    String endReason;
    String declinedComments;
    boolean paidExtensionOffered;
    boolean providerSuggestEnd;
    String extensionCopay;
    Integer extensionTime;
    /**
     * Nested objects are serialized by the same Gson call, so they travel inside the same JSON
     * string.
     */
    VidyoInfo vidyoInfo;
    Provider transferToProvider;
    boolean eligibleForQuickTransfer;

    /**
     * Plain ints default to 0, so a snapshot without these keys reads as zero invites.
     */
    int numVideoInvited;
    int videoInvitesLeft;
    int maxVideoInvites;

    /**
     * Gson builds this list from the field's generic type, so each element becomes a ChatItem; the
     * field stays null when the JSON has no chatItems entry.
     */
    List<ChatItem> chatItems;

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public boolean isEngagementFinished() {
        return engagementFinished;
    }

    public void setEngagementFinished(boolean engagementFinished) {
        this.engagementFinished = engagementFinished;
    }

    public boolean isAddedToWaiting() {
        return addedToWaiting;
    }

    public void setAddedToWaiting(boolean addedToWaiting) {
        this.addedToWaiting = addedToWaiting;
    }

    public boolean isEndAlert() {
        return endAlert;
    }

    public void setEndAlert(boolean endAlert) {
        this.endAlert = endAlert;
    }

    public boolean isHidePatientTimer() {
        return hidePatientTimer;
    }

    public void setHidePatientTimer(boolean hidePatientTimer) {
        this.hidePatientTimer = hidePatientTimer;
    }

    public Integer getRemainingMins() {
        return remainingMins;
    }

    public void setRemainingMins(Integer remainingMins) {
        this.remainingMins = remainingMins;
    }

    public Integer getPatientsAheadOfYou() {
        return patientsAheadOfYou;
    }

    public void setPatientsAheadOfYou(Integer patientsAheadOfYou) {
        this.patientsAheadOfYou = patientsAheadOfYou;
    }

    public VidyoInfo getVidyoInfo() {
        return vidyoInfo;
    }

    public void setVidyoInfo(VidyoInfo vidyoInfo) {
        this.vidyoInfo = vidyoInfo;
    }

    public String getEndReason() {
        return endReason;
    }

    public void setEndReason(String endReason) {
        this.endReason = endReason;
    }

    public String getDeclinedComments() {
        return declinedComments;
    }

    public void setDeclinedComments(String declinedComments) {
        this.declinedComments = declinedComments;
    }

    public boolean isPaidExtensionOffered() {
        return paidExtensionOffered;
    }

    public void setPaidExtensionOffered(boolean paidExtensionOffered) {
        this.paidExtensionOffered = paidExtensionOffered;
    }

    public boolean isProviderSuggestEnd() {
        return providerSuggestEnd;
    }

    public void setProviderSuggestEnd(boolean providerSuggestEnd) {
        this.providerSuggestEnd = providerSuggestEnd;
    }

    public String getExtensionCopay() {
        return extensionCopay;
    }

    public void setExtensionCopay(String extensionCopay) {
        this.extensionCopay = extensionCopay;
    }

    public Integer getExtensionTime() {
        return extensionTime;
    }

    public void setExtensionTime(Integer extensionTime) {
        this.extensionTime = extensionTime;
    }


    public Provider getTransferToProvider() {
        return transferToProvider;
    }

    public void setTransferToProvider(Provider transferToProvider) {
        this.transferToProvider = transferToProvider;
    }

    public boolean isEligibleForQuickTransfer() {
        return eligibleForQuickTransfer;
    }

    public void setEligibleForQuickTransfer(boolean eligibleForQuickTransfer) {
        this.eligibleForQuickTransfer = eligibleForQuickTransfer;
    }

    public int getNumVideoInvited() {
        return numVideoInvited;
    }

    public void setNumVideoInvited(int numVideoInvited) {
        this.numVideoInvited = numVideoInvited;
    }

    public int getVideoInvitesLeft() {
        return videoInvitesLeft;
    }

    public void setVideoInvitesLeft(int videoInvitesLeft) {
        this.videoInvitesLeft = videoInvitesLeft;
    }

    public int getMaxVideoInvites() {
        return maxVideoInvites;
    }

    public void setMaxVideoInvites(int maxVideoInvites) {
        this.maxVideoInvites = maxVideoInvites;
    }

    public List<ChatItem> getChatItems() {
        return chatItems;
    }

    public void setChatItems(List<ChatItem> chatItems) {
        this.chatItems = chatItems;
    }

    public boolean isAssistantHasSpoken() {
        return assistantHasSpoken;
    }

    public void setAssistantHasSpoken(boolean assistantHasSpoken) {
        this.assistantHasSpoken = assistantHasSpoken;
    }

    public boolean isTransferSuggested() {
        return transferSuggested;
    }

    public void setTransferSuggested(boolean transferSuggested) {
        this.transferSuggested = transferSuggested;
    }

    /**
     * Gson uses this no-argument constructor when building instances, so fields start at Java
     * defaults before JSON values are applied.
     */
    public EngagementStatus() {
        super();
    }


    /**
     * Reads back the single string written by writeToParcel and parses it, so this read has to
     * stay in step with that write.
     */
    public static final Creator<EngagementStatus> CREATOR = new Creator<EngagementStatus>() {

        @Override
        public EngagementStatus createFromParcel(Parcel source) {
            Gson gson = new Gson();
            return gson.fromJson(source.readString(), EngagementStatus.class);
        }

        @Override
        public EngagementStatus[] newArray(int size) {
            return new EngagementStatus[size];
        }
    };

    /**
     * Returns 0 because the parcel carries only a string and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Serializes the whole object graph, including VidyoInfo, Provider and chat items, with a
     * fresh Gson and writes it as one string. flags is ignored, and null fields are left out of
     * the JSON, so they come back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Gson gson = new Gson();
        dest.writeString(gson.toJson(this));
    }


}
