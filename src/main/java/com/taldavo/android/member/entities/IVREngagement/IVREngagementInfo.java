package com.taldavo.android.member.entities.IVREngagement;

import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.providers.Provider;
import com.google.gson.Gson;

/**
 * Information for initiating an IVR engagement.
 */
public class IVREngagementInfo implements Parcelable {
    private String pin;
    private String phoneNumber;
    /**
     * Unlike the other fields this one is package-private, but Gson still serializes it because it
     * reads fields by reflection whatever their access.
     */
    boolean shareHealthSummary;
    private String attachedImageFilename;
    private EndReason endReason;
    private Identity engagementId;
    private boolean zeroCostEngagement;
    /**
     * Nothing here keeps this value consistent with zeroCostEngagement; both are stored and
     * returned as set.
     */
    private double engagementCost;
    private Provider provider;
    private Practice practice;

    /**
     * Gets the practice associated to the engagement
     * @return the associated practice
     */
    public Practice getPractice() {
        return practice;
    }

    /**
     * Sets the practice associated to the engagement
     *
     * @param practice the associated practice
     */
    public void setPractice(Practice practice) {
        this.practice = practice;
    }

    /**
     * Gets the id of the engagement
     * @return the engagement id
     */
    public Identity getEngagementId() {
        return engagementId;
    }

    public void setEngagementId(Identity engagementId) {
        this.engagementId = engagementId;
    }

    /**
     * Returns whether or not the engagement is a zero cost engagement
     *
     * @return whether or not the engagement is a zero cost engagement
     */
    public boolean isZeroCostEngagement() {
        return zeroCostEngagement;
    }

    public void setZeroCostEngagement(boolean zeroCostEngagement) {
        this.zeroCostEngagement = zeroCostEngagement;
    }

    /**
     * Gets the cost of the engagement
     * @return the cost of the engagement
     */
    public double getEngagementCost() {
        return engagementCost;
    }

    /**
     * Sets the engagement cost
     * @param engagementCost the engagement cost
     */
    public void setEngagementCost(double engagementCost) {
        this.engagementCost = engagementCost;
    }

    /**
     * Gets the provider associated to the engagement
     * @return the associated provider
     */
    public Provider getProvider() {
        return provider;
    }

    /**
     * Sets the provider associated to the engagement
     * @param provider the associated provider
     */
    public void setProvider(Provider provider) {
        this.provider = provider;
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

    public boolean isShareHealthSummary() {
        return shareHealthSummary;
    }

    public void setShareHealthSummary(boolean shareHealthSummary) {
        this.shareHealthSummary = shareHealthSummary;
    }

    public String getAttachedImageFilename() {
        return attachedImageFilename;
    }

    public void setAttachedImageFilename(String attachedImageFilename) {
        this.attachedImageFilename = attachedImageFilename;
    }

    public EndReason getEndReason() {
        return endReason;
    }

    public void setEndReason(EndReason endReason) {
        this.endReason = endReason;
    }

    /**
     * Must stay the mirror of writeToParcel: exactly one JSON string is read back and rebuilt by
     * Gson, so every non-transient field, including the nested Identity, Provider and Practice,
     * must be Gson-serializable.
     */
    public static final Creator<IVREngagementInfo> CREATOR = new Creator<IVREngagementInfo>() {
        public IVREngagementInfo createFromParcel(Parcel source) {
            final Gson gson = new Gson();
            // Gson returns null for a null string, so an instance written as null reads back as
            // null rather than failing.
            return gson.fromJson(source.readString(), IVREngagementInfo.class);
        }

        public IVREngagementInfo[] newArray(int size) {
            return new IVREngagementInfo[size];
        }
    };

    /**
     * Describe the kinds of special objects contained in this Parcelable
     * instance's marshaled representation. For example, if the object will
     * include a file descriptor in the output of {@link #writeToParcel(android.os.Parcel, int)},
     * the return value of this method must include the
     * {@link #CONTENTS_FILE_DESCRIPTOR} bit.
     *
     * @return a bitmask indicating the set of special object types marshalled
     * by the Parcelable.
     */
    public int describeContents() {
        // The parcel holds only one string and never a file descriptor, so no content flags apply.
        return 0;
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     *              May be 0 or {@link #PARCELABLE_WRITE_RETURN_VALUE}.
     */
    public void writeToParcel(Parcel dest, int flags) {
        final Gson gson = new Gson();
        // Gson leaves out null fields by default, so unset references come back null and unset
        // primitives come back as 0 or false.
        dest.writeString(gson.toJson(this));
    }

    /**
     * An enumeration representing the reasons an IVR engagement ended.
     */
    public enum EndReason {
        /**
         * Gson matches enum constants by name and reads an unknown name as null, so callers must
         * allow a null end reason.
         */
        MEMBER_IVR_AUTH_FAILED
    }
}
