package com.taldavo.android.member.entities.enrollment;

import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.authenticate.AuthInfo;
import com.google.gson.Gson;

/**
 * This class is used to represent an Account that has just been enrolled.
 */
public class EnrolledAccount extends AuthInfo implements Parcelable
{
	/**
     * This is used to pass an EnrolledAccount from one activity 
     * to the next, as it is launched with an Intent extra.
     */
    public static final Parcelable.Creator<EnrolledAccount> CREATOR = new Parcelable.Creator<EnrolledAccount>() {
    	/**
         * Gets a EnrolledAccount object from the parcel passed
         * in from the previous activity
         * 
         * @param inParcel The parcel sent from the previous activity
         * @return EnrolledAccount object representing the object that
         * has been sent from the previous activity
         */
        public EnrolledAccount createFromParcel(Parcel inParcel)
        {
        	// Reads back the single JSON string that writeToParcel wrote. Any change to what
        	// writeToParcel writes must be matched here, or this read gets the wrong value.
        	Gson gson = new Gson();
        	return gson.fromJson(inParcel.readString(), EnrolledAccount.class);
        }
        
        /**
         * Required method for creating an array of the object
         * 
         * @param size Size to create the array
         * @return An empty array of the correct size
         */
        public EnrolledAccount[] newArray(int size)
        {
            return new EnrolledAccount[size];
        }
    };
		
	/**
	 * This is used to uniquely identify the member
	 */
	private Identity memberID;
	
	/**
	 * Is only sent if the enrollment failed
	 */
	private String eligibilityError;
	
	public Identity getMemberID()
	{
		return memberID;
	}

	public void setMemberID(Identity memberID) 
	{
		this.memberID = memberID;
	}

	public String getEligibilityError() {
		return eligibilityError;
	}

	public void setEligibilityError(String eligibilityError) {
		this.eligibilityError = eligibilityError;
	}

	/**
     * Required method.
	 */
	public int describeContents()
	{
		// Returns 0 because the parcel holds only a string and no file descriptors.
		return 0;
	}

	/**
	 * Packages the data in this object up into a Parcel so
	 * that it can be sent over to the next activity
	 * @param dest The Parcel to package data up into
	 * @param flags Flags for packaging the data
	 */
	public void writeToParcel(Parcel dest, int flags)
	{
		Gson gson = new Gson();
		// Serializes the whole object to one JSON string, including the fields inherited from
		// AuthInfo. Writing any further value here would break createFromParcel, which reads
		// exactly one string.
		dest.writeString(gson.toJson(this));
	}
}
