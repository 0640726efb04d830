package com.taldavo.android.member.entities.authenticate;

import com.taldavo.android.member.entities.engagement.Disclaimer;
import com.taldavo.android.member.entities.member.UnenrolledMember;

/**
 * The answer to a sign-in or an account update: the account key and device token that later
 * requests authenticate with, and what the member still has to do before using the app.
 */
public class AuthInfo {

    private String accountKey;
    private String deviceToken;
    /**
     * True when the account was created for the member by someone else and the member must
     * finish enrolling; no account key is sent then.
     */
    private boolean completeEnrollment;
    private boolean missingLegalResidency;
    /**
     * The details already on file for a member who must complete enrollment.
     */
    private UnenrolledMember member;
    /**
     * True when the terms of use changed since the member last accepted them.
     */
    private boolean updatedDisclaimer;
    /**
     * The terms of use to accept when updatedDisclaimer is set.
     */
    private Disclaimer memberDisclaimer;

    public String getAccountKey() {
        return accountKey;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public boolean isCompleteEnrollment() {
        return completeEnrollment;
    }

    public boolean isMissingLegalResidency() {
        return missingLegalResidency;
    }

    public UnenrolledMember getMember() {
        return member;
    }

    public boolean isUpdatedDisclaimer() {
        return updatedDisclaimer;
    }

    public Disclaimer getMemberDisclaimer() {
        return memberDisclaimer;
    }
}
