package com.taldavo.android.member.entities.participant;

/**
 * The video portal account of a video participant.
 */
public class VidyoAccountInfo {

    private String username;
    private String password;
    private String pak;

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getPak() {
        return pak;
    }
}
