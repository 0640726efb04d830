package com.taldavo.android.member.entities.participant;

/**
 * The envelope the video participant requests answer in.
 */
public class VideoParticipantWrapper {

    private VideoParticipant videoParticipant;

    public VideoParticipant getVideoParticipant() {
        return videoParticipant;
    }
}
