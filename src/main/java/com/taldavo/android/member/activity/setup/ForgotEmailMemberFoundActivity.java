/*
 * Shows the email of a member found by recovery and offers support contact, cancel or login. The
 * Member arrives as a parcelable extra set by makeIntent, and the support number comes from the
 * installation configuration in the MemberAppData singleton. On phones the number is underlined
 * and a tap opens the dialer; on tablets it is plain text. Login restarts at the splash screen,
 * and cancel or a press outside the window closes this screen.
 */
package com.taldavo.android.member.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.SplashActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

/**
 * Activity shown once a Member account has been found
 */
public class ForgotEmailMemberFoundActivity extends BaseApplicationFragmentActivity {

    private static final String LOG_TAG = ForgotEmailMemberFoundActivity.class.getName();
    private static final String MEMBER = "member";

    /**
     * Callers start the screen through this method so the extra is written under the same key that
     * onCreate reads.
     */
    public static Intent makeIntent(Context context, Member member) {
        final Intent intent = new Intent(context, ForgotEmailMemberFoundActivity.class);
        intent.putExtra(MEMBER, member);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(LOG_TAG, "onCreate Called");
        
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        setContentView(R.layout.forgot_email_member_found);

        // Read with the same key used by makeIntent; the member's email fills the header below.
        final Member member = getIntent().getParcelableExtra(MEMBER);

        final MemberAppData memAppData = MemberAppData.getInstance();
        final InstallationConfiguration config = memAppData.getInstallationConfiguration();

        TextView headerText = (TextView) findViewById(R.id.forgot_pw_member_found_header);
        final TextView csrPhoneNumberText = (TextView) findViewById(R.id.forgot_pw_member_found_csr_number_text);
        Button cancelBtn = (Button) findViewById(R.id.forgot_pw_cancel_btn);
        Button loginBtn = (Button) findViewById(R.id.forgot_pw_login_btn);

        headerText.setText(getString(R.string.forgot_email_member_found_header, member.getEmail()));
        csrPhoneNumberText.setText(config.getCsrPhoneNumber());

        // Read from a boolean resource, so the choice follows the resource set matching the
        // device.
        final boolean isTablet = getResources().getBoolean(R.bool.isTablet);

        if (!isTablet) {

            final SpannableString content = new SpannableString(config.getCsrPhoneNumber());
            // The underline spans the whole number, e.g. a 14-character number gets a span from 0
            // to 14.
            content.setSpan(new UnderlineSpan(), 0, config.getCsrPhoneNumber().length(), 0);
            csrPhoneNumberText.setText(content);

            csrPhoneNumberText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final Intent intent = new Intent(Intent.ACTION_DIAL);
                    // ACTION_DIAL opens the dialer with the number filled in; the user still
                    // places the call, so no call permission is involved.
                    intent.setData(Uri.parse("tel:" + config.getCsrPhoneNumber()));
                    startActivity(intent);
                }
            });
        }

        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        loginBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final Intent intent = SplashActivity.makeIntent(ForgotEmailMemberFoundActivity.this, true);
                startActivity(intent);
                // Finishing keeps this screen from reappearing on Back after login starts.
                finish();
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onTouchEvent(android.view.MotionEvent)
     */
    public boolean onTouchEvent(MotionEvent event) {

        boolean result = false;

        // Only a press down is checked for falling outside; every other action goes to the default
        // handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // When the helper reports the press, the screen closes and the event is reported as
            // not handled.
            if (Utils.isOutOfBounds(event, this, this)) {
                finish();
            } else {
                result = super.onTouchEvent(event);
            }
        } else {
            result = super.onTouchEvent(event);
        }

        return result;
    }
}
