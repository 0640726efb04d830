/*
 * Shows why a conversation ended and moves the member on to the wrap-up screen. The activity
 * passes the EngagementInfo and WrapUp from its intent into EndConversationFragment. The fragment
 * picks the end-reason message and, when Continue is pressed, starts WrapUpActivity with the same
 * two extras before finishing this activity. The activity also changes how the back key and
 * outside touches are handled.
 */
package com.taldavo.android.member.activity.engagement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.entities.engagement.WrapUp;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

public class EndConversationActivity extends BaseApplicationFragmentActivity {

    /**
     * The same keys name the extras this activity receives and the extras it passes on to
     * WrapUpActivity.
     */
    private static final String ENGAGEMENT_INFO = "engagementInfo";
    private static final String WRAP_UP = "wrapUp";

    protected static final String LOG_TAG = EndConversationActivity.class.getName();

    public static class EndConversationFragment extends TrackingFragment {
        /**
         * The pair is stored as arguments, so it survives fragment recreation.
         */
        static EndConversationFragment newInstance(EngagementInfo engagementInfo, WrapUp wrapUp) {
            final EndConversationFragment fragment = new EndConversationFragment();
            final Bundle bundle = new Bundle();
            bundle.putParcelable(ENGAGEMENT_INFO, engagementInfo);
            bundle.putParcelable(WRAP_UP, wrapUp);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.end_conversation, container, false);
            Button btnContinue = (Button) v.findViewById(R.id.btn_continue);
            // Read once per view creation and held final so the click listener can capture them.
            final EngagementInfo engagementInfo = (EngagementInfo) getArguments().getParcelable(ENGAGEMENT_INFO);
            final WrapUp wrapUp = (WrapUp) getArguments().getParcelable(WRAP_UP);

            btnContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogUtil.d(LOG_TAG, "Go to wrapup activity.");
                    Intent intent = new Intent(getActivity(), WrapUpActivity.class);
                    intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
                    intent.putExtra(WRAP_UP, wrapUp);
                    // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing
                    // WrapUpActivity. Finishing here keeps this end screen off the back stack.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    getActivity().finish();
                }
            });

            // Expired and member-disconnect endings show fixed messages. Any other reason names
            // the provider, so that case needs getProvider to be non-null.
            if (engagementInfo.getEndReason() == EngagementInfo.EndReason.ENGAGEMENT_EXPIRED) {
                TextView message = (TextView) v.findViewById(R.id.end_reason);
                message.setText(getString(R.string.console_conversation_expired));
            } else if (engagementInfo.getEndReason() == EngagementInfo.EndReason.MEMBER_FORCED_DISCONNECT) {
                TextView message = (TextView) v.findViewById(R.id.end_reason);
                message.setText(getString(R.string.console_member_disconnect_wrapup));
            } else {
                Provider p = engagementInfo.getProvider();
                String providerName = p.getFirstName() + " " + p.getLastName();
                TextView message = (TextView) v.findViewById(R.id.end_reason);
                message.setText(getString(R.string.provider_end_conversation, providerName));
            }

            return v;
        }
    }

    public static Intent makeIntent(Context context, EngagementInfo engagementInfo, WrapUp wrapUp) {
        Intent i = new Intent(context, EndConversationActivity.class);
        i.putExtra(ENGAGEMENT_INFO, engagementInfo);
        i.putExtra(WRAP_UP, wrapUp);
        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }
        final Intent intent = getIntent();

        // The extras are read on every creation but used only on the first, because a restored
        // fragment keeps its own arguments.
        final EngagementInfo engagementInfo = intent.getParcelableExtra(ENGAGEMENT_INFO);
        final WrapUp wrapUp = intent.getParcelableExtra(WRAP_UP);
        if (savedInstanceState == null) {
            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            final EndConversationFragment fragment = EndConversationFragment.newInstance(engagementInfo, wrapUp);
            ft.add(android.R.id.content, fragment);
            ft.commit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        final boolean eventConsumed;
        // On the first back press super is skipped and false is returned, so the default back
        // handling that closes the activity does not run. Repeats and other keys go to super.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            LogUtil.d(LOG_TAG, "onKeyDown Called");
            eventConsumed = false;
        } else {
            eventConsumed = super.onKeyDown(keyCode, event);
        }
        return eventConsumed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch-down that Utils.isOutOfBounds reports as outside skips super, so the default
        // outside-touch handling cannot finish this activity.
        if ((event.getAction() == MotionEvent.ACTION_DOWN)
                && Utils.isOutOfBounds(event, this, this)) {
            return false;
        } else {
            return super.onTouchEvent(event);
        }
    }
}
