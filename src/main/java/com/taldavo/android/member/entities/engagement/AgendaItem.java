package com.taldavo.android.member.entities.engagement;

/**
 * A follow-up the provider recommends in the visit summary.
 */
public class AgendaItem {

    /**
     * The kind of follow-up, which the summary screen shows differently for some kinds.
     */
    private String type;
    private String desc;

    public String getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
