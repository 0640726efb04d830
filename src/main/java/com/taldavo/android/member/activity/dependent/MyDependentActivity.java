/*
 * Shows a single dependent's details in a screen that opens the edit flow when the dependent is
 * editable. The activity takes the Dependent parcel from its launching intent and, on first
 * creation, adds a display fragment to the root content frame together with a headless polling
 * fragment. The nested fragment keeps the Dependent from its arguments, inflates its layout, and
 * fills every control in setupDependentFields. When the edit screen returns RESULT_OK, the
 * fragment swaps in the returned Dependent and runs the same fill step again on the existing view.
 * Because the fragment is built only through its static factory, any host can embed it.
 */
package com.taldavo.android.member.activity.dependent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.Subscription;
import com.taldavo.android.member.entities.enrollment.HealthPlan;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.fragment.MemberUpdatesPollingResponderFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.util.Date;

/**
 * A {@link BaseApplicationFragmentActivity} representing the view of a dependent.
 */
public class MyDependentActivity extends BaseApplicationFragmentActivity {

    /**
     * The dependent.
     */
    protected static final String DEPENDENT = "dependent";

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        // The super call must come first so the support action bar and fragment manager are ready
        // before they are used below.
        super.onCreate(savedInstanceState);


        // enable the up button in the action bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            // Shows the home icon as an up arrow; onOptionsItemSelected handles the resulting
            // android.R.id.home click.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // only add the fragments on first creation
        if (savedInstanceState == null) {

            // get the dependent from the intent
            final Dependent dependent = getIntent().getExtras().getParcelable(DEPENDENT);

            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            // The Dependent reaches the fragment only through its arguments bundle, which the
            // framework keeps when it recreates the fragment.
            final MyDependentFragment fragment = MyDependentFragment.newInstance(dependent);

            // No content view is set on this activity, so the fragment's view is placed directly
            // in the window's root content frame.
            ft.add(android.R.id.content, fragment);

            final MemberUpdatesPollingResponderFragment memberUpdatesPollingResponderFragment = new MemberUpdatesPollingResponderFragment();

            // Added with a tag but no container, so this fragment has no view and exists only for
            // its behaviour.
            ft.add(memberUpdatesPollingResponderFragment, "memberUpdatesPollingResponder");

            // Both adds run in one transaction, so the display and polling fragments are attached
            // together.
            ft.commit();

        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        // with the intent set to be up, just finish on up, saving recreating a parent stack
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Super still runs after home is handled, so other items and the base class keep their
        // default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The actual fragment that displays a dependent
     */
    public static class MyDependentFragment extends TrackingFragment {


        // log tag
        protected static final String LOG_TAG = MyDependentFragment.class.getName();
        // request code for edit dependent request
        protected static final int EDIT_DEPENDENT_REQUEST = 1;

        /**
         * Root of the inflated layout; setupDependentFields looks up every control under it, so it
         * must be set first.
         */
        private View myDependentView;
        /**
         * Starts as the argument value and is replaced by the edited Dependent whenever an edit
         * result arrives.
         */
        private Dependent dependent;


        public static MyDependentFragment newInstance(Dependent dependent) {

            // save the dependent
            final MyDependentFragment fragment = new MyDependentFragment();
            Bundle bundle = new Bundle();
            // Uses the same DEPENDENT key that onCreate reads back.
            bundle.putParcelable(DEPENDENT, dependent);
            fragment.setArguments(bundle);
            return fragment;
        }

        /*
         * (non-Javadoc)
         * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
         */
        @Override
        public void onCreate(final Bundle savedInstanceState) {

            // Because the instance is retained, onCreate is not run again after a configuration
            // change, so an edited dependent set in onActivityResult is not reset to the original
            // argument.
            setRetainInstance(true);

            Bundle bundle = getArguments();
            // A fragment built without the factory has no arguments, and dependent then stays
            // null.
            if (bundle != null) {
                dependent = bundle.getParcelable(DEPENDENT);
            }

            // call super
            super.onCreate(savedInstanceState);

        }

        /*
         * (non-Javadoc)
         * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
         */
        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {


            // Passing false leaves attaching the view to the fragment manager; the container only
            // supplies layout parameters.
            myDependentView = inflater.inflate(R.layout.my_dependent, container, false);

            // setup the dependent fields
            setupDependentFields();

            // The controls are already filled at this point, so the first frame shows the
            // dependent's data.
            return myDependentView;
        }

        /*
         * (non-Javadoc)
         * @see android.support.v4.app.Fragment#onActivityResult(int, int, android.content.Intent)
         */
        @Override
        public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
            // check for OK status and proper request code
            if ((resultCode == Activity.RESULT_OK) && (requestCode == EDIT_DEPENDENT_REQUEST)) {

                LogUtil.d(LOG_TAG, "on activity result called");


                // The edit screen returns the updated Dependent under the key "dependent", the
                // same string as DEPENDENT.
                this.dependent = data.getParcelableExtra("dependent");

                // Re-fills the same view in place; because the edit listener reads the field at
                // click time, a later edit starts from this updated dependent.
                setupDependentFields();
            }
        }

        /**
         * Set up the dependent from the name, DOB, health plan to the display controls.
         */
        private void setupDependentFields() {

            // The shared singleton provides the installation configuration, which decides the
            // middle-initial display and looks up health plans by id.
            final MemberAppData memAppData = MemberAppData.getInstance();
            final InstallationConfiguration installationConfig = memAppData.getInstallationConfiguration();


            // get our controls
            final View myDependentHealthPlanForm = myDependentView.findViewById(R.id.my_dependent_healthplan_section);
            // Each lookup reads from myDependentView, so this method is valid only after
            // onCreateView has run.
            final View myDependentSuffixForm = myDependentView.findViewById(R.id.my_dependent_suffix_section);
            final View myDependentSubscriberForm = myDependentView.findViewById(R.id.my_dependent_subscriber_section);
            final View requiredFormSeparator = myDependentView.findViewById(R.id.my_dependent_required_section_tail);
            final View subscriberIdSeparator = myDependentView.findViewById(R.id.my_dependent_subscriberId_separator);
            final View subscriberSuffixSeparator = myDependentView.findViewById(R.id.my_dependent_suffix_separator);
            final View subscriberNameSeparator = myDependentView.findViewById(R.id.my_dependent_subscriber_name_separator);
            final TextView nameTxt = (TextView) myDependentView.findViewById(R.id.my_dependent_name_text);
            final TextView genderTxt = (TextView) myDependentView.findViewById(R.id.my_dependent_gender_text);
            final TextView dateOfBirthTxt = (TextView) myDependentView.findViewById(R.id.my_dependent_dob_text);
            final TextView healthPlanTxt = (TextView) myDependentView.findViewById(R.id.my_dependent_healthPlan_text);
            final TextView subscriberIdTxt = (TextView) myDependentView.findViewById(R.id.my_dependent_subscriberId_text);
            final TextView subscriberSuffixTxt = (TextView) myDependentView.findViewById(R.id.my_dependent_suffix_text);
            final TextView subscriberNameTxt = (TextView) myDependentView.findViewById(R.id.my_dependent_subscriber_name_text);
            final TextView subscriberNameLabel = (TextView) myDependentView.findViewById(R.id.my_dependent_subscriber_name_label);
            final TextView subscriberDobTxt = (TextView) myDependentView.findViewById(R.id.my_dependent_subscriber_dob_text);
            final TextView subscriberDobLabel = (TextView) myDependentView.findViewById(R.id.my_dependent_subscriber_dob_label);


            Button editBtn = (Button) myDependentView.findViewById(R.id.myDependent_editBtn);


            // The gender labels come from string resources, so the displayed text follows the
            // device's locale.
            final String GENDER_MALE = getResources().getString(R.string.misc_sex_male);
            final String GENDER_FEMALE = getResources().getString(R.string.misc_sex_female);

            // setup the "Edit" button if can edit this dependent, other hide
            if (dependent.isCanEditDependent()) {
                // The click handler reads the dependent field when clicked, not when the listener
                // is attached.
                editBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final Intent intent = new Intent(getActivity(), EditDependentActivity.class);
                        intent.putExtra(DEPENDENT, dependent);
                        // Starting from the fragment sends the result back to this fragment's
                        // onActivityResult with EDIT_DEPENDENT_REQUEST.
                        startActivityForResult(intent, EDIT_DEPENDENT_REQUEST);

                    }
                });
            } else {
                // GONE also removes the button's space from the layout.
                editBtn.setVisibility(View.GONE);
            }


            // convert and set DOB
            final Date formattedDate = Utils.convertDateString(getContext(), dependent.getDob());
            // The stored DOB string is first parsed into a Date by Utils, then formatted with the
            // date format Utils supplies for this context.
            final String dobText = Utils.getDateFormat(getActivity()).format(formattedDate);
            dateOfBirthTxt.setText(dobText);
            // The installation flag decides whether the full name includes a middle initial.
            nameTxt.setText(dependent.getFullName(installationConfig.isShowMiddleInitialOnEnrollment()));


            // set gender
            if (dependent.getGender().equals("M") || dependent.getGender().equals("MALE")) {
                // Only the exact strings "M" or "MALE" choose the male label; any other value,
                // such as "m" or "F", falls to the female label.
                genderTxt.setText(GENDER_MALE);
            } else {
                genderTxt.setText(GENDER_FEMALE);
            }

            final Subscription dependentSubscription = dependent.getSubscription();
            final HealthPlan dependentHealthPlan = dependentSubscription.getHealthPlan();

            // Present health plan info if the healthplan is valid and the dependent is editable
            if (dependentHealthPlan != null && (dependentHealthPlan.getId() != null) && dependent.isCanEditDependent()) {

                // The section appears only when the plan exists, has an id, and the dependent is
                // editable; a plan with a null id or a read-only dependent goes to the hiding
                // branch.
                myDependentHealthPlanForm.setVisibility(View.VISIBLE);
                requiredFormSeparator.setVisibility(View.VISIBLE);

                // get the health plan
                final HealthPlan storedHealthPlan = installationConfig.getHealthPlanById(dependent.getSubscription().getHealthPlan().getId().getPersistentId());

                // The name comes from the installation's stored plan, found by the persistent id,
                // and not from the dependent's own plan object.
                healthPlanTxt.setText(storedHealthPlan.getName());
                subscriberIdTxt.setText(dependentSubscription.getSubscriberId());

                // set up the suffix views
                // show the suffix if it exists
                if (dependentSubscription.getSuffix() != null) {
                    // A stored suffix is shown along with its separator whether or not the plan
                    // uses suffixes.
                    myDependentSuffixForm.setVisibility(View.VISIBLE);
                    subscriberIdSeparator.setVisibility(View.VISIBLE);
                    subscriberSuffixTxt.setText(dependentSubscription.getSuffix());
                }
                // check if the health plan uses a suffix.. and it isnt set
                else if ((storedHealthPlan.getUsesSuffix()) && (dependentSubscription.getSuffix() == null)) {
                    // Without a stored suffix, the suffix row and its separator are hidden in this
                    // branch and in the next one.
                    myDependentSuffixForm.setVisibility(View.GONE);
                    subscriberIdSeparator.setVisibility(View.GONE);
                }
                // otherwise hide it
                else {
                    myDependentSuffixForm.setVisibility(View.GONE);
                    subscriberIdSeparator.setVisibility(View.GONE);
                }

                // check if the dependent is the primary subscriber and display subscriber info if needed.
                if (dependentSubscription.isPrimarySubscriber() != null && !dependentSubscription.isPrimarySubscriber()) {
                    // isPrimarySubscriber can be null; only an explicit false reaches this branch,
                    // so an unknown status is handled as primary.
                    myDependentSubscriberForm.setVisibility(View.VISIBLE);
                    // check if the suffix was displayed or partially displayed
                    if ((dependentSubscription.getSuffix() != null && dependentSubscription.getSubscriberFirstName() != null)
                            || (dependentSubscription.getSubscriberLastName() != null)) {
                        // Example: suffix "01" with no first name but with a last name shows the
                        // separator, and a suffix with both names null hides it.
                        subscriberSuffixSeparator.setVisibility(View.VISIBLE);
                    } else {
                        subscriberSuffixSeparator.setVisibility(View.GONE);
                    }
                    // check if the subscriber id or suffix was displayed or partially displayed
                    if ((dependentHealthPlan != null && dependentSubscription.getSubscriberFirstName() != null)
                            || (dependentSubscription.getSubscriberLastName() != null)) {
                        // dependentHealthPlan is known to be non-null here, so any subscriber
                        // first or last name shows this separator again, even if the suffix step
                        // hid it.
                        subscriberIdSeparator.setVisibility(View.VISIBLE);
                    }
                    // try and display the subscriber name
                    if (dependentSubscription.getSubscriberFirstName() != null && dependentSubscription.getSubscriberLastName() != null) {
                        // Both name parts must be present; they are joined with one space, and if
                        // either is missing the name row, label and separator are hidden.
                        subscriberNameTxt.setText(dependentSubscription.getSubscriberFirstName() + " " + dependentSubscription.getSubscriberLastName());
                        subscriberNameTxt.setVisibility(View.VISIBLE);
                        subscriberNameLabel.setVisibility(View.VISIBLE);
                        subscriberNameSeparator.setVisibility(View.VISIBLE);
                    } else {
                        subscriberNameTxt.setVisibility(View.GONE);
                        subscriberNameLabel.setVisibility(View.GONE);
                        subscriberNameSeparator.setVisibility(View.GONE);
                    }
                    // try and display subscriber date of birth
                    if (dependentSubscription.getSubscriberDateOfBirth() == null) {
                        subscriberDobTxt.setVisibility(View.GONE);
                        subscriberDobLabel.setVisibility(View.GONE);
                    } else {
                        // The subscriber DOB goes through the same parse-then-format steps as the
                        // dependent's own DOB.
                        final Date subscriberFormattedDate = Utils.convertDateString(getContext(), dependentSubscription.getSubscriberDateOfBirth());
                        final String subscriberDob = Utils.getDateFormat(getActivity()).format(subscriberFormattedDate);
                        subscriberDobTxt.setText(subscriberDob);
                        subscriberDobTxt.setVisibility(View.VISIBLE);
                        subscriberDobLabel.setVisibility(View.VISIBLE);
                    }
                }
                // hide subscriber information if the dependent is the primary subscriber.
                else {
                    // hide subscriber information, the dependent is the primary subscriber
                    myDependentSubscriberForm.setVisibility(View.GONE);
                    // This branch is also taken when the primary flag is null.
                    subscriberSuffixSeparator.setVisibility(View.GONE);
                }

            }
            // hide the health plan elements if the dependent is uneditable or healthplan is invalid
            else {
                // hide the health plan fields
                myDependentHealthPlanForm.setVisibility(View.GONE);
                // In this branch the plan name and subscriber text views are not filled in.
                requiredFormSeparator.setVisibility(View.GONE);
            }

        }

    }


}
