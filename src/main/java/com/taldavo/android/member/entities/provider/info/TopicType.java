package com.taldavo.android.member.entities.provider.info;

/**
 * A topic a secure message can be about. The key is sent, the title is shown.
 */
public class TopicType {

    private String key;
    private String title;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
