package com.taldavo.android.member.entities.provider.reviewConnection;

import com.taldavo.android.member.entities.Identity;

/**
 * A disclaimer the member accepts before connecting to a provider.
 */
public class Disclaimer {

    private Identity id;

    public Identity getId() {
        return id;
    }
}
