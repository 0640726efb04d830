package com.taldavo.android.member.entities.vidyoEngagement;

/**
 * What the video portal says about the member's own account: the entity id of the member's room
 * and whether the member is online there.
 */
public class VidyoResponse {

    private String requestEid;
    /**
     * The member's presence, e.g. "Online".
     */
    private String memberStatus;

    public String getRequestEid() {
        return requestEid;
    }

    public String getMemberStatus() {
        return memberStatus;
    }
}
