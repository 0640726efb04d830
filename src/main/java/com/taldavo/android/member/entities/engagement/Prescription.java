package com.taldavo.android.member.entities.engagement;

/**
 * A prescription of the visit summary.
 */
public class Prescription {

    private String desc;
    private String instructions;

    public String getDesc() {
        return desc;
    }

    public String getInstructions() {
        return instructions;
    }
}
