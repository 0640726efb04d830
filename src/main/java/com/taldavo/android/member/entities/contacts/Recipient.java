package com.taldavo.android.member.entities.contacts;

/**
 * One addressee of a secure message. A recipient is a contact, so the mailbox formats recipients'
 * names the same way as senders'.
 */
public class Recipient extends Contact {
}
