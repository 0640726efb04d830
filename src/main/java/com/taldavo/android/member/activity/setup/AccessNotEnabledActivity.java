/*
 * Shows a screen telling the member that access is not enabled, with a header built from the app
 * name and a subheading built from the customer service phone number in the shared installation
 * configuration. The plain subheading is set first. On phones it is then replaced by an underlined
 * HTML version, and tapping it opens the dialer with that number and closes this screen. On
 * tablets the plain text stays and is not clickable.
 */
package com.taldavo.android.member.activity.setup;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

/**
 * Tells the member that access is not enabled and shows the customer service phone number,
 * which can be tapped to dial on phones.
 */
public class AccessNotEnabledActivity extends BaseApplicationFragmentActivity {

    private static final String LOG_TAG = AccessNotEnabledActivity.class
            .getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.d(LOG_TAG, "onCreate Called");
        // The action bar can be absent, for example under a theme without one, so the guard avoids
        // a NullPointerException.
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        setContentView(R.layout.access_not_enabled);

        MemberAppData memAppData = MemberAppData.getInstance();
        // Declared final so the anonymous click listener below can read it when the user taps.
        final InstallationConfiguration config = memAppData
                .getInstallationConfiguration();

        TextView headerText = (TextView) findViewById(R.id.access_not_enabled_heading_txt);
        final TextView csrPhoneNumberText = (TextView) findViewById(R.id.access_not_enabled_subheading_txt);

        String headerTxt = getString(R.string.access_not_enabled_heading);
        String formattedHeaderTxt = Utils.formatMessage(this, headerTxt, getString(R.string.app_name));
        headerText.setText(formattedHeaderTxt);

        // This plain version is what tablets keep, because the phone branch below overwrites it.
        String csrPhoneTxt = getString(R.string.access_not_enabled_subheading_nonunderlined);
        String formattedCsrPhoneTxt = Utils.formatMessage(this, csrPhoneTxt,
                config.getCsrPhoneNumber());
        csrPhoneNumberText.setText(formattedCsrPhoneTxt);

        // Read from a boolean resource, so the device's resource configuration decides which
        // branch runs.
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        if (!isTablet) {
            csrPhoneTxt = getString(R.string.access_not_enabled_subheading_underlined);
            formattedCsrPhoneTxt = Utils.formatMessage(this, csrPhoneTxt,
                    config.getCsrPhoneNumber());
            // fromHtml turns the markup in the underlined string into styled text, so the number
            // looks like a link.
            csrPhoneNumberText.setText(Utils.fromHtml(formattedCsrPhoneTxt));
            csrPhoneNumberText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_DIAL only opens the dialer with the number filled in; it does not
                    // place the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + config.getCsrPhoneNumber()));
                    startActivity(intent);
                    // Finishing removes this screen, so coming back from the dialer does not show
                    // it again.
                    finish();
                }
            });
        }
    }
}
