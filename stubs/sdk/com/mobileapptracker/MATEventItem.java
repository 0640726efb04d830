// Stand-in for the MobileAppTracking (HasOffers) SDK's MATEventItem: an item of a measured action, with its attributes.
package com.mobileapptracker;

/**
 * An item of an action: its name and up to five free attributes.
 */
public class MATEventItem {

    private final String item;
    private final String[] attributes;

    public MATEventItem(String item, String attribute1, String attribute2, String attribute3,
                        String attribute4, String attribute5) {
        this.item = item;
        this.attributes = new String[] {attribute1, attribute2, attribute3, attribute4, attribute5};
    }

    public String getItem() {
        return item;
    }
}
