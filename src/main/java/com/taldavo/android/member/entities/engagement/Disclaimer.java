package com.taldavo.android.member.entities.engagement;

import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.Identity;
import com.google.gson.Gson;

/**
 * A text the member must be shown and may have to accept: terms of use or a privacy notice.
 */
public class Disclaimer implements Parcelable {

    private Identity id;
    private String title;
    /**
     * HTML text.
     */
    private String content;

    public Identity getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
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

    public static final Parcelable.Creator<Disclaimer> CREATOR = new Parcelable.Creator<Disclaimer>() {
        @Override
        public Disclaimer createFromParcel(Parcel in) {
            Gson gson = new Gson();
            return gson.fromJson(in.readString(), Disclaimer.class);
        }

        @Override
        public Disclaimer[] newArray(int size) {
            return new Disclaimer[size];
        }
    };
}
