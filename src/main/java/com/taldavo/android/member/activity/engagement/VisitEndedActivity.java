/*
 * Tells the member why a video visit ended. makeIntent packs the EngagementInfo under a key that
 * onCreate reads back. onCreate builds the provider's display name and chooses a message from the
 * end reason. It shows the provider's declined comments when there are any and hides the no-charge
 * notice in some cases. The button closes the screen.
 */
package com.taldavo.android.member.activity.engagement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.util.LogUtil;

public class VisitEndedActivity extends BaseApplicationFragmentActivity {
    
    protected static final String LOG_TAG = VisitEndedActivity.class.getName();

    private static final String ENGAGEMENT_INFO = "engagementInfo";
    
    private EngagementInfo engagementInfo;

    /**
     * onCreate needs this extra with a provider set, since it reads both without null checks, so
     * callers should build the intent here.
     */
    public static Intent makeIntent(Context context, EngagementInfo engagementInfo) {
        Intent intent = new Intent(context, VisitEndedActivity.class);
        intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
        return intent;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    
    	if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

    	setContentView(R.layout.visit_ended);
    	
    	engagementInfo = (EngagementInfo) getIntent().getParcelableExtra(ENGAGEMENT_INFO);
    	Provider provider = engagementInfo.getProvider();
        // The first and last names are joined with a single space.
        String providerName = provider.getFirstName() + " " + provider.getLastName();
    	
        TextView message = (TextView) findViewById(R.id.why_your_here);

        View noCharge = findViewById(R.id.no_charge);

        // Zero-cost engagements hide the no-charge notice whatever the end reason.
        if(engagementInfo.isZeroCostEngagement()){
            noCharge.setVisibility(View.GONE);
        }

        // A decline by the provider or by an assistant shares one message. The comment block is
        // shown only when declined comments exist.
        if ((EngagementInfo.EndReason.PROVIDER_DECLINE == engagementInfo.getEndReason())
                || (EngagementInfo.EndReason.ASSISTANT_DECLINE == engagementInfo.getEndReason())) {
        	message.setText(getString(R.string.provider_declined, providerName));
		if(engagementInfo.getDeclinedComments() != null){
	        	TextView comments = (TextView) findViewById(R.id.provider_declined_comment);
	        	comments.setText(getString(R.string.provider_declined_note, providerName, engagementInfo.getDeclinedComments()));
		        findViewById(R.id.provider_declined_comment_block).setVisibility(View.VISIBLE);        	
		}
        } else if (EngagementInfo.EndReason.PROVIDER_BAIL == engagementInfo.getEndReason()) {
        	message.setText(getString(R.string.provider_bail, providerName));
        	String providerComments = engagementInfo.getDeclinedComments();
        	if(providerComments != null){
	        	TextView comments = (TextView) findViewById(R.id.provider_declined_comment);
	        	comments.setText(getString(R.string.provider_declined_note, providerName, engagementInfo.getDeclinedComments()));
	        	comments.setMovementMethod(ScrollingMovementMethod.getInstance());
	        	comments.setVisibility(View.VISIBLE);
			findViewById(R.id.provider_declined_comment_block).setVisibility(View.VISIBLE);
        	}
        } else if (EngagementInfo.EndReason.PROVIDER_DISCONNECT == engagementInfo.getEndReason()){
        	message.setText(getString(R.string.provider_disconnect, providerName));
		    noCharge.setVisibility(View.GONE);
        } else if ((EngagementInfo.EndReason.MEMBER_CANCEL == engagementInfo.getEndReason()) ||
        		(EngagementInfo.EndReason.MEMBER_DISCONNECT_PRE_THRESHOLD == engagementInfo.getEndReason()) ||
        		(EngagementInfo.EndReason.MEMBER_FORCED_DISCONNECT == engagementInfo.getEndReason())) {
        	message.setText(getString(R.string.visit_canceled));
        } else {
        	message.setText(getString(R.string.provider_not_available, providerName));
        }
        
		// The null check is needed because the fallback branch above lets a null end reason
		// through.
		if (engagementInfo.getEndReason() != null) {
			LogUtil.d(LOG_TAG,"End Reason: " + engagementInfo.getEndReason().toString());
		}

    	// Finishing the activity returns to the screen beneath it in the back stack, where another
    	// provider can be chosen.
    	Button btnFindProvider = (Button) findViewById(R.id.btn_find_another_provider);
    	btnFindProvider.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
		    	finish();
			}

		});
    }
}
