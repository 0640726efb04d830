package com.taldavo.android.member.entities.provider.reviewConnection;

import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.Admittance;
import com.taldavo.android.member.entities.pharmacies.Pharmacy;
import com.google.gson.Gson;

/**
 * What the member reviews before connecting to a provider: whether the visit is allowed, the
 * pharmacy on file, the feedback question and the disclaimers to accept.
 */
public class ReviewConnection implements Parcelable {

    private Admittance admittance;
    /**
     * The member's primary pharmacy; null when none is on file.
     */
    private Pharmacy pharmacyInfo;
    /**
     * Encrypted id of the dependent the visit is for; null for the member.
     */
    private String dependentId;
    /**
     * The number the provider calls for a phone visit.
     */
    private String phoneNumber;
    /**
     * The PIN the member gives on a phone visit.
     */
    private String pin;
    private boolean providerCanPrescribe;
    private boolean hasHealthHistory;
    private boolean feedbackShown;
    private String feedbackQuestion;
    /**
     * The answers offered to the feedback question.
     */
    private String[] feedbackResponses;
    private Disclaimer[] disclaimers;

    public Admittance getAdmittance() {
        return admittance;
    }

    public Pharmacy getPharmacyInfo() {
        return pharmacyInfo;
    }

    public String getDependentId() {
        return dependentId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPin() {
        return pin;
    }

    public boolean isProviderCanPrescribe() {
        return providerCanPrescribe;
    }

    public boolean isHasHealthHistory() {
        return hasHealthHistory;
    }

    public boolean isFeedbackShown() {
        return feedbackShown;
    }

    public String getFeedbackQuestion() {
        return feedbackQuestion;
    }

    public String[] getFeedbackResponses() {
        return feedbackResponses;
    }

    public Disclaimer[] getDisclaimers() {
        return disclaimers;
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

    public static final Parcelable.Creator<ReviewConnection> CREATOR = new Parcelable.Creator<ReviewConnection>() {
        @Override
        public ReviewConnection createFromParcel(Parcel in) {
            Gson gson = new Gson();
            return gson.fromJson(in.readString(), ReviewConnection.class);
        }

        @Override
        public ReviewConnection[] newArray(int size) {
            return new ReviewConnection[size];
        }
    };
}
