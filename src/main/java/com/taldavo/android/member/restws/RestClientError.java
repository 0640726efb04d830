/*
 * Bean for the fields of an API error response: two RestClientErrorReason values, one for umbrella
 * and one for OLC, plus a message and a phone number string. It has only accessors and no logic.
 */
package com.taldavo.android.member.restws;

/**
 * RestClientError is the structure for all error responses from the APIs that are receiving
 */
public class RestClientError {

    /**
     * These fields are package-private rather than private, so code in this package, including
     * subclasses such as RestClientEnrollmentError, can read them directly as well as through the
     * accessors.
     */
    RestClientErrorReason umbrellaError;
    RestClientErrorReason olcError;
    String message;
    String csrPhoneNumber;

    public RestClientErrorReason getUmbrellaError() {
        return umbrellaError;
    }

    public void setUmbrellaError(RestClientErrorReason umbrellaError) {
        this.umbrellaError = umbrellaError;
    }

    public RestClientErrorReason getOlcError() {
        return olcError;
    }

    public void setOlcError(RestClientErrorReason olcError) {
        this.olcError = olcError;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCsrPhoneNumber() {
        return csrPhoneNumber;
    }

    public void setCsrPhoneNumber(String csrPhoneNumber) {
        this.csrPhoneNumber = csrPhoneNumber;
    }
}
