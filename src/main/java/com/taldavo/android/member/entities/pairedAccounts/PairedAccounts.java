/*
 * Holds a member's paired accounts as an array and a flag for an incompatible one; the getter and
 * setter hand over the array itself, so a caller's edits change this object.
 */
package com.taldavo.android.member.entities.pairedAccounts;

/**
 * Class which represents the paired accounts of a member
 */
public class PairedAccounts {
	
	boolean hasIncompatibleAccount;
	
	PairedAccount pairedAccounts[];
	
	public boolean isHasIncompatibleAccount() {
		return hasIncompatibleAccount;
	}
	
	public void setHasIncompatibleAccount(boolean hasIncompatibleAccount) {
		this.hasIncompatibleAccount = hasIncompatibleAccount;
	}
	
	public PairedAccount[] getPairedAccounts() {
		return pairedAccounts;
	}
	
	public void setPairedAccounts(PairedAccount[] pairedAccounts) {
		this.pairedAccounts = pairedAccounts;
	}
}
