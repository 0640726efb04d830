package com.taldavo.android.member.entities.provider.info;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * The legal entity providing a practice's care, with its notice of privacy practices.
 */
public class LegalEntity implements Parcelable {

    private String title;
    /**
     * HTML text.
     */
    private String content;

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

    public static final Parcelable.Creator<LegalEntity> CREATOR = new Parcelable.Creator<LegalEntity>() {
        @Override
        public LegalEntity createFromParcel(Parcel in) {
            Gson gson = new Gson();
            return gson.fromJson(in.readString(), LegalEntity.class);
        }

        @Override
        public LegalEntity[] newArray(int size) {
            return new LegalEntity[size];
        }
    };
}
