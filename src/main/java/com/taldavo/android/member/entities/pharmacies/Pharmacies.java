/*
 * Holds an array of Pharmacy objects and moves it between Android components by turning the whole
 * object into one Gson JSON string on write and parsing that string back on read.
 */
package com.taldavo.android.member.entities.pharmacies;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * Wrapper for pharmacies
 */
public class Pharmacies implements Parcelable {

    Pharmacy[] pharmacies;

    public Pharmacy[] getPharmacies() {
        return pharmacies;
    }

    public void setPharmacies(Pharmacy[] pharmacies) {
        this.pharmacies = pharmacies;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Gson gson = new Gson();
        // The parcel carries only this single string, so createFromParcel must read exactly one
        // string back; flags are ignored.
        dest.writeString(gson.toJson(this));
    }

    public static final Creator<Pharmacies> CREATOR = new Creator<Pharmacies>() {

        @Override
        public Pharmacies createFromParcel(Parcel source) {
            Gson gson = new Gson();
            return gson.fromJson(source.readString(), Pharmacies.class);
        }

        @Override
        public Pharmacies[] newArray(int size) {
            return new Pharmacies[size];
        }
    };
}
