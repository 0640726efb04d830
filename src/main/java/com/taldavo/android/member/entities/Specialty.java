package com.taldavo.android.member.entities;

/**
 * A provider type (specialty). The key is what provider searches filter by, the title is what is shown.
 */
public class Specialty {

    private String key;
    private String title;

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Spinners built on a plain ArrayAdapter show this text for each specialty.
     */
    @Override
    public String toString() {
        return title;
    }
}
