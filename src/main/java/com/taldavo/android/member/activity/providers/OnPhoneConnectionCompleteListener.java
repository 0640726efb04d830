package com.taldavo.android.member.activity.providers;

/**
 * Told when the member says the phone call with the provider is over.
 */
public interface OnPhoneConnectionCompleteListener {

    void onPhoneConnectionDoneClicked();
}
