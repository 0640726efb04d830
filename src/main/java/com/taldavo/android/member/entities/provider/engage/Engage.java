package com.taldavo.android.member.entities.provider.engage;

/**
 * What the member chose for a phone visit with a provider, as sent to start it.
 */
public class Engage {

    private String phoneNumber;
    private String pin;
    /**
     * Encrypted ids of the disclaimers the member accepted.
     */
    private String[] disclaimerIds;
    private String feedbackQuestion;
    private String feedbackAnswer;
    private boolean emailReport;
    private boolean shareHealthSummary;
    /**
     * True when the member confirmed the relationship to the patient.
     */
    private boolean confirmRelationship;
    /**
     * Uri of a photo to attach to the visit.
     */
    private String attachedImageFilename;

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setDisclaimerIds(String[] disclaimerIds) {
        this.disclaimerIds = disclaimerIds;
    }

    public void setFeedbackQuestion(String feedbackQuestion) {
        this.feedbackQuestion = feedbackQuestion;
    }

    public void setFeedbackAnswer(String feedbackAnswer) {
        this.feedbackAnswer = feedbackAnswer;
    }

    public void setEmailReport(boolean emailReport) {
        this.emailReport = emailReport;
    }

    public void setShareHealthSummary(boolean shareHealthSummary) {
        this.shareHealthSummary = shareHealthSummary;
    }

    public void setConfirmRelationship(boolean confirmRelationship) {
        this.confirmRelationship = confirmRelationship;
    }

    public void setAttachedImageFilename(String attachedImageFilename) {
        this.attachedImageFilename = attachedImageFilename;
    }
}
