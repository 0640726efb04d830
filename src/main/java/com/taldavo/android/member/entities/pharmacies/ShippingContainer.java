package com.taldavo.android.member.entities.pharmacies;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * The shipping address the member gives for a mail-order pharmacy.
 */
public class ShippingContainer implements Parcelable {

    private String address1;
    private String address2;
    private String city;
    /**
     * Two-letter state code.
     */
    private String state;
    private String zip;

    public ShippingContainer(String address1, String address2, String city, String state, String zip) {
        this.address1 = address1;
        this.address2 = address2;
        this.city = city;
        this.state = state;
        this.zip = zip;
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

    public String getZip() {
        return zip;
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

    public static final Parcelable.Creator<ShippingContainer> CREATOR = new Parcelable.Creator<ShippingContainer>() {
        @Override
        public ShippingContainer createFromParcel(Parcel in) {
            Gson gson = new Gson();
            return gson.fromJson(in.readString(), ShippingContainer.class);
        }

        @Override
        public ShippingContainer[] newArray(int size) {
            return new ShippingContainer[size];
        }
    };
}
