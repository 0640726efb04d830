package com.taldavo.android.member.entities;

import android.location.Address;
import android.text.TextUtils;

import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.AppointmentReminder;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.provider.info.Language;
import com.taldavo.android.member.entities.quickconnect.Branding;
import com.taldavo.android.member.entities.states.State;
import com.taldavo.android.member.tracking.EventTrackerCollection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * MemberAppData holds all data requested by the Member's local activities.
 */
public class MemberAppData {

    /**
     * Null until init() runs, so getInstance() returns null before that.
     */
    private static MemberAppData instance;
    public static MemberAppData getInstance() {
        return instance;
    }

    /**
     * Repeated calls keep the existing instance and all data it holds; only the first call creates
     * one.
     */
    public static void init() {
        if (instance == null)
            instance = new MemberAppData();
    }

    /**
     * Resets only per-account state. Device id and token, language, country code, geolocation,
     * installation configuration, launch type, matchmaker poll timestamp and the handled reminder
     * list all survive.
     */
    public void clearAccount() {
        accountKey = null;
        memberInfo = null;
        stateCode = null;
        unreadMsgTotal = null;
        lastPollResponseTimeStamp = 0;
        appointmentsTimestamp = 0;
        appointmentCount = null;
        hasMultiplePractices = false;
    }

    // defaulted to null, cleared again by clearAccount()
    private String accountKey;


    private String stateCode;

    // handle of the intent that re-launched our app (if any)
    private UriType launchedUriType = new UriType(UriType.APP_START_REGULAR);

    // unread message total and the timestamp of when we polled for it
    private Integer unreadMsgTotal = null;
    private long lastPollResponseTimeStamp;
    private long lastMatchmakerPollResponseTimeStamp;

    /**
     * Starts non-null, so getInstallationConfiguration() is null only if a caller sets it to null.
     */
    private InstallationConfiguration installationConfiguration = new InstallationConfiguration();

    // holding place for the country code
    private String countryCode;

    // geolocation address
    private Address geoLocationAddress;

    /**
     * Starts non-null, like the installation configuration.
     */
    private EventTrackerCollection eventTrackerCollection = new EventTrackerCollection();

    /**
     * Stored in languageKey to mean "follow the device language" rather than a fixed language.
     */
    public static String LANGUAGE_SYSTEM_SETTINGS = "systemSettings";
    /**
     * Joined with the device's ISO language code, e.g. "es" gives "enum.lang.es".
     */
    public static String LANGUAGE_KEY_PREFIX = "enum.lang.";
    
    // device screen height and width
    private int deviceWidth;
    private int deviceHeight;

    // device id
    private String deviceId;

    // device token
    private String deviceToken;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    private String languageKey;

    // country code
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    // fetch the current language, if it should be the system setting's language if the user picked system settings
    public String getLanguageKey(boolean lookupSystemSettings) {
        // if returning the current system settings language is true
        if (lookupSystemSettings && LANGUAGE_SYSTEM_SETTINGS.equals(this.languageKey)) {
            // get the installation's spoken languages
            List<Language> languageList = getInstallationConfiguration().getSpokenLanguages();

            // get the device's current language
            String systemSettingLanguage = LANGUAGE_KEY_PREFIX + Locale.getDefault().getLanguage();
            // look through the known languages
            for (Language language : languageList) {
                // if the language for loop's current language is the same as what's in the system settings
                if (systemSettingLanguage.equalsIgnoreCase(language.getKey())) {
                    // return the current language
                    return language.getKey();
                }
            }
        }
        // Reached when no lookup was asked for, the key is not the system settings sentinel, or no
        // spoken language matched. In the last case the sentinel itself is returned. A match
        // returns the installation's own spelling of the key, since the comparison ignores case.
        return languageKey;
    }

    public void setLanguageKey(String languageKey) {
        this.languageKey = languageKey;
    }

    /**
     * An empty id counts as first use, the same as null.
     */
    public boolean isFirstTimeUse() {
        return TextUtils.isEmpty(deviceId);
    }

    // accountKey is a simple String
    public String getAccountKey() {
        return accountKey;
    }
    public void setAccountKey(String accountKey) {
        this.accountKey = accountKey;
    }

    public String getStateCode() {
        return stateCode;
    }

    public void setStateCode(String stateCode) {
        this.stateCode = stateCode;
    }

    // UriType
    public UriType getLaunchedUriType() {
        return launchedUriType;
    }
    public void setLaunchedUriType(UriType launchedUriType) {
        this.launchedUriType = launchedUriType;
    }


    // current residency
    public State getCurrentResidence() {
        // Throws NullPointerException when no member is set, including after clearAccount().
        return memberInfo.getState();
    }

    // device's width
    public int getDeviceWidth() {
        return deviceWidth;
    }
    public void setDeviceWidth(int deviceWidth) {
        this.deviceWidth = deviceWidth;
    }

    // device's height
    public int getDeviceHeight() {
        return deviceHeight;
    }
    public void setDeviceHeight(int deviceHeight) {
        this.deviceHeight = deviceHeight;
    }

    // number of unread messages
    public Integer getUnreadMsgTotal() {
        return unreadMsgTotal;
    }

    // last poll timestamp
    public long getLastPollResponseTimeStamp() {
        return lastPollResponseTimeStamp;
    }
    public void setLastPollResponseTimeStamp(long lastPollResponseTimeStamp) {
        this.lastPollResponseTimeStamp = lastPollResponseTimeStamp;
    }

    // last matchmaker poll timestamp
    public long getLastMatchmakerPollResponseTimeStamp() {
        return lastMatchmakerPollResponseTimeStamp;
    }
    public void setLastMatchmakerPollResponseTimeStamp(long lastMatchmakerPollResponseTimeStamp) {
        this.lastMatchmakerPollResponseTimeStamp = lastMatchmakerPollResponseTimeStamp;
    }

    // installation configuration
    public InstallationConfiguration getInstallationConfiguration() {
        return installationConfiguration;
    }

    public void setInstallationConfiguration(InstallationConfiguration installationConfiguration) {
        this.installationConfiguration = installationConfiguration;
    }

    // event tracker collection
    public EventTrackerCollection getEventTrackerCollection() {
        return eventTrackerCollection;
    }

    public void setEventTrackerCollection(EventTrackerCollection eventTrackerCollection) {
        this.eventTrackerCollection = eventTrackerCollection;
    }

    // member information
    private Member memberInfo;
    public Member getMemberInfo() {
        return memberInfo;
    }
    public void setMemberInfo(Member memberInfo) {
        this.memberInfo = memberInfo;
    }

    // GCM registration id
    private String gcmRegistrationId;
    public String getGcmRegistrationId() {
        return gcmRegistrationId;
    }
    public void setGcmRegistrationId(String gcmRegistrationId) {
        this.gcmRegistrationId = gcmRegistrationId;
    }

    // quick connect branding, null until BrandingResponderFragment has loaded it
    private Branding branding;
    public Branding getBranding() {
        return branding;
    }
    public void setBranding(Branding branding) {
        this.branding = branding;
    }

    // set the unread message total
    public void setUnreadCount(int count) {
        this.unreadMsgTotal = count;
    }

    // unread message total
    public void setUnreadMsgTotal(String unreadMsgTotal) {
        // check for nulls
        if (unreadMsgTotal != null) {
            // A null or unparsable value keeps the previous total, e.g. "abc" leaves 5 as 5 while
            // "7" sets 7. Only clearAccount() puts it back to null.
            try {
                // parse
                this.unreadMsgTotal = Integer.valueOf(unreadMsgTotal);
            } catch (NumberFormatException ignore) {
                // unable to parse
            }
        }
    }

    // appointment reminders that have already been handled
    private List<AppointmentReminder> appointmentReminderHandledList = new ArrayList<>();

    /**
     * Two reminders match only when both the scheduled start timestamp and the engagement
     * persistent id are equal. The loop scans the whole list.
     */
    public boolean hasAppointmentReminderBeenHandled(AppointmentReminder appointmentReminder) {
        boolean handled = false;

        // get this appointment reminder's engagement ID
        Identity engagementId = appointmentReminder.getEngagementId();

        // loop through the list
        for (AppointmentReminder reminder : appointmentReminderHandledList) {
            // get the Reminder's engagement ID
            Identity reminderId = reminder.getEngagementId();
            // if the reminder's timestamp and engagement id is the same
            if ((reminder.getScheduledStartTimestamp() == appointmentReminder.getScheduledStartTimestamp()) && (reminderId.getPersistentId().equals(engagementId.getPersistentId()))) {
                // it's been handled
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Add the {@link AppointmentReminder} to the handled list, if it's not already in the list
     *
     * @param appointmentReminder {@link AppointmentReminder}
     */
    public void addAppointmentReminderToHandledList(AppointmentReminder appointmentReminder) {
        // Uses the same match rule, so one engagement at two start times gives two entries.
        // Nothing in this class removes entries.
        if (!hasAppointmentReminderBeenHandled(appointmentReminder)) appointmentReminderHandledList.add(appointmentReminder);
    }

    // appointments timestamp, reset to 0 by clearAccount()
    private long appointmentsTimestamp;

    public long getAppointmentsTimestamp() {
        return appointmentsTimestamp;
    }

    public void setAppointmentsTimestamp(long timestamp) {
        appointmentsTimestamp = timestamp;
    }

    // number of appointments
    private Integer appointmentCount;
    public void setAppointmentCount(Integer appointmentCount) {
        this.appointmentCount = appointmentCount;
    }

    public Integer getAppointmentCount() {
        return appointmentCount;
    }

    // flag whether the current organization this user is attached to has multiple practices or not
    private boolean hasMultiplePractices;
    public boolean hasMultiplePractices() {
        return hasMultiplePractices;
    }
    public void setHasMultiplePractices(boolean hasMultiplePractices) {
        this.hasMultiplePractices = hasMultiplePractices;
    }

    public Address getGeoLocationAddress() {
        return geoLocationAddress;
    }

    public void setGeoLocationAddress(Address address) {
        this.geoLocationAddress = address;
    }

    /**
     * The codes are stored even with no member. The member's country and state objects are looked
     * up from the installation configuration only when a member is present.
     */
    public void setLocation(String countryCode, String stateCode) {
        setCountryCode(countryCode);
        setStateCode(stateCode);
        if (memberInfo != null) {
            memberInfo.setCountry(installationConfiguration.getCountry(countryCode));
            memberInfo.setState(installationConfiguration.getState(countryCode, stateCode));
        }
    }

}
