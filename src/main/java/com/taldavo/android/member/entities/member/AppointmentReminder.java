/*
 * Holds an engagement identity and a scheduled start timestamp, and passes between Android
 * components by writing itself into a Parcel as a single Gson JSON string and rebuilding from it.
 */
package com.taldavo.android.member.entities.member;

import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.Identity;
import com.google.gson.Gson;

public class AppointmentReminder implements Parcelable {
	private Identity engagementId;

	private long scheduledStartTimestamp;

	public Identity getEngagementId() {
		return engagementId;
	}

	public void setEngagementId(Identity engagementId) {
		this.engagementId = engagementId;
	}

	public long getScheduledStartTimestamp() {
		return scheduledStartTimestamp;
	}

	public void setScheduledStartTimestamp(long scheduledStartTimestamp) {
		this.scheduledStartTimestamp = scheduledStartTimestamp;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Gson gson = new Gson();
		// The whole object goes into one JSON string, so createFromParcel must read back exactly
		// one string in the same order.
		dest.writeString(gson.toJson(this));
	}

	public static final Parcelable.Creator<AppointmentReminder> CREATOR = new Parcelable.Creator<AppointmentReminder>() {
		@Override
		public AppointmentReminder createFromParcel(Parcel in) {
			Gson gson = new Gson();

			// Gson fills the fields straight from the JSON without calling the setters, and a null
			// string yields a null result.
			return gson.fromJson(in.readString(), AppointmentReminder.class);
		}

		@Override
		public AppointmentReminder[] newArray(int size) {
			return new AppointmentReminder[size];
		}
	};

}
