package com.taldavo.android.member.entities.healthSummary;

/**
 * An immunization of the health summary.
 */
public class Immunization {

    private String name;

    public String getName() {
        return name;
    }
}
