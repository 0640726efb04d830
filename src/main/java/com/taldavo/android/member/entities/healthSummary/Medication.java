package com.taldavo.android.member.entities.healthSummary;

/**
 * A medication of the health summary.
 */
public class Medication {

    private String name;
    /**
     * Dosage and instructions; may be empty.
     */
    private String detail;

    public String getName() {
        return name;
    }

    public String getDetail() {
        return detail;
    }
}
