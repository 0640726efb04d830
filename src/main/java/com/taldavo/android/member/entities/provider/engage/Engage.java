package com.taldavo.android.member.entities.provider.engage;

import com.taldavo.android.member.entities.engagement.EngagementResource;

/**
 * What the member chose for a phone visit with a provider, as sent to start it: the visit as the
 * engagement responders take it, with the disclaimers accepted and the photo attached.
 */
public class Engage extends EngagementResource {

    /**
     * Encrypted ids of the disclaimers the member accepted.
     */
    private String[] disclaimerIds;
    /**
     * Uri of a photo to attach to the visit.
     */
    private String attachedImageFilename;

    public void setDisclaimerIds(String[] disclaimerIds) {
        this.disclaimerIds = disclaimerIds;
    }

    /**
     * The member wants the visit summary by e-mail.
     */
    public void setEmailReport(boolean emailReport) {
        setEmailSummary(emailReport);
    }

    public void setAttachedImageFilename(String attachedImageFilename) {
        this.attachedImageFilename = attachedImageFilename;
    }
}
