/*
 * Holds a member's payment method as two strings, a card resource and its last digits, stored and
 * returned unchanged with no checks.
 */
package com.taldavo.android.member.entities.billing;

/**
 * Entity representing a member's payment method.
 */
public class PaymentMethod {
    /**
     * These fields have package access, so same-package code can change them without the setters.
     */
    String creditCardResource;
    String lastDigits;

    public String getCreditCardResource() {
        return creditCardResource;
    }

    public void setCreditCardResource(String creditCardResource) {
        this.creditCardResource = creditCardResource;
    }

    public String getLastDigits() {
        return lastDigits;
    }

    public void setLastDigits(String lastDigits) {
        this.lastDigits = lastDigits;
    }
}
