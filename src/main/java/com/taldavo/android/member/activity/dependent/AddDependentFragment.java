/*
 * Collects a new dependent's name, optional middle initial, date of birth and gender, next to a
 * child HealthPlanFragment seeded with the signed-in member's health plan. onCreate adds the child
 * fragment, and onCreateView binds the widgets and wires their listeners through
 * setupRequiredFields. The Add button runs finishAddingDependent, which checks the person fields
 * and then the health plan fields. Only if all pass does createAccount copy the values into a
 * Dependent and hand it to an AddDependentResponderFragment. A DatePickerDialogFragment supplies
 * the birth date: tempDob holds its uncommitted selection and dateOfBirth the confirmed one, and
 * both live on the retained instance.
 */
package com.taldavo.android.member.activity.dependent;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.activity.healthplan.HealthPlanFragment;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.Subscription;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.fragment.AddDependentResponderFragment;
import com.taldavo.android.member.fragment.DatePickerDialogFragment;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.Utils;

import java.util.Calendar;
import java.util.List;

/**
 * Fragment for adding a new dependent to the member.
 *
 */
public class AddDependentFragment extends TrackingFragment {

  /**
   * Adapter that treats position 0 as a placeholder row: it cannot be selected and drops down as
   * an empty row, while every later position shows its string from spinnerData.
   */
  public class SpinnerAdapter extends ArrayAdapter<String> {
    private List<String> spinnerData = null;

    public SpinnerAdapter(Context context, List<String> stringArray) {
      super(context, R.layout.form_filter_spinner, stringArray);
      spinnerData = stringArray;
    }

    /**
     * Any position below 1 reports disabled, so position 0 returns false and position 1 returns
     * true.
     */
    @Override
    public boolean isEnabled(int position) {
      // Prevents the spinner from performing an action when the displayed value of the spinner is
      // clicked on
      if (position < 1) {
        return false;
      }
      return true;
    }

    /**
     * Returns false because position 0 is disabled, which makes the list ask isEnabled for each
     * row.
     */
    @Override
    public boolean areAllItemsEnabled() {
      return false;
    }

    /**
     * Inflates a new row on every call without reusing convertView, choosing the empty layout for
     * position 0 so the placeholder shows no text.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
      View view;
      LayoutInflater vi =
          (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      if (position == 0) {
        view = vi.inflate(R.layout.empty_spinner_dropdown_row, parent, false);
      } else {
        view = vi.inflate(R.layout.form_filter_dropdown, parent, false);
        TextView spinnerLine = (TextView) view.findViewById(android.R.id.text1);
        spinnerLine.setText(spinnerData.get(position));
      }
      return view;
    }
  }

  /**
   * Argument key under which newInstance stores the eligibility flag that onCreate reads back.
   */
  private static final String IGNORE_ELIGIBILITY = "ignoreEligibility";
  /**
   * Saved-state key holding tempDob as epoch milliseconds.
   */
  private static final String TEMP_DOB = "tempDob";

  private static final String INVALID_DOB_DIALOG_TAG = "InvalidDobDialog";
  private static final String GENDER_ERROR_DIALOG_TAG = "GenderErrorDialog";
  /**
   * Tag used to find and replace an earlier responder fragment in createAccount.
   */
  private static final String ADD_DEPENDENT_RESPONDER_TAG = "AddDependentResponderFragment";

  /**
   * Passed through unchanged to AddDependentResponderFragment when the dependent is submitted.
   */
  private boolean ignoreEligibility;

  private EditText firstNameText;
  private EditText middleInitialText;
  private EditText lastNameText;
  private EditText dateOfBirthText;
  private RadioGroup genderRadioGroup;
  private RadioButton maleButton;
  private RadioButton femaleButton;
  /**
   * Focus target used before validation so that no input field keeps focus and raises the
   * keyboard.
   */
  private EditText hiddenFieldText;
  private Button addBtn;

  // Optional Health Plan Fields
  private LinearLayout optionalForm;
  private LinearLayout optionalHeaderLayout;

  /**
   * Looked up again from the child fragment manager before each use, so it reflects whichever
   * HealthPlanFragment is currently attached.
   */
  private HealthPlanFragment fragment;

  /**
   * Confirmed birth date, set only by the picker's onDateSet; it stays null until the user picks a
   * date and is what validation and createAccount read.
   */
  private Calendar dateOfBirth;
  /**
   * Date the open picker currently shows before the user confirms it. It takes precedence over
   * dateOfBirth when the picker reopens and is cleared on set or dismiss.
   */
  private Calendar tempDob = null;

  /**
   * Created once in onCreate and filled in by createAccount, so repeated submissions reuse the
   * same object.
   */
  private Dependent dependent;

  private InstallationConfiguration installationConfig;

  /**
   * Puts the flag in the arguments bundle rather than a field so it is still available when the
   * fragment is re-created.
   */
  static AddDependentFragment newInstance(boolean ignoreEligibility) {
    AddDependentFragment fragment = new AddDependentFragment();
    Bundle args = new Bundle();
    args.putBoolean(IGNORE_ELIGIBILITY, ignoreEligibility);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Retaining the instance keeps dateOfBirth, tempDob and dependent across configuration
    // changes; onCreateView depends on this to restore the confirmed date.
    setRetainInstance(true);

    super.onCreate(savedInstanceState);

    // Initialize the installation config
    dependent = new Dependent();
    MemberAppData memAppData = MemberAppData.getInstance();
    installationConfig = memAppData.getInstallationConfiguration();
    ignoreEligibility = getArguments().getBoolean(IGNORE_ELIGIBILITY);

    // Restore the temp calendar object for the Date picker dialog
    if (savedInstanceState != null) {
      // The picker date survives only as milliseconds, so it is rebuilt as a Calendar in the
      // default time zone.
      if (savedInstanceState.containsKey(TEMP_DOB)) {
        tempDob = Calendar.getInstance();
        tempDob.setTimeInMillis(savedInstanceState.getLong(TEMP_DOB));
      }
    }

    // Add empty health plan fragment in a dependent mode
    FragmentManager fm = getChildFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();

    // Create a Health Plan using the Primary Subscribers (Current Members) Health Plan
    MemberAppData memberAppData = MemberAppData.getInstance();
    Subscription memberSubscription = memberAppData.getMemberInfo().getSubscription();
    Subscription dependentSubscription = new Subscription();
    // The dependent inherits only the member's health plan; if the member has no subscription or
    // no plan, the new Subscription stays empty.
    if (memberSubscription != null && memberSubscription.getHealthPlan() != null) {
      dependentSubscription.setHealthPlan(memberSubscription.getHealthPlan());
    }

    // Removing any existing child in the container first prevents two health plan fragments from
    // stacking when onCreate runs again.
    Fragment healthPlanFragment = fm.findFragmentById(R.id.health_plan_fragment);
    if (healthPlanFragment != null) {
      ft.remove(healthPlanFragment);
    }

    healthPlanFragment = HealthPlanFragment.newInstance(dependentSubscription, true);

    ft.add(R.id.health_plan_fragment, healthPlanFragment);
    ft.commit();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Save the state of the local calendar object for the Date picker dialog
    if (null != tempDob) {
      // Written only while a picker selection is pending, and onCreate restores it only when the
      // key is present.
      outState.putLong(TEMP_DOB, tempDob.getTimeInMillis());
    }

    // Null this listener before the state of the activity is saved
    dateOfBirthText.setOnFocusChangeListener(null);

    super.onSaveInstanceState(outState);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Put back the listener that is nulled when the state is saved
    dateOfBirthText.setOnFocusChangeListener(dateOfBirthFocusListener);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Layout fields must be bound before setupRequiredFields runs, because that method
    // dereferences every one of them.
    View view = inflater.inflate(R.layout.add_dependent, container, false);

    // Get optional form
    optionalForm = (LinearLayout) view.findViewById(R.id.add_dependent_optional_form);
    optionalHeaderLayout = (LinearLayout) view.findViewById(R.id.add_dependent_optional_header_layout);

    hiddenFieldText = (EditText) view.findViewById(R.id.add_dependent_hidden_field);

    // Person fields
    firstNameText = (EditText) view.findViewById(R.id.add_dependent_first_name);
    middleInitialText = (EditText) view.findViewById(R.id.add_dependent_middle_initial);
    lastNameText = (EditText) view.findViewById(R.id.add_dependent_last_name);
    dateOfBirthText = (EditText) view.findViewById(R.id.add_dependent_dob);
    genderRadioGroup = (RadioGroup) view.findViewById(R.id.add_dependent_genderRadioGroup);
    maleButton = (RadioButton) view.findViewById(R.id.add_dependent_maleRadioButton);
    femaleButton = (RadioButton) view.findViewById(R.id.add_dependent_femaleRadioButton);

    // Submit Button
    addBtn = (Button) view.findViewById(R.id.add_dependent_btn);

    // setupRequiredFields resets dateOfBirth to null. The retained date is therefore kept here and
    // put back only when the view is rebuilt from saved state, while a fresh view starts without a
    // date.
    Calendar savedDob = dateOfBirth;
    setupRequiredFields();
    if (savedInstanceState != null) {
      dateOfBirth = savedDob;
    }
    setupEnrollmentFields();

    return view;
  }

  /**
   * Checks run in a fixed order: person fields, then subscriber id, suffix and primary subscriber
   * DOB. The && chain stops at the first failure, and then the overall plan validity is checked.
   * When no health plan fragment is found, every plan check is skipped.
   */
  private void finishAddingDependent() {
    // Grab the health plan fragment
    FragmentManager fm = getChildFragmentManager();
    fragment = (HealthPlanFragment) fm.findFragmentById(R.id.health_plan_fragment);

    // Set focus on a hidden field to avoid issues with the keyboard showing
    hiddenFieldText.requestFocus();

    // Check that the Account Info & Subscription Info are valid
    if (validateNewAccountInfo() && (fragment == null || fragment.validateSubscriberId())
        && (fragment == null || fragment.validateSubscriberSuffix())
        && (fragment == null || fragment.validatePrimarySubscriberDob())) {

      // Only check the Health Plan info when the health plan fragment is present
      if (fragment != null && !fragment.isHealthPlanInfoValid()) {
        // Prompt the health plan fragment to display it errors
        fragment.displayHealthPlanInfoErrors();
      } else {
        createAccount();
      }
    }
  }

  /**
   * Resets every required field to empty, editable and error-free, and gives first name the
   * initial focus. Each text field gets a blur listener that trims and then validates it.
   */
  private void setupRequiredFields() {

    firstNameText.setText(null);
    firstNameText.setEnabled(true);
    firstNameText.setFocusable(true);
    firstNameText.setFocusableInTouchMode(true);
    firstNameText.setError(null);
    firstNameText.requestFocus();
    firstNameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
          // special case for first name field - we need to trim off any leading
          // or trailing spaces.
          String trimmed = firstNameText.getText().toString().trim();
          // Trimming before validation means input such as "  Ann " is stored and checked as
          // "Ann".
          firstNameText.setText(trimmed);
          Utils.validateFirstName(getActivity(), (EditText) v, R.string.add_dependent_validation_firstName);
        }
      }
    });

    // Show Middle Initial
    if (useMiddleInitial()) {
      // These settings apply only when the installation asks for a middle initial; otherwise the
      // field keeps its layout defaults and is never read.
      middleInitialText.setVisibility(View.VISIBLE);
      middleInitialText.setText(null);
      middleInitialText.setEnabled(true);
      middleInitialText.setFocusable(true);
      middleInitialText.setFocusableInTouchMode(true);
      middleInitialText.setError(null);
      middleInitialText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
          if (!hasFocus) {
            // special case for middle initial field - we need to trim off any leading
            // or trailing spaces.
            String trimmed = middleInitialText.getText().toString().trim();
            middleInitialText.setText(trimmed);
            Utils.validateMiddleInitial(getActivity(), (EditText) v, R.string.add_dependent_validation_middleInitial);
          }
        }
      });
    }

    lastNameText.setText(null);
    lastNameText.setEnabled(true);
    lastNameText.setFocusable(true);
    lastNameText.setFocusableInTouchMode(true);
    lastNameText.setError(null);
    lastNameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
          // special case for last name field - we need to trim off any leading
          // or trailing spaces.
          String trimmed = lastNameText.getText().toString().trim();
          lastNameText.setText(trimmed);
          Utils.validateLastName(getActivity(), (EditText) v, R.string.add_dependent_validation_lastName);
        }
      }
    });

    dateOfBirth = null;
    dateOfBirthText.setText(null);
    dateOfBirthText.setEnabled(true);
    dateOfBirthText.setFocusable(true);
    dateOfBirthText.setFocusableInTouchMode(true);
    // With no key listener and no cursor, the field cannot be typed into, so its text comes only
    // from the date picker.
    dateOfBirthText.setKeyListener(null);
    dateOfBirthText.setCursorVisible(false);

    // Helps prevent keyboard from showing when this element receives focus
    dateOfBirthText.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        Utils.hideKeyboard(getActivity(), v);
        // Opens the picker when the touch is released. Returning false lets the field still take
        // focus, which also fires dateOfBirthFocusListener; showDatePickerDialog removes any
        // dialog with the same tag, so only one stays open.
        if (event.getAction() == MotionEvent.ACTION_UP) {
          showDatePickerDialog();
        }
        return false;
      }
    });

    dateOfBirthText.setOnFocusChangeListener(dateOfBirthFocusListener);

    addBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finishAddingDependent();
      }
    });

    // When the user touches one of the radio buttons, re-validate the required text fields
    maleButton.setOnTouchListener(requiredFieldTouchListener);
    femaleButton.setOnTouchListener(requiredFieldTouchListener);

    maleButton.setEnabled(true);
    femaleButton.setEnabled(true);
  }

  private void setupEnrollmentFields() {
    // Only ever makes the optional form visible; when health plan info is disabled, it keeps
    // whatever visibility the layout gives it.
    if (installationConfig.isShowHealthPlanInfo()) {
      optionalForm.setVisibility(View.VISIBLE);
      optionalHeaderLayout.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Gaining focus opens the picker. Losing focus closes it and validates the confirmed
   * dateOfBirth, not the uncommitted tempDob.
   */
  private View.OnFocusChangeListener dateOfBirthFocusListener = new View.OnFocusChangeListener() {
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
      Utils.hideKeyboard(getActivity(), v);
      if (hasFocus) {
        showDatePickerDialog();
      } else {
        dismissDatePickerDialog();
        Utils.validateDOB(getActivity(), dateOfBirth, dateOfBirthText, R.string.add_dependent_validation_dob);
      }
    }
  };

  /**
   * Runs all required-field validators on every touch event, including the middle initial only
   * when it is collected.
   */
  private View.OnTouchListener requiredFieldTouchListener = new View.OnTouchListener() {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      // Validate the main text fields
      Utils.validateFirstName(getActivity(), firstNameText, R.string.add_dependent_validation_firstName);
      if (useMiddleInitial()) {
        Utils.validateMiddleInitial(getActivity(), middleInitialText, R.string.add_dependent_validation_middleInitial);
      }
      Utils.validateLastName(getActivity(), lastNameText, R.string.add_dependent_validation_lastName);
      Utils.validateDOB(getActivity(), dateOfBirth, dateOfBirthText, R.string.add_dependent_validation_dob);

      // Don't consume the touch event
      return false;
    }
  };

  /**
   * The else-if chain stops at the first failing check: first name, middle initial, last name,
   * DOB, DOB not in the future, then gender. Only that field gets focus or a dialog. For example,
   * a blank last name with no gender selected flags only the last name.
   */
  private boolean validateNewAccountInfo() {
    boolean infoValid = true;

    if (!Utils.validateFirstName(getActivity(), firstNameText, R.string.add_dependent_validation_firstName)) {
      infoValid = false;
      firstNameText.requestFocus();
    } else if (useMiddleInitial()
        && !Utils.validateMiddleInitial(getActivity(), middleInitialText, R.string.add_dependent_validation_middleInitial)) {
      if (infoValid) {
        middleInitialText.requestFocus();
      }
      infoValid = false;
    } else if (!Utils.validateLastName(getActivity(), lastNameText, R.string.add_dependent_validation_lastName)) {
      if (infoValid) {
        lastNameText.requestFocus();
      }
      infoValid = false;
    } else if (!Utils.validateDOB(getActivity(), dateOfBirth, dateOfBirthText, R.string.add_dependent_validation_dob)) {
      if (infoValid) {
        dateOfBirthText.requestFocus();
      }
      infoValid = false;
    } else if (dateOfBirth.after(Calendar.getInstance())) {
      if (infoValid) {
        CustomAlertDialogFragment
            .showSimpleDialog(getActivity(), INVALID_DOB_DIALOG_TAG, R.string.add_dependent_validation_dob_invalid);
      }
      infoValid = false;
    } else if (genderRadioGroup.getCheckedRadioButtonId() == -1) {
      if (infoValid) {
        CustomAlertDialogFragment.showSimpleDialog(getActivity(), GENDER_ERROR_DIALOG_TAG, R.string.add_dependent_gender_error_text);
      }
      infoValid = false;
    }

    return infoValid;
  }

  /**
   * Uses the parent fragment manager and a fixed tag, replacing any existing picker. The start
   * date is tempDob if pending, otherwise dateOfBirth, otherwise the picker's own default.
   */
  private void showDatePickerDialog() {
    FragmentManager fm = this.getFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    Fragment prev = fm.findFragmentByTag("datePickerDialog");
    if (prev != null) {
      ft.remove(prev);
    }
    DatePickerDialogFragment datePickerFragment = DatePickerDialogFragment.newInstance();
    datePickerFragment.setAllowFutureDates(false);
    Calendar tempDob = null;
    if (this.tempDob != null) {
      tempDob = this.tempDob;
    } else if (dateOfBirth != null) {
      tempDob = dateOfBirth;
    }
    if (tempDob != null) {
      datePickerFragment.setInitialDate(tempDob);
    }
    datePickerFragment.setListener(new DatePickerDialogFragment.DatePickerDialogFragmentListener() {
      @Override
      public void onDateSet(DatePicker view, Calendar date) {
        // The callback can arrive after the fragment has left its activity; in that case the date
        // is dropped and the formatter's context is unavailable.
        if (getActivity() != null) {
          AddDependentFragment.this.tempDob = null;
          AddDependentFragment.this.dateOfBirth = date;
          // Shown in the app's date format, while createAccount formats the same Calendar
          // separately as yyyy-MM-dd.
          String dobText = Utils.getDateFormat(getActivity()).format(date.getTime());
          dateOfBirthText.setText(dobText);
        }
      }

      @Override
      public void onDateChanged(Calendar date) {
        // Records each scroll of the picker so onSaveInstanceState can keep the user's place if
        // the fragment is re-created before they confirm.
        AddDependentFragment.this.tempDob = date;
      }
    });
    datePickerFragment.show(ft, "datePickerDialog");
    // Running the transaction now adds the dialog immediately, so a following lookup by tag in
    // dismissDatePickerDialog finds it.
    fm.executePendingTransactions();
  }

  private void dismissDatePickerDialog() {
    FragmentManager fm = getFragmentManager();
    DatePickerDialogFragment fragment =
        (DatePickerDialogFragment) fm.findFragmentByTag("datePickerDialog");
    if (null != fragment) {
      // tempDob is cleared only when a dialog was actually open, and dismissAllowingStateLoss
      // still closes it after state has been saved.
      tempDob = null;
      fragment.dismissAllowingStateLoss();
    }
  }

  /**
   * Runs only after finishAddingDependent's checks have passed, so dateOfBirth has been set and a
   * gender is chosen.
   */
  private void createAccount() {
    FragmentManager fmgr = getChildFragmentManager();
    fragment = (HealthPlanFragment) fmgr.findFragmentById(R.id.health_plan_fragment);

    // Create dependent object
    dependent.setFirstName(firstNameText.getText().toString());
    if (useMiddleInitial()) {
      dependent.setMiddleInitial(middleInitialText.getText().toString());
    }
    dependent.setLastName(lastNameText.getText().toString());
    // Produces the ISO date, for example 5 March 2010 becomes "2010-03-05".
    String dobISO = (String) DateFormat.format("yyyy-MM-dd", dateOfBirth);
    dependent.setDob(dobISO);

    // Assign gender manually
    String gender;
    int checkedGenderRadioButton = genderRadioGroup.getCheckedRadioButtonId();
    // Maps the checked button id to the gender string stored on the dependent, and falls back to
    // "UNKNOWN" for any other id.
    if (checkedGenderRadioButton == R.id.add_dependent_maleRadioButton) {
      gender = "MALE";
    } else if (checkedGenderRadioButton == R.id.add_dependent_femaleRadioButton) {
      gender = "FEMALE";
    } else {
      gender = "UNKNOWN";
    }
    dependent.setGender(gender);

    dependent.setSubscription(fragment.getSubscription());

    // Go into the next screen & show the dependent responder's response
    FragmentManager fm = getFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();

    // Remove any previous instance of the fragment from the screen before adding the new one
    Fragment fragment = fm.findFragmentByTag(ADD_DEPENDENT_RESPONDER_TAG);
    if (null != fragment) {
      ft.remove(fragment);
    }

    // Create the new fragment and add it to the screen
    Fragment responderFragment = AddDependentResponderFragment.newInstance(dependent, ignoreEligibility, true);
    // Added without a container id, so the responder fragment is attached by tag only and has no
    // place in this layout.
    ft.add(responderFragment, ADD_DEPENDENT_RESPONDER_TAG);
    ft.commit();
  }

  /**
   * Internal helper method to determine whether to collect the middle initial or not.
   *
   * @return <code>true</code> if the middle initial should be collected for dependents; <code>false</code>
   *         otherwise.
   */
  private boolean useMiddleInitial() {
    return installationConfig.isShowMiddleInitialOnEnrollment();
  }
}
