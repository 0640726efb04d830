package com.taldavo.android.member.entities.contacts;

/**
 * The people the member can send a secure message to.
 */
public class Contacts {

    private Contact[] contacts;

    public Contact[] getContacts() {
        return contacts;
    }
}
