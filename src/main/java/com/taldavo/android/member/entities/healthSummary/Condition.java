package com.taldavo.android.member.entities.healthSummary;

/**
 * A condition of the health summary.
 */
public class Condition {

    private String name;

    public String getName() {
        return name;
    }
}
