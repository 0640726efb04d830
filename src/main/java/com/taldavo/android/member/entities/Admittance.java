/*
 * Plain mutable holder with no logic: a relationship-confirmation flag plus optional warning and
 * block-reason texts, read and written through matching accessors.
 */
package com.taldavo.android.member.entities;

public class Admittance {

    /**
     * Starts as false, and both strings start as null until set.
     */
    private boolean mustConfirmRelationship;
    private String warning;
    private String blockReason;

    public boolean isMustConfirmRelationship() {
        return mustConfirmRelationship;
    }

    public void setMustConfirmRelationship(boolean mustConfirmRelationship) {
        this.mustConfirmRelationship = mustConfirmRelationship;
    }

    public String getWarning() {
        return warning;
    }

    public void setWarning(String warning) {
        this.warning = warning;
    }

    public String getBlockReason() {
        return blockReason;
    }

    public void setBlockReason(String blockReason) {
        this.blockReason = blockReason;
    }

}
