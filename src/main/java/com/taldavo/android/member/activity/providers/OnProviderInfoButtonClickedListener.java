package com.taldavo.android.member.activity.providers;

import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.Provider;

/**
 * Told when a button of the provider details is tapped.
 */
public interface OnProviderInfoButtonClickedListener {

    /**
     * The member wants to send the provider a message.
     */
    void onMessageClicked(Provider provider, ProviderInfo providerInfo);

    /**
     * The member chose to talk with the provider now.
     */
    void onTalkNowClicked();
}
