package com.taldavo.android.member.entities.healthSummary;

/**
 * An allergy of the health summary.
 */
public class Allergy {

    private String name;

    public String getName() {
        return name;
    }
}
