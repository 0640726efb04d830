/*
 * Carries an eligibility request id plus two flags, and moves between Android components by
 * serializing itself to a single Gson JSON string in a Parcel and parsing it back.
 */
package com.taldavo.android.member.entities.member;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

public class EligibilityRequest implements Parcelable {
	private String eligibilityRequestId;

	private boolean eligibilityCheckRequired;

	private boolean forDependent;

	public String getEligibilityRequestId() {
		return eligibilityRequestId;
	}

	public void setEligibilityRequestId(String eligibilityRequestId) {
		this.eligibilityRequestId = eligibilityRequestId;
	}

	public boolean isEligibilityCheckRequired() {
		return eligibilityCheckRequired;
	}

	public void setEligibilityCheckRequired(boolean eligibilityCheckRequired) {
		this.eligibilityCheckRequired = eligibilityCheckRequired;
	}

	public boolean isForDependent() {
		return forDependent;
	}

	public void setForDependent(boolean forDependent) {
		this.forDependent = forDependent;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Gson writes the boolean fields even when false, so a round trip restores them exactly; a
		// key missing on read leaves the field false.
		Gson gson = new Gson();
		dest.writeString(gson.toJson(this));
	}

	public static final Parcelable.Creator<EligibilityRequest> CREATOR = new Parcelable.Creator<EligibilityRequest>() {
		@Override
		public EligibilityRequest createFromParcel(Parcel in) {
			Gson gson = new Gson();

			// Must mirror writeToParcel: one string read and parsed back into this class.
			return gson.fromJson(in.readString(), EligibilityRequest.class);
		}

		@Override
		public EligibilityRequest[] newArray(int size) {
			return new EligibilityRequest[size];
		}
	};
}
