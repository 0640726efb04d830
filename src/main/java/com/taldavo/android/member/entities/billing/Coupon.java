package com.taldavo.android.member.entities.billing;

/**
 * The cost of a visit after a coupon code was applied.
 */
public class Coupon {

    private String couponCode;
    private double newCost;
    private double newExtensionCopay;
    private boolean newZeroCostEngagement;
    private boolean transferCostChanged;
    /**
     * True when the coupon lifts the legal residence check on payment.
     */
    private boolean residencyOverride;

    public String getCouponCode() {
        return couponCode;
    }

    public double getNewCost() {
        return newCost;
    }

    public double getNewExtensionCopay() {
        return newExtensionCopay;
    }

    public boolean isNewZeroCostEngagement() {
        return newZeroCostEngagement;
    }

    public boolean isTransferCostChanged() {
        return transferCostChanged;
    }

    public boolean isResidencyOverride() {
        return residencyOverride;
    }
}
