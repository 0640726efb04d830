package com.taldavo.android.member.entities.engagement;

import com.taldavo.android.member.entities.Identity;

/**
 * A topic the member can pick to say what the visit is about.
 */
public class Topic {

    private Identity id;
    private String title;
    private boolean selected;

    public Identity getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
