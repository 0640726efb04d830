/*
 * Mutable holder for three integer settings and two boolean switches, each read and written
 * through plain accessors, plus reset to clear them all at once.
 */
package com.taldavo.android.member.entities;

/**
 * This class is a place to put AMWell Branding.
 */
public class Branding {

    private int anonWrapUpTimeout;
    private int providersListTimeout;
    private int pollingInterval;
    private boolean forceWifiVidyoConnectivity;

    private boolean openConsumerAccess;

    /**
     * Returns each field to the value a new instance starts with (0 or false), so a reused object
     * keeps nothing from earlier settings; any new field needs a line here too.
     */
    public void reset() {
        anonWrapUpTimeout = 0;
        providersListTimeout = 0;
        pollingInterval = 0;
        forceWifiVidyoConnectivity = false;
        openConsumerAccess = false;
    }

    public int getAnonWrapUpTimeout() {
        return anonWrapUpTimeout;
    }

    public void setAnonWrapUpTimeout(int anonWrapUpTimeout) {
        this.anonWrapUpTimeout = anonWrapUpTimeout;
    }

    public int getProvidersListTimeout() {
        return providersListTimeout;
    }

    public void setProvidersListTimeout(int providersListTimeout) {
        this.providersListTimeout = providersListTimeout;
    }

    public int getPollingInterval() {
        return pollingInterval;
    }

    public void setPollingInterval(int pollingInterval) {
        this.pollingInterval = pollingInterval;
    }

    public boolean isForceWifiVidyoConnectivity() {
        return forceWifiVidyoConnectivity;
    }

    public void setForceWifiVidyoConnectivity(boolean forceWifiVidyoConnectivity) {
        this.forceWifiVidyoConnectivity = forceWifiVidyoConnectivity;
    }

    public boolean isOpenConsumerAccess() {
        return openConsumerAccess;
    }

    public void setOpenConsumerAccess(boolean openConsumerAccess) {
        this.openConsumerAccess = openConsumerAccess;
    }
}
