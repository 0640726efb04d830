package com.taldavo.android.member.entities.quickconnect;

import android.graphics.Bitmap;

/**
 * A quick-connect tile: a provider type the member can connect to in one tap, with its label and
 * picture.
 */
public class Tile {

    private String providerType;
    private String displayName;
    private Bitmap image;

    public Tile(String providerType, String displayName) {
        this.providerType = providerType;
        this.displayName = displayName;
    }

    public Tile(String providerType, String displayName, Bitmap image) {
        this.providerType = providerType;
        this.displayName = displayName;
        this.image = image;
    }

    public String getProviderType() {
        return providerType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }
}
