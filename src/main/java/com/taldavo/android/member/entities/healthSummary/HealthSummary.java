/*
 * Holds the five kinds of health summary entries as arrays; each getter returns the array itself,
 * not a copy.
 */
package com.taldavo.android.member.entities.healthSummary;

/**
 * The member's or a dependent's health summary, as shared with providers.
 */
public class HealthSummary {

    private Condition[] conditions;
    /**
     * This is the health summary's own Medication, with a name and a detail, not the engagement
     * Medication that the medication search returns.
     */
    private Medication[] medications;
    private Allergy[] allergies;
    private Immunization[] immunizations;
    private Procedure[] procedures;

    public Condition[] getConditions() {
        return conditions;
    }

    public Medication[] getMedications() {
        return medications;
    }

    public Allergy[] getAllergies() {
        return allergies;
    }

    public Immunization[] getImmunizations() {
        return immunizations;
    }

    public Procedure[] getProcedures() {
        return procedures;
    }
}
