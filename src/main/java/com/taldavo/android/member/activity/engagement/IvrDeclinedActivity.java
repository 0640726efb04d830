/*
 * Explains that the phone visit ended, using the IVREngagementInfo from the starting intent, and
 * sends the member to ShowPracticeProvidersActivity for that visit's practice. The home button and
 * Back both go through gotoProviders, which brings an existing providers screen forward, clears
 * the activities above it and finishes this one.
 */
package com.taldavo.android.member.activity.engagement;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;
import com.taldavo.android.member.entities.IVREngagement.IVREngagementInfo;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.util.LogUtil;

/**
 * Tells the member that the phone visit was declined, and leads back to the providers of the
 * visit's practice.
 */
public class IvrDeclinedActivity extends BaseApplicationFragmentActivity {

    protected static final String LOG_TAG = IvrDeclinedActivity.class.getName();

    /**
     * The extra key PhoneConnectionCompleteActivity uses.
     */
    private static final String IVR_ENGAGEMENT_INFO = "ivrEngagementInfo";

    /**
     * Null when the intent lacks the extra; the screen then shows the default provider name and
     * the general message, and the providers screen gets a null practice.
     */
    private IVREngagementInfo ivrEngagementInfo;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            // No home icon in the action bar; leaving goes only through gotoProviders.
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        setContentView(R.layout.ivr_declined);

        ivrEngagementInfo = getIntent().getParcelableExtra(IVR_ENGAGEMENT_INFO);

        // Default shown when there is no engagement info or it holds no provider.
        String providerName = getString(R.string.ivr_declined_provider);
        IVREngagementInfo.EndReason endReason = null;
        if (ivrEngagementInfo != null) {
            endReason = ivrEngagementInfo.getEndReason();
            final Provider provider = ivrEngagementInfo.getProvider();
            if (provider != null) {
                // The provider name is the first and last name joined by one space.
                providerName = provider.getFirstName() + " " + provider.getLastName();
            }
        }
        LogUtil.d(LOG_TAG, "End Reason: " + endReason);

        final TextView message = (TextView) findViewById(R.id.ivr_declined_message);
        // Only a failed member authentication on the call gets its own message; every other
        // reason, including a null one, uses the general message.
        if (IVREngagementInfo.EndReason.MEMBER_IVR_AUTH_FAILED == endReason) {
            message.setText(getString(R.string.ivr_declined_auth_failed_message, providerName));
        } else {
            message.setText(getString(R.string.ivr_declined_message, providerName));
        }

        findViewById(R.id.ivr_declined_home_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                gotoProviders();
            }
        });
    }

    /**
     * Back also leads home; the screens of the declined visit are not returned to.
     */
    @Override
    public void onBackPressed() {
        gotoProviders();
    }

    private void gotoProviders() {
        // With no engagement info, makeIntent receives a null practice.
        final Intent intent = ShowPracticeProvidersActivity.makeIntent(this,
                ivrEngagementInfo != null ? ivrEngagementInfo.getPractice() : null);
        // Returns to an existing providers screen and clears the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Finished so that this screen does not stay below a newly started providers screen.
        finish();
    }
}
