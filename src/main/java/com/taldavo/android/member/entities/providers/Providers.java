package com.taldavo.android.member.entities.providers;

/**
 * One page of the providers available to the member.
 */
public class Providers {

    private Provider[] providers;
    /**
     * Count of all matching providers, of which this page holds some.
     */
    private int totalProviderCount;

    public Provider[] getProviders() {
        return providers;
    }

    public int getTotalProviderCount() {
        return totalProviderCount;
    }
}
