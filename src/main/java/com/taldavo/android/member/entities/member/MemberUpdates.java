/*
 * Bundles a member's pending updates (appointment reminders, a modified flag with its timestamp,
 * an appointment count and an inbox unread count) and passes them between Android components as
 * one Gson JSON string in a Parcel. The nested reminder list and inbox object travel inside that
 * same JSON, so the reminders' own Parcelable code is not used on this path.
 */
package com.taldavo.android.member.entities.member;

import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.secureMessages.UnreadCount;
import com.google.gson.Gson;

import java.util.List;

public class MemberUpdates implements Parcelable {
	private List<AppointmentReminder> appointmentReminders;

	private boolean appointmentsModified;

	private long appointmentsTimestamp;

	private UnreadCount inbox;

	/**
	 * Boxed Integer, so null means no count was given, unlike the primitive long and boolean
	 * fields that read as 0 and false.
	 */
	private Integer appointmentCount;

	public UnreadCount getInbox() {
		return inbox;
	}

	public void setInbox(UnreadCount inbox) {
		this.inbox = inbox;
	}

	public List<AppointmentReminder> getAppointmentReminders() {
		return appointmentReminders;
	}

	public void setAppointmentReminders(
			List<AppointmentReminder> appointmentReminders) {
		this.appointmentReminders = appointmentReminders;
	}

	public boolean isAppointmentsModified() {
		return appointmentsModified;
	}

	public void setAppointmentsModified(boolean appointmentsModified) {
		this.appointmentsModified = appointmentsModified;
	}

	public long getAppointmentsTimestamp() {
		return appointmentsTimestamp;
	}

	public void setAppointmentsTimestamp(long appointmentsTimestamp) {
		this.appointmentsTimestamp = appointmentsTimestamp;
	}

	public Integer getAppointmentCount() {
		return appointmentCount;
	}

	public void setAppointmentCount(Integer appointmentCount) {
		this.appointmentCount = appointmentCount;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Gson gson = new Gson();
		dest.writeString(gson.toJson(this));
	}

	public static final Parcelable.Creator<MemberUpdates> CREATOR = new Parcelable.Creator<MemberUpdates>() {
		@Override
		public MemberUpdates createFromParcel(Parcel in) {
			Gson gson = new Gson();
			// Returns null if the parcel holds a null string.
			return gson.fromJson(in.readString(), MemberUpdates.class);
		}

		@Override
		public MemberUpdates[] newArray(int size) {
			return new MemberUpdates[size];
		}
	};
}
