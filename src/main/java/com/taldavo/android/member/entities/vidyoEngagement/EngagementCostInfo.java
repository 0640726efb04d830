/*
 * Holds the cost and payment side of an engagement: calculated costs, eligibility status, coupon
 * and residency flags, stored cards, payment method and deferred-billing texts. EngagementInfo
 * extends it and copies one of these into itself through setEngagementCostInfo. Two flags use the
 * Boolean wrapper so that a null value can mean the answer was never given, while the isX
 * accessors fold that null into false for ordinary callers.
 */
package com.taldavo.android.member.entities.vidyoEngagement;

import com.taldavo.android.member.entities.billing.CreditCard;
import com.taldavo.android.member.entities.billing.PaymentMethod;

import java.util.ArrayList;

/**
 * Contains all information about the engagement cost.
 */
public class EngagementCostInfo {

    private String costCalculationStatus;
    private boolean zeroCostEngagement;
    private double engagementCost;
    private double engagementExtensionCost;
    /**
     * Starts as true; because Gson builds objects through the no-argument constructor, JSON that
     * omits this field leaves it true rather than false.
     */
    private boolean transferCostChanged = true;

    /**
     * Null means the value was not provided, which setEngagementCostInfo relies on to decide
     * whether to copy it; once a setter has run it can no longer return to null, because the
     * setters take a primitive boolean.
     */
    private Boolean allowCouponCode;
    private Boolean residencyCheckRequired;
    private String couponCode;

    private String eligRequestError;
    private String eligRequestStatus;
    private boolean practiceNotAvailable;
    private ArrayList<CreditCard> creditCards;
    private PaymentMethod paymentMethod;
    /**
     * Gson names the JSON key after this field, not after the get/setEnabledDeferredBilling
     * accessors, so renaming the field changes the serialized form.
     */
    private boolean hasDeferredBillingEnabled;
    private String deferredBillingText;
    private String deferredBillingWrapUpText;

    public String getEligRequestStatus() {
        return eligRequestStatus;
    }

    public void setEligRequestStatus(String eligRequestStatus) {
        this.eligRequestStatus = eligRequestStatus;
    }

    public boolean isZeroCostEngagement() {
        return zeroCostEngagement;
    }

    public void setZeroCostEngagement(boolean zeroCostEngagement) {
        this.zeroCostEngagement = zeroCostEngagement;
    }

    public double getEngagementCost() {
        return engagementCost;
    }

    public void setEngagementCost(double engagementCost) {
        this.engagementCost = engagementCost;
    }

    public double getEngagementExtensionCost() {
        return engagementExtensionCost;
    }

    public void setEngagementExtensionCost(double engagementExtensionCost) {
        this.engagementExtensionCost = engagementExtensionCost;
    }

    public boolean isTransferCostChanged() {
        return transferCostChanged;
    }

    public void setTransferCostChanged(boolean transferCostChanged) {
        this.transferCostChanged = transferCostChanged;
    }

    public String getCouponCode() {
        return couponCode;
    }

    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    public String getCostCalculationStatus() {
        return costCalculationStatus;
    }

    public void setCostCalculationStatus(String costCalculationStatus) {
        this.costCalculationStatus = costCalculationStatus;
    }

    public String getEligRequestError() {
        return eligRequestError;
    }

    public void setEligRequestError(String eligRequestError) {
        this.eligRequestError = eligRequestError;
    }

    public boolean isPracticeNotAvailable() {
        return practiceNotAvailable;
    }

    public void setPracticeNotAvailable(boolean practiceNotAvailable) {
        this.practiceNotAvailable = practiceNotAvailable;
    }

    public ArrayList<CreditCard> getCreditCards() {
        // Returns the list itself, not a copy; setEngagementCostInfo passes this same list into
        // the receiving EngagementInfo, so both objects then share it.
        return creditCards;
    }

    public void setCreditCards(ArrayList<CreditCard> creditCards) {
        this.creditCards = creditCards;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public boolean isAllowCouponCode() {
        // Unboxes with a null guard: null gives false instead of a NullPointerException from
        // unboxing.
        return allowCouponCode != null ? allowCouponCode : false;
    }

    public Boolean getAllowCouponCode() {
        // Exposes the raw wrapper so callers can tell an absent value from an explicit false.
        return allowCouponCode;
    }

    public void setAllowCouponCode(boolean allowCouponCode) {
        this.allowCouponCode = allowCouponCode;
    }

    public boolean isResidencyCheckRequired() {
        // Same null-to-false rule as isAllowCouponCode.
        return residencyCheckRequired != null ? residencyCheckRequired : false;
    }

    public Boolean getResidencyCheckRequired() {
        return residencyCheckRequired;
    }

    public void setResidencyCheckRequired(boolean residencyCheckRequired) {
        this.residencyCheckRequired = residencyCheckRequired;
    }

    public boolean getEnabledDeferredBilling() {
        return hasDeferredBillingEnabled;
    }

    public void setEnabledDeferredBilling(boolean enabledDeferredBilling) {
        this.hasDeferredBillingEnabled = enabledDeferredBilling;
    }

    public String getDeferredBillingText() {
        return deferredBillingText;
    }

    public void setDeferredBillingText(String deferredBillingText) {
        this.deferredBillingText = deferredBillingText;
    }

    public String getDeferredBillingWrapUpText() {
        return deferredBillingWrapUpText;
    }

    public void setDeferredBillingWrapUpText(String deferredBillingWrapUpText) {
        this.deferredBillingWrapUpText = deferredBillingWrapUpText;
    }
}
