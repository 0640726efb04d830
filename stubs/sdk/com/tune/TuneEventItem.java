// Stand-in for the Tune (HasOffers) SDK's TuneEventItem: an item of an event, with its attributes.
package com.tune;

/**
 * An item of an event: its name and two free attributes.
 */
public class TuneEventItem {

    private final String item;
    private String attribute1;
    private String attribute2;

    public TuneEventItem(String item) {
        this.item = item;
    }

    public TuneEventItem withAttribute1(String attribute1) {
        this.attribute1 = attribute1;
        return this;
    }

    public TuneEventItem withAttribute2(String attribute2) {
        this.attribute2 = attribute2;
        return this;
    }

    public String getItem() {
        return item;
    }

    public String getAttribute1() {
        return attribute1;
    }

    public String getAttribute2() {
        return attribute2;
    }
}
