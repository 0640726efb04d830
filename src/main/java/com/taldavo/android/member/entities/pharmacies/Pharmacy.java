package com.taldavo.android.member.entities.pharmacies;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;

/**
 * A pharmacy prescriptions can be sent to: a retail store or a mail-order pharmacy.
 */
public class Pharmacy implements Parcelable {

    private String pharmacyId;
    private String name;
    private String address1;
    private String address2;
    private String city;
    /**
     * Two-letter state code.
     */
    private String state;
    private String zipCode;
    /**
     * Phone and fax as digits only; screens format them.
     */
    private String phone;
    private String fax;
    private String email;
    /**
     * Miles from where the member searched; 0 when not known.
     */
    private float distance;
    /**
     * 0 when the location is not known.
     */
    private double latitude;
    private double longitude;
    /**
     * True for a mail-order pharmacy, which ships to the member's shipping address.
     */
    private boolean mailOrder;
    /**
     * True for a CVS store, which the map marks with its own icon.
     */
    private boolean cvs;
    /**
     * What kind of pharmacy this is, e.g. "Retail", "24 Hours".
     */
    private String[] specialities;
    /**
     * Whether the member picked this pharmacy on the chooser; kept on the device only.
     */
    private boolean selected;

    public String getPharmacyId() {
        return pharmacyId;
    }

    public String getName() {
        return name;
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

    public String getState() {
        return state;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getPhone() {
        return phone;
    }

    public String getFax() {
        return fax;
    }

    public String getEmail() {
        return email;
    }

    public float getDistance() {
        return distance;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean isMailOrder() {
        return mailOrder;
    }

    public boolean isCVS() {
        return cvs;
    }

    /**
     * The specialities joined for display, e.g. "Retail, 24 Hours"; an empty string when there are
     * none, never null.
     */
    public String getSpecialitiesToDisplaystr() {
        return (specialities == null) ? "" : TextUtils.join(", ", specialities);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Pharmacies are the same when their ids are, so a pharmacy that came back from a parcel is
     * found again in a freshly fetched list.
     */
    @Override
    public boolean equals(Object o) {
        return (o instanceof Pharmacy) && TextUtils.equals(pharmacyId, ((Pharmacy) o).pharmacyId);
    }

    @Override
    public int hashCode() {
        return (pharmacyId == null) ? 0 : pharmacyId.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The whole pharmacy goes into the parcel as one Gson JSON string; CREATOR reads exactly that
     * one string back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Gson gson = new Gson();
        dest.writeString(gson.toJson(this));
    }

    public static final Parcelable.Creator<Pharmacy> CREATOR = new Parcelable.Creator<Pharmacy>() {
        @Override
        public Pharmacy createFromParcel(Parcel in) {
            Gson gson = new Gson();
            return gson.fromJson(in.readString(), Pharmacy.class);
        }

        @Override
        public Pharmacy[] newArray(int size) {
            return new Pharmacy[size];
        }
    };
}
