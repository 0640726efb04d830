/*
 * Builds the visit intake screen from an engagement passed in the fragment arguments. It shows
 * topic choices, a pharmacy summary or chooser, optional health-summary and email-summary
 * checkboxes, a privacy disclaimer, a feedback spinner, triage questions and photo attachments.
 * Pharmacy choice, photo capture and photo editing run as separate activities whose results come
 * back through onActivityResult. Photo uploads run through a headless responder fragment and are
 * reported back through the public success and failure methods. Continue runs the checks in
 * validateAndContinue and hands the collected answers to the host activity through
 * YourVisitListener. The selected pharmacy and the photo state are saved across recreation.
 */
package com.taldavo.android.member.activity.engagement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.activity.photo.EditPhotoActivity;
import com.taldavo.android.member.activity.photo.TakePhotoActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.engagement.Disclaimer;
import com.taldavo.android.member.entities.engagement.DocumentRecord;
import com.taldavo.android.member.entities.engagement.EngagementResource;
import com.taldavo.android.member.entities.engagement.Intake;
import com.taldavo.android.member.entities.engagement.Topic;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.pharmacies.Pharmacy;
import com.taldavo.android.member.entities.provider.info.LegalEntity;
import com.taldavo.android.member.entities.providers.MobileAvailability;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.fragment.UploadDocumentResponderFragment;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.PharmacyUtils;
import com.taldavo.android.member.util.PhoneNumberFormatter;
import com.taldavo.android.member.util.Utils;
import com.taldavo.android.member.widget.CheckableRelativeLayout;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class YourVisitFragment extends TrackingFragment {
    protected static final String TAG = YourVisitFragment.class.getName();
    private static final String ENGAGEMENT = "engagement";
    private static final String IGNORE_FORMULARY = "ignoreFormulary";
    private static final String SHOW_SHARE_HEALTH_SUMMARY = "showShareHealthSummary";
    private static final String PHARMACY = "pharmacy";
    private static final String SHOW_DISCLAIMERS_DIALOG_TAG = "showDisclaimersDialog";
    private static final String PHARMACY_END_DATED_DIALOG_TAG = "pharmacyEndDatedDialog";

    /**
     * Request codes used by onActivityResult to tell the photo capture result from the photo edit
     * result. They must stay distinct from SELECT_PHARMACY_REQUEST_CODE (1001).
     */
    private static final int ADD_PHOTO_REQUEST_CODE = 1003;
    private static final int EDIT_PHOTO_REQUEST_CODE = 1004;

    /**
     * Bundle keys for the photo state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String PHOTO_URIS = "photoUris";
    private static final String UPLOADED_PHOTO_IDS = "uploadedImageIds";

    /**
     * Request code passed to the runtime permission request; onRequestPermissionsResult handles
     * only this code and hands any other code to super.
     */
    private static final int REQUEST_PERMISSIONS = 10;

    /**
     * Dialog tags for the upload-failure dialog and the duplicate-photo dialog.
     */
    private static final String DIALOG_UPLOAD_FAILED = "UPLOAD_FAILED";
    private static final String DIALOG_PHOTO_ALREADY_ADDED = "PHOTO_ALREAD_ADDED";


    private TextView pharmacyNameText;
    private TextView pharmacyAddress1Text;
    private TextView pharmacyCityStateZipText;
    private TextView pharmacyPhoneText;
    private TextView pharmacyFaxText;
    private TextView pharmacyEmailText;
    private TextView pharmacyTypeText;
    private TextView mailOrderAddress;

    @SuppressWarnings("unused")
    private LinearLayout topicsList;
    @SuppressWarnings("unused")
    private TextView topicsLabel;

    private EditText otherTopicText;
    private CheckableRelativeLayout otherTopicLayout;

    private CheckBox emailSummaryCheckBox;
    @SuppressWarnings("unused")

    private View yourVisitLayout;
    private View pharmacyInfoView;
    private View pharmacyLayout;
    @SuppressWarnings("unused")
    private View pharmacyView;
    private View consumerFeedbackView;
    private Button continueButton;
    private View disclaimerDivider;
    private View disclaimerSection;
    private View mailOrderDivider;
    private View mailOrderSection;
    private View healthSummaryDivider;
    private CheckBox shareHealthSummaryCheckBox;
    private TextView shareHealthSummaryText;
    private View shareHealthSummaryView;
    private CheckBox disclaimerCheckBox;
    private ImageView disclaimerImage;
    private ImageView shareHealthSummaryImage;
    private TextView disclaimerText;
    private LegalEntity legalEntity;

    private View otherTopicCheck;
    private TextView consumerFeedbackText;
    private View consumerFeedbackLayout;
    private LinearLayout triageQuestionList;

    private View emailSummaryView;
    private View emailSummaryDivider;
    private View consumerFeedbackErrorView;
    private Pharmacy pharmacy;
    private List<Topic> topics;

    /**
     * One answer field per triage question, in question order; continueAfterValidate reads the
     * answers from this list. It is cleared whenever the question views are rebuilt.
     */
    private List<EditText> triageAnswerEditTextList = new ArrayList<>();
    /**
     * Chosen feedback response, or null while the spinner is on its placeholder; a null value
     * blocks continue when feedback is shown.
     */
    private String feedbackAnswer;
    private String feedbackQuestion;
    private String[] feedbackResponses;

    private Disclaimer disclaimer;
    private String otherTopic;

    private boolean ignoreFormulary;
    private boolean providerCanPrescribe;
    private boolean showShareHealthSummary;
    private Dependent dependent;
    private boolean isFeedbackShown;
    private boolean hasEndDatedPharmacy;
    private boolean matchMakerFlow;
    private boolean ivrFlow;
    private Intake triageIntake;

    /**
     * photoUris and the child rows of photoAttachmentContainer are kept index-aligned: entry i of
     * the list is the row at child index i. uploadedPhotos holds only URIs whose upload succeeded,
     * mapped to the record that came back.
     */
    private ArrayList<Uri> photoUris = new ArrayList<>();
    private HashMap<Uri, DocumentRecord> uploadedPhotos = new HashMap<>();

    private LinearLayout photoAttachmentContainer;
    private TextView attachPhotoText;
    private LinearLayout attachmentUploadingContainer;
    private LinearLayout attachPhotoButtonContainer;

    /**
     * Host callbacks assigned in onAttach; each stays null if the activity does not implement that
     * interface.
     */
    YourVisitListener yourVisitListener;
    HealthSummaryListener healthSummaryListener;

    private static final int SELECT_PHARMACY_REQUEST_CODE = 1001;
    private static final String SELECT_PHARMACY_DIALOG_TAG = "selectPharmacyDialog";

    /**
     * Precomputes the flow flags from the provider and specialty so that onCreate only reads
     * booleans. A null provider means the formulary is not ignored and the visit is not treated as
     * a phone visit.
     */
    public static YourVisitFragment newInstance(EngagementResource engagement, Provider provider, OnDemandSpecialty selectedSpecialty, boolean showHealthSummary) {
        YourVisitFragment fragment = new YourVisitFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable(ENGAGEMENT, engagement);
        bundle.putBoolean(IGNORE_FORMULARY, provider != null && provider.isIgnoresFormularySetting());
        // A non-null specialty alone marks the match-maker flow, which later hides the disclaimer
        // and skips its check.
        bundle.putBoolean(MATCH_MAKER_FLOW, selectedSpecialty != null);
        bundle.putBoolean(SHOW_SHARE_HEALTH_SUMMARY, showHealthSummary);
        // The IVR flow is on only when the provider's mobile availability equals PHONE_AVAILABLE;
        // it controls the email summary option and feedback.
        bundle.putBoolean(IVR_FLOW, provider != null && MobileAvailability.PHONE_AVAILABLE.equals(provider.getMobileAvailability()));
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Keeps the other-topic row's check mark in step with its text: any text checks it and empty
     * text unchecks it. The clear button in setupTopics relies on this, since it only empties the
     * text.
     */
    private TextWatcher otherTopicTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (TextUtils.isEmpty(s)) {
                otherTopicLayout.setChecked(false);
            } else {
                otherTopicLayout.setChecked(true);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must hold the engagement written by newInstance; every field below is read
        // from it.
        Bundle bundle = getArguments();
        EngagementResource engagementResource = bundle.getParcelable(ENGAGEMENT);

        matchMakerFlow = bundle.getBoolean(MATCH_MAKER_FLOW);
        ivrFlow = bundle.getBoolean(IVR_FLOW);

        this.pharmacy = engagementResource.getPharmacy();
        this.topics = engagementResource.getTopics();
        this.otherTopic = engagementResource.getOtherTopic();
        this.disclaimer = engagementResource.getPrivacyDisclaimer();
        this.ignoreFormulary = bundle.getBoolean(IGNORE_FORMULARY);

        showShareHealthSummary = bundle.getBoolean(SHOW_SHARE_HEALTH_SUMMARY);
        this.dependent = engagementResource.getDependent();
        this.providerCanPrescribe = engagementResource.isProviderCanPrescribe();
        // Feedback is shown only when the engagement asks for it and the visit is in the IVR flow;
        // in any other case it is off.
        this.isFeedbackShown = engagementResource.isFeedbackShown() && ivrFlow;
        this.feedbackQuestion = engagementResource.getFeedbackQuestion();
        this.feedbackResponses = engagementResource.getFeedbackResponses();
        this.triageIntake = engagementResource.getTriageIntake();
        this.hasEndDatedPharmacy = engagementResource.hasEndDatedPharmacy();
        this.legalEntity = engagementResource.getLegalEntity();

        // On recreation the saved pharmacy replaces the engagement's pharmacy, so a pharmacy
        // picked during this session is kept. The photo lists are restored here so that
        // setupPhotoStuff can rebuild their rows.
        if (savedInstanceState != null) {
            photoUris = savedInstanceState.getParcelableArrayList(PHOTO_URIS);
            uploadedPhotos = (HashMap<Uri, DocumentRecord>) savedInstanceState.getSerializable(UPLOADED_PHOTO_IDS);
            pharmacy = savedInstanceState.getParcelable(PHARMACY);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            yourVisitListener = (YourVisitListener) activity;
        } catch (ClassCastException e) {
        }

        try {
            healthSummaryListener = (HealthSummaryListener) activity;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putParcelableArrayList(PHOTO_URIS, photoUris);
            outState.putSerializable(UPLOADED_PHOTO_IDS, this.uploadedPhotos);
            outState.putParcelable(PHARMACY, this.pharmacy);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.your_visit_title);
        View v = inflater.inflate(R.layout.your_visit_fragment, container, false);

        // The match-maker flow swaps in a different timeline image.
        if (matchMakerFlow) {
            ImageView engagementTimeLineImage = (ImageView) v.findViewById(R.id.engagement_timeline_image);
            engagementTimeLineImage.setImageResource(R.drawable.img_intaketimeline_oncall_step2);
        }

        yourVisitLayout = v.findViewById(R.id.your_visit_layout);
        pharmacyLayout = v.findViewById(R.id.your_visit_pharmacy_section);
        pharmacyView = v.findViewById(R.id.your_visit_choose_pharmacy);
        pharmacyInfoView = v.findViewById(R.id.your_visit_pharmacy_info);

        pharmacyNameText = (TextView) v.findViewById(R.id.your_visit_pharmacy_name);
        pharmacyAddress1Text = (TextView) v.findViewById(R.id.your_visit_pharmacy_address1);
        pharmacyCityStateZipText = (TextView) v.findViewById(R.id.your_visit_pharmacy_cityStateZip);
        pharmacyPhoneText = (TextView) v.findViewById(R.id.your_visit_pharmacy_phone);
        pharmacyFaxText = (TextView) v.findViewById(R.id.your_visit_pharmacy_fax);
        pharmacyEmailText = (TextView) v.findViewById(R.id.your_visit_pharmacy_email);

        topicsLabel = (TextView) v.findViewById(R.id.your_visit_topics_label);
        topicsList = (LinearLayout) v.findViewById(R.id.your_visit_topics_list);
        triageQuestionList = (LinearLayout) v.findViewById(R.id.your_visit_triage_question_list);
        otherTopicLayout = (CheckableRelativeLayout) v.findViewById(R.id.your_visit_other_topic);
        otherTopicText = (EditText) v.findViewById(R.id.your_visit_other_topic_text);
        otherTopicCheck = v.findViewById(R.id.your_visit_other_topic_check);

        shareHealthSummaryView = v.findViewById(R.id.share_health_summary_section);
        shareHealthSummaryCheckBox = (CheckBox) v.findViewById(R.id.share_health_summary_checkbox);
        shareHealthSummaryText = (TextView) v.findViewById(R.id.share_health_summary_checkbox_text);
        shareHealthSummaryImage = (ImageView) v.findViewById(R.id.share_health_summary_image);

        emailSummaryView = v.findViewById(R.id.your_visit_email_summary_section);
        emailSummaryCheckBox = (CheckBox) v.findViewById(R.id.your_visit_email_summary_checkbox);

        disclaimerCheckBox = (CheckBox) v.findViewById(R.id.your_visit_disclaimer_checkbox);
        disclaimerImage = (ImageView) v.findViewById(R.id.your_visit_disclaimer_image);
        disclaimerText = (TextView) v.findViewById(R.id.your_visit_disclaimer_checkbox_text);

        consumerFeedbackLayout = v.findViewById(R.id.your_visit_consumer_feedback_layout);
        consumerFeedbackText = (TextView) v.findViewById(R.id.your_visit_consumer_feedback_text);
        consumerFeedbackView = v.findViewById(R.id.your_visit_consumer_feedback_view_filter);
        consumerFeedbackErrorView = v.findViewById(R.id.your_visit_consumer_feedback_error);

        continueButton = (Button) v.findViewById(R.id.your_visit_continue_btn);

        disclaimerSection = v.findViewById(R.id.your_visit_disclaimer_section);
        disclaimerDivider = v.findViewById(R.id.your_visit_disclaimer_divider);
        mailOrderDivider = v.findViewById(R.id.your_visit_pharmacy_mail_order_divider);
        mailOrderSection = v.findViewById(R.id.your_visit_pharmacy_mail_order_section);
        mailOrderAddress = (TextView) v.findViewById(R.id.your_visit_pharmacy_mailorder_address);
        pharmacyTypeText = (TextView) v.findViewById(R.id.your_visit_pharmacy_type);
        healthSummaryDivider = v.findViewById(R.id.your_visit_health_summary_divider);
        emailSummaryDivider = v.findViewById(R.id.your_visit_email_summary_divider);

        setupTopics();
        setupPharmacy();
        setupShareHealthSummary();
        setupEmailSummary();
        setupDisclaimer();
        setupFeedback();
        setupTriageQuestions();
        setupContinueButton();
        // Rebuilds the photo rows from photoUris, which may have been restored in onCreate, so the
        // rows line up with the list again.
        setupPhotoStuff(v);

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each request code maps to the activity that was started. Non-OK results are ignored,
        // which leaves the current state unchanged.
        switch (requestCode) {
            case SELECT_PHARMACY_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // The chooser returns the picked pharmacy under the same "pharmacy" key, and
                    // setupPharmacy redraws the section for it.
                    this.pharmacy = data.getParcelableExtra(PHARMACY);
                    setupPharmacy();
                }
                break;

            case ADD_PHOTO_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    final Uri photoUri = data.getData();
                    onPhotoAdded(photoUri);
                }
                break;
            case EDIT_PHOTO_REQUEST_CODE:
                // An OK result from the edit screen means the photo was removed. Its returned URI
                // picks which record and row to drop.
                if (resultCode == Activity.RESULT_OK) {
                    final Uri photoUri = data.getData();
                    onPhotoDeleted(photoUri);
                }
                break;
        }
    }



    /**
     * Bundle keys for the flow flags; newInstance writes them and onCreate reads them.
     */
    private static final String IVR_FLOW = "ivrFlow";
    private static final String MATCH_MAKER_FLOW = "matchMakerFlow";

    /**
     * Draws one checkable row per topic. The row state starts from Topic.isSelected and is then
     * kept in sync by getTopicOnClickListener.
     */
    private void setupTopics() {
        // Removing the old rows first lets this method run again without duplicating rows.
        topicsList.removeAllViews();

        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int position = 0;
        if (topics != null && !topics.isEmpty()) {
            for (final Topic topic : topics) {
                View topicView = vi.inflate(R.layout.topics_list_item, topicsList, false);
                TextView title = (TextView) topicView.findViewById(R.id.topic_name);
                title.setText(topic.getTitle());
                topicView.setOnClickListener(getTopicOnClickListener(topic));
                if (topic.isSelected()) {
                    ((Checkable) topicView).setChecked(true);
                }
                // position always equals the number of rows added so far, so each topic is
                // appended in list order.
                topicsList.addView(topicView, position);
                position++;
            }
            // The watcher and the clear button are wired only when there are topics. With no
            // topics, the free-text field is the only input, and its check mark and the label are
            // hidden.
            otherTopicText.addTextChangedListener(otherTopicTextWatcher);
            otherTopicCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    otherTopicText.setText(null);
                }
            });
        } else {
            topicsLabel.setVisibility(View.GONE);
            otherTopicCheck.setVisibility(View.GONE);
            otherTopicText.setHint(R.string.your_visit_no_topics);
        }
        // Runs after the watcher is attached when topics exist, so a prefilled other topic also
        // checks its row.
        otherTopicText.setText(otherTopic);

        // Hides the soft keyboard as soon as the free-text field loses focus.
        otherTopicText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
    }

    /**
     * Flips the row's checked state and the topic's selected flag together. Because both start
     * equal in setupTopics, they stay equal after any number of taps.
     */
    View.OnClickListener getTopicOnClickListener(final Topic topic) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Checkable) v).toggle();
                topic.setSelected(!topic.isSelected());
            }
        };
    }

    /**
     * Builds one question label and answer field per triage question. When there is no intake or
     * no questions, the whole list is hidden and triageAnswerEditTextList stays empty.
     */
    private void setupTriageQuestions() {
        triageQuestionList.removeAllViews();
        triageAnswerEditTextList.clear();

        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int position = 0;

        if (triageIntake != null && triageIntake.getQuestions() != null && !triageIntake.getQuestions().isEmpty()) {
            for (String intakeQuestion : triageIntake.getQuestions()) {
                View triageQuestionView = vi.inflate(R.layout.triage_question_list_item, triageQuestionList, false);

                TextView questionTextView = (TextView) triageQuestionView.findViewById(R.id.triage_question_text);
                EditText answerEditText = (EditText) triageQuestionView.findViewById(R.id.triage_question_answer_text);

                // Answer fields get ids 0, 1, 2… by question position. For example, questions
                // ["Q1", "Q2"] give fields with ids 0 and 1, and two answers in that order.
                answerEditText.setId(position);
                questionTextView.setText(intakeQuestion);

                triageAnswerEditTextList.add(answerEditText);

                triageQuestionList.addView(triageQuestionView, position);
                position++;

            }
        } else
            triageQuestionList.setVisibility(View.GONE);
    }

    /**
     * Three cases. If the provider cannot prescribe, the pharmacy section is hidden, and in the
     * match-maker flow the whole your-visit layout is hidden too. If no pharmacy is set, only the
     * chooser row is shown. Otherwise the pharmacy details are shown and tapping them reopens the
     * chooser. It is called again after a pharmacy is picked.
     */
    private void setupPharmacy() {
        if (!providerCanPrescribe) {
            pharmacyLayout.setVisibility(View.GONE);
            if (matchMakerFlow)
                yourVisitLayout.setVisibility(View.GONE);
        } else {
            if (pharmacy == null) {
                yourVisitLayout.setVisibility(View.VISIBLE);
                pharmacyLayout.setVisibility(View.VISIBLE);
                pharmacyView.setVisibility(View.VISIBLE);
                pharmacyView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showChoosePharmacy();
                    }
                });
                pharmacyInfoView.setVisibility(View.GONE);
                // Shown on every call that finds no pharmacy while the engagement reports an
                // end-dated one, including each time the view is recreated.
                if (hasEndDatedPharmacy) {
                    CustomAlertDialogFragment.showSimpleDialog(getActivity(), PHARMACY_END_DATED_DIALOG_TAG, R.string.your_visit_end_dated_pharmacy);
                }
            } else {
                yourVisitLayout.setVisibility(View.VISIBLE);
                pharmacyLayout.setVisibility(View.VISIBLE);
                pharmacyView.setVisibility(View.GONE);
                pharmacyInfoView.setVisibility(View.VISIBLE);

                pharmacyNameText.setText(pharmacy.getName());

                // Joins the two address lines with ", " when both are present, uses whichever one
                // exists otherwise, and uses an empty string when neither exists.
                String address;
                if (pharmacy.getAddress1() != null) {
                    if (pharmacy.getAddress2() != null) {
                        address = pharmacy.getAddress1() + ", " + pharmacy.getAddress2();
                    } else {
                        address = pharmacy.getAddress1();
                    }
                } else if (pharmacy.getAddress2() != null) {
                    address = pharmacy.getAddress2();
                } else {
                    address = "";
                }
                pharmacyAddress1Text.setText(address);
                pharmacyCityStateZipText.setText(pharmacy.getCity() + ", " + pharmacy.getState() + " " + pharmacy.getZipCode());

                pharmacyInfoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showChoosePharmacy();
                    }
                });

                // For mail-order pharmacies the member's shipping address is shown. Tapping it
                // opens the chooser with the current pharmacy passed in, unlike the plain chooser
                // used elsewhere.
                if (pharmacy.isMailOrder()) {
                    String moaddress = PharmacyUtils.getFormattedShippingAddress(getActivity(), MemberAppData.getInstance().getMemberInfo());
                    mailOrderAddress.setText(moaddress);
                    mailOrderSection.setVisibility(View.VISIBLE);
                    mailOrderDivider.setVisibility(View.VISIBLE);
                    mailOrderSection.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showChoosePharmacy(pharmacy);
                        }
                    });
                } else {
                    mailOrderSection.setVisibility(View.GONE);
                    mailOrderDivider.setVisibility(View.GONE);
                }

                pharmacyTypeText.setText(pharmacy.getSpecialitiesToDisplaystr().toUpperCase());

                // Phone and fax use the formatter for the supported locale. Each line is hidden
                // when its value is null or empty.
                final PhoneNumberFormatter phoneFormatter = PhoneNumberFormatter.getInstanceForLocale(
                        Utils.getSupportedLocale(getContext()));

                if (pharmacy.getPhone() == null || pharmacy.getPhone().equals("")) {
                    pharmacyPhoneText.setVisibility(View.GONE);
                } else {
                    String formattedPhone = phoneFormatter.displayStringForDigits(pharmacy.getPhone());
                    pharmacyPhoneText.setText(formattedPhone);
                    pharmacyPhoneText.setVisibility(View.VISIBLE);
                }

                if (pharmacy.getFax() == null || pharmacy.getFax().equals("")) {
                    pharmacyFaxText.setVisibility(View.GONE);
                } else {
                    String formattedFax = phoneFormatter.displayStringForDigits(pharmacy.getFax());
                    pharmacyFaxText.setText(formattedFax);
                    pharmacyFaxText.setVisibility(View.VISIBLE);
                }

                if (pharmacy.getEmail() == null || pharmacy.getEmail().equals("")) {
                    pharmacyEmailText.setVisibility(View.GONE);
                } else {
                    pharmacyEmailText.setText(pharmacy.getEmail());
                    pharmacyEmailText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * When shown, the label text depends on two flags, giving four cases: a dependent or the
     * member, and electronic prescriptions enabled or not. Enabled selects the medication-history
     * wording.
     */
    private void setupShareHealthSummary() {
        if (showShareHealthSummary) {
            shareHealthSummaryView.setVisibility(View.VISIBLE);

            String shareHealthSummaryString;
            boolean electronicRxEnabled = MemberAppData.getInstance().getInstallationConfiguration().isElectronicRxEnabled();

            if (this.dependent != null) {
                if (electronicRxEnabled) {
                    shareHealthSummaryString = getString(R.string.share_health_summary_medication_history_dependent_text);
                } else {
                    shareHealthSummaryString = getString(R.string.share_health_summary_dependent_text);
                }
            } else {
                if (electronicRxEnabled) {
                    shareHealthSummaryString = getString(R.string.share_health_summary_medication_history_text);
                } else {
                    shareHealthSummaryString = getString(R.string.share_health_summary_text);
                }
            }

            shareHealthSummaryText.setText(shareHealthSummaryString);

            // Tapping the image asks the host for the health summary through
            // HealthSummaryListener.
            shareHealthSummaryImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    healthSummaryListener.requestHealthSummary();
                }
            });

            // Only unchecking is reported, and the checkbox is passed along so the host can act on
            // it. Checking is read later in continueAfterValidate.
            shareHealthSummaryCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(!isChecked) {
                        healthSummaryListener.onHealthSummaryUnChecked(buttonView);
                    }
                }
            });

            healthSummaryDivider.setVisibility(View.VISIBLE);
        } else {
            shareHealthSummaryView.setVisibility(View.GONE);
            healthSummaryDivider.setVisibility(View.GONE);
        }
    }

    /**
     * The email summary option exists only in the IVR flow; continueAfterValidate likewise sends
     * null for it outside that flow.
     */
    private void setupEmailSummary() {
        if(ivrFlow) {
            emailSummaryView.setVisibility(View.VISIBLE);
            emailSummaryDivider.setVisibility(View.VISIBLE);
        } else {
            emailSummaryView.setVisibility(View.GONE);
            emailSummaryDivider.setVisibility(View.GONE);
        }
    }

    /**
     * In the match-maker flow the disclaimer is hidden, and validateAndContinue skips the
     * disclaimer check to match. Otherwise the label embeds the notice title and the image opens
     * the disclaimer dialog.
     */
    private void setupDisclaimer() {
        if (matchMakerFlow) {
            disclaimerSection.setVisibility(View.GONE);
            disclaimerDivider.setVisibility(View.GONE);
        } else {
            String title = getString(R.string.legal_entity_nopp_title);
            disclaimerSection.setVisibility(View.VISIBLE);
            disclaimerDivider.setVisibility(View.VISIBLE);
            disclaimerText.setText(getString(R.string.your_visit_privacy_policy, title));
            disclaimerImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDisclaimers();
                }
            });
        }
    }

    /**
     * When feedback is off, the whole feedback block is hidden and feedbackAnswer stays null,
     * which validation then ignores.
     */
    private void setupFeedback() {
        if (isFeedbackShown) {
            consumerFeedbackText.setText(this.feedbackQuestion);
            buildConsumerFeedbackDropDown(consumerFeedbackView);
        } else {
            consumerFeedbackLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The view must be a Spinner. Its list is the placeholder text followed by the responses, so
     * spinner position p maps to feedbackResponses[p - 1].
     */
    private void buildConsumerFeedbackDropDown(View view) {
        Spinner feedbackSpinner = (Spinner) view;
        List<String> listData = new ArrayList<>();
        listData.add(getResources().getString(R.string.wrapup_consumer_feedback_question_placeholderText));

        for (String s : feedbackResponses) {
            listData.add(s);
        }

        feedbackSpinner.setAdapter(new SpinnerAdapter(getActivity(), listData));

        feedbackSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {

                // Position 0 (the placeholder) or any position past the responses gives null. For
                // example, with responses ["Yes", "No"], position 2 gives "No" and position 0
                // gives null.
                if (pos < 1 || pos > feedbackResponses.length) {
                    feedbackAnswer = null;
                } else {
                    feedbackAnswer = feedbackResponses[pos - 1];
                }

                // Any selection hides the "answer required" error shown by validateAndContinue.
                consumerFeedbackErrorView.setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        view.setVisibility(View.VISIBLE);
    }

    private void setupContinueButton() {
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndContinue();
            }
        });
    }

    /**
     * The checks run in a fixed order and the first one that fails stops the flow: a missing
     * feedback answer, a mail-order pharmacy with no shipping address, an unchecked disclaimer
     * outside the match-maker flow, and then no pharmacy when the provider can prescribe.
     */
    private void validateAndContinue() {
        String moaddress = PharmacyUtils.getFormattedShippingAddress(
                getActivity(), MemberAppData.getInstance().getMemberInfo());

        if (isFeedbackShown && feedbackAnswer == null) {
            consumerFeedbackErrorView.setVisibility(View.VISIBLE);
        } else if ((moaddress == null || moaddress.isEmpty()) && pharmacy != null && pharmacy.isMailOrder()) {
            String message = getString(R.string.your_visit_shipping_address_unavailable);
            CustomAlertDialogFragment.showSimpleDialog(getActivity(), "privacyDialog", message);
        } else if (!matchMakerFlow && !disclaimerCheckBox.isChecked()) {
            String title = getString(R.string.legal_entity_nopp_title);
            String message = getString(R.string.your_visit_privacy_policy_unchecked, title);
            CustomAlertDialogFragment.showSimpleDialog(getActivity(), "privacyDialog", message);
        } else if (providerCanPrescribe && pharmacy == null) {
            // Any earlier prompt with the same tag is removed before the new one is shown, so only
            // one prompt is on screen.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag(SELECT_PHARMACY_DIALOG_TAG);
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
            params.buildTwoButtonDialog(getString(R.string.your_visit_choose_pharmacy_text),
                    R.string.misc_yes,
                    R.string.misc_no,
                    false);

            final CustomAlertDialogFragment dialogFragment = CustomAlertDialogFragment.newInstance(params);
            dialogFragment.setListener(new CustomAlertDialogFragment.CustomAlertDialogListener() {
                @Override
                public void onPositiveClick(int id) {
                    dialogFragment.dismiss();
                    showChoosePharmacy();
                }

                @Override
                public void onNegativeClick(int id) {
                    dialogFragment.dismiss();
                    continueAfterValidate();
                }
            });

            dialogFragment.show(ft, SELECT_PHARMACY_DIALOG_TAG);
        } else {
            continueAfterValidate();
        }
    }

    /**
     * Collects the answers and sends them to the host. A null Boolean means that section was not
     * shown: health summary when showShareHealthSummary is off, email summary outside the IVR
     * flow.
     */
    private void continueAfterValidate() {
        Boolean shareHealthSummary = null;
        if (showShareHealthSummary) {
            shareHealthSummary = shareHealthSummaryCheckBox.isChecked();
        }

        Boolean emailSummary = null;
        if (ivrFlow) {
            emailSummary = emailSummaryCheckBox.isChecked();
        }

        // otherTopic is overwritten here with the current text. It is null when the field is
        // disabled.
        if (otherTopicText.isEnabled()) {
            otherTopic = otherTopicText.getText().toString();
        } else {
            otherTopic = null;
        }

        // Stays null when there are no triage questions. Otherwise it holds one entry per field in
        // question order, and empty answers are sent as empty strings.
        ArrayList<String> triageAnswers = null;
        if (!triageAnswerEditTextList.isEmpty()) {
            triageAnswers = new ArrayList<>();
            for (EditText triageAnswer : triageAnswerEditTextList) {
                triageAnswers.add(triageAnswer.getText().toString());
            }
        }
        yourVisitListener.onYourVisitContinue(pharmacy, topics, otherTopic, triageAnswers, shareHealthSummary, emailSummary, feedbackAnswer);
    }

    /**
     * Both overloads start the chooser with the same request code; the result is handled in
     * onActivityResult.
     */
    private void showChoosePharmacy() {
        Intent nextIntent = ChoosePharmacyActivity.makeIntent(getActivity(), ignoreFormulary);
        startActivityForResult(nextIntent, SELECT_PHARMACY_REQUEST_CODE);
    }

    private void showChoosePharmacy(Pharmacy pharmacy) {
        Intent nextIntent = ChoosePharmacyActivity.makeIntent(getActivity(), ignoreFormulary, pharmacy);
        startActivityForResult(nextIntent, SELECT_PHARMACY_REQUEST_CODE);
    }

    /**
     * Shows the disclaimer dialog only if no dialog with this tag is already attached, so repeated
     * taps do not stack copies.
     */
    private void showDisclaimers() {
        FragmentManager fm = getFragmentManager();
        Fragment prev = fm.findFragmentByTag(SHOW_DISCLAIMERS_DIALOG_TAG);
        if (prev == null) {
            ShowDisclaimerDialogFragment.newInstance(disclaimer, legalEntity).show(fm, SHOW_DISCLAIMERS_DIALOG_TAG);
        }
    }

    /**
     * Wires the info icon to the photo disclaimer and the attach button to the permission check,
     * then redraws rows for any URIs already in photoUris. Rebuilt rows are added at full opacity.
     */
    private void setupPhotoStuff(View layout) {
        this.photoAttachmentContainer = (LinearLayout) layout.findViewById(R.id.photo_attachment_container);
        this.attachPhotoText = (TextView) layout.findViewById(R.id.attach_photo_text);

        this.attachPhotoButtonContainer = (LinearLayout) layout.findViewById(R.id.attach_photo_container);
        ImageView btnPhotoInfo = (ImageView) layout.findViewById(R.id.btn_attachment);
        btnPhotoInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddPhotoDisclaimer();
            }
        });
        this.attachmentUploadingContainer = (LinearLayout) layout.findViewById(R.id.attachment_uploading_container);

        this.attachPhotoButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermissions();
            }
        });

        for (Uri photoUri : photoUris) {
            addPhotoRow(photoUri);
        }
    }

    public void showAddPhotoDisclaimer() {
        CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.buildOneButtonDialog(R.string.add_photo_disclaimer_intake, R.string.misc_ok, true);
        CustomAlertDialogFragment.showDialog(getActivity(), "photo_disclaimer", params, null);
    }

    /**
     * Collects camera and external-storage permissions that are not yet granted. If any are
     * missing, it asks only for those; if all are held, it goes straight to capture.
     */
    public void checkPermissions() {
        List<String> permissionsDenied = new ArrayList<>(2);

        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsDenied.add(android.Manifest.permission.CAMERA);
        }

        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsDenied.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!permissionsDenied.isEmpty()) {
            requestPermissions(permissionsDenied);
        } else {
            addPhoto();
        }
    }

    /**
     * Converts the list to an array and calls the fragment's own array-based permission request
     * with REQUEST_PERMISSIONS.
     */
    private void requestPermissions(List<String> permissions) {
        if (permissions != null && !permissions.isEmpty()) {
            String[] requestedPermissions = new String[permissions.size()];
            requestPermissions(permissions.toArray(requestedPermissions), REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LogUtil.d(TAG, "onRequestPermissionsResult");
        String deniedPermission = null;

        // Capture starts only when every requested permission is granted. An empty result array
        // counts as a denial of the first permission. A denial shows nothing and leaves the screen
        // as it was.
        if (requestCode == REQUEST_PERMISSIONS) {
            if (grantResults != null && grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    // If a permission was denied, get the denied permission string from
                    // the permissions array, then break
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED && i < permissions.length) {
                        deniedPermission = permissions[i];
                        break;
                    }
                }
            } else if (permissions.length > 0) {
                deniedPermission = permissions[0];
            }

            if (null == deniedPermission) {
                LogUtil.d(TAG, "onRequestPermissionsResult - all granted");
                addPhoto();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * The captured photo's URI comes back in onActivityResult under ADD_PHOTO_REQUEST_CODE.
     */
    public void addPhoto() {
        Intent nextIntent = new Intent(getActivity(), TakePhotoActivity.class);
        startActivityForResult(nextIntent, ADD_PHOTO_REQUEST_CODE);
    }

    /**
     * The record is null for a photo whose upload has not succeeded, and the edit screen receives
     * that null as is.
     */
    public void editPhoto(Uri photoUri) {
        DocumentRecord photoRecord = uploadedPhotos.get(photoUri);
        Intent nextIntent = EditPhotoActivity.makeIntent(getActivity(), photoUri, photoRecord);
        startActivityForResult(nextIntent, EDIT_PHOTO_REQUEST_CODE);
    }

    /**
     * The duplicate check looks only at uploadedPhotos, so it catches a URI only after that URI
     * has uploaded successfully.
     */
    private void onPhotoAdded(final Uri photoUri) {

        if (uploadedPhotos.containsKey(photoUri)) {
            CustomAlertDialogFragment.showSimpleDialog(getActivity(),
                    DIALOG_PHOTO_ALREADY_ADDED, R.string.attachment_already_added);
        } else {

            // The URI is appended before the row is added, which keeps the list index and the row
            // index aligned. The row stays dimmed at 0.4 until the upload succeeds.
            photoUris.add(photoUri);

            attachmentUploadingContainer.setVisibility(View.VISIBLE);
            attachPhotoButtonContainer.setVisibility(View.GONE);

            View photoRow = addPhotoRow(photoUri);
            photoRow.setAlpha(0.4f);

            uploadPhoto(photoUri);
        }
    }

    /**
     * Starts the upload through a headless responder fragment. It passes the dependent's encrypted
     * id, or null when the visit is for the member. Navigation stays disabled until success or a
     * final failure.
     */
    private void uploadPhoto(final Uri photoUri) {
        UploadDocumentResponderFragment fragment =
                UploadDocumentResponderFragment.newInstance(photoUri, dependent == null ? null : dependent.getId().getEncryptedId());
        getFragmentManager().beginTransaction()
                .add(fragment, UploadDocumentResponderFragment.TAG)
                .commit();
        disableNavigationButtons();
    }

    /**
     * Records the upload and restores full opacity on the matching row. It finds the row through
     * the shared index of photoUris and the container's children.
     */
    public void onPhotoUploadSuccess(Uri photoUri, DocumentRecord documentRecord) {
        attachmentUploadingContainer.setVisibility(View.GONE);
        attachPhotoButtonContainer.setVisibility(View.VISIBLE);

        uploadedPhotos.put(photoUri, documentRecord);

        int index = photoUris.indexOf(photoUri);
        if (index >= 0) {
            View photoRow = photoAttachmentContainer.getChildAt(index);
            photoRow.setAlpha(1);
        }
        enableNavigationButtons();
    }

    /**
     * Maps the failure reason to a message. Only NETWORK and UNKNOWN allow a retry. Every other
     * reason shows a single OK button, and OK drops the photo.
     */
    public void onPhotoUploadFailure(final Uri photoUri, UploadDocumentResponderFragment.UploadDocumentFailureReason failureReason) {
        @StringRes int errorMessageResource = R.string.attachment_upload_failed_message_generic;
        boolean allowRetry = false;
        switch (failureReason) {
            case FILE_TYPE_INVALID:
                errorMessageResource = R.string.attachment_upload_failed_message_file_invalid;
                break;
            case CONFLICT:
                errorMessageResource = R.string.attachment_upload_failed_message_generic;
                break;
            case FILE_VIRUS_SCAN_FAILED:
                errorMessageResource = R.string.attachment_upload_failed_message_virus;
                break;
            case DEPENDENT_NOT_FOUND:
                errorMessageResource = R.string.attachment_upload_failed_message_generic;
                break;
            case NETWORK:
                errorMessageResource = R.string.attachment_upload_failed_message_connectivity;
                allowRetry = true;
                break;
            case UNKNOWN:
                errorMessageResource = R.string.attachment_upload_failed_message_generic;
                allowRetry = true;
                break;
        }

        String errorMessage = getString(errorMessageResource);
        CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.setTitleResId(R.string.attachment_upload_failed_title);

        if (allowRetry) {
            params.buildTwoButtonDialog(errorMessage, R.string.attachment_upload_failed_retry, R.string.misc_cancel, false);
            CustomAlertDialogFragment.showDialog(getActivity(), DIALOG_UPLOAD_FAILED, params, new CustomAlertDialogFragment.CustomAlertDialogListener() {
                @Override
                public void onPositiveClick(int id) {
                    uploadPhoto(photoUri);
                }

                @Override
                public void onNegativeClick(int id) {
                    handleUploadFailure(photoUri);
                }
            });
        } else {
            params.buildOneButtonDialog(errorMessage, R.string.misc_ok, false);
            CustomAlertDialogFragment.showDialog(getActivity(), DIALOG_UPLOAD_FAILED, params, new CustomAlertDialogFragment.CustomAlertDialogListener() {
                @Override
                public void onPositiveClick(int id) {
                    handleUploadFailure(photoUri);
                }

                @Override
                public void onNegativeClick(int id) {
                    // nop
                }
            });
        }
    }

    /**
     * Drops the failed photo's row and list entry, then restores the attach button and navigation.
     */
    private void handleUploadFailure(Uri photoUri) {
        removePhotoRow(photoUri);
        attachmentUploadingContainer.setVisibility(View.GONE);
        attachPhotoButtonContainer.setVisibility(View.VISIBLE);
        enableNavigationButtons();
    }

    /**
     * Appends a row to the end of the container, so rows follow the order of photoUris. It loads a
     * thumbnail with Picasso, shows the file name from the content resolver, and opens the edit
     * screen on tap.
     */
    private View addPhotoRow(final Uri photoUri) {
        LogUtil.i(TAG, "photo uri" + photoUri.toString());
        Activity activity = getActivity();
        LayoutInflater inflater = LayoutInflater.from(activity);

        View view = inflater.inflate(R.layout.photo_attachment_row, photoAttachmentContainer, false);
        photoAttachmentContainer.addView(view);

        ImageView attachmentImage = (ImageView) view.findViewById(R.id.photo_attachment_image);
        Picasso.with(activity).load(photoUri).fit().centerCrop().into(attachmentImage);

        TextView attachmentText = (TextView) view.findViewById(R.id.photo_attachment_name);
        attachmentText.setText(Utils.getNameFromUri(photoUri, activity.getContentResolver()));

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editPhoto(photoUri);
            }
        });

        // Once any row exists, the attach label switches to its "add another" text.
        attachPhotoText.setText(R.string.add_another_image);

        return view;
    }

    /**
     * Forgets the upload record first, then removes the row and the list entry.
     */
    private void onPhotoDeleted(Uri photoUri) {
        uploadedPhotos.remove(photoUri);
        removePhotoRow(photoUri);
    }

    /**
     * Removes the row and the list entry at the same index so they stay aligned. For example, with
     * [a, b, c], removing b clears child 1 and leaves [a, c]. The label reverts to "add image"
     * only when the list becomes empty.
     */
    private void removePhotoRow(Uri photoUri) {
        int index = photoUris.indexOf(photoUri);
        if (index >= 0) {
            photoAttachmentContainer.removeViewAt(index);
            photoUris.remove(index);
            attachPhotoText.setText(photoUris.isEmpty() ? R.string.add_image : R.string.add_another_image);
        }
    }

    /**
     * Used while an upload is running, so the user cannot continue or leave for the pharmacy
     * chooser mid-upload.
     */
    private void disableNavigationButtons() {
        continueButton.setEnabled(false);
        pharmacyView.setEnabled(false);
        pharmacyInfoView.setEnabled(false);
        mailOrderSection.setEnabled(false);
    }

    private void enableNavigationButtons() {
        continueButton.setEnabled(true);
        pharmacyView.setEnabled(true);
        pharmacyInfoView.setEnabled(true);
        mailOrderSection.setEnabled(true);
    }

    /**
     * Receives the collected answers. Boolean arguments are null for sections that were not shown,
     * and pharmacy is null when the user skipped choosing one.
     */
    public interface YourVisitListener {
        void onYourVisitContinue(Pharmacy pharmacy, List<Topic> topics, String otherTopic, ArrayList<String> triageAnswers, Boolean shareHealthSummary, Boolean emailSummary, String feedbackAnswer);
    }

    /**
     * Spinner adapter whose position 0 is a placeholder that cannot be picked. In the dropdown it
     * is drawn as an empty row, and every other position shows its multi-line response text.
     */
    public class SpinnerAdapter extends ArrayAdapter<String> {

        private final List<String> spinnerData;

        public SpinnerAdapter(Context ctx, List<String> spinnerData) {
            super(ctx, R.layout.multiline_consumer_feedback_spinner, spinnerData);
            this.spinnerData = spinnerData;
        }

        @Override
        public boolean isEnabled(int position) {
            // Disabling position 0 keeps the placeholder from being chosen from the list, so a
            // real choice always maps to a response.
            return (position >= 1); //First item is disabled
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            LayoutInflater vi =
                    (LayoutInflater) getContext().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            View view = null;
            if (position == 0) {
                view = vi.inflate(R.layout.empty_spinner_dropdown_row, parent,
                        false);
            } else {
                view = vi.inflate(R.layout.multiline_consumer_feedback_dropdown_item,
                        parent, false);
                TextView spinnerLine = (TextView) view
                        .findViewById(android.R.id.text1);
                spinnerLine.setText(spinnerData.get(position));
            }

            return view;
        }
    }
}
