package com.taldavo.android.member.entities.installations;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.taldavo.android.member.entities.ReminderOption;
import com.taldavo.android.member.entities.Specialty;
import com.taldavo.android.member.entities.countries.Country;
import com.taldavo.android.member.entities.enrollment.HealthPlan;
import com.taldavo.android.member.entities.enrollment.Relationship;
import com.taldavo.android.member.entities.provider.info.Language;
import com.taldavo.android.member.entities.states.State;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * This is configuration information that is per installation of the
 * warehouse.
 */
public class InstallationConfiguration implements Parcelable
{
	/**
     * This is used to pass an InstallationConfiguration from one activity 
     * to the next, as it is launched with an Intent extra.
     */
    public static final Parcelable.Creator<InstallationConfiguration> CREATOR = new Parcelable.Creator<InstallationConfiguration>() {
    	/**
         * Gets a Installation Configuration object from the parcel passed
         * in from the previous activity
         * 
         * @param inParcel The parcel sent from the previous activity
         * @return InstallationConfiguration object representing the IC that
         * has been sent from the previous activity
         */
        public InstallationConfiguration createFromParcel(Parcel inParcel)
        {
        	Gson gson = new Gson();
            // Gson builds the object through the no-arg constructor, so field initializers run
            // first. The empty lists and the "USD" default stay in place for any key the JSON
            // lacks. An explicit null in the JSON still replaces them.
            return gson.fromJson(inParcel.readString(), InstallationConfiguration.class);
        }
        
        /**
         * Required method for creating an array of the object
         * 
         * @param size Size to create the array
         * @return An empty array of the correct size
         */
        public InstallationConfiguration[] newArray(int size)
        {
            return new InstallationConfiguration[size];
        }
    };	
	
    String companyName;
    
    String appName;
    
    String version;
    
    String supportedIOSVersions;
    
    String supportedAndroidVersions;
    
    String csrPhoneNumber;
    
    String waitingRoomVideoUrl;
    
    Integer attachmentMaxSize;
    
    Integer fileUploadMaxSize;
    
    /**
     * Enrollment Info
     */
    boolean showAddressOnEnrollment = false;
 
    boolean showMiddleInitialOnEnrollment = false;
    
    boolean engagementRatingsOptional = false;
    
    boolean showProviderRatings;
    
    boolean allowsDTCAccess;
    
    boolean showEmployerCode;
    
    boolean showHealthPlanInfo;
    
    boolean electronicRxEnabled = false;
    
    //This is the channel's provider list timeout
    int providersListTimeout;
    
    int pollingInterval;
    
    //some channels restrict HD video for members
    boolean allowLimitedBandwidthVideo;
    
    //for DTC - allow any address onto the site
    boolean openConsumerAccess;
    
    boolean enableMultipleVideoParticipants;

    //allow dependents to be shared between accounts
    boolean enableDependentSharing;
    
    boolean enableSpeedPass;
    
    //this is the max number of members you can invite to your VC
    int maxVideoInvites;

    /**
     * Starts as an empty list, so the lookups below find nothing when the JSON omits this key.
     */
    List<HealthPlan> healthPlans = new ArrayList<>();
    
    /* This is a list of all the countries in the system. The countries has a listing
     * of all sub-regions. For the US, this is all of the states.
     */
    List<Country> countries = new ArrayList<>();

    /**
     * Gson uses field names as JSON keys, private fields included. Renaming this field changes the
     * key that is read and written.
     */
    private boolean isMultiCountry;

    /**
     * The possible Spouse, Child, Parent, Adult Child, etc
     */
    List<Relationship> primarySubRelationships = new ArrayList<>();
    
    List<Specialty> providerTypes = new ArrayList<>();
    
    List<Language> spokenLanguages = new ArrayList<>();
    
    List<ReminderOption> reminderOptions = new ArrayList<>();

	/**
	 * Defaults to "USD" only when the JSON has no currencyCode key.
	 */
	String currencyCode = "USD";
    
    public boolean isMultiCountry()
    {
        return isMultiCountry;
    }

    public void setIsMultiCountry(boolean value)
    {
        isMultiCountry = value;
    }

    public String getCompanyName() 
    {
		return companyName;
	}

	public void setCompanyName(String companyName) 
	{
		this.companyName = companyName;
	}

	public String getAppName() 
	{
		return appName;
	}

	public void setAppName(String appName) 
	{
		this.appName = appName;
	}

	public String getVersion() 
	{
		return version;
	}

	public void setVersion(String version) 
	{
		this.version = version;
	}

	public String getSupportedIOSVersions() 
	{
		return supportedIOSVersions;
	}

	public void setSupportedIOSVersions(String supportedIOSVersions) 
	{
		this.supportedIOSVersions = supportedIOSVersions;
	}

	public String getSupportedAndroidVersions() 
	{
		return supportedAndroidVersions;
	}

	public void setSupportedAndroidVersions(String supportedAndroidVersions) 
	{
		this.supportedAndroidVersions = supportedAndroidVersions;
	}

	public String getCsrPhoneNumber() 
	{
		return csrPhoneNumber;
	}

	public void setCsrPhoneNumber(String csrPhoneNumber)
	{
		this.csrPhoneNumber = csrPhoneNumber;
	}
	
	public String getWaitingRoomVideoUrl()
	{
		return waitingRoomVideoUrl;
	}

	public void setWaitingRoomVideoUrl(String waitingRoomVideoUrl)
	{
		this.waitingRoomVideoUrl = waitingRoomVideoUrl;
	}

	public boolean isShowProviderRatings()
	{
		return showProviderRatings;
	}

	public void setShowProviderRatings(boolean showProviderRatings)
	{
		this.showProviderRatings = showProviderRatings;
	}

	public boolean isAllowsDTCAccess()
	{
		return allowsDTCAccess;
	}

	public void setAllowsDTCAccess(boolean allowsDTCAccess)
	{
		this.allowsDTCAccess = allowsDTCAccess;
	}

	public boolean isShowEmployerCode()
	{
		return showEmployerCode;
	}

	public void setShowEmployerCode(boolean showEmployerCode)
	{
		this.showEmployerCode = showEmployerCode;
	}

	public boolean isShowHealthPlanInfo()
	{
		return showHealthPlanInfo;
	}

	public void setShowHealthPlanInfo(boolean showHealthPlanInfo)
	{
		this.showHealthPlanInfo = showHealthPlanInfo;
	}

	/**
	 * First, look for the country that is associated with the given countryCode.
	 * If found, return a list of all states within that country that have the
	 * legal residence flag set to true. If the country was not located, return
	 * an empty list.
	 * 
	 * @param countryCode The ISO country code for the country to look for
	 * @return A list of legal residence states for the given country.
	 */
	public List<State> getLegalResidences(String countryCode)
	{
		// TextUtils.equals accepts null on either side, so a null countryCode matches a country
		// whose code is null. Only the first matching country is scanned. An unknown code gives a
		// new empty list, never null.
		List<State> legalResidences = new ArrayList<>();
		
		for (Country c: countries)
		{
			if (TextUtils.equals(c.getCode(), countryCode))
			{
		        for (State state: c.getStates())
		        {
		        	if (state.isLegalResidence())
		        	{
		        		legalResidences.add(state);
		        	}        	
		        }				
		        break;
			}
		}
		
		return legalResidences;
	}
	
	/**
	 * First, look for the country that is associated with the given countryCode.
	 * If found, return a list of all states within that country that have the
	 * legal address flag set to true. If the country was not located, return
	 * an empty list.
	 * 
	 * @param countryCode The ISO country code for the country to look for
	 * @return A list of legal address states for the given country.
	 */
	public List<State> getLegalAddressStates(String countryCode)
	{
		// Same search as getLegalResidences, but it keeps the states flagged as legal address
		// instead of legal residence.
		List<State> legalResidences = new ArrayList<>();
		
		for (Country c: countries)
		{
			if (TextUtils.equals(c.getCode(), countryCode))
			{
		        for (State state: c.getStates())
		        {
		        	if (state.isLegalAddress())
		        	{
		        		legalResidences.add(state);
		        	}        	
		        }				
		        break;
			}
		}
		
		return legalResidences;
	}
	
	/**
	 * Searches for a state with the given stateCode within the given country.
	 * If a state with the given stateCode is not found within the given country
	 * or if the given country cannot be located, null is returned.
	 * 
	 * @param countryCode The 2-character code for the country in which the
	 * state is expected to be located
	 * @param stateCode The 2-character code for the state to return.
	 * 
	 * @return The state matching the given stateCode, or null if either the
	 * state is not located or the country is not located.
	 * 
	 * @see #getCountry(String)
	 */
	public State getState(String countryCode, String stateCode)
	{
		State returnState = null;
		
		// A null code on either side returns null without scanning.
		if (countryCode != null && stateCode != null)
		{
			for (Country c: countries)
			{
				// There is no break out of this country loop. If two countries share a code, a
				// matching state in the later one replaces the earlier result.
				if (c.getCode().equals(countryCode))
				{
					for (State s: c.getStates())
					{
						if (s.getCode().equals(stateCode))
						{
							returnState = s;
							break;
						}
					}
				}
			}
		}
		
		return returnState;
	}
	
	/**
	 * Find and return a Country with the given countryCode.
	 * 
	 * @param countryCode The 2-character ISO code for the country to find.
	 * 
	 * @return Return the country if located, or null if no country with the
	 * given countryCode is located.
	 */
	public Country getCountry(String countryCode)
	{
		Country returnCountry = null;
		
		// Returns the first country whose code equals countryCode. A null countryCode never
		// matches here, because equals(null) is false.
		for (Country c: countries)
		{
			if (c.getCode().equals(countryCode))
			{
				returnCountry = c;
				break;
			}
		}
		
		return returnCountry;
	}
	
	/**
	 * Unlike getLegalResidences, this returns null, not an empty list, when no country matches.
	 * When one does match, it returns whatever that Country's getStates gives.
	 */
	public List<State> getStates(String countryCode)
	{
		List<State> states = null;
		
		for (Country c: countries)
		{
			if (TextUtils.equals(c.getCode(), countryCode))
			{
				states = c.getStates();
				break;
			}
		}
		return states;
	}

	public List<Country> getCountries()
	{
		return countries;
	}

	public void setCountries(List<Country> countries)
	{
		this.countries = countries;
	}

	public List<HealthPlan> getHealthPlans() 
	{
		return healthPlans;
	}

	public void setHealthPlans(List<HealthPlan> healthPlans) 
	{
		this.healthPlans = healthPlans;
	}
	
	public HealthPlan getHealthPlanById(String persistentId) 
	{
		HealthPlan returnHealthPlan = null;
		
	    // Returns the first plan with that persistent id. It returns null when no plan matches or
	    // the list is empty.
	    for (HealthPlan healthPlan: healthPlans) 
	    {
	        if (healthPlan.getId().getPersistentId().equals(persistentId)) 
	        {
	            returnHealthPlan = healthPlan;
	            break;
	        }
	    }
	    
	    return returnHealthPlan;
	}	
	
	public List<Relationship> getPrimarySubRelationships() 
	{
		return primarySubRelationships;
	}

	public void setPrimarySubRelationships(List<Relationship> primarySubRelationships) 
	{
		this.primarySubRelationships = primarySubRelationships;
	}	

	/**
	 * Return true if a relationship with the given code is found. 
	 * Return false otherwise.
	 * 
	 * @param code The relationship code to look for
	 * @return true if the relationship was found, false otherwise
	 */
	public boolean isValidRelationshipCode(Integer code)
	{
		// Returns false for an empty list. A null code never matches, because equals(null) is
		// false.
		boolean found = false;
		
		for (Relationship rel: primarySubRelationships)
		{
			if (rel.getWarehouseValue().equals(code))
			{
				found = true;
				break;
			}
		}
		return found;
	}
	
	public List<Specialty> getProviderTypes() 
	{
		return providerTypes;
	}

	public void setProviderTypes(List<Specialty> providerTypes) 
	{
		this.providerTypes = providerTypes;
	}

	public List<Language> getSpokenLanguages() 
	{
		return spokenLanguages;
	}

	public void setSpokenLanguages(List<Language> spokenLanguages) 
	{
		this.spokenLanguages = spokenLanguages;
	}
	
	public String getCurrencyCode() 
	{
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) 
	{
		this.currencyCode = currencyCode;
	}
	
	public boolean isShowAddressOnEnrollment() 
	{
		return showAddressOnEnrollment;
	}

	public void setShowAddressOnEnrollment(boolean showAddressOnEnrollment) 
	{
		this.showAddressOnEnrollment = showAddressOnEnrollment;
	}

	public boolean isShowMiddleInitialOnEnrollment() 
	{
		return showMiddleInitialOnEnrollment;
	}

	public void setShowMiddleInitialOnEnrollment(boolean showMiddleInitialOnEnrollment) 
	{
		this.showMiddleInitialOnEnrollment = showMiddleInitialOnEnrollment;
	}

	public boolean isEngagementRatingsOptional() 
	{
		return engagementRatingsOptional;
	}

	public void setEngagementRatingsOptional(boolean engagementRatingsOptional)
	{
		this.engagementRatingsOptional = engagementRatingsOptional;
	}	

	public boolean isElectronicRxEnabled() {
		return electronicRxEnabled;
	}

	public void setElectronicRxEnabled(boolean electronicRxEnabled) {
		this.electronicRxEnabled = electronicRxEnabled;
	}
	
	public Integer getAttachmentMaxSize() {
		return attachmentMaxSize;
	}

	public void setAttachmentMaxSize(Integer attachmentMaxSize) {
		this.attachmentMaxSize = attachmentMaxSize;
	}

	public Integer getFileUploadMaxSize() {
		return fileUploadMaxSize;
	}

	public void setFileUploadMaxSize(Integer fileUploadMaxSize) {
		this.fileUploadMaxSize = fileUploadMaxSize;
	}

	public int getProvidersListTimeout() 
	{
		return providersListTimeout;
	}

	public void setProvidersListTimeout(int providersListTimeout) 
	{
		this.providersListTimeout = providersListTimeout;
	}
	
	public int getPollingInterval() 
	{
		return pollingInterval;
	}

	public void setPollingInterval(int pollingInterval) 
	{
		this.pollingInterval = pollingInterval;
	}

	public boolean isAllowLimitedBandwidthVideo() 
	{
		return allowLimitedBandwidthVideo;
	}

	public void setAllowLimitedBandwidthVideo(boolean allowLimitedBandwidthVideo) 
	{
		this.allowLimitedBandwidthVideo = allowLimitedBandwidthVideo;
	}	

	public boolean isOpenConsumerAccess() 
	{
		return openConsumerAccess;
	}

	public void setOpenConsumerAccess(boolean openConsumerAccess) 
	{
		this.openConsumerAccess = openConsumerAccess;
	}

	public boolean isEnableMultipleVideoParticipants() 
	{
		return enableMultipleVideoParticipants;
	}

	public void setEnableMultipleVideoParticipants(boolean enableMultipleVideoParticipants)
	{
		this.enableMultipleVideoParticipants = enableMultipleVideoParticipants;
	}

	/**
	 * These accessors use a different name from the field. The JSON key is still the field name,
	 * enableDependentSharing.
	 */
	public boolean isEnableMultiParentDependents() 
	{
		return enableDependentSharing;
	}

	public void setEnableMultiParentDependents(boolean enableMultiParentDependents) 
	{
		this.enableDependentSharing = enableMultiParentDependents;
	}	
	
	public boolean isEnableSpeedPass() 
	{
		return enableSpeedPass;
	}

	public void setEnableSpeedPass(boolean enableSpeedPass) 
	{
		this.enableSpeedPass = enableSpeedPass;
	}	
	
	public int getMaxVideoInvites() 
	{
		return maxVideoInvites;
	}

	public void setMaxVideoInvites(int maxVideoInvites) 
	{
		this.maxVideoInvites = maxVideoInvites;
	}	

	public List<ReminderOption> getReminderOptions() 
	{
		return reminderOptions;
	}

	public void setReminderOptions(List<ReminderOption> reminderOptions) 
	{
		this.reminderOptions = reminderOptions;
	}	

	@Override
	public int describeContents() 
	{
		return 0;
	}

	/**
	 * Packages the data in this object up into a Parcel so
	 * that it can be sent over to the next activity
	 * @param dest The Parcel to package data up into
	 * @param flags Flags for packaging the data
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		Gson gson = new Gson();
		// Writes every list, including each country's states, into one string, so the parcel grows
		// with the configuration. createFromParcel must read exactly this one string.
		dest.writeString(gson.toJson(this));
	}
	
	/**
     * Returns a list of all states that exist in the system for
     * the US.
     * 
     * @return A list of all states the system knows about
     */
    @Deprecated
    public List<State> getStates()
    {
    	// Fixed to the "US" code. Returns null when no country has that code.
    	return getStates("US");
    }
    
    /**
     * Searches for a state with the given stateCode.  If a state with that
     *  two letter code is not found, null is returned.
     *  
     *  @param stateCode - The two letter postal code for the state to find
     *  
     *  @return The state matching the stateCode if exists, null if no such
     *  state was found
     *  
     *  @see #getState(String, String)
     */
    @Deprecated
    public State getState(String stateCode)
    {
        // Returns null when there is no "US" country or no state with that code in it.
        return getState("US", stateCode);
    }
    
    @Deprecated
    public List<State> getLegalResidences()
    {
        // Returns an empty list when no country has the "US" code.
        return getLegalResidences("US");
    }
}
