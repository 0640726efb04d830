/*
 * Wraps an array of AnalyticsEventData and makes it Parcelable by turning the whole object into
 * one JSON string with Gson. writeToParcel writes that string, and CREATOR reads it back and
 * parses it.
 */
package com.taldavo.android.member.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

public class AnalyticsData implements Parcelable {
    AnalyticsEventData[] analyticsData;


    public AnalyticsEventData[] getAnalyticsData() {
        return analyticsData;
    }

    /**
     * The setter name differs from the field, but Gson goes by the field name analyticsData, so
     * the JSON key stays "analyticsData".
     */
    public void setAnalyticsEventData(AnalyticsEventData[] analyticsData) {
        this.analyticsData = analyticsData;
    }

    public AnalyticsData() {
        super();
    }


    public static final Creator<AnalyticsData> CREATOR = new Creator<AnalyticsData>() {

        @Override
        public AnalyticsData createFromParcel(Parcel source) {
            Gson gson = new Gson();
            return gson.fromJson(source.readString(), AnalyticsData.class);
        }

        @Override
        public AnalyticsData[] newArray(int size) {
            return new AnalyticsData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Gson gson = new Gson();
        dest.writeString(gson.toJson(this));
    }

}
