package com.taldavo.android.member.entities.enrollment;

import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.Subscription;
import com.google.gson.Gson;

/**
 * What the member enters to enrol a new account, or to identify an account to recover. It travels
 * between the enrollment screens.
 */
public class NewAccount implements Parcelable {

    private String firstName;
    private String middleInitial;
    private String lastName;
    private String email;
    private String password;
    /**
     * Date of birth, "yyyy-MM-dd".
     */
    private String dob;
    private String gender;
    /**
     * Codes of the legal residence.
     */
    private String country;
    private String state;
    /**
     * Empty until the member enters a health plan: the password reset reads it even for an account that
     * only identifies a member.
     */
    private Subscription subscription = new Subscription();
    /**
     * "true" to enrol even when an account with the same details exists; sent as text.
     */
    private String ignoreExisting;
    /**
     * Employer code; the enrollment request sends it when set.
     */
    private String enrollmentCode;
    /**
     * Keys of the groups the member joins on enrolling.
     */
    private String[] groupKeys;
    /**
     * The home address, asked for when the installation shows it on enrollment.
     */
    private String address1;
    private String address2;
    private String city;
    private String addressStateCode;
    private String addressCountryCode;
    private String zipCode;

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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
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

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public void setSubscription(Subscription subscription) {
        this.subscription = subscription;
    }

    public String getIgnoreExisting() {
        return ignoreExisting;
    }

    public void setIgnoreExisting(String ignoreExisting) {
        this.ignoreExisting = ignoreExisting;
    }

    public String getEnrollmentCode() {
        return enrollmentCode;
    }

    public String[] getGroupKeys() {
        return groupKeys;
    }

    public void setGroupKeys(String[] groupKeys) {
        this.groupKeys = groupKeys;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getAddressStateCode() {
        return addressStateCode;
    }

    public void setAddressStateCode(String addressStateCode) {
        this.addressStateCode = addressStateCode;
    }

    public String getAddressCountryCode() {
        return addressCountryCode;
    }

    public void setAddressCountryCode(String addressCountryCode) {
        this.addressCountryCode = addressCountryCode;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The whole object goes into the parcel as one Gson JSON string keyed by field name, as in
     * the other entities; CREATOR reads exactly that one string back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Gson gson = new Gson();
        dest.writeString(gson.toJson(this));
    }

    public static final Parcelable.Creator<NewAccount> CREATOR = new Parcelable.Creator<NewAccount>() {
        @Override
        public NewAccount createFromParcel(Parcel in) {
            Gson gson = new Gson();
            return gson.fromJson(in.readString(), NewAccount.class);
        }

        @Override
        public NewAccount[] newArray(int size) {
            return new NewAccount[size];
        }
    };
}
