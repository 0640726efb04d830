/*
 * Carries the details shown for one provider, from practice name, costs and ratings to languages,
 * education and appointment slots, as plain fields with getters and setters. To pass between
 * Android components it is flattened into a single Gson JSON string in writeToParcel and rebuilt
 * from that string in CREATOR, so the two must stay symmetric. The only logic is
 * getFormattedAvailableAppointmentTimeSlots, which turns the raw slot strings into display times
 * for the member's time zone.
 */
package com.taldavo.android.member.entities.provider.info;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.Admittance;
import com.taldavo.android.member.entities.engagement.Disclaimer;
import com.taldavo.android.member.entities.providers.MobileAvailability;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.util.Date;

/**
 * Provider information
 */
public class ProviderInfo implements Parcelable {

    private String practiceName;
    private String largeImage;
    /**
     * Each cost appears twice, as a numeric value and as a separate string; nothing here derives
     * one from the other, and costIsZero is likewise stored on its own rather than computed from
     * memberCostValue.
     */
    private double memberCostValue;
    private String memberCost;
    private boolean costIsZero;
    private double extCostValue;
    private String extCost;
    private String currencyCode;
    private boolean acceptsSecureMessages;
    private MobileAvailability availability;
    private Admittance admittance;
    private Language[] languages;
    private Education education;
    private int rating;
    private int patientsWaiting;
    private TopicType[] topicTypes;
    private String textGreeting;
    private String[] boardCertificates;
    private Disclaimer privacyDisclaimer;
    private LegalEntity legalEntity;
    private String requestedAppointmentDate;
    /**
     * Kept as raw strings; callers wanting display text use
     * getFormattedAvailableAppointmentTimeSlots rather than this field.
     */
    private String[] availableAppointmentTimeSlots;

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors; it carries only a string.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Gson gson = new Gson();
        // Gson writes every non-transient, non-static field, so a newly added field travels
        // through the parcel without any change here, as long as Gson can serialize its type.
        dest.writeString(gson.toJson(this));
    }

    public static final Creator<ProviderInfo> CREATOR = new Creator<ProviderInfo>() {

        @Override
        public ProviderInfo createFromParcel(Parcel source) {
            Gson gson = new Gson();
            // Reads the one string written by writeToParcel and parses it back; a fresh Gson
            // instance per call keeps no state between parcels.
            return gson.fromJson(source.readString(), ProviderInfo.class);
        }

        @Override
        public ProviderInfo[] newArray(int size) {
            return new ProviderInfo[size];
        }
    };

    public String getPracticeName() {
        return practiceName;
    }

    public void setPracticeName(String practiceName) {
        this.practiceName = practiceName;
    }

    public String getLargeImage() {
        return largeImage;
    }

    public void setLargeImage(String largeImage) {
        this.largeImage = largeImage;
    }

    public double getMemberCostValue() {
        return memberCostValue;
    }

    public void setMemberCostValue(double memberCostValue) {
        this.memberCostValue = memberCostValue;
    }

    public String getMemberCost() {
        return memberCost;
    }

    public void setMemberCost(String memberCost) {
        this.memberCost = memberCost;
    }

    public boolean isCostIsZero() {
        return costIsZero;
    }

    public void setCostIsZero(boolean costIsZero) {
        this.costIsZero = costIsZero;
    }

    public double getExtCostValue() {
        return extCostValue;
    }

    public void setExtCostValue(double extCostValue) {
        this.extCostValue = extCostValue;
    }

    public String getExtCost() {
        return extCost;
    }

    public void setExtCost(String extCost) {
        this.extCost = extCost;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public boolean isAcceptsSecureMessages() {
        return acceptsSecureMessages;
    }

    public void setAcceptsSecureMessages(boolean acceptsSecureMessages) {
        this.acceptsSecureMessages = acceptsSecureMessages;
    }

    public MobileAvailability getAvailability() {
        return availability;
    }

    public void setAvailability(MobileAvailability availability) {
        this.availability = availability;
    }

    public Admittance getAdmittance() {
        return admittance;
    }

    public void setAdmittance(Admittance admittance) {
        this.admittance = admittance;
    }

    public Language[] getLanguages() {
        return languages;
    }

    public void setLanguages(Language[] languages) {
        this.languages = languages;
    }

    public Education getEducation() {
        return education;
    }

    public void setEducation(Education education) {
        this.education = education;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public int getPatientsWaiting() {
        return patientsWaiting;
    }

    public void setPatientsWaiting(int patientsWaiting) {
        this.patientsWaiting = patientsWaiting;
    }

    public TopicType[] getTopicTypes() {
        return topicTypes;
    }

    public void setTopicTypes(TopicType[] topicTypes) {
        this.topicTypes = topicTypes;
    }

    public String getTextGreeting() {
        return textGreeting;
    }

    public void setTextGreeting(String textGreeting) {
        this.textGreeting = textGreeting;
    }

    public String[] getBoardCertificates() {
        return boardCertificates;
    }

    public void setBoardCertificates(String[] boardCertificates) {
        this.boardCertificates = boardCertificates;
    }

    public Disclaimer getPrivacyDisclaimer() {
        return privacyDisclaimer;
    }

    public void setPrivacyDisclaimer(Disclaimer privacyDisclaimer) {
        this.privacyDisclaimer = privacyDisclaimer;
    }

    public LegalEntity getLegalEntity() {
        return legalEntity;
    }

    public void setLegalEntity(LegalEntity legalEntity) {
        this.legalEntity = legalEntity;
    }

    public String getRequestedAppointmentDate() {
        return requestedAppointmentDate;
    }

    public void setRequestedAppointmentDate(String requestedAppointmentDate) {
        this.requestedAppointmentDate = requestedAppointmentDate;
    }

    public String[] getAvailableAppointmentTimeSlots() {
        // Returns the stored array itself, so changes made by the caller show up in this object.
        return availableAppointmentTimeSlots;
    }

    public String[] getFormattedAvailableAppointmentTimeSlots(Context context) {
        // Null stays null when there are no raw slots, so callers must check for null rather than
        // for an empty array.
        String[] formattedTimeSlots = null;
        if (availableAppointmentTimeSlots != null) {
            // The result has the same length as the raw array, so index i in both refers to the
            // same slot.
            formattedTimeSlots = new String[availableAppointmentTimeSlots.length];
            for (int i = 0 ; i < availableAppointmentTimeSlots.length ; i++) {
                // Each entry is parsed as an ISO date-time and then formatted as a time in the
                // zone Utils.getMemberTimeZone returns for this context; the zone is looked up
                // again for every slot.
                Date date = Utils.parseISODateTime(availableAppointmentTimeSlots[i]);
                if (date != null) {
                    formattedTimeSlots[i] = Utils.formatTime(context, date, Utils.getMemberTimeZone(context));
                } else {
                    // A slot whose parse yields null becomes an empty string instead of being
                    // dropped: three raw slots with the second unreadable give a three-entry array
                    // whose middle entry is empty.
                    formattedTimeSlots[i] = "";
                }
            }
        }

        return formattedTimeSlots;
    }

    public void setAvailableAppointmentTimeSlots(String[] availableAppointmentTimeSlots) {
        this.availableAppointmentTimeSlots = availableAppointmentTimeSlots;
    }
}
