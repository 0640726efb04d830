package com.taldavo.android.member.activity.appointments;

/**
 * Told when the member starts an appointment.
 */
public interface OnStartAppointmentClickListener {

    void onStartAppointmentClicked();
}
