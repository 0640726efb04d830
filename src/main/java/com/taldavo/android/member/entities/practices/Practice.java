package com.taldavo.android.member.entities.practices;

import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.Identity;
import com.google.gson.Gson;

/**
 * A practice the member can see providers of.
 */
public class Practice implements Parcelable {

    private Identity id;
    private String name;
    /**
     * The practice logo, Base64 encoded; null when it has none.
     */
    private String image;
    private String welcomeMessage;
    private boolean showAvailableNowTab;
    private boolean showSchedulingTab;

    public Identity getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getWelcomeMessage() {
        return welcomeMessage;
    }

    public boolean isShowAvailableNowTab() {
        return showAvailableNowTab;
    }

    public boolean isShowSchedulingTab() {
        return showSchedulingTab;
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

    public static final Parcelable.Creator<Practice> CREATOR = new Parcelable.Creator<Practice>() {
        @Override
        public Practice createFromParcel(Parcel in) {
            Gson gson = new Gson();
            return gson.fromJson(in.readString(), Practice.class);
        }

        @Override
        public Practice[] newArray(int size) {
            return new Practice[size];
        }
    };
}
