/*
 * Shows a screen saying the member's account was not found because there is no DTC. It fills one
 * text view with the customer service phone number read from the shared installation
 * configuration. Unlike the access-not-enabled screen, the number is not tappable on any device.
 */
package com.taldavo.android.member.activity.setup;

import android.os.Bundle;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.util.LogUtil;

public class AccountNotFoundBecauseNoDTCActivity  extends BaseApplicationFragmentActivity {

    private static final String LOG_TAG = AccountNotFoundBecauseNoDTCActivity.class.getName();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.d(LOG_TAG, "onCreate Called");
        // Guard against a missing action bar so hiding the home icon cannot throw.
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        setContentView(R.layout.account_not_found_no_dtc);

        MemberAppData memAppData = MemberAppData.getInstance();
        InstallationConfiguration config = memAppData.getInstallationConfiguration();

        TextView csrText = (TextView)this.findViewById(R.id.account_not_found_no_dtc_csr_phone);
        // The raw number is shown as stored, with no message template or HTML formatting around
        // it.
        csrText.setText(config.getCsrPhoneNumber());
    }
}
