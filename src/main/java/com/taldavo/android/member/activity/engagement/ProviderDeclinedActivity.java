/*
 * Builds one notice screen from the EngagementInfo that makeIntent puts into the starting intent
 * under a single extra key. onCreate reads that info back and puts the provider's full name into
 * the main message. Only when the info carries declined comments does it fill and show a second
 * note. The screen must be started through makeIntent, because onCreate reads the extra and its
 * provider without checking them.
 */
package com.taldavo.android.member.activity.engagement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;

/**
 * Tells the member that the provider could not take the visit (offline, declined or gone before
 * the visit started), with the provider's note when there is one. OK closes the screen.
 */
public class ProviderDeclinedActivity extends BaseApplicationFragmentActivity {

    /**
     * The extra key that makeIntent writes and onCreate reads; both must use this one constant.
     */
    private static final String ENGAGEMENT_INFO = "engagementInfo";

    public static Intent makeIntent(Context context, EngagementInfo engagementInfo) {
        Intent intent = new Intent(context, ProviderDeclinedActivity.class);
        intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.provider_declined);

        EngagementInfo engagementInfo = getIntent().getParcelableExtra(ENGAGEMENT_INFO);
        Provider provider = engagementInfo.getProvider();
        // First and last name joined by one space, e.g. "Ana" and "Ruiz" give "Ana Ruiz".
        String providerName = provider.getFirstName() + " " + provider.getLastName();

        TextView message = (TextView) findViewById(R.id.provider_declined_message);
        message.setText(getString(R.string.provider_declined, providerName));
        // With no comments the comments view keeps the visibility set in the layout; otherwise the
        // note format receives both the name and the comments.
        if (engagementInfo.getDeclinedComments() != null) {
            TextView comments = (TextView) findViewById(R.id.provider_declined_comments);
            comments.setText(getString(R.string.provider_declined_note, providerName, engagementInfo.getDeclinedComments()));
            comments.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.provider_declined_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing is all OK does; nothing is returned to the caller.
                finish();
            }
        });
    }
}
