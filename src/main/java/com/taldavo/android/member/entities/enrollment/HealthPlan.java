package com.taldavo.android.member.entities.enrollment;

import com.taldavo.android.member.entities.Identity;

/**
 * A health plan of the installation that a subscription can be with.
 */
public class HealthPlan {

    private Identity id;
    private String name;
    /**
     * True when the plan's member ids carry a suffix for each person on the policy.
     */
    private boolean usesSuffix;
    /**
     * True when the plan's eligibility comes from a feed, so the member cannot change it.
     */
    private boolean feedControlled;
    /**
     * True when the plan has a sample picture of its insurance card, showing where its ids are.
     */
    private boolean imageAvailable;
    /**
     * The sample card picture, Base64 encoded. Only the card image request fills it.
     */
    private String cardImage;

    public Identity getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean getUsesSuffix() {
        return usesSuffix;
    }

    public boolean isFeedControlled() {
        return feedControlled;
    }

    public boolean isImageAvailable() {
        return imageAvailable;
    }

    public String getCardImage() {
        return cardImage;
    }
}
