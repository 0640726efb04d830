package com.taldavo.android.member.entities.requestAppointment;

/**
 * Error response for an appointment request
 */
public class RequestAppointmentError {

    /**
     * Scheduling error outcome
     */
    private String schedError;

    /**
     * Status code
     */
    private int status;

    public String getSchedError() {
        return schedError;
    }

    public void setSchedError(String schedError) {
        this.schedError = schedError;
    }

    /**
     * Holds 0 until set, so 0 cannot be told apart from a missing status.
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
