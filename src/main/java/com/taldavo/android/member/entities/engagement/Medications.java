package com.taldavo.android.member.entities.engagement;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.List;

/**
 * The result of a medication search.
 */
public class Medications implements Parcelable {

    /**
     * Null when the search found nothing.
     */
    private List<Medication> items;

    public List<Medication> getItems() {
        return items;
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

    public static final Parcelable.Creator<Medications> CREATOR = new Parcelable.Creator<Medications>() {
        @Override
        public Medications createFromParcel(Parcel in) {
            Gson gson = new Gson();
            return gson.fromJson(in.readString(), Medications.class);
        }

        @Override
        public Medications[] newArray(int size) {
            return new Medications[size];
        }
    };
}
