package com.taldavo.android.member.entities.billing;

/**
 * Why an insurance eligibility check could not be completed. The server reports the constant's
 * name as the eligibility request error, and screens compare it with {@link #toString()}.
 */
public enum EligibilityExceptionType {
    /**
     * The subscriber details of the member's own health plan did not match the payer's records.
     */
    INACCURATE_PRIMARY_SUBSCRIBER_INFO,
    /**
     * The subscriber details given for a dependent did not match the payer's records.
     */
    INACCURATE_DEPENDENT_SUBSCRIBER_INFO
}
