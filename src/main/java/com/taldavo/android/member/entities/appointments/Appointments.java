package com.taldavo.android.member.entities.appointments;

import com.taldavo.android.member.entities.appointment.Appointment;

/**
 * The member's appointments, with the server time stamp of the list so that polling can tell when
 * it changed.
 */
public class Appointments {

    private Appointment[] appointments;
    private long timestamp;

    public Appointment[] getAppointments() {
        return appointments;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
