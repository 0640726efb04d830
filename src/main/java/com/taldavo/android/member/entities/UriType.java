package com.taldavo.android.member.entities;

import java.util.HashMap;

/**
 * Describes how the app was launched, along with any launch parameters.
 */
public class UriType {

    // where we launched the app from
    public static final int APP_START_REGULAR = 0;        // regular launch from device
    public static final int APP_START_FROM_APPOINTMENT = 1;        // launching from Appointment Reminder
    public static final int APP_START_FROM_NEW_MESSAGE_NOTIFICATION = 2;    // launching from new unread message notification
    public static final int APP_START_FROM_VIDEO_PARTICIPANT = 3;    // start video call from participant
    /**
     * Kept apart from the 0 to 3 notification and launch values.
     */
    public static final int APP_START_UPGRADE = 99;            // regular post-upgrade launch

    /**
     * Defaults to 0, APP_START_REGULAR, when the no-arg constructor is used.
     */
    private int launchedURI;
    private HashMap<String, String> params = new HashMap<String, String>();

    public UriType() {
    }

    public UriType(int launchedURI) {
        this.launchedURI = launchedURI;
    }

    public int getLaunchedURI() {
        return launchedURI;
    }

    public void setLaunchedURI(int launchedURI) {
        this.launchedURI = launchedURI;
    }

    /**
     * Returns the live map, so changes made by callers change this instance.
     */
    public HashMap<String, String> getParams() {
        return params;
    }

    public void addParam(String key, String value) {
        params.put(key, value);
    }

    /**
     * Resets only the launch type; params are kept.
     */
    public void resetAppLaunch() {
        launchedURI = UriType.APP_START_REGULAR;
    }
}
