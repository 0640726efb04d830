package com.taldavo.android.member.entities;

/**
 * One analytics event the server asks the app to report, as an action with an optional label and
 * value.
 */
public class AnalyticsEventData {

    private String action;
    private String label;
    /**
     * Boxed, so an event without a value stays null.
     */
    private Long value;

    public String getAction() {
        return action;
    }

    public String getLabel() {
        return label;
    }

    public Long getValue() {
        return value;
    }
}
