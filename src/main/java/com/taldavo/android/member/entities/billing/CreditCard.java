package com.taldavo.android.member.entities.billing;

/**
 * A kind of credit card the server accepts, with what is needed to recognise a card number of
 * that kind and check its security code.
 */
public class CreditCard {

    /**
     * Display name, e.g. "Visa".
     */
    private String name;
    /**
     * The server's key for the card kind, as in PaymentMethod.getCreditCardResource().
     */
    private String resourceName;
    /**
     * A card number of this kind matches this pattern as a whole.
     */
    private String regex;
    /**
     * Number of digits of the security code.
     */
    private int cvvLength;

    public String getName() {
        return name;
    }

    public String getResourceName() {
        return resourceName;
    }

    public String getRegex() {
        return regex;
    }

    public int getCvvLength() {
        return cvvLength;
    }
}
