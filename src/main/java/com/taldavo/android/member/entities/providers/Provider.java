package com.taldavo.android.member.entities.providers;

import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.Specialty;
import com.google.gson.Gson;

/**
 * A provider the member can see, with what decides how a visit with the provider can start.
 */
public class Provider implements Parcelable {

    private Identity id;
    private String firstName;
    private String lastName;
    /**
     * The name with title as the server formats it, e.g. "Dr. Ann Lee".
     */
    private String fullName;
    private Specialty specialty;
    private MobileAvailability mobileAvailability;
    /**
     * The provider's photo, Base64 encoded; providerImageURL is where to download it instead.
     */
    private String providerImage;
    private String providerImageURL;
    /**
     * How many patients are waiting for the provider.
     */
    private long waitingRoomCount;
    /**
     * Appointment start times still free on the requested day, as ISO date-time strings.
     */
    private String[] availableAppointmentTimeSlots;
    private boolean canPrescribe;
    /**
     * True when the provider may prescribe without the state formulary notice.
     */
    private boolean ignoresFormularySetting;
    /**
     * True when a member without an account can see this provider.
     */
    private boolean supportsAnonymous;
    /**
     * True when visits with this provider can take place in the app.
     */
    private boolean supportsMobile;

    public Identity getId() {
        return id;
    }

    public void setId(Identity id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getFullName() {
        return fullName;
    }

    /**
     * First and last name joined by a space, e.g. "Ann Lee", for logs and messages that need no
     * title.
     */
    public String fullName() {
        return firstName + " " + lastName;
    }

    public Specialty getSpecialty() {
        return specialty;
    }

    public MobileAvailability getMobileAvailability() {
        return mobileAvailability;
    }

    public String getProviderImage() {
        return providerImage;
    }

    public String getProviderImageURL() {
        return providerImageURL;
    }

    public long getWaitingRoomCount() {
        return waitingRoomCount;
    }

    public String[] getAvailableAppointmentTimeSlots() {
        return availableAppointmentTimeSlots;
    }

    public boolean isCanPrescribe() {
        return canPrescribe;
    }

    public boolean isIgnoresFormularySetting() {
        return ignoresFormularySetting;
    }

    public boolean isSupportsAnonymous() {
        return supportsAnonymous;
    }

    public boolean isSupportsMobile() {
        return supportsMobile;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The whole provider goes into the parcel as one Gson JSON string; CREATOR reads exactly that
     * one string back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Gson gson = new Gson();
        dest.writeString(gson.toJson(this));
    }

    public static final Parcelable.Creator<Provider> CREATOR = new Parcelable.Creator<Provider>() {
        @Override
        public Provider createFromParcel(Parcel in) {
            Gson gson = new Gson();
            return gson.fromJson(in.readString(), Provider.class);
        }

        @Override
        public Provider[] newArray(int size) {
            return new Provider[size];
        }
    };
}
