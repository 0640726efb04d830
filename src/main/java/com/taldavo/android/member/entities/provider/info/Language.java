package com.taldavo.android.member.entities.provider.info;

/**
 * A language the app or a provider can use. The key has the form "enum.lang.xx".
 */
public class Language {

    private String key;
    private String displayName;

    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }
}
