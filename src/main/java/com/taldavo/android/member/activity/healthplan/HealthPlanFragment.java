package com.taldavo.android.member.activity.healthplan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.Subscription;
import com.taldavo.android.member.entities.enrollment.HealthPlan;
import com.taldavo.android.member.entities.enrollment.Relationship;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.fragment.DatePickerDialogFragment;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * A fragment to capture health plan data.
 */
public class HealthPlanFragment extends Fragment {

    /**
     * Bundle keys shared by the newInstance arguments and the saved instance state, so both paths
     * read and write the same entries.
     */
    private static final String SUBSCRIPTION = "subscription";
    private static final String IS_DEPENDENT = "isDependent";
    private static final String TEMP_DOB = "tempDob";
    private static final String LOG_TAG = HealthPlanFragment.class.getName();

    /**
     * Source of the health plan and relationship lists; it is read in onCreate before
     * buildListData, which depends on it.
     */
    private InstallationConfiguration installationConfig;

    /**
     * The subscription being edited; listeners update it as the user works, and getSubscription
     * returns it. On first creation a missing argument is replaced by a new Subscription.
     */
    private Subscription command;

    /**
     * Changes the primary subscriber label, leaves some relationships out of the list and turns on
     * prefilling of the subscriber fields.
     */
    private boolean isDependent;
    /**
     * Date the user has scrolled to in an open picker but not yet confirmed; it is saved across
     * recreation so the picker can reopen at the same place, and onDateSet clears it.
     */
    private Calendar tempDob = null;
    /**
     * Locale date format set in onCreateView and used by the picker callback to display the chosen
     * date.
     */
    private DateFormat dobFormat = null;

    private Spinner healthPlanSpinner;
    private ImageView healthPlanInfoIcon;

    private View subscriberSection;
    private EditText subscriberText;
    private EditText suffixText;

    private TextView primarySubscriberLabel;
    private RadioGroup primarySubscriberRadioGroup;
    private RadioButton primarySubscriberYesButton;
    private RadioButton primarySubscriberNoButton;
    private EditText primarySubscriberFirstNameText;
    private EditText primarySubscriberLastNameText;
    private EditText primarySubscriberDobText;
    private Spinner relationshipSpinner;
    /**
     * Relationship chosen in the spinner; it is null while the placeholder or the empty row is
     * selected, and validation requires it when "No" is chosen.
     */
    private Relationship primarySubscriberRelationship = null;
    /**
     * Confirmed birth date of the primary subscriber, set by the picker, by prefilling or from the
     * command, and written to the command as yyyy-MM-dd.
     */
    private Calendar primarySubscriberDateOfBirth;
    private SpinnerAdapter healthPlanAdapter;
    private LinearLayout relationshipForm;
    /**
     * Mirrors the "No" radio button; validation and prefilling read this flag instead of querying
     * the radio group.
     */
    private boolean primarySubscriberNoSelected = false;
    /**
     * True while the name and date fields hold values copied from the member's subscription, so
     * prefilling only clears text it put there itself.
     */
    private boolean prefilledSubscriberFields;
    /**
     * Set by subscriberTextWatcher once the user changes prefilled text, which stops prefilling
     * from overwriting or clearing it; this class never sets it back to false.
     */
    private boolean editedSubscriberFields;

    /**
     * healthPlans and relationships hold the selectable entries, and the two ListData lists hold
     * the spinner text with two header rows first, so index i in an entry list matches index i + 2
     * in its text list.
     */
    private List<HealthPlan> healthPlans = new ArrayList<>();
    private List<Relationship> relationships = new ArrayList<>();
    private List<String> healthPlansListData = new ArrayList<>();
    private List<String> relationshipsListData = new ArrayList<>();

    /**
     * Creates a new instance of {@link HealthPlanFragment}.
     * @param subscription Existing subscription
     * @param isDependent Whether to display the Health Plan of a dependent
     * @return A new instance of fragment {@link HealthPlanFragment}
     */
    public static HealthPlanFragment newInstance(final Subscription subscription, final boolean isDependent) {
        // The arguments bundle is kept by the framework across recreation, but onCreate reads it
        // only when there is no saved state.
        final HealthPlanFragment fragment = new HealthPlanFragment();
        final Bundle bundle = new Bundle();
        bundle.putParcelable(SUBSCRIPTION, subscription);
        bundle.putBoolean(IS_DEPENDENT, isDependent);
        fragment.setArguments(bundle);
        return fragment;
    }

    /** Just a short hand to get the correctly typed listener */
    public OnHealthPlanListener getListener() {
        // The host activity must implement OnHealthPlanListener; otherwise the cast throws
        // ClassCastException.
        return (OnHealthPlanListener) getActivity();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final MemberAppData memAppData = MemberAppData.getInstance();
        this.installationConfig = memAppData.getInstallationConfiguration();

        // Saved state takes priority over the arguments, so edits made before a configuration
        // change are kept.
        if (savedInstanceState == null) {
            if (getArguments() != null) {
                command = getArguments().getParcelable(SUBSCRIPTION);
                isDependent = getArguments().getBoolean(IS_DEPENDENT);
            }
            // Guarantees that later calls have a command to read and write on first creation, even
            // when no subscription was passed.
            if (command == null) {
                command = new Subscription();
            }
        } else {
            command = savedInstanceState.getParcelable(SUBSCRIPTION);
            isDependent = savedInstanceState.getBoolean(IS_DEPENDENT);
            // TEMP_DOB is present only when a picker date was still unconfirmed at save time; it
            // is restored as millis into a Calendar in the default time zone.
            if (savedInstanceState.containsKey(TEMP_DOB)) {
                tempDob = Calendar.getInstance();
                tempDob.setTimeInMillis(savedInstanceState.getLong(TEMP_DOB));
            }
        }

        // Runs before onCreateView because the adapters built there wrap these lists; each call
        // appends rows, so the lists would gain duplicate rows if it ran twice.
        buildListData();

    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The command already holds the values the listeners wrote, so saving it keeps the user's
        // choices.
        outState.putParcelable(SUBSCRIPTION, command);
        outState.putBoolean(IS_DEPENDENT, isDependent);
        if (tempDob != null) {
            outState.putLong(TEMP_DOB, tempDob.getTimeInMillis());
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.health_plan_fragment, container, false);
        this.relationshipForm = view.findViewById(R.id.health_plan_relationship_form);

        this.subscriberSection = view.findViewById(R.id.health_plan_subscriber_id_section);
        this.subscriberText = view.findViewById(R.id.health_plan_subscriber_id);
        this.suffixText = view.findViewById(R.id.health_plan_suffix);

        this.primarySubscriberLabel = view.findViewById(R.id.health_plan_primary_subscriber_label);
        this.primarySubscriberRadioGroup = view.findViewById(R.id.health_plan_primarySubscriberRadioGroup);
        this.primarySubscriberYesButton = view.findViewById(R.id.health_plan_primarySubscriber_yesButton);
        this.primarySubscriberNoButton = view.findViewById(R.id.health_plan_primarySubscriber_noButton);
        this.primarySubscriberFirstNameText = view.findViewById(R.id.health_plan_primary_subscriber_first_name);
        this.primarySubscriberLastNameText = view.findViewById(R.id.health_plan_primary_subscriber_last_name);
        this.primarySubscriberDobText = view.findViewById(R.id.health_plan_primary_subscriber_dob);
        this.relationshipSpinner = view
                .findViewById(R.id.health_plan_primary_subscriber_relationship_view_filter);
        this.healthPlanInfoIcon = view.findViewById(R.id.health_plan_view_info_icon);
        this.healthPlanSpinner = view.findViewById(R.id.health_plan_view_filter);

        // Needed before any picker opens, since onDateSet formats the chosen date with it.
        this.dobFormat = Utils.getDateFormat(getActivity());

        // Adapters are attached before setupFields, because setupFields selects spinner positions
        // and checks radio buttons, and both of those fire listeners that use these views.
        buildHealthPlansDropDown();
        buildRelationshipsDropDown();
        setupFields();
        return view;
    }


    /**
     * @return whether we are in a state where we are able to proceed.
     */
    public boolean isHealthPlanInfoValid() {
        // Allows an empty plan, so a form with no plan and no subscriber id counts as valid.
        return isHealthPlanInfoValid(true);
    }

    /**
     * @param allowBlankHealthPlan if false, requires a non-blank Health Plan selection.
     * @return whether we are in a state where we are able to proceed.
     */
    public boolean isHealthPlanInfoValid(final boolean allowBlankHealthPlan) {
        // Starts false, so when a plan is required and none is chosen the method returns false
        // without reading any field.
        boolean valid = false;
        if (allowBlankHealthPlan || command.getHealthPlan() != null) {
            // Values are trimmed, so a subscriber id made only of spaces counts as empty in the
            // checks below.
            final String subscriberId = subscriberText.getText().toString().trim();
            final String primarySubscriberFirstName = primarySubscriberFirstNameText.getText().toString().trim();
            final String primarySubscriberLastName = primarySubscriberLastNameText.getText().toString().trim();

            // either a health plan or a subscriber id has been entered
            final boolean hasHealthPlanInput = !(command.getHealthPlan() == null && subscriberId.equals(""));

            // health plan input must be complete if any was entered, and the primary subscriber
            // details must be complete if the member is not the primary subscriber
            if ((!hasHealthPlanInput || (command.getHealthPlan() != null && !subscriberId.equals("")))
                    && (!primarySubscriberNoSelected || hasHealthPlanInput)
                    && (!primarySubscriberNoSelected || (primarySubscriberDateOfBirth != null
                    && primarySubscriberRelationship != null && !primarySubscriberFirstName.equals("")
                    && !primarySubscriberLastName.equals("")))) {
                // Reached, for example, with a plan, id "A1" and "Yes"; or with no plan, an empty
                // id and "Yes". With "No" chosen, a plan, a subscriber id, a relationship, a date
                // of birth and both names are all required.
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Validate the Subscriber Id.
     * @return whether there is a valid Subscriber Id.
     */
    public boolean validateSubscriberId() {
        // An error is shown only when the trimmed id is empty while a plan is selected; with no
        // plan any text passes and the previous error is cleared.
        final String subscriberId = subscriberText.getText().toString().trim();
        boolean valid;
        if (TextUtils.isEmpty(subscriberId) && command.getHealthPlan() != null) {
            subscriberText.setError(getString(R.string.enrollment_validation_subscriber_id));
            // Moves focus to the field so the user sees the error right away.
            subscriberText.requestFocus();
            valid = false;
        } else {
            subscriberText.setError(null);
            valid = true;
        }

        return valid;
    }

    /**
     * Validate the Subscriber Suffix.
     * @return whether the subscriber suffix is valid.
     */
    public boolean validateSubscriberSuffix() {
        // A suffix is required only when a plan is selected and that plan uses suffixes; otherwise
        // the previous error is cleared.
        final String subscriberSuffix = suffixText.getText().toString().trim();
        boolean valid;
        if (TextUtils.isEmpty(subscriberSuffix) && command.getHealthPlan() != null && command.getHealthPlan()
                .getUsesSuffix()) {
            suffixText.setError(getString(R.string.enrollment_validation_subscriber_suffix));
            suffixText.requestFocus();
            valid = false;
        } else {
            suffixText.setError(null);
            valid = true;
        }
        return valid;
    }

    /**
     * Validate the primary subscriber's date of birth when the member is not the primary subscriber.
     * @return whether we are in a state where we are able to proceed.
     */
    public boolean validatePrimarySubscriberDob() {
        // The date is checked only when a plan is chosen and the command says explicitly that the
        // member is not the primary subscriber; a null value skips the check.
        boolean validateDOB;
        if (command.getHealthPlan() != null && command.isPrimarySubscriber() != null && !command
                .isPrimarySubscriber()) {
            validateDOB = Utils
                    .validateDOB(getActivity(), primarySubscriberDateOfBirth, primarySubscriberDobText,
                            R.string.enrollment_validation_primary_subscriber_dob);
        } else {
            // no primary subscriber date of birth to validate
            primarySubscriberDobText.setError(null);
            validateDOB = true;
        }
        return validateDOB;
    }

    /**
     * Displays the first health plan error found, if any.
     */
    public void displayHealthPlanInfoErrors() {

        // Note: the order of the checks determines which error is displayed.

        if (command.getHealthPlan() == null) {
            // Checks run in order: plan, subscriber id, relationship, first name, last name, date
            // of birth. Each later check sits in an else branch, so only the first failure is
            // reported.
            final String message = getString(R.string.health_plan_alertdialog);
            CustomAlertDialogFragment.showSimpleDialog(getActivity(), "no_health_plan_alert", message);
        } else if (!Utils.validateHasText(getActivity(), subscriberText,
                R.string.enrollment_validation_subscriber_id, 1)) {
            // When Utils.validateHasText, called with 1 as its last argument, returns false, focus
            // moves to the subscriber id field.
            subscriberText.requestFocus();
        } else if (primarySubscriberRelationship == null) {
            final String message = getString(R.string.health_plan_primary_subscriber_relationship_alertdialog);
            CustomAlertDialogFragment.showSimpleDialog(getActivity(), "health_plan_primary_subscriber", message);
        } else if (!Utils.validateFirstName(getActivity(), primarySubscriberFirstNameText,
                R.string.enrollment_validation_primary_subscriber_firstName)) {
            primarySubscriberFirstNameText.requestFocus();
        } else if (!Utils.validateLastName(getActivity(), primarySubscriberLastNameText,
                R.string.enrollment_validation_primary_subscriber_lastName)) {
            primarySubscriberLastNameText.requestFocus();
        } else if (!Utils.validateDOB(getActivity(), primarySubscriberDateOfBirth, primarySubscriberDobText,
                R.string.enrollment_validation_primary_subscriber_dob)) {
            primarySubscriberDobText.requestFocus();
        }
    }

    /**
     * Must be called while the views exist, because setupCommand reads the EditTexts and the radio
     * group.
     */
    public Subscription getSubscription() {
        // set fragment field values to the command object so it can be returned to the parent
        setupCommand();
        return command;
    }

    /**
     * Prefill the subscriber fields if the dependent's selected subscription corresponds to the
     * parent's subscription.
     */
    private void prefillSubscriberFields() {
        // The parent's values come from the member held in MemberAppData and are compared with
        // this form's current plan and subscriber id.
        final MemberAppData memAppData = MemberAppData.getInstance();
        final Member member = memAppData.getMemberInfo();
        final Subscription memberSubscription = member.getSubscription();
        // Both stay null when the member's subscription lacks a plan or a plan id, and then no
        // match is possible.
        String parentHealthPlanPersisentId = null;
        String parentSubscriberId = null;
        if (memberSubscription != null && memberSubscription.getHealthPlan() != null && memberSubscription
                .getHealthPlan().getId() != null) {
            parentHealthPlanPersisentId = memberSubscription.getHealthPlan().getId().getPersistentId();
            parentSubscriberId = memberSubscription.getSubscriberId();
        }

        // Uses the trimmed text now in the field rather than the command, since a dependent's id
        // reaches the command only through setupCommand.
        final String subscriberId = subscriberText.getText().toString().trim();
        String healthPlanPersisentId = null;
        // Example: with plan id "P1" and id "123" on both sides, "No" chosen and no user edits,
        // the fields are filled; if the id is changed to "124", the else branch clears what was
        // prefilled.
        if (command.getHealthPlan() != null && command.getHealthPlan().getId() != null) {
            healthPlanPersisentId = command.getHealthPlan().getId().getPersistentId();
        }

        // The fields are prefilled only while the "No" button is selected.
        // If the parent has no health plan id, parentSubscriberId stays null and the subscriber id
        // check fails, so nothing is prefilled.
        if (healthPlanPersisentId != null && healthPlanPersisentId.equals(parentHealthPlanPersisentId) &&
                subscriberId.equals(parentSubscriberId) && primarySubscriberNoSelected &&
                !editedSubscriberFields) {
            // if the dependent subscription matches that of the parent, prefill the fields
            // we also check to make sure the user hasn't selected the primary subscriber "Yes" button
            // and whether the user has edited these fields, in which case we leave what the user entered
            if (memberSubscription.isPrimarySubscriber() == null || memberSubscription
                    .isPrimarySubscriber()) {
                // if the parent is the primary subscriber, use the parent's name
                primarySubscriberFirstNameText.setText(member.getFirstName());
                primarySubscriberLastNameText.setText(member.getLastName());

                // The member's stored birth date is converted by Utils, shown in the locale
                // format, and also kept as a Calendar for setupCommand.
                final Date formattedDate = Utils.convertDateString(getContext(), member.getDob());
                final String formattedText = Utils.getDateFormat(getActivity()).format(formattedDate);

                primarySubscriberDobText.setText(formattedText);

                final Calendar cal = Calendar.getInstance();
                cal.setTime(formattedDate);
                // set primarySubscriberDateOfBirth -- this is how we keep track of this data
                primarySubscriberDateOfBirth = cal;
            } else {
                // the parent has a different primary subscriber, so use that for the dependents
                primarySubscriberFirstNameText.setText(memberSubscription.getSubscriberFirstName());
                primarySubscriberLastNameText.setText(memberSubscription.getSubscriberLastName());

                // The date is copied only when the parent's subscription has one; otherwise the
                // date field and primarySubscriberDateOfBirth keep their earlier values.
                if (memberSubscription.getSubscriberDateOfBirth() != null) {
                    final Date formattedDate = Utils.convertDateString(getContext(),
                            memberSubscription.getSubscriberDateOfBirth());
                    final String formattedText = Utils.getDateFormat(getActivity()).format(formattedDate);
                    primarySubscriberDobText.setText(formattedText);

                    final Calendar cal = Calendar.getInstance();
                    cal.setTime(formattedDate);
                    // set primarySubscriberDateOfBirth -- this is how we keep track of this data
                    primarySubscriberDateOfBirth = cal;

                }
            }
            // Set after the setText calls, so the text watcher, which needs this flag to be true,
            // does not count the first prefill as a user edit.
            this.prefilledSubscriberFields = true;
        } else {
            // remove prefilled info if the dependent's subscription no longer matches the parent's,
            // unless the user has edited the fields
            if (this.prefilledSubscriberFields && !this.editedSubscriberFields) {
                // The flag is cleared before the fields are emptied, so the watcher does not take
                // this clearing for a user edit.
                this.prefilledSubscriberFields = false;
                primarySubscriberFirstNameText.setText(null);
                primarySubscriberLastNameText.setText(null);
                primarySubscriberDobText.setText(null);
                primarySubscriberDateOfBirth = null;
            }
        }
    }

    /**
     * Fills the spinner text lists and the entry lists once from the installation configuration;
     * called from onCreate.
     */
    private void buildListData() {
        this.healthPlans = this.installationConfig.getHealthPlans();
        // The placeholder and the empty string are the two header rows that every later pos - 2
        // offset accounts for.
        this.healthPlansListData.add(getResources().getString(R.string.health_plan_placeholderText));
        this.healthPlansListData.add("");
        for (final HealthPlan hp : this.healthPlans) {
            this.healthPlansListData.add(hp.getName());
        }

        final List<Relationship> primaryRelationships = this.installationConfig.getPrimarySubRelationships();
        final String RELATIONSHIP_TO_SUBSCRIBER_PREFIX = getResources()
                .getString(R.string.relationship_to_subscriber_prefix);

        // Sorted ascending by warehouse value so the spinner follows that order; Collections.sort
        // changes the list the configuration returned in place.
        Collections.sort(primaryRelationships, new RelationshipComparator());

        this.relationshipsListData.add(getResources()
                .getString(R.string.health_plan_primary_subscriber_relationship_placeholderText));
        this.relationshipsListData.add("");
        for (final Relationship rel : primaryRelationships) {
            // The lowercased display name becomes part of a string resource name, so the locale
            // from Utils keeps the case conversion consistent.
            final String name = rel.getDisplayName().toLowerCase(Utils.getSupportedLocale(getContext()));
            int warehouseValue = rel.getWarehouseValue();
            // some relationships are not offered for dependents
            if (isDependent && (warehouseValue == 2 || warehouseValue == 3 || warehouseValue == 7)) {
                continue;
            }
            final String relationshipName = RELATIONSHIP_TO_SUBSCRIBER_PREFIX.concat(name);
            // The resource name is the prefix string followed by the lowercased name;
            // getIdentifier returns 0 when no string resource has that name.
            final int relationshipId = getResources().getIdentifier(relationshipName, "string",
                    getActivity().getPackageName());
            if (relationshipId != 0) {
                final String relationship = getResources().getString(relationshipId);
                // Both lists are appended together so index i in relationships keeps matching text
                // row i + 2.
                this.relationshipsListData.add(relationship);
                this.relationships.add(new Relationship(warehouseValue, name));
            } else {
                // An entry with no string resource goes into neither list, so the alignment holds.
                LogUtil.e(LOG_TAG, "could not find string for relationship name=" + name);
            }
        }
    }

    private void setupCommand() {
        // getCheckedRadioButtonId returns -1 when no button is checked.
        final int checkedPrimarySubscriberRadioButton = primarySubscriberRadioGroup.getCheckedRadioButtonId();

        final boolean primarySubscriber;
        if (checkedPrimarySubscriberRadioButton == R.id.health_plan_primarySubscriber_yesButton) {
            primarySubscriber = true;
        } else if (checkedPrimarySubscriberRadioButton == R.id.health_plan_primarySubscriber_noButton) {
            primarySubscriber = false;
        } else {
            // With no button checked, the member is treated as not the primary subscriber, the
            // same as "No".
            primarySubscriber = false;
        }

        // Without a selected plan nothing is written, and the command keeps its earlier subscriber
        // values.
        if (this.command.getHealthPlan() != null) {

            // Takes the field text as it is; the focus-loss handlers have usually trimmed it in
            // place already.
            this.command.setSubscriberId(this.subscriberText.getText().toString());
            this.command.setSuffix(this.suffixText.getText().toString());
            this.command.setPrimarySubscriber(primarySubscriber);

            if (!primarySubscriber) {
                this.command.setSubscriberFirstName(this.primarySubscriberFirstNameText.getText().toString());
                this.command.setSubscriberLastName(this.primarySubscriberLastNameText.getText().toString());
                // The date is written only when known; otherwise the command keeps any earlier
                // date.
                if (this.primarySubscriberDateOfBirth != null) {
                    this.command.setSubscriberDateOfBirth((String) android.text.format.DateFormat
                            .format("yyyy-MM-dd", this.primarySubscriberDateOfBirth));
                }
            } else {
                // "Yes" clears all primary subscriber details in the command, the relationship
                // included.
                this.command.setSubscriberFirstName("");
                this.command.setSubscriberLastName("");
                this.command.setSubscriberDateOfBirth("");
                this.command.setSubscriberRelationship(null);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Setup Subscriber UI
    ///////////////////////////////////////////////////////////////////////////
    private void buildHealthPlansDropDown() {

        // The adapter wraps healthPlansListData itself, two header rows included.
        this.healthPlanAdapter = new SpinnerAdapter(getActivity(), this.healthPlansListData);
        this.healthPlanSpinner.setVisibility(View.VISIBLE);
        this.healthPlanInfoIcon.setVisibility(View.VISIBLE);
        this.healthPlanSpinner.setAdapter(this.healthPlanAdapter);
        // getPosition searches the text list, so a stored plan name is found at its index plus the
        // two header rows.
        healthPlanSpinner.setSelection(
                this.healthPlanAdapter.getPosition(command.getHealthPlan() != null ? command
                        .getHealthPlan().getName() : null));

        this.healthPlanSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int pos,
                                       final long id) {

                // Example: position 0 (placeholder) gives -2, position 1 (empty row) gives -1, and
                // position 2 gives healthPlans.get(0).
                int myHpIndex = pos - 2; // header has 2 lines
                if (myHpIndex > -1) { // not heading
                    final HealthPlan selectedHP = HealthPlanFragment.this.healthPlans.get(myHpIndex);
                    HealthPlanFragment.this.command.setHealthPlan(selectedHP);
                    HealthPlanFragment.this.subscriberSection.setVisibility(View.VISIBLE);
                    HealthPlanFragment.this.primarySubscriberLabel.setVisibility(View.VISIBLE);
                    HealthPlanFragment.this.primarySubscriberRadioGroup.setVisibility(View.VISIBLE);

                    // if this is for a dependent and the subscription options match that of the parent
                    // automatically populate the subscriber information
                    if (isDependent) {
                        // Runs after the command's plan is updated, since prefilling compares that
                        // plan's persistent id.
                        prefillSubscriberFields();
                    }

                    // The suffix field shows only for plans that use suffixes; when hidden it is
                    // emptied so setupCommand writes "" as the suffix.
                    if (selectedHP.getUsesSuffix()) {
                        HealthPlanFragment.this.suffixText.setVisibility(View.VISIBLE);
                    } else {
                        HealthPlanFragment.this.suffixText.setVisibility(View.GONE);
                        HealthPlanFragment.this.suffixText.setText("");
                    }

                    if (selectedHP.isImageAvailable()) {
                        HealthPlanFragment.this.healthPlanInfoIcon.setVisibility(View.VISIBLE);
                    } else {
                        HealthPlanFragment.this.healthPlanInfoIcon.setVisibility(View.GONE);
                    }
                } else {
                    // The empty row (-1) moves the spinner back to the placeholder and clears the
                    // id and suffix in both the views and the command; the placeholder (-2) gets
                    // only the shared reset below.
                    if (myHpIndex == -1) {
                        healthPlanSpinner.setSelection(0);
                        HealthPlanFragment.this.subscriberText.setError(null);
                        HealthPlanFragment.this.suffixText.setError(null);
                        HealthPlanFragment.this.subscriberText.setText("", TextView.BufferType.EDITABLE);
                        HealthPlanFragment.this.suffixText.setText("");
                        HealthPlanFragment.this.command.setSuffix("");
                        HealthPlanFragment.this.command.setSubscriberId("");
                    }
                    HealthPlanFragment.this.command.setHealthPlan(null);
                    HealthPlanFragment.this.healthPlanInfoIcon.setVisibility(View.GONE);

                    HealthPlanFragment.this.subscriberSection.setVisibility(View.GONE);
                    HealthPlanFragment.this.suffixText.setVisibility(View.GONE);
                    HealthPlanFragment.this.primarySubscriberLabel.setVisibility(View.GONE);
                    HealthPlanFragment.this.primarySubscriberRadioGroup.setVisibility(View.GONE);
                    // Also checks "Yes", which runs the radio listener and sets the command's
                    // primary flag to true, and hides the relationship form.
                    HealthPlanFragment.this.hidePrimarySubscriberFields();

                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
                // Keeps the command's plan consistent with a spinner that has no selection.
                HealthPlanFragment.this.command.setHealthPlan(null);
            }

        });

        // hide keyboard should the user interact with dropdown spinner
        healthPlanSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(final View v, final MotionEvent event) {
                // hide keyboard should it be on the screen
                Utils.hideKeyboard(getActivity(), v);
                // Returning false lets the spinner still handle the touch and open its drop-down.
                return false;
            }
        });

        this.healthPlanInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Only an existing plan has an id to report; its encrypted id is passed to the
                // host activity.
                if (HealthPlanFragment.this.command != null && HealthPlanFragment.this.command
                        .getHealthPlan() != null) {
                    final String healthPlanId = HealthPlanFragment.this.command.getHealthPlan().getId()
                            .getEncryptedId();
                    getListener().onHealthPlanInfoClicked(healthPlanId);
                }
            }
        });
    }

    private void buildRelationshipsDropDown() {
        // Same layout and header handling as the plan spinner, wrapping relationshipsListData.
        final SpinnerAdapter relationshipAdapter = new SpinnerAdapter(getActivity(), this.relationshipsListData);
        this.relationshipSpinner.setVisibility(View.VISIBLE);

        this.relationshipSpinner.setAdapter(relationshipAdapter);
        this.relationshipSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int pos,
                                       final long id) {
                // Position p maps to relationships.get(p - 2), the same offset used for plans.
                final int myRelationshipIndex = pos - 2; // header has 2 lines
                if (myRelationshipIndex > -1) { // not heading
                    HealthPlanFragment.this.primarySubscriberRelationship =
                            HealthPlanFragment.this.relationships.get(myRelationshipIndex);
                    // The command stores the relationship's warehouse value, not the object.
                    HealthPlanFragment.this.command
                            .setSubscriberRelationship(HealthPlanFragment.this.relationships
                                    .get(myRelationshipIndex).getWarehouseValue());
                } else {
                    // The empty row moves the spinner back to the placeholder and clears the name
                    // errors; both header rows clear the relationship.
                    if (myRelationshipIndex == -1) {
                        relationshipSpinner.setSelection(0);
                        HealthPlanFragment.this.primarySubscriberFirstNameText.setError(null);
                        HealthPlanFragment.this.primarySubscriberLastNameText.setError(null);
                    }
                    HealthPlanFragment.this.primarySubscriberRelationship = null;
                    HealthPlanFragment.this.command.setSubscriberRelationship(null);
                }

            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
                // do nothing
            }
        });
    }

    /**
     * Copies the command into the views and attaches the field listeners; it runs from
     * onCreateView after both adapters are set.
     */
    private void setupFields() {

        // set the drop-down selected item from the command
        if (command.getHealthPlan() != null) {
            // Plans are matched by persistent id starting at position 2; the loop does not stop
            // early, so if ids repeat the last match is selected.
            final String healthPlanId = command.getHealthPlan().getId().getPersistentId();
            int pos = 2; // header has 2 lines
            for (final HealthPlan healthPlan : healthPlans) {
                if (healthPlanId.equals(healthPlan.getId().getPersistentId())) {
                    healthPlanSpinner.setSelection(pos);
                }
                pos++;
            }
        }

        // fill the other fields from the command
        subscriberText.setText(
                command.getSubscriberId() != null ? command.getSubscriberId() : null,
                TextView.BufferType.EDITABLE);
        // On focus loss the id is trimmed in the field; only non-dependents store it in the
        // command here.
        subscriberText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                // Skips the work when detached or finishing, since the handler uses getActivity()
                // and its window.
                if (getActivity() != null && !getActivity().isFinishing() && !hasFocus) {
                    final String trimmed = subscriberText.getText().toString().trim();
                    subscriberText.setText(trimmed, TextView.BufferType.EDITABLE);
                    // Dependents re-run prefilling with the new id instead, which may fill or
                    // clear the primary subscriber fields.
                    if (isDependent) {
                        prefillSubscriberFields();
                    } else {
                        command.setSubscriberId(trimmed);
                    }
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }
            }
        });

        // The suffix is trimmed and stored on focus loss whatever the member type.
        suffixText.setText(command.getSuffix() != null ? command.getSuffix() : null);
        suffixText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                if (!hasFocus) {
                    final String trimmed = suffixText.getText().toString().trim();
                    suffixText.setText(trimmed);
                    command.setSuffix(trimmed);
                }
            }
        });

        // If this is for a dependent, switch the label to typical dependent primary subscriber text
        if (isDependent) {
            primarySubscriberLabel.setText(R.string.health_plan_dependent_primary_subscriberText);
        }

        // "No" shows the relationship form and may prefill it for dependents; any other checked id
        // hides and resets the form.
        primarySubscriberRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                if (checkedId == R.id.health_plan_primarySubscriber_noButton) {
                    // show additional fields
                    HealthPlanFragment.this.primarySubscriberNoSelected = true;
                    HealthPlanFragment.this.command.setPrimarySubscriber(false);
                    HealthPlanFragment.this.relationshipForm.setVisibility(View.VISIBLE);

                    // if this is a dependent, see if we can prefill the subscriber fields
                    if (isDependent) {
                        prefillSubscriberFields();
                    }

                } else { // Button YES
                    // hide the primary subscriber form
                    HealthPlanFragment.this.primarySubscriberNoSelected = false;
                    HealthPlanFragment.this.command.setPrimarySubscriber(true);
                    HealthPlanFragment.this.hidePrimarySubscriberFields();
                }
            }
        });


        // A null flag is treated as "Yes". The listener is already registered, so this check runs
        // it when the selection changes and updates the command and the form.
        if (command.isPrimarySubscriber() == null || command.isPrimarySubscriber()) {
            this.primarySubscriberNoSelected = false;
            primarySubscriberRadioGroup.check(R.id.health_plan_primarySubscriber_yesButton);
        } else {
            this.primarySubscriberNoSelected = true;
            primarySubscriberRadioGroup.check(R.id.health_plan_primarySubscriber_noButton);
        }

        primarySubscriberFirstNameText.setText(command.getSubscriberFirstName() != null ? command
                .getSubscriberFirstName() : null);
        primarySubscriberFirstNameText.setFocusable(true);
        primarySubscriberFirstNameText.setFocusableInTouchMode(true);
        primarySubscriberFirstNameText.setError(null);
        primarySubscriberFirstNameText.setVisibility(View.VISIBLE);
        // One watcher is shared by the first name, last name and date fields, so an edit to any of
        // them marks the prefilled values as edited.
        primarySubscriberFirstNameText.addTextChangedListener(this.subscriberTextWatcher);
        primarySubscriberFirstNameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                if (!hasFocus) {
                    // The trimmed name reaches the command only when Utils validation passes;
                    // invalid text stays out of it.
                    final boolean result = Utils.validateFirstName(getActivity(), (EditText) v,
                            R.string.enrollment_validation_primary_subscriber_firstName);
                    if (result) {
                        final String trimmed = primarySubscriberFirstNameText.getText().toString().trim();
                        command.setSubscriberFirstName(trimmed);
                    }
                }
            }
        });

        primarySubscriberLastNameText.setText(command.getSubscriberLastName() != null ? command
                .getSubscriberLastName() : null);
        primarySubscriberLastNameText.setFocusable(true);
        primarySubscriberLastNameText.setFocusableInTouchMode(true);
        primarySubscriberLastNameText.setError(null);
        primarySubscriberLastNameText.addTextChangedListener(this.subscriberTextWatcher);
        primarySubscriberLastNameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                if (!hasFocus) {
                    final boolean result = Utils.validateLastName(getActivity(), (EditText) v,
                            R.string.enrollment_validation_primary_subscriber_lastName);
                    if (result) {
                        final String trimmed = primarySubscriberLastNameText.getText().toString().trim();
                        command.setSubscriberLastName(trimmed);
                    }
                }
            }
        });

        // The stored date is in the yyyy-MM-dd form that setupCommand writes; the Calendar is
        // always set, but the text is shown only when a plan is chosen.
        if (!TextUtils.isEmpty(command.getSubscriberDateOfBirth())) {
            final Date formattedDate = Utils.convertDateString(getContext(), command.getSubscriberDateOfBirth());
            final String formattedDob = Utils.getDateFormat(getActivity()).format(formattedDate);
            primarySubscriberDateOfBirth = Calendar.getInstance();
            primarySubscriberDateOfBirth.setTime(formattedDate);
            primarySubscriberDobText.setText(command.getHealthPlan() == null ? null : formattedDob);
        }
        primarySubscriberDobText.setFocusable(true);
        primarySubscriberDobText.setFocusableInTouchMode(true);
        primarySubscriberDobText.addTextChangedListener(this.subscriberTextWatcher);
        // With no key listener the field cannot be typed into, so the picker is the only way to
        // set the date.
        primarySubscriberDobText.setKeyListener(null); // disables data entry other than via date picker
        primarySubscriberDobText.setCursorVisible(false);
        primarySubscriberDobText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // hide keyboard should it be on the screen
                Utils.hideKeyboard(getActivity(), v);
                // The picker opens only when the finger lifts, not on every touch event of the
                // gesture.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    showDatePickerDialog();
                }
                return false;
            }
        });

        primarySubscriberDobText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                // On focus loss a valid date is written to the command in the same yyyy-MM-dd
                // form.
                if (!hasFocus) {
                    final boolean result = Utils
                            .validateDOB(getActivity(), primarySubscriberDateOfBirth, primarySubscriberDobText,
                                    R.string.enrollment_validation_primary_subscriber_dob);
                    if (result) {
                        command.setSubscriberDateOfBirth((String) android.text.format.DateFormat
                                .format("yyyy-MM-dd", primarySubscriberDateOfBirth));
                    }
                }
            }
        });

        // Restores the relationship spinner selection from the command's warehouse value.
        setPrimarySubscriberRelationships(command.getSubscriberRelationship());
    }

    /**
     * Scans the aligned relationships list and selects the first match; a null or unmatched value
     * leaves the spinner unchanged.
     */
    private void setPrimarySubscriberRelationships(final Integer relationship) {
        if (relationship != null) {
            int pos = 2; // header has 2 lines
            for (final Relationship rel : relationships) {
                final int warehouseValue = rel.getWarehouseValue();
                // Unboxes the Integer, so this compares numbers rather than object references.
                if (warehouseValue == relationship) {
                    relationshipSpinner.setSelection(pos);
                    return;
                }
                pos++;
            }
        }
    }

    /**
     * Calling check on a button that is already checked does not notify the group again, so the
     * call from the listener's "Yes" branch does not recurse.
     */
    private void hidePrimarySubscriberFields() {
        this.primarySubscriberNoSelected = false;
        primarySubscriberRadioGroup.check(R.id.health_plan_primarySubscriber_yesButton);
        relationshipForm.setVisibility(View.GONE);
    }

    private void showDatePickerDialog() {
        final FragmentManager fm = getFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        // Any earlier dialog with the same tag is removed in the same transaction, so only one
        // picker is shown.
        final Fragment prev = fm.findFragmentByTag("datePickerDialog");
        if (prev != null) {
            ft.remove(prev);
        }
        final DatePickerDialogFragment datePickerFragment = DatePickerDialogFragment.newInstance();
        datePickerFragment.setAllowFutureDates(false);

        // can't just use primarySubscriberDateOfBirth because that only gets set when the user selects
        // a date from the date picker dialog -- but we need to remember both the original date
        // and where the user is in the date picker wheel, independent of each other.  So we use
        // tempDob to hold where the user is in the picker wheel, until the user makes a date selection
        final Calendar tempDob;
        // An unconfirmed picker date wins over the confirmed one; with neither, the picker keeps
        // its own default date.
        if (this.tempDob != null) {
            tempDob = this.tempDob;
        } else if (this.primarySubscriberDateOfBirth != null) {
            tempDob = this.primarySubscriberDateOfBirth;
        } else {
            tempDob = null;
        }

        if (tempDob != null) {
            datePickerFragment.setInitialDate(tempDob);
        }

        datePickerFragment.setListener(new DatePickerDialogFragment.DatePickerDialogFragmentListener() {

            @Override
            public void onDateSet(final DatePicker view, final Calendar date) {
                // Clears the pending date so the next opening starts from the confirmed date.
                HealthPlanFragment.this.tempDob = null;
                HealthPlanFragment.this.primarySubscriberDateOfBirth = date;
                final String dobText = dobFormat.format(date.getTime());
                primarySubscriberDobText.setText(dobText);
            }

            // Called as the user scrolls; the value survives recreation through
            // onSaveInstanceState.
            @Override
            public void onDateChanged(final Calendar date) {
                // save the date changes for if the fragment is recreated and the onDateSet hasn't happened
                HealthPlanFragment.this.tempDob = date;
            }
        });

        datePickerFragment.show(ft, "datePickerDialog");
        // Runs the show transaction at once instead of waiting for the next main-loop pass.
        fm.executePendingTransactions();
    }

    /**
     * A class to compare relationships based upon warehouse value
     */
    public class RelationshipComparator implements Comparator<Relationship> {
        @Override
        public int compare(final Relationship r1, final Relationship r2) {
            // Orders ascending by warehouse value using Integer.compareTo.
            return r1.getWarehouseValue().compareTo(r2.getWarehouseValue());
        }
    }

    /**
     * Created as a field initializer, so it exists before onCreateView adds it to the fields.
     */
    private final TextWatcher subscriberTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            // if the fields had been edited, we will leave the values as is, so set this flag which is
            // checked in prefillSubscriberFields()
            if (isDependent && prefilledSubscriberFields && before != count) {
                // Only edits that change the length count: typing one letter gives before 0 and
                // count 1, but replacing "Ann" with "Bob" in one step gives 3 and 3 and is not
                // counted.
                editedSubscriberFields = true;
            }
        }

        @Override
        public void afterTextChanged(final Editable s) {
        }
    };

    /**
     * Implemented by the hosting activity to receive health plan events.
     */
    public interface OnHealthPlanListener {
        /**
         * Called when the health plan info icon is clicked.
         * @param healthPlanId The encrypted Id of the Health Plan
         */
        void onHealthPlanInfoClicked(String healthPlanId);
    }

    /**
     * Specialized implementation of the SpinnerAdapter (required to populate
     * spinner with data).
     */
    public class SpinnerAdapter extends ArrayAdapter<String> {

        /**
         * The same list object is given to super, so getDropDownView reads the rows that
         * ArrayAdapter shows.
         */
        private final List<String> spinnerData;

        public SpinnerAdapter(final Context context, final List<String> spinnerData) {
            super(context, R.layout.form_filter_spinner, spinnerData);
            this.spinnerData = spinnerData;
        }

        @Override
        public boolean isEnabled(final int position) {
            // Position 0, the placeholder, cannot be chosen; every position from 1 up, the empty
            // row included, can.
            return position >= 1; // spinnerData[0] is header so filter out and cannot select;
            // spinnerData[1] is empty row to prevent spinner from getting
            // covered by header
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false; // because the header cannot be selected
        }

        @Override
        public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
            // A new row view is inflated on every call; convertView is not reused.
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view;

            // In the drop-down, row 0 uses an empty layout, so the placeholder text appears only
            // in the closed spinner.
            if (position == 0) {
                // return empty row (to prevent spinner layout from getting covered by header)
                view = inflater.inflate(R.layout.empty_spinner_dropdown_row, parent, false);
            } else { // other than position 0, use standard positioning
                view = inflater.inflate(R.layout.form_filter_dropdown, parent, false);
                TextView spinnerLine = (TextView) view.findViewById(android.R.id.text1);
                spinnerLine.setText(spinnerData.get(position));
            }

            return view;
        }

    }
}
