package com.taldavo.android.member.entities.engagement;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * A document (photo) uploaded to the server for a visit.
 */
public class DocumentRecord implements Parcelable {

    private String documentId;

    public String getDocumentId() {
        return documentId;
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

    public static final Parcelable.Creator<DocumentRecord> CREATOR = new Parcelable.Creator<DocumentRecord>() {
        @Override
        public DocumentRecord createFromParcel(Parcel in) {
            Gson gson = new Gson();
            return gson.fromJson(in.readString(), DocumentRecord.class);
        }

        @Override
        public DocumentRecord[] newArray(int size) {
            return new DocumentRecord[size];
        }
    };
}
