package com.taldavo.android.member.entities.member;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * What is on file for a member who must complete enrollment, shown so the member can confirm it.
 */
public class UnenrolledMember implements Parcelable {

    private String firstName;
    private String middleInitial;
    private String lastName;
    /**
     * Date of birth, "yyyy-MM-dd".
     */
    private String dob;
    private String email;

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

    public String getEmail() {
        return email;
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

    public static final Parcelable.Creator<UnenrolledMember> CREATOR = new Parcelable.Creator<UnenrolledMember>() {
        @Override
        public UnenrolledMember createFromParcel(Parcel in) {
            Gson gson = new Gson();
            return gson.fromJson(in.readString(), UnenrolledMember.class);
        }

        @Override
        public UnenrolledMember[] newArray(int size) {
            return new UnenrolledMember[size];
        }
    };
}
