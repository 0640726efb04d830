/*
 * Asks the member to accept updated terms of use and routes the outcome. makeIntent packs a flag
 * and a Disclaimer into the intent. onCreate places an UpdatedTermsOfUseFragment either inside a
 * settings layout when started normally, or full-screen with the action bar hidden when started
 * for a result. The fragment shows the agreement text with a bold phrase and a link that opens the
 * disclaimer dialog. It sends acceptance through a view-less responder fragment, and rejection
 * calls back into the activity. Acceptance arrives through onMemberDisclaimerAccepted, while
 * rejection and back both lead to requestLogin.
 */
package com.taldavo.android.member.activity.setup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.activity.engagement.ShowDisclaimerDialogFragment;
import com.taldavo.android.member.activity.settings.SettingsActivity;
import com.taldavo.android.member.entities.engagement.Disclaimer;
import com.taldavo.android.member.fragment.AuthenticateMemberResponderFragment;
import com.taldavo.android.member.fragment.TermsOfUseAcceptedResponderFragment;
import com.taldavo.android.member.util.LogUtil;

// Displays updated disclaimer to user
public class UpdatedTermsOfUseActivity extends BaseApplicationFragmentActivity implements AuthenticateMemberResponderFragment.DisclaimerAcceptedListener  {
    private static final String LOG_TAG = UpdatedTermsOfUseActivity		.class.getName();

    /**
     * Intent extra keys written by makeIntent and read back in onCreate.
     */
    private static final String UPDATED_DISCLAIMER = "updatedDisclaimer";
    private static final String MEMBER_DISCLAIMER = "memberDisclaimer";
    
    /**
     * Tag under which the acceptance responder fragment is added, so a later tap on Done can find
     * a request already in progress.
     */
    private static final String TERMS_OF_USE_ACCEPTED_RESPONDER_TAG = "TermsOfUseAcceptedResponderFragment";

    /**
     * The boolean and the Disclaimer travel as intent extras, the Disclaimer as a Parcelable.
     */
    public static Intent makeIntent(Context context, boolean updatedDisclaimer, Disclaimer memberDisclaimer) {
        Intent intent = new Intent(context, UpdatedTermsOfUseActivity.class);
        intent.putExtra(UPDATED_DISCLAIMER, updatedDisclaimer);
        intent.putExtra(MEMBER_DISCLAIMER, memberDisclaimer);
        return (intent);
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.d(LOG_TAG, "onCreate called");
        super.onCreate(savedInstanceState);
        
        boolean updatedDisclaimer = getIntent().getBooleanExtra(UPDATED_DISCLAIMER, false);
        Disclaimer memberDisclaimer = (Disclaimer) getIntent().getParcelableExtra(MEMBER_DISCLAIMER);
        // getCallingActivity is non-null only when the activity was started for a result; that one
        // check picks both the layout and the fragment's container.
        if (getCallingActivity() == null) {
            setContentView(R.layout.settings_content);
        }
        // The fragment is added only on a fresh start. After recreation the FragmentManager
        // restores it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            UpdatedTermsOfUseFragment fragment = UpdatedTermsOfUseFragment.newInstance(updatedDisclaimer, memberDisclaimer);
            if (getCallingActivity() == null) {
                ft.add(R.id.settings_content, fragment);
                ft.commit();
            }
            else {
                // When started for a result, the fragment fills android.R.id.content and the
                // action bar is hidden, with no home or up action.
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    getSupportActionBar().setDisplayShowHomeEnabled(false);
                    getSupportActionBar().setHomeButtonEnabled(false);
                    getSupportActionBar().hide();
                }
                ft.add(android.R.id.content, fragment);
                ft.commit();
            }
        }
    }

    /**
     * A true value ends the screen, either by returning RESULT_OK to the calling activity or by
     * showing a toast and opening settings. A false value changes nothing, and the screen stays
     * open.
     */
    @Override
    public void onMemberDisclaimerAccepted(boolean memberDisclaimerAccepted) {
        LogUtil.d(LOG_TAG, "onMemberDisclaimerAccepted - " + memberDisclaimerAccepted);
        if (memberDisclaimerAccepted) {
            // If we got here from another activity, set result
            if (getCallingActivity() != null) {
                setResult(RESULT_OK);
            }
            // Otherwise, start the next activity
            else {
                startNextActivity();
            }
            finish();
        }
        else {
            LogUtil.d(LOG_TAG, "onMemberDisclaimerAccepted - do nothing");
        }
    }

    /**
     * The No thanks link and the back key both land here; requestLogin is inherited from the base
     * activity.
     */
    public void onMemberDisclaimerRejected() {
        LogUtil.d(LOG_TAG, "onMemberDisclaimerRejected Called");
        requestLogin();
    }
    
    /**
     * FLAG_ACTIVITY_CLEAR_TOP clears the activities above an existing SettingsActivity in the task
     * instead of stacking another copy on top of this flow.
     */
    public void startNextActivity() {
        Toast.makeText(this, R.string.updatedTermsOfUse_acceptedMessage, Toast.LENGTH_SHORT).show();
        Intent nextIntent = new Intent(this, SettingsActivity.class);
        nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(nextIntent);
    }
    
    /**
     * Back counts as declining, so it leads to login instead of returning to the previous screen.
     */
    @Override
    public void onBackPressed() {
        LogUtil.d(LOG_TAG, "onBackPressed Called");
        onMemberDisclaimerRejected();
    }

    /**
     * Fragment used to display disclaimer acceptance text
     */
    public static class UpdatedTermsOfUseFragment extends TrackingFragment {
        protected static final String LOG_TAG = UpdatedTermsOfUseFragment.class.getName();
        private static final String TERMS_OF_USE_DIALOG_TAG = "TermsOfUseDialog";
        private static final String MEMBER_DISCLAIMER = "memberDisclaimer";

        private TextView linkDisclaimer;
        private TextView linkNoThanks;
        private Button doneBtn;
        /**
         * Set in onAttach by casting the host, so this fragment works only inside an
         * UpdatedTermsOfUseActivity; any other host makes the cast throw ClassCastException.
         */
        private UpdatedTermsOfUseActivity callback;

        /**
         * Only the Disclaimer is stored, in the arguments Bundle, which the framework keeps when
         * it recreates the fragment.
         */
        public static UpdatedTermsOfUseFragment newInstance(boolean updatedDisclaimer, Disclaimer memberDisclaimer) {
            final UpdatedTermsOfUseFragment fragment = new UpdatedTermsOfUseFragment();
            Bundle args = new Bundle();
            args.putParcelable(MEMBER_DISCLAIMER, memberDisclaimer);
            fragment.setArguments(args);
            return (fragment);
        }

        @Override
        public void onAttach(Activity activity) {
            LogUtil.d(LOG_TAG, "onAttach called");
            super.onAttach(activity);
            this.callback = (UpdatedTermsOfUseActivity)activity;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.updated_terms_of_use, container, false);
            this.doneBtn = (Button) v.findViewById(R.id.btn_Save);
            this.linkNoThanks = (TextView) v.findViewById(R.id.link_noThanks);
            // Captured final so the link span below can pass it to the dialog.
            final Disclaimer memberDisclaimer = (Disclaimer) getArguments().getParcelable(MEMBER_DISCLAIMER);
            
            this.linkDisclaimer = (TextView) v.findViewById(R.id.custom_updated_terms_of_use_text);
            
            final String agreeText = getString(R.string.updatedTermsOfUse_agree);
            String clickLink = getString(R.string.updatedTermsOfUse_link);

            // The info string is a format that takes agreeText and clickLink. Both therefore
            // appear inside clickHere, and their positions are found by searching for them.
            String clickHere = getString(R.string.updatedTermsOfUse_info, agreeText, clickLink);
            SpannableString ss = new SpannableString(clickHere);
            StyleSpan boldSS = new StyleSpan(Typeface.BOLD);
            // Bold covers the first occurrence of agreeText: if it starts at index 4 and is 7
            // characters long, the span runs from 4 to 11. SPAN_EXCLUSIVE_INCLUSIVE extends the
            // bold to text inserted at its end.
            ss.setSpan(boldSS, clickHere.indexOf(agreeText), clickHere.indexOf(agreeText)+agreeText.length(),
            		Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            
            ClickableSpan linkClick = new ClickableSpan(){
            	@Override
            	public void onClick(View widget) {
            		LogUtil.d(LOG_TAG, "linkDisclaimer clicked");
            		// Checking for an existing dialog under the tag keeps repeated taps from
            		// opening a second disclaimer dialog.
            		FragmentManager fm = getFragmentManager();
            		Fragment prev = fm.findFragmentByTag(TERMS_OF_USE_DIALOG_TAG);
            		if(prev == null)
            			ShowDisclaimerDialogFragment.newInstance(memberDisclaimer).show(fm, TERMS_OF_USE_DIALOG_TAG);
            		
            	}
            };
            // lastIndexOf ties the link to the final occurrence of the link text, so it still
            // lands on the link if that text also appears earlier in the sentence.
            ss.setSpan(linkClick, clickHere.lastIndexOf(clickLink), clickHere.lastIndexOf(clickLink)+clickLink.length(), 0);
            
            linkDisclaimer.setText(ss, TextView.BufferType.SPANNABLE);
            // LinkMovementMethod delivers taps on the text to the ClickableSpan; without it, the
            // span's onClick is not called.
            linkDisclaimer.setMovementMethod(LinkMovementMethod.getInstance());
            linkDisclaimer.setVisibility(View.VISIBLE);
            
            // Done sends the acceptance request; No thanks goes straight to the activity's
            // rejection handler.
            this.doneBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogUtil.d(LOG_TAG, "doneBtn clicked");
                    sendUpdateDisclaimerRequest();
                }
            });
            this.linkNoThanks.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogUtil.d(LOG_TAG, "linkNoThanks clicked");
                    callback.onMemberDisclaimerRejected();
                }
            });
            return (v);
        }
       
        private void sendUpdateDisclaimerRequest() {
            // The request is handed to a view-less responder fragment under the activity's tag.
            // commitAllowingStateLoss lets this run even after state was saved. An acceptance still
            // waiting for its answer is not sent again; an ended one gives way to a new one.
            final TermsOfUseAcceptedResponderFragment previous = (TermsOfUseAcceptedResponderFragment)
                    getFragmentManager().findFragmentByTag(TERMS_OF_USE_ACCEPTED_RESPONDER_TAG);
            if (previous != null && previous.isRequestSent() && !previous.isRequestComplete()) {
                return;
            }
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            if (previous != null) {
                ft.remove(previous);
            }
            // The responder has no view, so it is added by tag alone, which is how the lookup
            // above finds it next time.
            Fragment responderFragment = TermsOfUseAcceptedResponderFragment.newInstance(true);
            ft.add(responderFragment, TERMS_OF_USE_ACCEPTED_RESPONDER_TAG);
            ft.commitAllowingStateLoss();
        }
    }
}
