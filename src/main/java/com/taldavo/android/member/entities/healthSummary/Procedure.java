package com.taldavo.android.member.entities.healthSummary;

/**
 * A procedure of the health summary.
 */
public class Procedure {

    private String name;

    public String getName() {
        return name;
    }
}
