package com.taldavo.android.member.entities.healthSummary;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * This class is the object that holds the Health Summary.
 */
public class HealthSummaryResponse implements Parcelable
{
	/**
     * This is used to pass a HealthSummaryResponse from one activity 
     * to the next, as it is launched with an Intent extra.
     */
    public static final Parcelable.Creator<HealthSummaryResponse> CREATOR = new Parcelable.Creator<HealthSummaryResponse>() {
    	/**
         * Gets a Health Summary Response object from the parcel passed
         * in from the previous activity
         * 
         * @param inParcel The parcel sent from the previous activity
         * @return HealthSummaryResponse object representing the Health Summary Response that
         * has been sent from the previous activity
         */
        public HealthSummaryResponse createFromParcel(Parcel inParcel)
        {
        	Gson gson = new Gson();
            // Expects exactly the one JSON string written by writeToParcel. Gson returns null
            // rather than an object when that string is null or empty.
            return gson.fromJson(inParcel.readString(), HealthSummaryResponse.class);
        }
        
        /**
         * Required method for creating an array of the object
         * 
         * @param size Size to create the array
         * @return An empty array of the correct size
         */
        public HealthSummaryResponse[] newArray(int size)
        {
            return new HealthSummaryResponse[size];
        }
    };		
	
    /**
     * The health summary.
     */
	HealthSummary healthSummary;

	public HealthSummary getHealthSummary() {
		return healthSummary;
	}

	public void setHealthSummary(HealthSummary healthSummary) {
		this.healthSummary = healthSummary;
	}

	/**
     * Required method.
	 */
	public int describeContents() {
		// Returns 0 because only a string is written, with no file descriptors.
		return 0;
	}
	
	/**
	 * Packages the data in this object up into a Parcel so
	 * that it can be sent over to the next activity
	 * @param dest The Parcel to package data up into
	 * @param flags Flags for packaging the data
	 */
	public void writeToParcel(android.os.Parcel dest, int flags)
	{
		Gson gson = new Gson();
		// The nested HealthSummary travels inside this same JSON string, so it must be a type Gson
		// can both write and rebuild. A null healthSummary is left out of the JSON and comes back
		// as null.
		dest.writeString(gson.toJson(this));
	}	
}
