package com.taldavo.android.member.entities.providers;

/**
 * How a provider can be reached from the app right now. Gson matches the constant names; a value
 * not listed here reads as null, which the screens show as unavailable.
 */
public enum MobileAvailability {
    /**
     * Available for a video visit now.
     */
    WEB_AVAILABLE,
    /**
     * Online but seeing a patient; the member can wait in line.
     */
    WEB_BUSY,
    /**
     * Available for a phone visit.
     */
    PHONE_AVAILABLE,
    /**
     * On call: reachable for a video visit though not signed in.
     */
    ON_CALL
}
