/*
 * Groups the providers of one practice into online, offline, scheduled and searched arrays, plus
 * on-demand specialties and the appointment date for scheduling. It has no parsing or copying
 * logic; each array is stored and returned by reference, and each count method turns a null array
 * into zero so callers need not check for null first.
 */
package com.taldavo.android.member.entities.providers;

import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.util.Utils;

/**
 * Simple class to hold a set of Provider.
 */
public class PracticeProviders {

    /**
     * Fields are package-private, so classes in this package can set them directly, bypassing the
     * setters.
     */
    Practice practice;
    Provider[] onlineProviders;
    OnDemandSpecialty[] onDemandSpecialties;
    Provider[] offlineProviders;
    Provider[] scheduledProviders;
    /**
     * Its presence, not the scheduled array, decides what hasScheduledProvidersAvailable reports.
     */
    String appointmentDate;
    Provider[] searchedProviders;

    public Practice getPractice() {
        return practice;
    }

    public void setPractice(Practice practice) {
        this.practice = practice;
    }

    public Provider[] getOnlineProviders() {
        return onlineProviders;
    }

    public int getOnlineProvidersCount() {
        // Null and empty both give 0; the same pattern repeats for every other count method.
        return onlineProviders != null ? onlineProviders.length : 0;
    }

    public void setOnlineProviders(Provider[] onlineProviders) {
        this.onlineProviders = onlineProviders;
    }

    public OnDemandSpecialty[] getOnDemandSpecialties() {
        return onDemandSpecialties;
    }

    public int getOnDemandSpecialtiesCount() {
        return onDemandSpecialties != null ? onDemandSpecialties.length : 0;
    }

    public void setOnDemandSpecialties(OnDemandSpecialty[] onDemandSpecialties) {
        this.onDemandSpecialties = onDemandSpecialties;
    }

    public Provider[] getOfflineProviders() {
        return offlineProviders;
    }

    public int getOfflineProvidersCount() {
        return offlineProviders != null ? offlineProviders.length : 0;
    }

    public void setOfflineProviders(Provider[] offlineProviders) {
        this.offlineProviders = offlineProviders;
    }

    public Provider[] getScheduledProviders() {
        return scheduledProviders;
    }

    public int getScheduledProvidersCount() {
        return scheduledProviders != null ? scheduledProviders.length : 0;
    }

    public boolean hasScheduledProvidersAvailable() {
        // Depends only on appointmentDate not being blank per Utils.isBlank; it does not look at
        // scheduledProviders, so it can return true while getScheduledProvidersCount returns 0.
        return !Utils.isBlank(appointmentDate);
    }

    public void setScheduledProviders(Provider[] scheduledProviders) {
        this.scheduledProviders = scheduledProviders;
    }

    public String getAppointmentDate() {
        return appointmentDate;
    }

    public void setAppointmentDate(String appointmentDate) {
        this.appointmentDate = appointmentDate;
    }

    public Provider[] getSearchedProviders() {
        return searchedProviders;
    }

    public int getSearchedProvidersCount() {
        return searchedProviders != null ? searchedProviders.length : 0;
    }

    public void setSearchedProviders(Provider[] searchedProviders) {
        this.searchedProviders = searchedProviders;
    }
}
