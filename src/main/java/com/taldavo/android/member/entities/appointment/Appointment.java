package com.taldavo.android.member.entities.appointment;

import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.Specialty;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.providers.Provider;
import com.google.gson.Gson;

/**
 * Entity representing a scheduled appointment.
 */
public class Appointment implements Parcelable {
    /**
     * All state crosses a parcel as one JSON string built from these field names, so adding a
     * field needs no parcel code, but it must be Gson-serializable.
     */
    private Identity engagementId;
    /**
     * A long primitive, so an appointment whose time was never set reads as 0, never null.
     */
    private long scheduledStartTimestamp;
    /**
     * Kept as the raw string it was set with; nothing here parses or checks it.
     */
    private String startMargin;
    private CheckInStatus checkInStatus;
    private String practiceName;
    private String practicePhoneNumber;
    private Dependent dependent;
    private Provider provider;
    private Specialty specialty;
    private MobileDisposition mobileDisposition;

    public Identity getEngagementId() {
        return engagementId;
    }

    public MobileDisposition getMobileDisposition() {
        return mobileDisposition;
    }

    public void setMobileDisposition(MobileDisposition mobileDisposition) {
        this.mobileDisposition = mobileDisposition;
    }

    public void setEngagementId(Identity engagementId) {
        this.engagementId = engagementId;
    }

    public long getScheduledStartTimestamp() {
        return scheduledStartTimestamp;
    }

    public void setScheduledStartTimestamp(long scheduledStartTimestamp) {
        this.scheduledStartTimestamp = scheduledStartTimestamp;
    }

    public String getStartMargin() {
        return startMargin;
    }

    public void setStartMargin(String startMargin) {
        this.startMargin = startMargin;
    }

    public CheckInStatus getCheckInStatus() {
        return checkInStatus;
    }

    public void setCheckInStatus(CheckInStatus checkInStatus) {
        this.checkInStatus = checkInStatus;
    }

    public String getPracticeName() {
        return practiceName;
    }

    public void setPracticeName(String practiceName) {
        this.practiceName = practiceName;
    }

    public String getPracticePhoneNumber() {
        return practicePhoneNumber;
    }

    public void setPracticePhoneNumber(String phoneNumber) {
        this.practicePhoneNumber = phoneNumber;
    }

    public Dependent getDependent() {
        return dependent;
    }

    public void setDependent(Dependent dependent) {
        this.dependent = dependent;
    }

    public Provider getProvider() {
        return provider;
    }

    public void setProvider(Provider provider) {
        this.provider = provider;
    }

    public Specialty getSpecialty() {
        return specialty;
    }

    public void setSpecialty(Specialty specialty) {
        this.specialty = specialty;
    }

    /**
     * Enumeration representing the possible mobile disposition types for an appointment lifecycle.
     */
    public enum MobileDisposition {
        SCHEDULED,
        EXPIRED,
        CANCELLED,
        IN_PROGRESS,
        COMPLETE,
        OTHER
    }

    /**
     * Enumeration representing the possible appointment check-in statuses.
     */
    public enum CheckInStatus {
        ON_TIME,
        EARLY,
        LATE,
        NO_PROVIDER
    }

    /**
     * Must mirror writeToParcel, which writes exactly one JSON string; reading anything else first
     * would misalign the parcel.
     */
    public static final Creator<Appointment> CREATOR = new Creator<Appointment>() {
        public Appointment createFromParcel(Parcel source) {
            final Gson gson = new Gson();
            return gson.fromJson(source.readString(), Appointment.class);
        }

        public Appointment[] newArray(int size) {
            return new Appointment[size];
        }
    };

    /**
     * Describe the kinds of special objects contained in this Parcelable
     * instance's marshaled representation. For example, if the object will
     * include a file descriptor in the output of {@link #writeToParcel(android.os.Parcel, int)},
     * the return value of this method must include the
     * {@link #CONTENTS_FILE_DESCRIPTOR} bit.
     *
     * @return a bitmask indicating the set of special object types marshaled
     * by the Parcelable.
     */
    public int describeContents() {
        // Only a string is written, never a file descriptor, so no flags.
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
        // Null fields are omitted from the JSON and come back null after unparceling.
        dest.writeString(gson.toJson(this));
    }
}
