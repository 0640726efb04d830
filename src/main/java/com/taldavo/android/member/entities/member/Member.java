package com.taldavo.android.member.entities.member;

import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.Subscription;
import com.taldavo.android.member.entities.countries.Country;
import com.taldavo.android.member.entities.states.State;
import com.google.gson.Gson;

/**
 * The signed-in member's account: who the member is, where the member lives, the legal residence
 * that decides which providers may see the member, and the health plan subscription.
 */
public class Member implements Parcelable {

    private Identity id;
    private String username;
    private String email;
    private String firstName;
    private String middleInitial;
    private String lastName;
    /**
     * Date of birth, "yyyy-MM-dd".
     */
    private String dob;
    /**
     * "M" or "F".
     */
    private String gender;
    private String phoneNumber;
    /**
     * A java.util.TimeZone id, e.g. "America/New_York".
     */
    private String timeZoneID;

    /**
     * The home address. addressState is the state of this address, not the legal residence.
     */
    private String address1;
    private String address2;
    private String city;
    private State addressState;
    private String zipCode;
    /**
     * The home address as the server formats it for display; null when the server sends none.
     */
    private String formattedAddress;

    /**
     * The shipping address for mail-order pharmacies, used instead of the home address when
     * useAlternateAddress is set.
     */
    private String alternateAddress1;
    private String alternateAddress2;
    private String alternateCity;
    private State alternateAddressState;
    private String alternateZipCode;
    private boolean useAlternateAddress;

    /**
     * The legal residence.
     */
    private Country country;
    private State state;

    private Subscription subscription;
    /**
     * True for a member of a health plan (HP) platform, whose plan cannot be added or changed in
     * the app.
     */
    private boolean hp;
    private boolean showDependentsSection;
    private boolean passwordExpired;

    public Identity getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getMiddleInitial() {
        return middleInitial;
    }

    public String getLastName() {
        return lastName;
    }

    public String getDob() {
        return dob;
    }

    public String getGender() {
        return gender;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getTimeZoneID() {
        return timeZoneID;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getCity() {
        return city;
    }

    public State getAddressState() {
        return addressState;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public String getAlternateAddress1() {
        return alternateAddress1;
    }

    public void setAlternateAddress1(String alternateAddress1) {
        this.alternateAddress1 = alternateAddress1;
    }

    public String getAlternateAddress2() {
        return alternateAddress2;
    }

    public void setAlternateAddress2(String alternateAddress2) {
        this.alternateAddress2 = alternateAddress2;
    }

    public String getAlternateCity() {
        return alternateCity;
    }

    public void setAlternateCity(String alternateCity) {
        this.alternateCity = alternateCity;
    }

    public State getAlternateAddressState() {
        return alternateAddressState;
    }

    public void setAlternateAddressState(State alternateAddressState) {
        this.alternateAddressState = alternateAddressState;
    }

    public String getAlternateZipCode() {
        return alternateZipCode;
    }

    public void setAlternateZipCode(String alternateZipCode) {
        this.alternateZipCode = alternateZipCode;
    }

    public boolean useAlternateAddress() {
        return useAlternateAddress;
    }

    public void setUseAlternateAddress(boolean useAlternateAddress) {
        this.useAlternateAddress = useAlternateAddress;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public void setSubscription(Subscription subscription) {
        this.subscription = subscription;
    }

    public boolean isHP() {
        return hp;
    }

    public boolean isShowDependentsSection() {
        return showDependentsSection;
    }

    public boolean isPasswordExpired() {
        return passwordExpired;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The whole member, nested country, states and subscription included, goes into the parcel as
     * one Gson JSON string; CREATOR reads exactly that one string back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Gson gson = new Gson();
        dest.writeString(gson.toJson(this));
    }

    public static final Parcelable.Creator<Member> CREATOR = new Parcelable.Creator<Member>() {
        @Override
        public Member createFromParcel(Parcel in) {
            Gson gson = new Gson();
            return gson.fromJson(in.readString(), Member.class);
        }

        @Override
        public Member[] newArray(int size) {
            return new Member[size];
        }
    };
}
