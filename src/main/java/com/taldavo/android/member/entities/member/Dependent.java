package com.taldavo.android.member.entities.member;

import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.Subscription;
import com.google.gson.Gson;

/**
 * A person a visit can be for: one of the member's dependents, or the member himself when built
 * from the member's own details.
 */
public class Dependent implements Parcelable {

    private Identity id;
    private String firstName;
    private String middleInitial;
    private String lastName;
    /**
     * Date of birth, "yyyy-MM-dd".
     */
    private String dob;
    /**
     * "MALE", "FEMALE" or "UNKNOWN"; "M" and "F" are read the same way.
     */
    private String gender;
    private Subscription subscription;
    /**
     * Who else the dependent is shared with, as the server words it for display.
     */
    private String proxies;
    private boolean canEditDependent;

    public Dependent() {
    }

    /**
     * The member as a person a visit can be for. The member's subscription is shared, not copied.
     *
     * @param member the member to take id, name, date of birth, gender and subscription from
     */
    public Dependent(Member member) {
        id = member.getId();
        firstName = member.getFirstName();
        middleInitial = member.getMiddleInitial();
        lastName = member.getLastName();
        dob = member.getDob();
        gender = member.getGender();
        subscription = member.getSubscription();
    }

    /**
     * A copy whose fields can be changed without changing the original. Id and subscription are
     * shared with it.
     *
     * @param dependent the dependent to copy
     */
    public Dependent(Dependent dependent) {
        id = dependent.id;
        firstName = dependent.firstName;
        middleInitial = dependent.middleInitial;
        lastName = dependent.lastName;
        dob = dependent.dob;
        gender = dependent.gender;
        subscription = dependent.subscription;
        proxies = dependent.proxies;
        canEditDependent = dependent.canEditDependent;
    }

    public Identity getId() {
        return id;
    }

    public void setId(Identity id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleInitial() {
        return middleInitial;
    }

    public void setMiddleInitial(String middleInitial) {
        this.middleInitial = middleInitial;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * The name as shown in lists, e.g. "Ann B. Lee" with the middle initial or "Ann Lee" without.
     * Missing parts are left out.
     *
     * @param useMiddleInitial whether the installation shows middle initials
     * @return the full name, never null
     */
    public String getFullName(boolean useMiddleInitial) {
        final StringBuilder name = new StringBuilder();
        if (firstName != null && !firstName.isEmpty()) {
            name.append(firstName);
        }
        if (useMiddleInitial && middleInitial != null && !middleInitial.isEmpty()) {
            name.append(name.length() > 0 ? " " : "").append(middleInitial).append(middleInitial.endsWith(".") ? "" : ".");
        }
        if (lastName != null && !lastName.isEmpty()) {
            name.append(name.length() > 0 ? " " : "").append(lastName);
        }
        return name.toString();
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public void setSubscription(Subscription subscription) {
        this.subscription = subscription;
    }

    public String getProxies() {
        return proxies;
    }

    public boolean isCanEditDependent() {
        return canEditDependent;
    }

    public void setCanEditDependent(boolean canEditDependent) {
        this.canEditDependent = canEditDependent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The whole dependent goes into the parcel as one Gson JSON string; CREATOR reads exactly that
     * one string back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Gson gson = new Gson();
        dest.writeString(gson.toJson(this));
    }

    public static final Parcelable.Creator<Dependent> CREATOR = new Parcelable.Creator<Dependent>() {
        @Override
        public Dependent createFromParcel(Parcel in) {
            Gson gson = new Gson();
            return gson.fromJson(in.readString(), Dependent.class);
        }

        @Override
        public Dependent[] newArray(int size) {
            return new Dependent[size];
        }
    };
}
