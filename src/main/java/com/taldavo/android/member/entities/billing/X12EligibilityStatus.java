package com.taldavo.android.member.entities.billing;

/**
 * Status of the X12 eligibility request made with the payer for a visit's cost. The server reports
 * the constant's name as the eligibility request status, and screens compare it with
 * {@link #toString()}.
 */
public enum X12EligibilityStatus {
    /**
     * The payer could not be asked or did not answer.
     */
    FAILED,
    /**
     * The request was cancelled before an answer came.
     */
    CANCELLED,
    /**
     * The payer rejected the request; the eligibility request error says why.
     */
    REQUEST_VALIDATION_RESPONSE
}
