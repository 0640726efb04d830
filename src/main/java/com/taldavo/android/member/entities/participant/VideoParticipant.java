package com.taldavo.android.member.entities.participant;

import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.VidyoInfo;
import com.google.gson.Gson;

/**
 * The video participant object for a given engagement.
 */
public class VideoParticipant implements Parcelable {

	/**
	 * Enum representing the status of the conference.
	 */
	public enum ConferenceStatus {
		 /**
		  * the conference is waiting to be started.
		  */
		 Waiting,
		 /**
		  * the conference is actively in session.
		  */
		 Started,
		 /**
		  * the conference has ended, successfully.
		 */
		 Ended,
		 /**
		  * the conference has been canceled.
		 */
		 Cancelled,
		 /**
		  * should not be seen, deprecated.
		 */
		 Disabled
	}
	
	private String conferenceId;

	/**
	 * The current {@link VideoParticipant.ConferenceStatus ConferenceStatus} of this video conference.
	 */
	private ConferenceStatus conferenceStatus;

	/**
	 * The maximized vidyo info object.
	 */
	private VidyoAccountInfo vidyoAccountInfo;
	
	private String vidyoPortal;
	
	private boolean hidePatientTimer;

	/**
	 * Boxed, so null (no value sent) is different from 0 minutes remaining.
	 */
	private Long remainingMins;
	
	private Identity id;

	public Identity getId() {
		return id;
	}

	public void setId(Identity id) {
		this.id = id;
	}

	public String getConferenceId() {
		return conferenceId;
	}

	/**
	 * Writes the conferenceId field. JSON reading and writing go by that field name, not by this
	 * method name.
	 */
	public void setConferenceRoomId( String conferenceId ) {
		this.conferenceId = conferenceId;
	}

	public ConferenceStatus getConferenceStatus() {
		return conferenceStatus;
	}

	public void setConferenceStatus(ConferenceStatus conferenceStatus) {
		this.conferenceStatus = conferenceStatus;
	}

	public String getVidyoPortal() {
		return vidyoPortal;
	}

	public void setVidyoPortal(String vidyoPortal) {
		this.vidyoPortal = vidyoPortal;
	}

	public boolean isHidePatientTimer() {
		return hidePatientTimer;
	}

	public void setHidePatientTimer(boolean hidePatientTimer) {
		this.hidePatientTimer = hidePatientTimer;
	}

	public Long getRemainingMins() {
		return remainingMins;
	}

	public void setRemainingMins(Long remainingMins) {
		this.remainingMins = remainingMins;
	}
	
	/**
	 * Gets the minimized vidyo info for this participant if Vidyo information is available.
	 * If Vidyo information is not available this method will return null.
	 * 
	 * @return the minimized vidyo info or null if no information available.
	 */
	public VidyoInfo getVidyoInfo() {
		// The result stays null whenever vidyoAccountInfo is absent, even if the portal and
		// conference id are set.
		VidyoInfo info = null;
		if( vidyoAccountInfo != null ) {
			// A new object is built on every call. Changing the returned VidyoInfo does not alter
			// this participant.
			info = new VidyoInfo();
			info.setVidyoUsername( vidyoAccountInfo.getUsername() );
			info.setVidyoPassword( vidyoAccountInfo.getPassword() );
			info.setVidyoPAK( vidyoAccountInfo.getPak() );
			// Copied even when null, so the returned info can have no host.
			info.setVidyoHost( vidyoPortal );
			// The room id is set only when conferenceId is present. Otherwise VidyoInfo keeps
			// whatever value it starts with.
			if( conferenceId != null ) {
				info.setVidyoRoomId( conferenceId );
			}
		}
		return info;
	}
	
	/**
	 * Sets the given vidyoAccountInfo on this participant.
	 * 
	 * @param vidyoAccountInfo the info to set
	 */
	public void setVidyoAccountInfo( @SuppressWarnings("hiding") VidyoAccountInfo vidyoAccountInfo ) {
		this.vidyoAccountInfo = vidyoAccountInfo;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Gson gson = new Gson();
		// The JSON includes vidyoAccountInfo, so its username, password and PAK are written into
		// the parcel along with the other fields.
		dest.writeString(gson.toJson(this));
	}

	public static final Parcelable.Creator<VideoParticipant> CREATOR = new Parcelable.Creator<VideoParticipant>() {
		@Override
		public VideoParticipant createFromParcel(Parcel in) {
			Gson gson = new Gson();

			return gson.fromJson(in.readString(), VideoParticipant.class);
		}

		@Override
		public VideoParticipant[] newArray(int size) {
			return new VideoParticipant[size];
		}
	};

}
