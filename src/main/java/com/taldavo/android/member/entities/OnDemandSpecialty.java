package com.taldavo.android.member.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * A kind of on-demand visit a practice offers (e.g. urgent care), for which the first available
 * provider is searched rather than a named one.
 */
public class OnDemandSpecialty implements Parcelable {

    private Identity id;
    private String name;

    public Identity getId() {
        return id;
    }

    public String getName() {
        return name;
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

    public static final Parcelable.Creator<OnDemandSpecialty> CREATOR = new Parcelable.Creator<OnDemandSpecialty>() {
        @Override
        public OnDemandSpecialty createFromParcel(Parcel in) {
            Gson gson = new Gson();
            return gson.fromJson(in.readString(), OnDemandSpecialty.class);
        }

        @Override
        public OnDemandSpecialty[] newArray(int size) {
            return new OnDemandSpecialty[size];
        }
    };
}
