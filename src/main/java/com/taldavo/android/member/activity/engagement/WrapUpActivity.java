/*
 * Shows the member a summary of a finished visit and drives what happens when they leave that
 * summary. The activity reads the engagement and wrap-up from its launching intent. It adds a
 * WrapUpInfoFragment that renders the heading, cost, pharmacy, prescriptions, notes, diagnoses,
 * follow-ups, an optional feedback question and an editable list of email recipients, and on first
 * creation it also opens a ratings dialog. When the done button passes validation, control moves
 * through up to three asynchronous steps chained by listener callbacks: submitting the feedback
 * answer, sending the wrap-up emails, then checkForTransfer, which starts a visit with a transfer
 * provider, shows the rate-app dialog, or finishes. The rating result in showAppStoreRatings and
 * the pending selectedEmails list are the state carried between those callbacks.
 */
package com.taldavo.android.member.activity.engagement;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.AgendaItem;
import com.taldavo.android.member.entities.engagement.Diagnose;
import com.taldavo.android.member.entities.engagement.Prescription;
import com.taldavo.android.member.entities.engagement.WrapUp;
import com.taldavo.android.member.entities.engagement.WrapUpEmail;
import com.taldavo.android.member.entities.pharmacies.Pharmacy;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.fragment.AnswerConsumerFeedbackQuestionResponderFragment;
import com.taldavo.android.member.fragment.ConsumerRatingsDialogFragment;
import com.taldavo.android.member.fragment.ConsumerRatingsResponderFragment;
import com.taldavo.android.member.fragment.SocialDialogFragment;
import com.taldavo.android.member.fragment.WrapUpSendEmailResponderFragment;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.PharmacyUtils;
import com.taldavo.android.member.util.PhoneNumberFormatter;
import com.taldavo.android.member.util.Utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Each implemented listener is a callback from a headless responder or dialog fragment, and each
 * one resumes the chain at its next step: a finished feedback update leads to sending emails or
 * checking for a transfer, and a sent email leads to checking for a transfer.
 */
public class WrapUpActivity extends BaseApplicationFragmentActivity implements WrapUpSendEmailResponderFragment.OnWrapUpEmailSentListener,
        ConsumerRatingsResponderFragment.OnConsumerRatingsListener,
        AnswerConsumerFeedbackQuestionResponderFragment.OnConsumerFeedbackUpdatedListener {

    private static final String LOG_TAG = WrapUpActivity.class.getName();

    /**
     * These keys are shared by the intent extras, the fragment arguments and the saved instance
     * state, so the writer and reader of each value must use the same constant.
     */
    private static final String WRAP_UP = "wrapUp";
    private static final String WRAP_UP_EMAILS = "wrapUpEmails";
    private static final String ENGAGEMENT_INFO = "engagementInfo";
    /**
     * Fragment tags let a later request find the earlier responder of the same kind and remove it
     * in the same transaction that adds the new one.
     */
    private static final String WRAP_UP_SEND_EMAIL_RESPONDER_FRAGMENT = "WrapUpSendEmailResponderFragment";
    private static final String ANSWER_CONSUMER_FEEDBACK_QUESTION_RESPONDER_FRAGMENT = "AnswerConsumerFeedbackQuestionResponderFragment";
    private static final String WRAPUP_INFO_FRAGMENT_TAG = "wrapupInfoFragmentTag";

    /**
     * Saved-state key that records whether the add-PCP button was still on screen, so a recreated
     * fragment does not offer a second PCP row.
     */
    private static final String ADD_PCP_VISIBILE = "addPcpVisible";
    /**
     * SharedPreferences key read in onResume; when it is true the fragment resets it to false and
     * closes the activity.
     */
    private static final String RATE_APP = "rate_app";

    /**
     * A rating at or above this value turns on the app store prompt: a rating of 4 or 5 sets the
     * flag, a rating of 3 clears it.
     */
    private static final int MINIMUM_HAPPINESS = 4;

    /**
     * Both the wrap-up and the engagement come from the launching intent in onCreate, and the
     * whole completion chain reads them.
     */
    private WrapUp wrapUp;
    private EngagementInfo engagementInfo;
    /**
     * Set only by onConsumerRatings, and read when the chain ends, to decide between the rate-app
     * dialog and finishing.
     */
    private boolean showAppStoreRatings = false;
    /**
     * Emails chosen when the feedback answer was submitted, kept here because the feedback
     * callback carries no data and the email step must run after it.
     */
    private ArrayList<String> selectedEmails;

    /**
     * Creates a new starting {@code Intent} for the {@code WrapUpActivity} with the supplied data
     *
     * @param context       the context needed to create the {@code Intent}
     * @param engagementInfo  the {@link EngagementInfo} for this Intent
     * @param wrapUp        the {@link WrapUp} object describing the a wrap up event.
     * @return a new starting {@link Intent} for the {@link WrapUpActivity}
     */
    public static Intent makeIntent(final Context context, final EngagementInfo engagementInfo, final WrapUp wrapUp) {
        // The engagement and wrap-up travel as parcelable extras, which is why onCreate can read
        // them again on every creation.
        final Intent intent = new Intent(context, WrapUpActivity.class);
        intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
        intent.putExtra(WRAP_UP, wrapUp);
        return intent;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wrapup);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        final Intent intent = getIntent();
        // Read again on every creation, recreation included, because the launching intent outlives
        // the activity instance.
        engagementInfo = intent.getParcelableExtra(ENGAGEMENT_INFO);
        wrapUp = intent.getParcelableExtra(WRAP_UP);

        // The fragment manager restores the info fragment and the ratings dialog after recreation,
        // so adding them only when there is no saved state keeps them from appearing twice.
        if (savedInstanceState == null) {
            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            final WrapUpInfoFragment wrapUpInfoFragment = WrapUpInfoFragment.newInstance(wrapUp, engagementInfo);

            // Added to the platform content root rather than a view in R.layout.wrapup, so the
            // fragment's view sits inside the window's top-level content container.
            ft.add(android.R.id.content, wrapUpInfoFragment, WRAPUP_INFO_FRAGMENT_TAG);
            ft.commit();

            // The rating arrives later through onConsumerRatings, and only that callback can
            // enable the rate-app prompt, so a member who never rates does not get the prompt.
            showConsumerRatingsDialog();
        }
    }

    /**
     * Logs a first press of the back key and reports it as not handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed;
        // A first back press, with a repeat count of zero, is logged and returned as not handled
        // without calling super.onKeyDown. Every other key, and repeated back events, go through
        // the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            LogUtil.d(LOG_TAG, "onKeyDown Called");
            consumed = false;
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    /* (non-Javadoc)
     * @see com.taldavo.android.member.fragment.WrapUpSendEmailResponderFragment.OnWrapUpEmailSentListener#OnWrapUpEmailSent(int)
     */
    @Override
    public void OnWrapUpEmailSent(final int status) {
        // The status is not inspected: a send that worked and a send that failed both move on to
        // the transfer check, so the member is never held on this screen by an email result.
        checkForTransfer();
    }

    public void showRateAppDialog() {

        // Made non-cancelable, so back presses and outside taps cannot dismiss it; the dialog's
        // own buttons have to close it.
        final SocialDialogFragment socialDialog = SocialDialogFragment.newInstance(wrapUp);
        socialDialog.setCancelable(false);
        socialDialog.show(getSupportFragmentManager(), null);
    }

    /**
     * The last step of the completion chain. A transfer provider takes priority over the rating
     * prompt, and the activity finishes in both the transfer and the plain case.
     */
    private void checkForTransfer() {
        final Provider transferToProvider = wrapUp.getTransferToProvider();
        if (transferToProvider != null) {
            // The next visit is started with the transfer provider plus the current engagement id
            // and dependent, so it carries on from the same engagement and the same person.
            final Intent intent = StartVisitActivity.makeIntent(this,
                    wrapUp.getTransferToProvider(), engagementInfo.getEngagementId(), engagementInfo.getDependent());
            // With SINGLE_TOP, an existing StartVisitActivity already at the top of the task is
            // reused instead of a new one being stacked, and finish then removes this summary from
            // the task.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        } else {
            // No transfer: the prompt is shown only when shouldShowAppStoreRatings allows it.
            // Otherwise the summary closes here, and after the prompt it is left open beneath the
            // dialog.
            if (shouldShowAppStoreRatings()) {
                showRateAppDialog();
            } else {
                finish();
            }
        }
    }

    /**
     * Stores the selected emails first, because onConsumerFeedbackUpdated needs them once the
     * request returns. It then swaps in a new responder that sends the question and answer for
     * this engagement.
     */
    public void updateConsumerFeedback(final String feedbackQuestion, final String feedbackAnswer, final ArrayList<String> selectedEmails) {
        this.selectedEmails = selectedEmails;
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        // Any earlier feedback responder is removed in the same transaction that adds the new one,
        // so only one responder ever holds this tag.
        Fragment responder = fm.findFragmentByTag(ANSWER_CONSUMER_FEEDBACK_QUESTION_RESPONDER_FRAGMENT);
        if (responder != null) {
            ft.remove(responder);
        }
        // The engagement is identified to the responder by its encrypted id, which is the same
        // value the done button logs.
        responder = AnswerConsumerFeedbackQuestionResponderFragment.newInstance(engagementInfo.getEngagementId().getEncryptedId(),
                feedbackQuestion, feedbackAnswer);
        ft.add(responder, ANSWER_CONSUMER_FEEDBACK_QUESTION_RESPONDER_FRAGMENT);
        ft.commit();
    }

    @Override
    public void onConsumerFeedbackUpdated() {
        // This does not return data
        LogUtil.d(LOG_TAG, "consumer feedback updated");
        // A null or empty list skips the email step and goes straight to the transfer check, so a
        // member who selected no addresses sends no emails.
        if (this.selectedEmails != null && !this.selectedEmails.isEmpty()) {
            requestWrapupEmails(this.selectedEmails);
        } else {
            checkForTransfer();
        }
    }

    /**
     * Starts the responder fragment that sends the wrap up to the given email addresses.
     */
    public void requestWrapupEmails(final ArrayList<String> emails) {
        // Follows the same replace-by-tag pattern as the feedback responder. The responder
        // receives the whole EngagementInfo and the list of addresses, and reports back through
        // OnWrapUpEmailSent.
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        Fragment responder = fm.findFragmentByTag(WRAP_UP_SEND_EMAIL_RESPONDER_FRAGMENT);
        if (responder != null) {
            ft.remove(responder);
        }
        responder = WrapUpSendEmailResponderFragment.newInstance(engagementInfo, emails);
        ft.add(responder, WRAP_UP_SEND_EMAIL_RESPONDER_FRAGMENT);
        ft.commit();
    }

    private void showConsumerRatingsDialog() {
        final FragmentManager fm = getSupportFragmentManager();
        // This tag string must match the lookup in removeConsumerRatingsDialog, or the dialog
        // could not be found and removed.
        ConsumerRatingsDialogFragment.newInstance(engagementInfo).show(fm, "ConsumerRatingsDialogFragment");
    }

    @Override
    public void onConsumerRatings(final int status, final int engagementRating) {
        // Dismisses the dialog and records whether the rating was high enough. The status is only
        // logged, so the flag depends on the rating value alone.
        LogUtil.d(LOG_TAG, "onConsumerRatings return status = " + status + ". engagementRating = " + engagementRating);
        removeConsumerRatingsDialog();
        // Example: a rating of 5 gives 5 >= 4, so the flag is set, while a rating of 2 clears it.
        // The flag is only stored here and is acted on later in checkForTransfer.
        setShowAppStoreRatings(engagementRating >= MINIMUM_HAPPINESS);
    }

    private void removeConsumerRatingsDialog() {
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        // The cast relies on this tag belonging to the dialog added in showConsumerRatingsDialog.
        final ConsumerRatingsDialogFragment f = (ConsumerRatingsDialogFragment) fm
                .findFragmentByTag("ConsumerRatingsDialogFragment");
        if (f != null) {
            ft.remove(f);
        }
        // The transaction is committed even when no dialog was found, in which case it holds no
        // operations.
        ft.commit();
    }

    public void setShowAppStoreRatings(final boolean showAppStoreRatings) {
        this.showAppStoreRatings = showAppStoreRatings;
    }

    private boolean shouldShowAppStoreRatings() {
        // The prompt needs the feature, from the rate_app boolean resource or social media enabled
        // on the wrap-up, and it also needs a high rating. Example: resource false, social
        // enabled, rating 4 gives true; resource true, rating 2 gives false.
        final boolean rateAppFeature = getResources().getBoolean(R.bool.rate_app);
        return (rateAppFeature || wrapUp.isSocialMediaEnabled()) && showAppStoreRatings;
    }

    /**
     * A static nested fragment, so the fragment manager can recreate it with only its argument
     * bundle. The cast in onAttach ties it to WrapUpActivity as its host, and the done button
     * calls back into that host.
     */
    public static class WrapUpInfoFragment extends TrackingFragment {

        WrapUp wrapUp;
        EngagementInfo engagementInfo;

        /**
         * These fields are filled from the wrap-up while onCreateView renders the sections.
         */
        Pharmacy pharmacy = null;
        Prescription[] prescriptions = null;
        Diagnose[] diagnoses = null;
        AgendaItem[] followups = null;
        WrapUpActivity activity = null;
        /**
         * The adapter and emailAddresses share one list object, so the add buttons only append to
         * the list and call notifyDataSetChanged.
         */
        WrapUpEmailAdapter emailAdapter;
        ArrayList<WrapUpEmail> emailAddresses;
        String providerNotes = null;
        String pharmacyCityStateZip = null;
        String engType = "";
        /**
         * The email-disclaimer click listener reads these fields at click time. They are assigned
         * further down in onCreateView, after the listener is set, and still reach the dialog
         * because the click happens later.
         */
        String sharingConvoTerms1 = "";
        String sharingConvoTerms2 = "";
        ListView wrapupEmailList;
        View addPcpEmail;
        View consumerFeedbackErrorView;
        /**
         * Holds the chosen answer's index into the wrap-up's feedback responses, which is the
         * spinner position minus one because of the placeholder row. A value of -1 means nothing
         * has been chosen yet.
         */
        int feedbackAnsweredIndex = -1;

        /**
         * The arguments bundle survives recreation, and onCreate and onCreateView read both values
         * back from it.
         */
        public static WrapUpInfoFragment newInstance(final WrapUp wrapUp, final EngagementInfo engagementInfo) {
            final WrapUpInfoFragment f = new WrapUpInfoFragment();

            final Bundle args = new Bundle();
            args.putParcelable(WRAP_UP, wrapUp);
            args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
            f.setArguments(args);
            return f;
        }

        @Override
        public void onAttach(final Activity activity) {
            super.onAttach(activity);
            // The cast fails with ClassCastException if the fragment is attached to any other
            // activity; the done button and the dialogs need this reference.
            this.activity = (WrapUpActivity) activity;
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();

            // Once the user has rated the app, reset the flag and leave the wrap up screen
            final SharedPreferences prefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
            final boolean ratedApp = prefs.getBoolean(RATE_APP, false);
            if (ratedApp) {
                prefs.edit().putBoolean(RATE_APP, false).apply();
                activity.finish();
            }
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // engagementInfo is not read here; onCreateView reads it from the same arguments.
            wrapUp = getArguments().getParcelable(WRAP_UP);
            if (savedInstanceState != null) {
                // The restored list keeps rows the member added, what they typed, what they
                // selected and each row's validity.
                emailAddresses = savedInstanceState.getParcelableArrayList(WRAP_UP_EMAILS);
            } else {
                emailAddresses = new ArrayList<>();
                // The member's own address is always the first row, and it starts unselected.
                // Invite addresses follow in array order with whatever selection the WrapUpEmail
                // constructor gives them.
                WrapUpEmail wue = new WrapUpEmail(MemberAppData.getInstance().getMemberInfo().getEmail());
                wue.select(false);
                emailAddresses.add(wue);
                final String[] videoInviteEmails = wrapUp.getVideoInviteEmails();
                if (videoInviteEmails != null && videoInviteEmails.length > 0) {
                    for (final String videoInviteEmail : videoInviteEmails) {
                        wue = new WrapUpEmail(videoInviteEmail);
                        emailAddresses.add(wue);
                    }
                }
            }
            // The adapter is created once per fragment instance, so a view rebuilt by onCreateView
            // attaches the same adapter and keeps its rows.
            emailAdapter = new WrapUpEmailAdapter(getActivity(), emailAddresses);
        }

        @Override
        public void onSaveInstanceState(final Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putParcelableArrayList(WRAP_UP_EMAILS, emailAddresses);
            // isShown is true only when the view and all of its ancestors are visible, so the
            // saved value says whether the button was actually on screen, not just its own
            // visibility.
            outState.putBoolean(ADD_PCP_VISIBILE, addPcpEmail.isShown());
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            View wrapUpDetails = null;
            // With no container to attach to, the fragment renders nothing and every section setup
            // below is skipped.
            if (container == null) {
                return (null);
            } else {
                // The formatter is picked for the app's supported locale and turns the pharmacy's
                // phone and fax digits into display strings.
                final PhoneNumberFormatter phoneFormatter = PhoneNumberFormatter.getInstanceForLocale(Utils.getSupportedLocale(getContext()));

                wrapUpDetails = inflater.inflate(R.layout.wrapup_fragment, container, false);
                // retain the state of the fragment
                engagementInfo = getArguments().getParcelable(ENGAGEMENT_INFO);

                // Example heading: with no provider the format gets "Your provider" and
                // "Generalist". The third argument is the deferred-billing text only when deferred
                // billing is enabled and that text is non-empty; otherwise it is an empty string.
                if (wrapUp != null && engagementInfo != null) {

                    String providerName;
                    if (engagementInfo.getProvider() == null) {
                        providerName = "Your provider";
                    } else {
                        providerName = engagementInfo.getProvider().getFirstName() + " "
                                + engagementInfo.getProvider().getLastName();
                    }

                    String s1 = (engagementInfo.getProvider() == null) ? "Generalist" : engagementInfo.getProvider().getSpecialty()
                            .getTitle();
                    TextView heading = (TextView) wrapUpDetails.findViewById(R.id.heading);
                    String addon_text = "";
                    if (engagementInfo.getEnabledDeferredBilling() && engagementInfo.getDeferredBillingWrapUpText() != null
                            && !engagementInfo.getDeferredBillingWrapUpText().isEmpty()) {
                        addon_text = engagementInfo.getDeferredBillingWrapUpText();
                    }
                    String wrapup_heading_text = String.format(Utils.getSupportedLocale(getContext()),
                            getString(R.string.wrapup_description), providerName, s1, addon_text);
                    heading.setText(wrapup_heading_text);
                }
                final RelativeLayout pharmacyLayout = (RelativeLayout) wrapUpDetails.findViewById(R.id.pharmacy_layout);
                final LinearLayout costLayout = (LinearLayout) wrapUpDetails.findViewById(R.id.cost_layout);
                final TextView txtPharmacyName = (TextView) wrapUpDetails.findViewById(R.id.txt_wrapup_pharmacy_name);
                final TextView txtPharmacyAddress = (TextView) wrapUpDetails.findViewById(R.id.txt_wrapup_pharmacy_address);
                final TextView txtPharmacyCityStateZip = (TextView) wrapUpDetails.findViewById(R.id.txt_wrapup_pharmacy_city_state_zip);
                final TextView txtPharmacyPhone = (TextView) wrapUpDetails.findViewById(R.id.txt_wrapup_pharmacy_phone);
                final TextView txtPharmacyFax = (TextView) wrapUpDetails.findViewById(R.id.txt_wrapup_pharmacy_fax);
                final TextView txtPharmacyType = (TextView) wrapUpDetails.findViewById(R.id.txt_wrapup_pharmacy_type);
                final TextView txtPharmacyEmail = (TextView) wrapUpDetails.findViewById(R.id.txt_wrapup_pharmacy_email);
                final TextView txtMailOrderHeader = (TextView) wrapUpDetails.findViewById(R.id.mailorder_pharmacy_header);
                final TextView txtMailOrderAddress = (TextView) wrapUpDetails.findViewById(R.id.mailorder_pharmacy_address);
                final RelativeLayout prescriptionsLayout = (RelativeLayout) wrapUpDetails.findViewById(R.id.prescriptions_layout);
                final RelativeLayout notesLayout = (RelativeLayout) wrapUpDetails.findViewById(R.id.notes_layout);
                final RelativeLayout diagnosesLayout = (RelativeLayout) wrapUpDetails.findViewById(R.id.diagnoses_layout);
                final RelativeLayout followupsLayout = (RelativeLayout) wrapUpDetails.findViewById(R.id.followup_layout);
                final TextView txtWrapUpNotes = (TextView) wrapUpDetails.findViewById(R.id.txt_wrapup_notes);
                final TextView txtWrapUpCost = (TextView) wrapUpDetails.findViewById(R.id.txt_wrapup_cost);
                final View emailSection = wrapUpDetails.findViewById(R.id.wrapup_email_section);

                final View dividerAfterPrescriptions = wrapUpDetails.findViewById(R.id.divider_after_prescriptions);
                final View dividerAfterNotes = wrapUpDetails.findViewById(R.id.divider_after_notes);
                final View dividerAfterDiagnoses = wrapUpDetails.findViewById(R.id.divider_after_diagnoses);

                final TextView txtWrapUpDisclaimer = (TextView) wrapUpDetails.findViewById(R.id.wrapup_disclaimer);
                final TextView txtWrapUpPharmacyDisclaimer = (TextView) wrapUpDetails.findViewById(R.id.txt_wrapup_pharmacy_disclaimer);

                final LinearLayout outerLayout = (LinearLayout) wrapUpDetails.findViewById(R.id.sections_outer_layout);
                final View consumerFeedbackLayout = wrapUpDetails.findViewById(R.id.wrapup_consumer_feedback_layout);
                final TextView consumerFeedbackText = (TextView) wrapUpDetails.findViewById(R.id.wrapup_consumer_feedback_text);
                final View consumerFeedbackView = wrapUpDetails.findViewById(R.id.wrapup_consumer_feedback_view_filter);
                consumerFeedbackErrorView = wrapUpDetails.findViewById(R.id.wrapup_consumer_feedback_error);

                // Health-system more-info text switches the screen to another mode: the sections
                // and the email area are hidden, and a single formatted message is shown in their
                // place.
                final boolean bHasHealthSystemMoreInfo = !TextUtils.isEmpty(wrapUp.getHealthSystemMoreInfo());
                final TextView healthSystemLinkTextView = (TextView) wrapUpDetails.findViewById(R.id.txt_wrapup_health_system);
                if ((wrapUp != null) && bHasHealthSystemMoreInfo) {
                    outerLayout.setVisibility(View.GONE);
                    emailSection.setVisibility(View.GONE);

                    healthSystemLinkTextView.setVisibility(View.VISIBLE);

                    final View wrapUpEmailHeaderContainer = wrapUpDetails.findViewById(R.id.wrapup_email_header_container);
                    wrapUpEmailHeaderContainer.setVisibility(View.GONE);

                    // The message shows the link text when there is one and falls back to the raw
                    // link URL otherwise; Utils.formatMessage places that value into the more-info
                    // template.
                    String s1 = (!TextUtils.isEmpty(wrapUp.getHealthSystemLinkText())) ? wrapUp.getHealthSystemLinkText() : wrapUp
                            .getHealthSystemLinkURL();
                    String healthSystemText = Utils.formatMessage(getContext(), wrapUp.getHealthSystemMoreInfo(), s1);
                    LogUtil.d(LOG_TAG, "healthSystemText=" + healthSystemText);
                    healthSystemLinkTextView.setText(healthSystemText);
                } else {
                    // Without more-info text, the email area stays visible and its disclaimer
                    // button joins the two sharing-terms strings in a dialog.
                    healthSystemLinkTextView.setVisibility(View.GONE);
                    emailSection.setVisibility(View.VISIBLE);
                    final View btnEmailDisclaimer = wrapUpDetails.findViewById(R.id.btn_email_disclaimer);
                    btnEmailDisclaimer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            btnShowEmailDisclaimerListener(sharingConvoTerms1, sharingConvoTerms2);
                        }
                    });
                }

                final Button btnWrapUpDone = (Button) wrapUpDetails.findViewById(R.id.btn_wrapup_done);
                // Every path off this screen goes through this listener: validation, then
                // feedback, emails or the transfer check.
                btnWrapUpDone.setOnClickListener(new BtnDoneClickListener());
                wrapupEmailList = (ListView) wrapUpDetails.findViewById(R.id.wrapup_email_list);
                wrapupEmailList.setAdapter(emailAdapter);

                addPcpEmail = wrapUpDetails.findViewById(R.id.wrapup_email_add_pcp);

                // restore whether the add PCP button was still visible
                boolean addPcpVisible = true;
                if (savedInstanceState != null) {
                    addPcpVisible = savedInstanceState.getBoolean(ADD_PCP_VISIBILE);
                }

                if (addPcpVisible) {
                    addPcpEmail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // The PCP row can be added only once, because the button hides itself.
                            // The new row is blank and editable, and its isPcp flag only changes
                            // the hint the adapter shows.
                            addPcpEmail.setVisibility(View.GONE);
                            WrapUpEmail wue = new WrapUpEmail();
                            wue.setIsPcp(true);
                            emailAddresses.add(wue);
                            emailAdapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    addPcpEmail.setVisibility(View.GONE);
                }

                // add a listener to the button to add a new email address
                final View addAnotherEmail = wrapUpDetails.findViewById(R.id.wrapup_email_add);
                // Unlike the PCP button, this one stays visible and appends one blank editable row
                // per tap.
                addAnotherEmail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        final WrapUpEmail wue = new WrapUpEmail();
                        emailAddresses.add(wue);
                        emailAdapter.notifyDataSetChanged();
                    }
                });

                if (wrapUp != null) {
                    String providerName;
                    if (engagementInfo.getProvider() == null) {
                        providerName = "Your provider";
                    } else {
                        providerName = engagementInfo.getProvider().getFirstName() + " "
                                + engagementInfo.getProvider().getLastName();
                    }
                    // The disclaimer names the same provider as the heading, or "Your provider"
                    // when the engagement has none.
                    txtWrapUpDisclaimer.setText(String.format(Utils.getSupportedLocale(getContext()),
                            getString(R.string.wrapup_disclaimer_description), providerName));

                    final Provider transferToProvider = wrapUp.getTransferToProvider();
                    // With a transfer pending, the transfer text is shown and the done button
                    // reads continue, since checkForTransfer will start the next visit rather than
                    // close.
                    if (transferToProvider != null) {
                        final TextView transferTextView = (TextView) wrapUpDetails.findViewById(R.id.text_wrapup_transfer);

                        String transferToProviderSpecialty = "";
                        // A transfer provider without a specialty gets an empty string in the
                        // transfer message instead of a title.
                        if (transferToProvider.getSpecialty() != null) {
                            transferToProviderSpecialty = transferToProvider.getSpecialty().getTitle();
                        }
                        transferTextView.setText(Utils.fromHtml(getString(R.string.wrapup_transfer, transferToProvider.getFirstName(),
                                transferToProvider.getLastName(), transferToProviderSpecialty)));
                        transferTextView.setVisibility(View.VISIBLE);
                        btnWrapUpDone.setText(R.string.misc_continue);
                    }

                    sharingConvoTerms1 = wrapUp.getSharingConvoTerms1();
                    sharingConvoTerms2 = wrapUp.getSharingConvoTerms2();
                    engType = wrapUp.getEngType();

                    final double engagementCost = wrapUp.getCost();
                    final double extensionCopay = wrapUp.getExtensionCopay();
                    // A zero-cost engagement never shows a cost. Otherwise any one condition is
                    // enough: for example a cost of 0.0 with a coupon used still shows the
                    // section, with a formatted zero amount.
                    if (!engagementInfo.isZeroCostEngagement() && (engagementCost > 0.0 || extensionCopay > 0.0 || wrapUp.isCouponUsed()
                            || wrapUp.isProviderWaived() || engagementInfo.isResidencyCheckRequired())) {
                        // show the cost of the call
                        final NumberFormat format = NumberFormat.getCurrencyInstance();
                        format.setCurrency(Currency.getInstance((MemberAppData.getInstance().getInstallationConfiguration()
                                .getCurrencyCode())));

                        final String greenColorCode = getString(R.string.color_green_html_text);
                        // The amount is wrapped in a font tag using the green colour string,
                        // placed into the wrapup_cost format inside html tags, and rendered
                        // through Utils.fromHtml.
                        final String engagementCostTxt = "<font color=\"" + greenColorCode + "\">" + format.format(engagementCost)
                                + "</font>";
                        final String costFormat = "<html>" + getString(R.string.wrapup_cost) + "</html>";
                        txtWrapUpCost.setText(Utils.fromHtml(String.format(Utils.getSupportedLocale(getContext()), costFormat,
                                engagementCostTxt)));
                        // With deferred billing on, the text is set but both the cost line and its
                        // layout stay hidden.
                        txtWrapUpCost.setVisibility(engagementInfo.getEnabledDeferredBilling() ? View.GONE : View.VISIBLE);
                        costLayout.setVisibility(engagementInfo.getEnabledDeferredBilling() ? View.GONE : View.VISIBLE);
                    } else {
                        costLayout.setVisibility(View.GONE);
                    }

                    // get the pharmacy information
                    pharmacy = wrapUp.getPharmacy();
                    // Pharmacy details appear only when the engagement's provider can prescribe
                    // and the pharmacy has a non-empty name; otherwise the whole block is hidden.
                    if (canPrescribe() && pharmacy != null && pharmacy.getName() != null && !pharmacy.getName().equals("")) {
                        // display pharmacy information
                        txtPharmacyName.setText(pharmacy.getName());
                        // A null second address line becomes an empty string, so the first line is
                        // shown followed by a single space.
                        txtPharmacyAddress.setText(pharmacy.getAddress1() + " "
                                + (pharmacy.getAddress2() == null ? "" : pharmacy.getAddress2()));
                        // Built as city, comma, state, space, zip; for example Springfield, IL
                        // 62701. It is kept in a field as well as shown.
                        pharmacyCityStateZip = pharmacy.getCity() + ", " + pharmacy.getState() + " " + pharmacy.getZipCode();
                        txtPharmacyCityStateZip.setText(pharmacyCityStateZip);

                        // Phone, fax and email are each shown only when non-empty. Phone and fax
                        // go through the locale formatter, and email is shown as given.
                        if (pharmacy.getPhone() != null && !pharmacy.getPhone().equals("")) {
                            final String formattedPhone = phoneFormatter.displayStringForDigits(pharmacy.getPhone());
                            txtPharmacyPhone.setText(formattedPhone);
                            txtPharmacyPhone.setVisibility(View.VISIBLE);
                        } else {
                            txtPharmacyPhone.setVisibility(View.GONE);
                        }

                        if (pharmacy.getFax() != null && !pharmacy.getFax().equals("")) {
                            final String formattedFax = phoneFormatter.displayStringForDigits(pharmacy.getFax());
                            txtPharmacyFax.setText(formattedFax);
                            txtPharmacyFax.setVisibility(View.VISIBLE);
                        } else {
                            txtPharmacyFax.setVisibility(View.GONE);
                        }

                        if (pharmacy.getEmail() != null && !pharmacy.getEmail().equals("")) {
                            txtPharmacyEmail.setText(pharmacy.getEmail());
                            txtPharmacyEmail.setVisibility(View.VISIBLE);
                        } else {
                            txtPharmacyEmail.setVisibility(View.GONE);
                        }

                        // Even with a filled-in pharmacy, the more-info mode keeps the pharmacy
                        // block and its disclaimer hidden.
                        if (!bHasHealthSystemMoreInfo) {
                            pharmacyLayout.setVisibility(View.VISIBLE);
                            if (txtWrapUpPharmacyDisclaimer != null) {
                                txtWrapUpPharmacyDisclaimer.setVisibility(View.VISIBLE);
                            }
                        } else {
                            pharmacyLayout.setVisibility(View.GONE);
                            txtWrapUpPharmacyDisclaimer.setVisibility(View.GONE);
                        }

                        // uppercase the pharmacy specialties
                        txtPharmacyType.setText(pharmacy.getSpecialitiesToDisplaystr().toUpperCase());

                        // For mail-order pharmacies, the member's shipping address is formatted by
                        // PharmacyUtils from the stored member info.
                        if (pharmacy.isMailOrder()) {
                            final String address = PharmacyUtils.getFormattedShippingAddress(getActivity(), MemberAppData.getInstance()
                                    .getMemberInfo());
                            txtMailOrderAddress.setText(address);
                            txtMailOrderHeader.setVisibility(View.VISIBLE);
                            txtMailOrderAddress.setVisibility(View.VISIBLE);
                        } else {
                            txtMailOrderHeader.setVisibility(View.GONE);
                            txtMailOrderAddress.setVisibility(View.GONE);
                        }
                    } else {
                        // pharmacy not available
                        pharmacyLayout.setVisibility(View.GONE);
                        if (txtWrapUpPharmacyDisclaimer != null) {
                            txtWrapUpPharmacyDisclaimer.setVisibility(View.GONE);
                        }
                    }

                    // get the prescriptions.
                    prescriptions = wrapUp.getPrescriptions();
                    // Each prescription becomes one inflated line reading description, comma,
                    // instructions. Lines are appended to a layout inside the freshly inflated
                    // view, so rebuilding the view does not duplicate them.
                    if (prescriptions != null && prescriptions.length > 0) {
                        // we have some prescriptions to display
                        final LinearLayout prescriptionTextLayout = (LinearLayout) wrapUpDetails
                                .findViewById(R.id.wrapup_prescription_txt);
                        for (final Prescription prescription : prescriptions) {
                            final TextView prescriptionText = (TextView) inflater.inflate(R.layout.wrapup_email_textline,
                                    prescriptionTextLayout, false);
                            prescriptionText.setText(prescription.getDesc() + ", " + prescription.getInstructions());
                            prescriptionTextLayout.addView(prescriptionText);
                        }
                        prescriptionsLayout.setVisibility(View.VISIBLE);
                    } else {
                        // no prescriptions to list
                        prescriptionsLayout.setVisibility(View.GONE);
                    }

                    // get the wrap up notes information
                    providerNotes = wrapUp.getProviderNotes();
                    if (providerNotes != null && !providerNotes.equals("")) {
                        // we have some notes
                        txtWrapUpNotes.setText(Utils.fromHtml(providerNotes));
                        txtWrapUpNotes.setMovementMethod(LinkMovementMethod.getInstance());
                        notesLayout.setVisibility(View.VISIBLE);
                    } else {
                        // no wrap up notes to display
                        notesLayout.setVisibility(View.GONE);
                    }

                    // get the diagnoses we have found for this visit.
                    diagnoses = wrapUp.getDiagnoses();
                    if (diagnoses != null && diagnoses.length > 0) {
                        // we have some diagnoses to display
                        final LinearLayout diagnosesTextLayout = (LinearLayout) wrapUpDetails.findViewById(R.id.wrapup_conditions_txt);
                        for (final Diagnose diagnose : diagnoses) {
                            final TextView diagnosesText = (TextView) inflater.inflate(R.layout.wrapup_email_textline,
                                    diagnosesTextLayout, false);
                            // Diagnosis descriptions are trimmed before display, one line per
                            // diagnosis.
                            diagnosesText.setText(diagnose.getDesc().trim());
                            diagnosesTextLayout.addView(diagnosesText);
                        }
                        diagnosesLayout.setVisibility(View.VISIBLE);
                    } else {
                        // no diagnoses are being displayed.
                        diagnosesLayout.setVisibility(View.GONE);
                    }

                    // get the followup items for this engagement
                    followups = wrapUp.getFollowUps();
                    if (followups != null && followups.length > 0) {
                        final LinearLayout followupTextLayout = (LinearLayout) wrapUpDetails.findViewById(R.id.wrapup_followup_txt);
                        for (final AgendaItem agenda : followups) {
                            final TextView followupText = (TextView) inflater.inflate(R.layout.wrapup_email_textline, followupTextLayout,
                                    false);
                            final String type = agenda.getType();

                            // A conv item shows its description alone. The enurse,
                            // tracker-reminder and article items get a localised prefix and a
                            // space. An item of any other type is still added, with no text set by
                            // this code.
                            if (type.equals("conv")) {
                                followupText.setText(agenda.getDesc());
                            } else if (type.equals("enurse")) {
                                followupText.setText(getString(R.string.wrapup_type_enurse) + " " + agenda.getDesc());
                            } else if (type.equals("trackerreminder")) {
                                followupText.setText(getString(R.string.wrapup_type_tracker_reminder) + " " + agenda.getDesc());
                            } else if (type.equals("article")) {
                                followupText.setText(getString(R.string.wrapup_type_article) + " " + agenda.getDesc());
                            }
                            followupTextLayout.addView(followupText);
                        }
                        followupsLayout.setVisibility(View.VISIBLE);
                    } else {
                        // no followups currently available
                        followupsLayout.setVisibility(View.GONE);
                    }

                    // do we want to display the divider lines between prescriptions, notes, and diagnoses?
                    if (isViewVisible(prescriptionsLayout)) {
                        dividerAfterPrescriptions.setVisibility(View.VISIBLE);
                    } else {
                        dividerAfterPrescriptions.setVisibility(View.GONE);
                    }

                    if (isViewVisible(notesLayout)) {
                        dividerAfterNotes.setVisibility(View.VISIBLE);
                    } else {
                        dividerAfterNotes.setVisibility(View.GONE);
                    }

                    // The diagnoses divider needs both diagnoses and follow-ups visible. For
                    // example, diagnoses present with no follow-ups leaves it hidden, so no line
                    // hangs at the end.
                    if (isViewVisible(diagnosesLayout) && isViewVisible(followupsLayout)) {
                        dividerAfterDiagnoses.setVisibility(View.VISIBLE);
                    } else {
                        dividerAfterDiagnoses.setVisibility(View.GONE);
                    }

                    // finally if we are not displaying anything from the wrap up object, then do not display a disclaimer message
                    // if there is health system more info, do not display the disclaimer either
                    if (isViewVisible(prescriptionsLayout) || isViewVisible(notesLayout) || isViewVisible(diagnosesLayout)
                            || isViewVisible(followupsLayout)) {
                        if (bHasHealthSystemMoreInfo && (txtWrapUpDisclaimer != null)) {
                            txtWrapUpDisclaimer.setVisibility(View.GONE);
                        }
                    } else {
                        if (outerLayout != null) {
                            outerLayout.setVisibility(View.GONE);
                        }
                        if (txtWrapUpDisclaimer != null) {
                            txtWrapUpDisclaimer.setVisibility(View.GONE);
                        }
                    }

                    //tidy up possible feedback info.
                    if (wrapUp.isFeedbackShown()) {
                        consumerFeedbackText.setText(wrapUp.getFeedbackQuestion());
                        buildConsumerFeedbackDropDown(consumerFeedbackView);
                    } else {
                        consumerFeedbackLayout.setVisibility(View.GONE);
                    }
                }
            }
            return wrapUpDetails;
        }

        /**
         * Returns false when there is no engagement or no provider, which hides the pharmacy
         * block.
         */
        private boolean canPrescribe() {
            boolean prescribe = false;
            if (engagementInfo != null && engagementInfo.getProvider() != null) {
                prescribe = engagementInfo.getProvider().isCanPrescribe();
            }
            return prescribe;
        }

        /**
         * Prefill the dropdown.
         *
         * @param view thedropdown
         */
        private void buildConsumerFeedbackDropDown(final View view) {
            // The cast expects the feedback view to be a Spinner.
            final Spinner feedbackSpinner = (Spinner) view;

            // The placeholder takes position 0 and the responses follow in order. Example:
            // responses Yes and No give the list placeholder, Yes, No, and choosing No at position
            // 2 stores index 1.
            final String[] choices = wrapUp.getFeedbackResponses();
            final List<String> listData = new ArrayList<>();
            listData.add(getResources().getString(R.string.wrapup_consumer_feedback_question_placeholderText));
            for (final String s : choices) {
                listData.add(s);
            }
            feedbackSpinner.setAdapter(new SpinnerAdapter(getActivity(), listData));

            feedbackSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // Going back to the placeholder sets -1 again, which the done button treats as
                    // no answer. Any selection hides the error message.
                    feedbackAnsweredIndex = pos - 1;
                    consumerFeedbackErrorView.setVisibility(View.GONE);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Hide the keyboard when the feedback spinner is touched.
            feedbackSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent event) {
                    // The keyboard is hidden first, and returning false leaves the touch to the
                    // spinner so it still opens normally.
                    Utils.hideKeyboard(activity, v);
                    return false;
                }
            });

            // The spinner is made visible only after its adapter and listeners are in place.
            view.setVisibility(View.VISIBLE);
        }

        /**
         * The two terms are joined by a blank line. Example: terms A and B give A, a blank line,
         * then B. Only B gives B, and with both empty the dialog text is an empty string.
         */
        public void btnShowEmailDisclaimerListener(final String sharingConvoTerms1, final String sharingConvoTerms2) {
            String dialogText = "";

            if (sharingConvoTerms1 != null && !sharingConvoTerms1.equals("")) {
                dialogText = sharingConvoTerms1;
            }

            if (sharingConvoTerms2 != null && !sharingConvoTerms2.equals("")) {
                if (dialogText.equals("")) {
                    dialogText = sharingConvoTerms2;
                } else {
                    dialogText = dialogText + "\n\n" + sharingConvoTerms2;
                }
            }

            CustomAlertDialogFragment.showSimpleDialog(activity, "email_disclaimer", dialogText);
        }

        /**
         * Returns true on the first selected row, and false for a null or empty list.
         */
        private boolean anyWrapUpEmailsSelected() {
            if (emailAddresses != null && !emailAddresses.isEmpty()) {
                for (final WrapUpEmail wue : emailAddresses) {
                    if (wue.isSelected()) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Returns null for a null or empty list, and otherwise a list of the selected addresses,
         * which may itself be empty. Addresses are lower-cased so the duplicate check ignores
         * case.
         */
        private ArrayList<String> getSelectedWrapUpEmails() {
            ArrayList<String> list = null;
            if (emailAddresses != null && !emailAddresses.isEmpty()) {
                list = new ArrayList<>();
                for (final WrapUpEmail wue : emailAddresses) {
                    if (wue.isSelected()) {
                        list.add(wue.getEmail().toLowerCase());
                    }
                }
            }
            return list;
        }

        /**
         * Checks all wrap up emails for invalid addresses and the selected ones for duplicates, and
         * returns false if any of the above is true. A true indicates all array elements are valid
         * and unique, and we can therefore safely use them.
         *
         * @return true if the set of email addresses only contains valid, unique items, false otherwise.
         */
        private boolean validateWrapUpEmails() {
            // First every row's validity is checked, selected or not, and any invalid row returns
            // false at once without a dialog. Then the selected addresses are checked for
            // duplicates.
            boolean isValid = false;

            // Let the focused field run its focus-loss validation so the row flags are current.
            final View focused = getActivity().getCurrentFocus();
            if (focused != null) {
                focused.clearFocus();
            }

            for (WrapUpEmail wue : emailAddresses) {
                if (!wue.isValid()) {
                    return isValid;
                }
            }

            ArrayList<String> selectedEmailAddresses = getSelectedWrapUpEmails();
            if (selectedEmailAddresses != null) {
                Set<String> uniqueEmails = new HashSet<>(selectedEmailAddresses);
                isValid = uniqueEmails.size() >= selectedEmailAddresses.size();
                if (!isValid) {
                    CustomAlertDialogFragment.showSimpleDialog(getActivity(), "duplicateEmailsTag",
                            R.string.emails_found_dupes);
                }
            } else {
                // There were no email addresses
                isValid = true;
            }
            return isValid;
        }

        /**
         * Watches the typed email address and checks and selects the address while it is not empty.
         * We need a unique version of TextWatcher allowing us to access both the check box
         * and the wrap up email to do the select() logic.
         */
        private class WrapUpEmailTextWatcher implements TextWatcher {

            /**
             * Built once for each bind of a row. It keeps the row's email and check box together,
             * so typing can select the row and tick the box.
             */
            private WrapUpEmail wrapUpEmail;
            private CheckBox checkBox;

            public WrapUpEmailTextWatcher(final WrapUpEmail wrapUpEmail, final CheckBox checkBox) {
                super();
                this.wrapUpEmail = wrapUpEmail;
                this.checkBox = checkBox;
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Read-only rows are never changed by typing. Non-empty text ticks the box and
                // selects the row, and clearing the text unticks and deselects it.
                if (!wrapUpEmail.isReadOnly()) {
                    checkBox.setChecked(s.length() > 0);
                    wrapUpEmail.select(s.length() > 0);
                    // The stored address is trimmed, although the field keeps what was typed.
                    wrapUpEmail.setEmail(s.toString().trim());
                }
            }
        }

        /**
         * The Listener to handle user events when the view associated with a WrapUpEmail losses
         * focus,for example the text box of a needs a valid vs invalid check to determine that is a
         * valid email address. We don't do this on onTextChanged, potentially
         * word-for-word results in being considered invalid as someone does more than one key
         * stroke/touch+entry to enter a contact.
         */
        private class WrapUpOnFocusChangeListener implements View.OnFocusChangeListener {

            private WrapUpEmail wrapUpEmail;

            public WrapUpOnFocusChangeListener(final WrapUpEmail wrapUpEmail) {
                super();
                this.wrapUpEmail = wrapUpEmail;
            }

            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                // Validation runs only when the field loses focus and the activity is not
                // finishing, and the result is stored on the row for validateWrapUpEmails to read.
                if (!getActivity().isFinishing() && !hasFocus) {
                    wrapUpEmail.setValid(Utils.validateEmail(getActivity(), (EditText) v, R.string.enrollment_validation_email));
                }
            }
        }

        /**
         * The Listener to handle user events when the check box associated with a WrapUpEmail losses
         * focus; the input text box then needs a valid vs invalid check to determine that is a
         * valid email address.
         */
        private class WrapUpCheckOnFocusChangeListener implements View.OnFocusChangeListener {

            private WrapUpEmail wrapUpEmail;
            private EditText input;

            public WrapUpCheckOnFocusChangeListener(final WrapUpEmail wrapUpEmail, final EditText input) {
                super();
                this.wrapUpEmail = wrapUpEmail;
                this.input = input;
            }

            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                // When the check box loses focus, the row's input field is the one validated,
                // since the check box holds no address.
                if (!getActivity().isFinishing() && !hasFocus) {
                    wrapUpEmail.setValid(Utils.validateEmail(getActivity(), input, R.string.enrollment_validation_email));
                }
            }
        }

        /**
         * The Listener to handle user checks to select the email address
         */
        private class WrapUpOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

            private WrapUpEmail wrapUpEmail;

            public WrapUpOnCheckedChangeListener(final WrapUpEmail wrapUpEmail) {
                super();
                this.wrapUpEmail = wrapUpEmail;
            }

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // The check box is the source of truth for selection; the text watcher also drives
                // it when it ticks the box.
                wrapUpEmail.select(isChecked);
            }
        }

        /**
         * ArrayAdapter for the wrap up email addresses, may not have any content
         */
        public class WrapUpEmailAdapter extends ArrayAdapter<WrapUpEmail> {
            /**
             * WrapUpEmailAdapter constructor
             *
             * @param context the context for this activity
             * @param list    the WrapUpEmail items to display (may be empty)
             */
            public WrapUpEmailAdapter(final Context context, final List<WrapUpEmail> list) {
                // Rows come straight from the list passed in, so changes made to emailAddresses
                // appear after notifyDataSetChanged.
                super(context, R.layout.wrapup_email_listitem, list);
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                // A recycled row keeps its ViewHolder in the view tag, which avoids repeated
                // findViewById calls.
                View view = convertView;
                final ViewHolder holder;
                if (convertView == null) {
                    final LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = vi.inflate(R.layout.wrapup_email_listitem, parent, false);
                    holder = new ViewHolder();
                    holder.check = (CheckBox) view.findViewById(R.id.wrapup_email_item_check);
                    holder.email = (TextView) view.findViewById(R.id.wrapup_email_item_address);
                    holder.input = (EditText) view.findViewById(R.id.wrapup_email_item_input);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // remove the text watcher if it's already registered to prevent unwanted callbacks
                if (holder.watcher != null) {
                    holder.input.removeTextChangedListener(holder.watcher);
                }
                // get the email line for display
                final WrapUpEmail email = getItem(position);
                // display the input or static email based on the state of the item
                if (email.isReadOnly()) {
                    holder.input.setVisibility(View.GONE);
                    holder.email.setVisibility(View.VISIBLE);
                    holder.email.setText(email.getEmail());
                } else {
                    holder.email.setVisibility(View.GONE);
                    holder.input.setVisibility(View.VISIBLE);
                    holder.input.setText(email.getEmail());
                    if (email.isPcp()) {
                        holder.input.setHint(R.string.wrapup_email_add_hint_pcp);
                    } else {
                        holder.input.setHint(R.string.wrapup_email_add_hint);
                    }
                }
                // save the current checked state of the item
                holder.check.setOnCheckedChangeListener(new WrapUpOnCheckedChangeListener(email));
                holder.check.setOnFocusChangeListener(new WrapUpCheckOnFocusChangeListener(email,  holder.input));
                // display the current checked state:   checked == selected
                holder.check.setChecked(email.isSelected());
                // The watcher is attached only after the text is loaded, so binding the row does
                // not change its selection.
                holder.watcher = new WrapUpEmailTextWatcher(email, holder.check);
                holder.input.addTextChangedListener(holder.watcher);
                holder.input.setOnFocusChangeListener(new WrapUpOnFocusChangeListener(email));
                return view;
            }

            /**
             * A wrapper holding the pieces of the view associated with a {@link WrapUpEmail}
             */
            private class ViewHolder {
                CheckBox check;
                TextView email;
                EditText input;
                TextWatcher watcher;
            }
        }

        /**
         * ArrayAdapter for the consumer feedback answers; the first item is a disabled placeholder
         */
        public class SpinnerAdapter extends ArrayAdapter<String> {

            /**
             * Kept so getDropDownView can fetch each row's text by position.
             */
            private final List<String> spinnerData;

            public SpinnerAdapter(final Context context, final List<String> spinnerData) {
                super(context, R.layout.multiline_consumer_feedback_spinner, spinnerData);
                this.spinnerData = spinnerData;
            }

            @Override
            public boolean isEnabled(final int position) {
                // Position 0 is the placeholder and cannot be chosen from the dropdown; every
                // answer row is enabled.
                return position >= 1;
            }

            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            @Override
            public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
                View view;
                final LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The placeholder uses an empty dropdown row, so it is not offered as an answer.
                // Answers use a multi-line layout whose text1 view gets the row's string.
                if (position == 0) {
                    view = vi.inflate(R.layout.empty_spinner_dropdown_row, parent, false);
                } else {
                    view = vi.inflate(R.layout.multiline_consumer_feedback_dropdown_item, parent, false);
                    // because the layout is different for a placeholder than for the other spinner items, fetch the correct value
                    TextView spinnerLine = (TextView) view.findViewById(android.R.id.text1);
                    spinnerLine.setText(spinnerData.get(position));
                }
                return view;
            }
        }

        /**
         * Listener for the done button. Validates the email addresses, then submits the
         * feedback answer, sends the wrap up emails or continues.
         *
         *for more information see{@link View.OnClickListener}
         */
        protected class BtnDoneClickListener implements View.OnClickListener {

            BtnDoneClickListener() {
            }

            /* (non-Javadoc)
             * @see android.view.View.OnClickListener#onClick(android.view.View)
             */
            @Override
            public void onClick(final View v) {
                // The encounter id is only logged here; the responders are given the engagement
                // themselves.
                String encounterId = "";

                // When validation fails, nothing else happens and the member stays on the screen
                // to correct the addresses.
                if (validateWrapUpEmails()) {
                    if (engagementInfo != null) {
                        encounterId = engagementInfo.getEngagementId() != null ? engagementInfo.getEngagementId().getEncryptedId() : "";
                        LogUtil.d(LOG_TAG, "engagementId=" + encounterId);
                    }

                    // A feedback question with no answer chosen shows the error message and stops,
                    // so neither emails nor the transfer check run.
                    if (wrapUp.isFeedbackShown() && feedbackAnsweredIndex == -1) {
                        consumerFeedbackErrorView.setVisibility(View.VISIBLE);
                    } else if (wrapUp.isFeedbackShown()) {
                        final String feedbackQuestion = wrapUp.getFeedbackQuestion();
                        final String[] feedbackAnswers = wrapUp.getFeedbackResponses();
                        // feedbackAnsweredIndex already has the placeholder offset removed, so it
                        // indexes the responses array directly.
                        String feedbackAnswer = feedbackAnswers[feedbackAnsweredIndex];
                        // The selected emails go along with the answer, and the activity sends
                        // them only after the feedback update comes back.
                        activity.updateConsumerFeedback(feedbackQuestion, feedbackAnswer, getSelectedWrapUpEmails());
                    } else if (anyWrapUpEmailsSelected()) {
                        // Without feedback, selected addresses go straight to the email responder,
                        // and its callback then runs the transfer check.
                        activity.requestWrapupEmails(getSelectedWrapUpEmails());
                    } else {
                        activity.checkForTransfer();
                    }
                }
            }
        }
    }

    /**
     * Only VISIBLE counts: INVISIBLE and GONE both count as not visible, and the visibility of
     * ancestor views is not checked.
     */
    private static boolean isViewVisible(final View v) {
        return (v.getVisibility() == View.VISIBLE);
    }

}
