package com.taldavo.android.member.entities.engagement;

import com.taldavo.android.member.entities.Identity;

import java.util.List;

/**
 * The triage intake of a visit: the questions the member is asked to answer.
 */
public class Intake {

    private Identity id;
    private List<String> questions;

    public Identity getId() {
        return id;
    }

    public List<String> getQuestions() {
        return questions;
    }
}
