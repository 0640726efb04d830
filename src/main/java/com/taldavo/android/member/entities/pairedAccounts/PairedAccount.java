package com.taldavo.android.member.entities.pairedAccounts;

/**
 * An account this device is paired with.
 */
public class PairedAccount {

    private String accountKey;

    public String getAccountKey() {
        return accountKey;
    }
}
