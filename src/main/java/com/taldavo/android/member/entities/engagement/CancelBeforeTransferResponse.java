/*
 * Holds the answer to cancelling an engagement before a transfer: two flags plus the provider to
 * transfer to. Its accessors store and return values unchanged, so callers must handle a null
 * provider.
 */
package com.taldavo.android.member.entities.engagement;

import com.taldavo.android.member.entities.providers.Provider;

/**
 * Represents the response data for canceling an engagement before a transfer.
 */
public class CancelBeforeTransferResponse {
    /**
     * Both flags default to false when unset, so an empty response reads as neither eligible nor
     * available.
     */
    private boolean eligibleForQuickTransfer;
    private boolean providerAvailable;
    private Provider transferToProvider;

    public boolean isEligibleForQuickTransfer() {
        return eligibleForQuickTransfer;
    }

    public void setEligibleForQuickTransfer(boolean eligibleForQuickTransfer) {
        this.eligibleForQuickTransfer = eligibleForQuickTransfer;
    }

    public boolean isProviderAvailable() {
        return providerAvailable;
    }

    public void setProviderAvailable(boolean providerAvailable) {
        this.providerAvailable = providerAvailable;
    }

    public Provider getTransferToProvider() {
        return transferToProvider;
    }

    public void setTransferToProvider(Provider transferToProvider) {
        this.transferToProvider = transferToProvider;
    }
}
