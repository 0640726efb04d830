/*
 * Drives the matchmaker screen through its stages: contacting a provider, a provider who has
 * accepted, and choosing whether to contact an offered provider. The host activity pushes each
 * stage in through the public show methods and receives the member's actions through the listener
 * interface. Each show method records the stage, provider, provider info and previous provider
 * through updateCurrent, together with the waiting and detailed flags. That snapshot is written to
 * the saved state and replayed in onCreateView to rebuild the same screen after re-creation.
 * Continuing from the accepted stage depends on the privacy disclaimer checkbox.
 */
package com.taldavo.android.member.activity.engagement;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.engagement.Disclaimer;
import com.taldavo.android.member.entities.provider.info.Language;
import com.taldavo.android.member.entities.provider.info.LegalEntity;
import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.Utils;
import com.taldavo.android.member.widget.ProviderLoadingSpinner;

import java.util.Calendar;
import java.util.Date;

/**
 * Shows the UI for locating a provider and waiting for them in the matchmaker process, as well as prompting for feedback on those providers.
 */
public class MatchmakerSearchFragment extends TrackingFragment {

    /**
     * Argument key for the contact policy string stored by newInstance.
     */
    private static final String CONTACT_POLICY = "contactPolicy";

    /**
     * Fragment-manager tag used to find an already open disclaimer dialog.
     */
    private static final String SHOW_DISCLAIMERS_DIALOG_TAG = "showDisclaimersDialog";
    private static final String ONDEMAND_SPECIALTY = "onDemandSpecialty";
    /**
     * Saved-state keys for the snapshot that onSaveInstanceState writes and onCreateView reads
     * back.
     */
    private static final String CURRENT_STATE = "currentState";
    private static final String CURRENTLY_WAITING = "currentlyWaiting";
    private static final String CURRENTLY_DETAILED = "currentlyDetailed";
    private static final String CURRENT_PROVIDER = "currentProvider";
    private static final String CURRENT_PROVIDER_INFO = "currentProviderInfo";
    private static final String CURRENT_LAST_PROVIDER = "currentLastProvider";

    /**
     * Stage last shown. COOL_DOWN is accepted on restore but redraws nothing.
     */
    private static enum MatchmakerSearchState {
        CONTACTING, ACCEPTED, CHOICE, COOL_DOWN
    }

    /**
     * Callbacks that getListener reaches by casting the host activity, so the activity must
     * implement this interface.
     */
    public static interface OnMatchmakerSearchListener {
        void onMatchmakerCancelClick();
        void onMatchMakerSearchStart(String contactPolicy);
        void onPermissionFeedbackClick(boolean acceptingVisit, Provider provider);
        void onMatchmakerSearchContinueClick();
    }

    /**
     * Root of the inflated layout. The helpers that look views up on demand search from here, so
     * they must run after onCreateView.
     */
    private View mmSearchView;

    /**
     * Snapshot of the last drawn stage. It is null until a show method runs, and then onCreateView
     * skips restoring entirely.
     */
    private MatchmakerSearchState currentState = null;
    private Provider currentProvider = null;
    private ProviderInfo currentProviderInfo = null;
    private Provider currentLastProvider = null;

    private View readyHeader;
    private TextView ready;
    private View profile;
    private View detailInfo;
    private LinearLayout imageWrapper;
    private ImageView image;
    private TextView providerName;
    private TextView specialty;
    private RatingBar rating;

    /**
     * Both flags are saved and restored. The detailed flag makes a later accepted screen open the
     * details section directly.
     */
    private boolean currentlyWaiting = false;
    private boolean currentlyDetailed = false;
    private View continueButton;
    
    private View disclaimerSection;    
    private TextView disclaimerText;
    private ImageView disclaimerImage;
    private CheckBox disclaimerCheckBox;

    /**
     * Packs the specialty and contact policy into the fragment arguments so that they survive
     * re-creation.
     */
    public static MatchmakerSearchFragment newInstance(final String contactPolicy, final OnDemandSpecialty specialty) {
        MatchmakerSearchFragment fragment = new MatchmakerSearchFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable(ONDEMAND_SPECIALTY, specialty);
        bundle.putString(CONTACT_POLICY, contactPolicy);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Throws ClassCastException if the host activity does not implement
     * OnMatchmakerSearchListener.
     */
    private OnMatchmakerSearchListener getListener() {
        return (OnMatchmakerSearchListener) getActivity();
    }

    /** {@inheritDoc} */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflates the layout, caches the views that the show methods reuse, then either replays
        // the saved stage or starts a new search. A saved bundle whose stage is null restores
        // nothing and does not start the search again.
        mmSearchView = inflater.inflate(R.layout.matchmaker_search_fragment, container, false);

        View cancelLink = mmSearchView.findViewById(R.id.matchmaker_mode_cancel);
        cancelLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getListener().onMatchmakerCancelClick();
            }
        });

        OnDemandSpecialty onDemandSpecialty = getArguments().getParcelable(ONDEMAND_SPECIALTY);
        TextView specialtyView = (TextView) mmSearchView.findViewById(R.id.matchmaker_mode_specialty);
        getActivity().setTitle(R.string.matchmaker_request_gone_title);
        readyHeader = mmSearchView.findViewById(R.id.matchmaker_search_ready_header);
        ready = (TextView) mmSearchView.findViewById(R.id.matchmaker_search_ready);

        profile = mmSearchView.findViewById(R.id.mm_provider_details_view_profile);

        detailInfo = mmSearchView.findViewById(R.id.mm_provider_details_info_section);
        imageWrapper = (LinearLayout) mmSearchView.findViewById(R.id.mm_provider_details_image_wrapper);
        image = (ImageView) mmSearchView.findViewById(R.id.mm_provider_details_image);
        providerName = (TextView) mmSearchView.findViewById(R.id.mm_provider_details_first_name_last_name);
        specialty = (TextView) mmSearchView.findViewById(R.id.mm_provider_details_specialty);
        rating = (RatingBar) mmSearchView.findViewById(R.id.mm_provider_details_ratingBar);
        continueButton = mmSearchView.findViewById(R.id.matchmaker_search_continue_btn);
        disclaimerSection = mmSearchView.findViewById(R.id.matchmaker_disclaimer_section);
        disclaimerText = (TextView)mmSearchView.findViewById(R.id.matchmaker_disclaimer_checkbox_text);
        disclaimerImage = (ImageView)mmSearchView.findViewById(R.id.matchmaker_disclaimer_image);
        disclaimerCheckBox = (CheckBox)mmSearchView.findViewById(R.id.matchmaker_disclaimer_checkbox);
        if (savedInstanceState != null) {
            MatchmakerSearchState state = (MatchmakerSearchState) savedInstanceState.getSerializable(CURRENT_STATE);
            if (state != null) {
                currentlyDetailed = savedInstanceState.getBoolean(CURRENTLY_DETAILED);
                currentlyWaiting = savedInstanceState.getBoolean(CURRENTLY_WAITING);
                // The waiting flag is restored before the stage is redrawn. The accepted and
                // contacting stages overwrite it, while the choice stage keeps it when the offered
                // provider matches the previous one.
                if (currentlyWaiting) {
                    yesImWaiting();
                } else {
                    noImNotWaiting();
                }
                Provider prov = savedInstanceState.getParcelable(CURRENT_PROVIDER);
                ProviderInfo provInfo = savedInstanceState.getParcelable(CURRENT_PROVIDER_INFO);
                Provider lastProv = savedInstanceState.getParcelable(CURRENT_LAST_PROVIDER);

                // Each case calls the same public method the activity would call, so the replay
                // also re-records the snapshot through updateCurrent.
                switch (state) {
                    case ACCEPTED:
                        showProviderAccepted(prov, provInfo);
                        break;
                    case CHOICE:
                        showProviderChoice(prov, provInfo, lastProv);
                        break;
                    case CONTACTING:
                        showContactingProvider(prov, provInfo);
                        break;
                    case COOL_DOWN:
                        break;
                    default:
                        break;
                }
                // The detailed flag is read before the switch redraws the screen, so the redraw
                // above sees the restored flag.
            }
        } else {
            // Only a fresh creation asks the activity to start searching, and it passes the fixed
            // policy "AUTOMATIC".
            getListener().onMatchMakerSearchStart("AUTOMATIC");
            yesImWaiting();
        }
        return mmSearchView;
    }

    /**
     * Stores the snapshot kept by updateCurrent plus both flags. Before the first show call, the
     * stage is saved as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(CURRENT_STATE, currentState);
        outState.putParcelable(CURRENT_PROVIDER, currentProvider);
        outState.putParcelable(CURRENT_PROVIDER_INFO, currentProviderInfo);
        outState.putParcelable(CURRENT_LAST_PROVIDER, currentLastProvider);
        outState.putBoolean(CURRENTLY_WAITING, currentlyWaiting);
        outState.putBoolean(CURRENTLY_DETAILED, currentlyDetailed);
    }

    /**
     * Single place where the stage snapshot changes. Saving state and validateAndContinue read
     * what it stores.
     */
    private void updateCurrent(MatchmakerSearchState currentState, Provider currentProvider, ProviderInfo currentProviderInfo,
                               Provider currentLastProvider) {
        this.currentState = currentState;
        this.currentProvider = currentProvider;
        this.currentProviderInfo = currentProviderInfo;
        this.currentLastProvider = currentLastProvider;
    }

    /**
     * Shows the contacting provider screen.
     */
    public void showContactingProvider(Provider provider, ProviderInfo providerInfo) {
        // The contacting stage marks the member as waiting and drops any previous provider from
        // the snapshot. It changes no section visibility itself.
        yesImWaiting();
        updateCurrent(MatchmakerSearchState.CONTACTING, provider, providerInfo, null);
        showProviderInfo(provider, providerInfo);
    }

    /**
     * Hides the contacting provider section.
     */
    private void hideContactingProvider() {
        // Views are looked up on each call instead of being cached in fields, so this needs
        // mmSearchView to be inflated.
        TextView contactingText = (TextView) mmSearchView.findViewById(R.id.matchmaker_contacting_text);
        TextView specialty = (TextView) mmSearchView.findViewById(R.id.matchmaker_mode_specialty);
        TextView cancelText = (TextView) mmSearchView.findViewById(R.id.matchmaker_mode_cancel);
        ProviderLoadingSpinner spinnerImage = (ProviderLoadingSpinner) mmSearchView.findViewById(R.id.matchmaker_spinner);

        contactingText.setVisibility(View.GONE);
        specialty.setVisibility(View.GONE);
        cancelText.setVisibility(View.GONE);
        spinnerImage.setVisibility(View.GONE);
    }

    /**
     * Needs a non-null provider and providerInfo, because both are dereferenced when building the
     * name and the disclaimer.
     */
    public void showProviderAccepted(Provider provider, ProviderInfo providerInfo) {
        hideContactingProvider();
        // The name is the first and last name joined by a single space, and it fills the ready
        // header text.
        String providerFullName = provider.getFirstName() + " " + provider.getLastName();
        ready.setText(getString(R.string.matchmaker_search_ready, providerFullName));
        readyHeader.setVisibility(View.VISIBLE);
        continueButton.setVisibility(View.VISIBLE);
        // A new listener is attached on each call. Continuing is gated by the disclaimer checkbox
        // in validateAndContinue.
        continueButton.setOnClickListener(new ContinueOnClickListener());

        setupDisclaimer(providerInfo);
        // After a restore with the detailed flag set, the details open directly and no collapsed
        // profile is shown.
        if (!currentlyDetailed) {
            profile.setVisibility(View.VISIBLE);
            profile.setOnClickListener(new DetailsOnClickListener(providerInfo));
            detailInfo.setVisibility(View.GONE);
        } else {
            showDetailsInfo(providerInfo);
        }

        // Accepting clears waiting and stores the ACCEPTED snapshot with no previous provider.
        noImNotWaiting();
        updateCurrent(MatchmakerSearchState.ACCEPTED, provider, providerInfo, null);
        showProviderInfo(provider, providerInfo);
    }

    /**
     * Shows the disclaimer row, sets its text from the notice title resource, and wires the info
     * image to open the disclaimer dialog.
     */
    private void setupDisclaimer(ProviderInfo providerInfo) {
        disclaimerSection.setVisibility(View.VISIBLE);
        // The legal entity and disclaimer are captured now. The image click shows these values
        // until setupDisclaimer runs again.
        final LegalEntity legalEntity = providerInfo.getLegalEntity();
        final Disclaimer disclaimer = providerInfo.getPrivacyDisclaimer();        
        final String title = getString(R.string.legal_entity_nopp_title);        
        disclaimerSection.setVisibility(View.VISIBLE);
        disclaimerText.setText(getString(R.string.your_visit_privacy_policy, title));
        disclaimerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDisclaimers(disclaimer, legalEntity);
            }
        });
    }

    /**
     * The tag lookup keeps repeated taps from stacking a second disclaimer dialog while one is
     * already attached.
     */
    private void showDisclaimers(Disclaimer disclaimer, LegalEntity legalEntity) {
        FragmentManager fm = getFragmentManager();
        Fragment prev = fm.findFragmentByTag(SHOW_DISCLAIMERS_DIALOG_TAG);
        if (prev == null) {
            ShowDisclaimerDialogFragment.newInstance(disclaimer, legalEntity)
                                        .show(fm, SHOW_DISCLAIMERS_DIALOG_TAG);
        }
    }

    /**
     * Shows the provider choice screen.
     */
    public void showProviderChoice(Provider provider, ProviderInfo providerInfo, Provider lastProvider) {
        // Builds the choice header and collapses the profile to its summary with details hidden.
        // The disclaimer row is hidden here because it belongs to the accepted stage.
        String providerFullName = provider.getFirstName() + " " + provider.getLastName();
        StringBuilder chooseHeaderText = new StringBuilder();
        profile.setVisibility(View.VISIBLE);
        profile.setOnClickListener(new DetailsOnClickListener(providerInfo));
        detailInfo.setVisibility(View.GONE);
        disclaimerSection.setVisibility(View.GONE);
        
        // With no previous provider, only the choose sentence is shown.
        if (lastProvider == null) {
            noImNotWaiting();
        } else if (isSameProvider(provider, lastProvider)) {
            if (currentlyWaiting) {
                hurryUpAndWait();
            }
        } else {
            // A different provider clears waiting and puts the unavailable sentence plus a space
            // before the choose sentence. For example, "X is unavailable." followed by "Choose Y"
            // depending on the string resources.
            noImNotWaiting();
            String lastProviderFullName = lastProvider.getFirstName() + " " + lastProvider.getLastName();
            chooseHeaderText.append(getString(R.string.matchmaker_search_header_choose_prev_unavail, lastProviderFullName));
            chooseHeaderText.append(" ");
        }
        chooseHeaderText.append(getString(R.string.matchmaker_search_header_choose, providerFullName));
        ready.setText(chooseHeaderText.toString());
        readyHeader.setVisibility(View.VISIBLE);

        // The previous provider is kept in the snapshot so a restore can rebuild the same header.
        updateCurrent(MatchmakerSearchState.CHOICE, provider, providerInfo, lastProvider);
        showProviderInfo(provider, providerInfo);
    }

    /**
     * Fills the shared provider card used by all three stages: photo, name, specialty title and
     * rating.
     */
    private void showProviderInfo(Provider provider, ProviderInfo providerInfo) {
        String providerFullName = provider.getFirstName() + " " + provider.getLastName();
        // The large image is a Base64 string decoded into a bitmap. Without one, the ImageView
        // keeps whatever bitmap it already held but is still made visible.
        if (providerInfo.getLargeImage() != null) {
            //Get Image from the Base64 String
            byte[] decodedString = Base64.decode(providerInfo.getLargeImage(), Base64.DEFAULT);
            Bitmap providerImageBitMap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            //Show image
            image.setImageBitmap(providerImageBitMap);
        }
        imageWrapper.setVisibility(View.VISIBLE);
        image.setVisibility(View.VISIBLE);
        providerName.setText(providerFullName);
        // Selecting the TextView lets a marquee ellipsize setting scroll long names, if the layout
        // uses one.
        providerName.setSelected(true);
        specialty.setText(provider.getSpecialty().getTitle());
        specialty.setVisibility(View.VISIBLE);
        // The bar always has five stars, and the provider's rating value is set directly on it.
        rating.setNumStars(5);
        rating.setRating(providerInfo.getRating());
        rating.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true when either provider is null. Otherwise it compares the persistent ids with
     * equals, so getId() must return non-null.
     */
    private boolean isSameProvider(Provider p1, Provider p2) {
        if (p1 == null || p2 == null) {
            return true;
        } else {
            return p1.getId().getPersistentId().equals(p2.getId().getPersistentId());
        }
    }

    /**
     * Reached from the Continue button. With the checkbox unchecked, it shows a simple dialog
     * tagged "privacyDialog" and stops.
     */
    private void validateAndContinue() {
        if (!disclaimerCheckBox.isChecked()) {
            LegalEntity currentLegalEntity = currentProviderInfo.getLegalEntity();
            Disclaimer currentDisclaimer = currentProviderInfo.getPrivacyDisclaimer();
            String title = getString(R.string.legal_entity_nopp_title);
            String message = getString(R.string.your_visit_privacy_policy_unchecked, title);
            CustomAlertDialogFragment.showSimpleDialog(getActivity(), "privacyDialog", message);
        } else {
            // Only a checked disclaimer lets the activity proceed.
            getListener().onMatchmakerSearchContinueClick();
        }
    }

    /**
     * Kept as a named class so that showProviderAccepted can attach a new instance on each call.
     */
    private class ContinueOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            validateAndContinue();
        }

    }

    /**
     * Sets the detailed flag so that a saved and restored screen reopens expanded.
     */
    private void showDetailsInfo(ProviderInfo providerInfo) {
        currentlyDetailed = true;
        detailInfo.setVisibility(View.VISIBLE);
        // Removing the profile click stops a second tap from rebuilding the details.
        profile.setOnClickListener(null);
        showLanguagesSpoken(providerInfo);
        showEducationAndExperience(providerInfo);
    }

    /**
     * Reached from the choice stage and from permission feedback clicks. It sets the same flag as
     * yesImWaiting.
     */
    private void hurryUpAndWait() {
        yesImWaiting();
    }

    /**
     * The waiting helpers change only the flag that is saved and restored, and no view.
     */
    private void yesImWaiting() {
        currentlyWaiting = true;
    }

    private void noImNotWaiting() {
        currentlyWaiting = false;
    }

    /**
     * Holds the provider info given when the profile click was wired, so tapping expands details
     * for that provider.
     */
    private class DetailsOnClickListener implements View.OnClickListener {
        private ProviderInfo providerInfo = null;

        public DetailsOnClickListener(ProviderInfo providerInfo) {
            this.providerInfo = providerInfo;
        }

        @Override
        public void onClick(View v) {
            profile.setVisibility(View.GONE);
            showDetailsInfo(providerInfo);
        }
    }

    /**
     * Feedback click that reports a declined provider: isApproved returns false.
     */
    private class SkipProviderOnClickListener extends PermissionFeedbackOnClickListener {
        public SkipProviderOnClickListener(Provider provider) {
            super(provider);
        }

        protected int getId() {
            return 1;
        }

        protected boolean isApproved() {
            return false;
        }
    }

    /**
     * Feedback click that reports an approved provider: isApproved returns true.
     */
    private class ContactProviderOnClickListener extends PermissionFeedbackOnClickListener {
        public ContactProviderOnClickListener(Provider provider) {
            super(provider);
        }

        protected int getId() {
            return 1;
        }

        protected boolean isApproved() {
            return true;
        }
    }

    /**
     * On click, marks the member as waiting before reporting the subclass's approval flag and the
     * stored provider to the activity.
     */
    private abstract class PermissionFeedbackOnClickListener implements View.OnClickListener {
        private Provider provider = null;

        public PermissionFeedbackOnClickListener(Provider provider) {
            this.provider = provider;
        }

        @Override
        public void onClick(View v) {
            hurryUpAndWait();
            getListener().onPermissionFeedbackClick(isApproved(), provider);
        }

        protected abstract int getId();
        protected abstract boolean isApproved();
    }

    /**
     * Lists the languages' display names joined by the delimiter from the resources, or hides the
     * whole row when the list is null or empty.
     */
    private void showLanguagesSpoken(ProviderInfo providerInfo) {
        TextView languagesTextView = (TextView) mmSearchView.findViewById(R.id.mm_provider_details_languages);
        if ((providerInfo.getLanguages() != null) && providerInfo.getLanguages().length > 0) {
            StringBuilder stringBuilder = new StringBuilder();
            String delimiter = getString(R.string.format_list_delimiter);
            Language[] languages = providerInfo.getLanguages();

            // The first name is added alone so the delimiter only goes between names. If the
            // delimiter resource is a comma, three languages give "A, B, C".
            stringBuilder.append(languages[0].getDisplayName());

            for (int i = 1; i < languages.length; i++) {
                stringBuilder.append(delimiter);
                stringBuilder.append(" ");// add a space after the delimiter
                stringBuilder.append(languages[i].getDisplayName());
            }

            languagesTextView.setText(stringBuilder.toString());
        } else { // Hide the label and the divider as well as the field value if it's not present
            // The label and divider are hidden with the value so that no empty row remains.
            languagesTextView.setVisibility(View.GONE);
            View languagesLabelView = mmSearchView.findViewById(R.id.mm_provider_details_languages_label);
            languagesLabelView.setVisibility(View.GONE);
            View languagesDividerView = mmSearchView.findViewById(R.id.mm_provider_details_languages_divider);
            languagesDividerView.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the education, years of experience and board certificate rows. Each row is hidden,
     * with its label and divider, when its data is absent.
     */
    private void showEducationAndExperience(ProviderInfo providerInfo) {
        // EDUCATION AND EXPERIENCE
        TextView educationTextView = (TextView) mmSearchView.findViewById(R.id.mm_provider_details_education);
        TextView yearsExperienceTextView = (TextView) mmSearchView.findViewById(R.id.mm_provider_details_yearsExperience);

        View certificationsSection = mmSearchView.findViewById(R.id.mm_provider_details_certifications_section);
        TextView certificationsTextView = (TextView) mmSearchView.findViewById(R.id.mm_provider_details_certification);

        // No education object at all hides both the education and the experience rows.
        if (providerInfo.getEducation() != null) {
            // The graduation year is read as epoch milliseconds and turned into a Date. Experience
            // is shown only when it is present.
            if (providerInfo.getEducation().getGradYear() != null) {
                Date graduationDate = new Date(providerInfo.getEducation().getGradYear().longValue());

                // A non-empty school name is formatted together with the graduation date.
                // Otherwise the education row is hidden, while experience may still show.
                if (providerInfo.getEducation().getSchoolName() != null && providerInfo.getEducation().getSchoolName().length() > 0) {
                    String educationFormat = getString(R.string.providerDetails_details_value_education);
                    educationTextView.setText(Utils.formatMessage(getContext(), educationFormat, providerInfo.getEducation().getSchoolName(),
                            graduationDate));
                } else { // Hide the label and the divider as well if education isn't present
                    educationTextView.setVisibility(View.GONE);
                    View educationLabelView = mmSearchView.findViewById(R.id.mm_provider_details_education_label);
                    educationLabelView.setVisibility(View.GONE);
                    View educationDividerView = mmSearchView.findViewById(R.id.mm_provider_details_education_divider);
                    educationDividerView.setVisibility(View.GONE);
                }
                String yearsExperienceFormat = getString(R.string.providerDetails_details_value_yearsExperience);

                // The year is read in the device's default calendar and time zone.
                Calendar graduationCal = Calendar.getInstance();
                graduationCal.setTime(graduationDate);
                int graduationYear = graduationCal.get(Calendar.YEAR);

                int currentYear = Calendar.getInstance().get(Calendar.YEAR);

                // Counts calendar years, not elapsed time. Graduating in year Y and viewing in
                // year Y+12 shows 12, even if the two dates are only days apart across a year
                // boundary.
                int yearsExperience = currentYear - graduationYear;
                yearsExperienceTextView.setText(Utils.formatMessage(getContext(), yearsExperienceFormat, yearsExperience));
            } else {
                // Without a graduation year, the school name is shown alone and the experience row
                // is hidden.
                if (providerInfo.getEducation().getSchoolName() != null && providerInfo.getEducation().getSchoolName().length() > 0) {
                    educationTextView.setText(providerInfo.getEducation().getSchoolName());
                } else { // Hide the label and the divider as well if education isn't present
                    educationTextView.setVisibility(View.GONE);
                    View educationLabelView = mmSearchView.findViewById(R.id.mm_provider_details_education_label);
                    educationLabelView.setVisibility(View.GONE);
                    View educationDividerView = mmSearchView.findViewById(R.id.mm_provider_details_education_divider);
                    educationDividerView.setVisibility(View.GONE);
                }

                // Hide the label as well if it isn't present
                yearsExperienceTextView.setVisibility(View.GONE);
                View yearsExperienceLabelView = mmSearchView.findViewById(R.id.mm_provider_details_yearsExperience_label);
                yearsExperienceLabelView.setVisibility(View.GONE);
            }
        } else {

            // Hide the label and the divider as well if education isn't present
            educationTextView.setVisibility(View.GONE);
            View educationLabelView = mmSearchView.findViewById(R.id.mm_provider_details_education_label);
            educationLabelView.setVisibility(View.GONE);
            View educationDividerView = mmSearchView.findViewById(R.id.mm_provider_details_education_divider);
            educationDividerView.setVisibility(View.GONE);

            // Hide the label as well if it isn't present
            yearsExperienceTextView.setVisibility(View.GONE);
            View yearsExperienceLabelView = mmSearchView.findViewById(R.id.mm_provider_details_yearsExperience_label);
            yearsExperienceLabelView.setVisibility(View.GONE);
        }

        // Certificates are joined with ", " using each element's toString. A null or empty array
        // hides the whole section.
        if ((providerInfo.getBoardCertificates() != null) && providerInfo.getBoardCertificates().length > 0) {
            certificationsSection.setVisibility(View.VISIBLE);
            certificationsTextView.setText(TextUtils.join(", ", providerInfo.getBoardCertificates()));
        } else {
            certificationsSection.setVisibility(View.GONE);
        }
    }
}
