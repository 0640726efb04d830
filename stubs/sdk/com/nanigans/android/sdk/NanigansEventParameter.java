// Stand-in for the Nanigans SDK's NanigansEventParameter: a named value sent with an event.
package com.nanigans.android.sdk;

/**
 * A named value of an event, such as ("sku", "Cardiology").
 */
public class NanigansEventParameter {

    private final String name;
    private final String value;

    public NanigansEventParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public NanigansEventParameter(String name, int value) {
        this(name, Integer.toString(value));
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
