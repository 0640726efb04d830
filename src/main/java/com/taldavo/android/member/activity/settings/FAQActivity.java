/*
 * Shows the app's frequently asked questions in a full-screen fragment, but only after checking
 * that the member is logged in. onCreate either sends the user to log in, or sets up the up button
 * and, on a first creation only, adds the question fragment and a view-less member-updates polling
 * fragment in one transaction. The up button goes through onBackPressed. The fragment builds one
 * row per question and answer pair.
 */
package com.taldavo.android.member.activity.settings;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.fragment.MemberUpdatesPollingResponderFragment;

/**
 * Frequently asked questions about the app. On a phone the settings list opens this activity; on a
 * tablet it shows {@link FAQFragment} in its details pane.
 */
public class FAQActivity extends BaseApplicationFragmentActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a device token or account key the user is sent to log in.
        final MemberAppData memberAppData = MemberAppData.getInstance();
        if (memberAppData.getDeviceToken() == null || memberAppData.getAccountKey() == null) {
            requestLogin(false);
        } else {
            // The theme may give the activity no action bar, so the up button is set only when one
            // exists.
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            // After recreation the fragment manager restores both fragments.
            if (savedInstanceState == null) {
                final FragmentManager fm = getSupportFragmentManager();
                final FragmentTransaction ft = fm.beginTransaction();
                // android.R.id.content is the activity's root content view, so the fragment fills
                // the screen without the activity setting a layout of its own.
                ft.add(android.R.id.content, FAQFragment.newInstance());
                final MemberUpdatesPollingResponderFragment memberUpdatesPollingResponderFragment = new MemberUpdatesPollingResponderFragment();
                // The polling fragment is added without a container, so it has no view; the tag is
                // the only way to find it again.
                ft.add(memberUpdatesPollingResponderFragment, "memberUpdatesPollingResponder");
                ft.commit();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up leaves the screen the same way the back key does, and then still falls through to
            // the default handling.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lists each question with its answer; questions and answers are matched by position in the
     * faq_questions and faq_answers arrays.
     */
    public static class FAQFragment extends TrackingFragment {

        public FAQFragment() {
        }

        public static FAQFragment newInstance() {
            final FAQFragment f = new FAQFragment();
            f.setArguments(new Bundle());
            return f;
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            // With no parent to attach to, no view is built.
            if (container == null) {
                return null;
            }

            final View faqView = inflater.inflate(R.layout.faq_fragment, container, false);
            final ViewGroup items = (ViewGroup) faqView.findViewById(R.id.faq_items_layout);

            final String[] questions = getResources().getStringArray(R.array.faq_questions);
            final String[] answers = getResources().getStringArray(R.array.faq_answers);
            // The loop stops at the shorter array, so an unmatched entry is dropped: with 5
            // questions and 4 answers, 4 rows are shown.
            for (int i = 0; i < questions.length && i < answers.length; i++) {
                // The row takes its layout parameters from items but is not attached yet, so
                // addView below attaches it exactly once.
                final View item = inflater.inflate(R.layout.faq_item, items, false);
                ((TextView) item.findViewById(R.id.faq_item_question)).setText(questions[i]);
                ((TextView) item.findViewById(R.id.faq_item_answer)).setText(answers[i]);
                items.addView(item);
            }

            return faqView;
        }
    }
}
