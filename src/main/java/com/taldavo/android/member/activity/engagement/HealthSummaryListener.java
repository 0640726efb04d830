package com.taldavo.android.member.activity.engagement;

import android.widget.CompoundButton;

/**
 * The host of the visit intake pages, which load the member's health summary and handle the
 * "share health summary" choice.
 */
public interface HealthSummaryListener {

    /**
     * Loads the member's health summary for the intake pages.
     */
    void requestHealthSummary();

    /**
     * The member unchecked sharing the health summary with the provider.
     */
    void onHealthSummaryUnChecked(CompoundButton buttonView);
}
