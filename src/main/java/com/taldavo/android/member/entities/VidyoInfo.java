package com.taldavo.android.member.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * What the video client needs to log in to the video portal and join the conference room of an
 * engagement.
 */
public class VidyoInfo implements Parcelable {

    private String vidyoHost;
    private String vidyoUsername;
    private String vidyoPassword;
    /**
     * Provisioning access key of the account; set along with the credentials but not read by the app.
     */
    private String vidyoPAK;
    /**
     * The entity id of the conference room to join.
     */
    private String vidyoRoomId;

    public String getVidyoHost() {
        return vidyoHost;
    }

    public void setVidyoHost(String vidyoHost) {
        this.vidyoHost = vidyoHost;
    }

    public String getVidyoUsername() {
        return vidyoUsername;
    }

    public void setVidyoUsername(String vidyoUsername) {
        this.vidyoUsername = vidyoUsername;
    }

    public String getVidyoPassword() {
        return vidyoPassword;
    }

    public void setVidyoPassword(String vidyoPassword) {
        this.vidyoPassword = vidyoPassword;
    }

    public void setVidyoPAK(String vidyoPAK) {
        this.vidyoPAK = vidyoPAK;
    }

    public String getVidyoRoomId() {
        return vidyoRoomId;
    }

    public void setVidyoRoomId(String vidyoRoomId) {
        this.vidyoRoomId = vidyoRoomId;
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

    public static final Parcelable.Creator<VidyoInfo> CREATOR = new Parcelable.Creator<VidyoInfo>() {
        @Override
        public VidyoInfo createFromParcel(Parcel in) {
            Gson gson = new Gson();
            return gson.fromJson(in.readString(), VidyoInfo.class);
        }

        @Override
        public VidyoInfo[] newArray(int size) {
            return new VidyoInfo[size];
        }
    };
}
