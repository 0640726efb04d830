package com.taldavo.android.member.entities.devices;

/**
 * A device registered with the umbrella service, as returned when its push token is updated. The
 * app reads nothing from it.
 */
public class Device {
}
