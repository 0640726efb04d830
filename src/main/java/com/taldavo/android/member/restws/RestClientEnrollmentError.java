/*
 * Bean for enrollment error details: an array of password error strings, a membership level string
 * and an array of group keys, added to the common error fields it inherits from RestClientError.
 * It has only getters and setters and no logic.
 */
package com.taldavo.android.member.restws;

/**
 * RestClientEnrollmentError is the structure from umbrella of additional error info for enrollment
 */
public class RestClientEnrollmentError extends RestClientError {

    private String[] passwordErrors;
    private String membershipLevel;
    private String[] badGroupKeys;

    public String[] getPasswordErrors() {
        return passwordErrors;
    }

    public void setPasswordErrors(String[] passwordErrors) {
        this.passwordErrors = passwordErrors;
    }

    public String getMembershipLevel() {
        return membershipLevel;
    }

    public void setMembershipLevel(String membershipLevel) {
        this.membershipLevel = membershipLevel;
    }

    public String[] getBadGroupKeys() {
        return badGroupKeys;
    }

    public void setBadGroupKeys(String[] badGroupKeys) {
        this.badGroupKeys = badGroupKeys;
    }
}
