package com.taldavo.android.member.entities;

/**
 * One choice of how long before an appointment the member is reminded, as listed in the
 * installation configuration.
 */
public class ReminderOption {

    /**
     * Display text, e.g. "1 day".
     */
    private String label;
    /**
     * Minutes before the appointment start.
     */
    private int minutes;

    public String getLabel() {
        return label;
    }

    public int getMinutes() {
        return minutes;
    }
}
