package com.taldavo.android.member.entities.engagement;

/**
 * A diagnosis of the visit summary.
 */
public class Diagnose {

    private String desc;

    public String getDesc() {
        return desc;
    }
}
