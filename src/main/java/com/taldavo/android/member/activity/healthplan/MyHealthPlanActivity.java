/*
 * Shows the member's health plan in a fragment hosted by an activity that, on first creation, also
 * adds a headless member-updates polling fragment. The fragment reads the installation
 * configuration, member and subscription from the MemberAppData singleton in onCreate, inflates
 * its layout in onCreateView and fills it in setupHealthPlanFields. With no plan it shows an empty
 * state plus an add button, except for HP members. With a plan it shows the plan name, subscriber
 * id and optional suffix, plus the subscriber's name, date of birth and relationship for a
 * non-primary subscriber. Add and edit both start UpdateHealthPlanActivity, and an OK result
 * replaces the subscription and redraws the same views.
 */
package com.taldavo.android.member.activity.healthplan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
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
import com.taldavo.android.member.entities.enrollment.Relationship;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.fragment.MemberUpdatesPollingResponderFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.util.Date;

/**
 * This activity hosts the MyHealthPlan fragment.
 */
public class MyHealthPlanActivity extends BaseApplicationFragmentActivity {

    /* (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getSupportActionBar is null when the theme has no action bar; the three calls turn the
        // home icon into an up button, which onOptionsItemSelected handles.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.my_health_plan);

        // On recreation the fragment manager restores both fragments itself, so adding them only
        // on a fresh start avoids duplicates.
        if (savedInstanceState == null) {
            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();

            MemberUpdatesPollingResponderFragment memberUpdatesPollingResponderFragment = new MemberUpdatesPollingResponderFragment();
            // Added with a tag but no container, so it has no view of its own and can be found
            // again by that tag.
            ft.add(memberUpdatesPollingResponderFragment, "memberUpdatesPollingResponder");
            MyHealthPlanFragment myHealthPlanFragment = MyHealthPlanFragment.newInstance();
            ft.add(R.id.my_health_plan_content, myHealthPlanFragment);
            ft.commit();
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // Up acts like the back key; the item is still passed to super, and its return value is
        // returned.
        if (itemId == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This fragment displays the user's health plan (if any) and offers the ability to enter/change the health plan.
     */
    public static class MyHealthPlanFragment extends TrackingFragment {

        /**
         * Extra key read from the result intent in onActivityResult to get the updated
         * Subscription.
         */
        protected static final String SUBSCRIPTION = "subscription";

        /**
         * One request code serves both the add and edit buttons; onActivityResult acts only on
         * this code with RESULT_OK.
         */
        protected final static int UPDATE_HEALTH_PLAN_REQUEST = 1;

        /**
         * Loaded in onCreate from MemberAppData; subscription is replaced when an update returns.
         */
        private Subscription subscription;
        private Member member;
        private InstallationConfiguration installationConfig;

        /**
         * Root of the inflated layout; stays null when onCreateView had no container, which
         * setupHealthPlanFields checks for.
         */
        private View healthPlanView;

        /**
         * @return a newly instantiated instance of this fragment.
         */
        public static MyHealthPlanFragment newInstance() {
            MyHealthPlanFragment fragment = new MyHealthPlanFragment();
            return fragment;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Cancelled or unrelated results leave the displayed plan unchanged; on success the
            // returned subscription replaces the field and the existing views are refilled.
            if (resultCode == Activity.RESULT_OK && requestCode == UPDATE_HEALTH_PLAN_REQUEST) {
                LogUtil.d(MyHealthPlanActivity.LOG_TAG, "on activity result called");
                this.subscription = (Subscription) data.getParcelableExtra(SUBSCRIPTION);
                setupHealthPlanFields();
            }

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Read before super.onCreate; member must be non-null, since its subscription is read
            // right away.
            MemberAppData memAppData = MemberAppData.getInstance();
            installationConfig = memAppData.getInstallationConfiguration();
            member = memAppData.getMemberInfo();
            subscription = member.getSubscription();
            super.onCreate(savedInstanceState);

        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            View view = null;
            // A null container means there is no parent to attach to, so no view is built, null is
            // returned and healthPlanView stays null.
            if (container == null) {
                // no point in initializing the ui when the parent is gone
            } else {
                healthPlanView = inflater.inflate(R.layout.my_health_plan_fragment, container, false);
                setupHealthPlanFields();
                view = healthPlanView;
            }
            return view;
        }

        private void setupHealthPlanFields() {
            // Guards the onActivityResult path, which can run when no view was built.
            if (healthPlanView == null) {
                LogUtil.e(MyHealthPlanActivity.LOG_TAG, "Trying to setup health plan fields but healthPlanView is null");
            } else {
                View myHealthPlanNotFoundLayout = healthPlanView.findViewById(R.id.my_health_plan_not_found);
                View myHealthPlanFoundLayout = healthPlanView.findViewById(R.id.my_health_plan_found);
                // GONE if no suffix
                View myHealthPlanSuffixForm = healthPlanView.findViewById(R.id.my_health_plan_suffix_section);
                View myHealthPlanSubscriberForm = healthPlanView.findViewById(R.id.my_health_plan_subscriber_section);
                // GONE if names empty
                View subscriberNameSeparator = healthPlanView.findViewById(R.id.my_health_plan_subscriber_name_separator);
                View subscriberIdSeparator = healthPlanView.findViewById(R.id.my_health_plan_subscriberId_separator);
                View subscriberSuffixSeparator = healthPlanView.findViewById(R.id.my_health_plan_suffix_separator);
                View subscriberDobSeparator = healthPlanView.findViewById(R.id.my_health_plan_subscriber_dob_separator);
                TextView healthPlanTxt = (TextView) healthPlanView.findViewById(R.id.my_healthPlan_text);
                TextView subscriberIdTxt = (TextView) healthPlanView.findViewById(R.id.my_health_plan_subscriberId_text);
                TextView subscriberSuffixTxt = (TextView) healthPlanView.findViewById(R.id.my_health_plan_suffix_text);
                TextView subscriberNameTxt = (TextView) healthPlanView
                        .findViewById(R.id.my_health_plan_subscriber_name_text);
                TextView subscriberNameLabel = (TextView) healthPlanView
                        .findViewById(R.id.my_health_plan_subscriber_name_label);
                TextView subscriberDobTxt = (TextView) healthPlanView.findViewById(R.id.my_health_plan_subscriber_dob_text);
                TextView subscriberDobLabel = (TextView) healthPlanView
                        .findViewById(R.id.my_health_plan_subscriber_dob_label);
                TextView subscriberRelationshipLabel = (TextView) healthPlanView
                        .findViewById(R.id.my_health_plan_subscriber_relationship_label);
                TextView subscriberRelationshipTxt = (TextView) healthPlanView
                        .findViewById(R.id.my_health_plan_subscriber_relationship_text);
                Button addBtn = (Button) healthPlanView.findViewById(R.id.my_health_plan_add_btn);
                Button editBtn = (Button) healthPlanView.findViewById(R.id.my_health_plan_edit_btn);

                // check for null subscription AND the health plan inside
                if (subscription == null || subscription.getHealthPlan() == null) {
                    // no health plan
                    myHealthPlanNotFoundLayout.setVisibility(View.VISIBLE);
                    myHealthPlanFoundLayout.setVisibility(View.GONE);
                    editBtn.setVisibility(View.GONE);
                    // no Health plan add button for HP platform
                    if (member.isHP()) {
                        addBtn.setVisibility(View.GONE);
                    } else {
                        addBtn.setVisibility(View.VISIBLE);
                        addBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                Intent intent = new Intent(getActivity(), UpdateHealthPlanActivity.class);
                                startActivityForResult(intent, UPDATE_HEALTH_PLAN_REQUEST);
                            }
                        });
                    }

                } else {
                    // has health plan
                    myHealthPlanNotFoundLayout.setVisibility(View.GONE);
                    myHealthPlanFoundLayout.setVisibility(View.VISIBLE);
                    addBtn.setVisibility(View.GONE);

                    // again the HP platform requirement, but in reverse. If the health plan is feed controlled,
                    // or the member is HP then no edit button. otherwise show the edit button.
                    if (subscription.getHealthPlan().isFeedControlled() || member.isHP()) {
                        editBtn.setVisibility(View.GONE);
                    } else {
                        editBtn.setVisibility(View.VISIBLE);
                    }
                    
                    HealthPlan healthPlan = subscription.getHealthPlan();
                    // The displayed name comes from the installation configuration's plan, looked
                    // up by the subscription plan's persistent id rather than from the
                    // subscription's own plan object; the result is used directly, so that id must
                    // be known to the configuration.
                    HealthPlan storedHealthPlan = installationConfig.getHealthPlanById(healthPlan.getId()
                            .getPersistentId());
                    healthPlanTxt.setText(storedHealthPlan.getName());
                    subscriberIdTxt.setText(subscription.getSubscriberId());

                    // With a suffix, the suffix row and the separator below the id both show.
                    if (!TextUtils.isEmpty(subscription.getSuffix())) {
                        // define GONE for suffix section via IFs
                        myHealthPlanSuffixForm.setVisibility(View.VISIBLE);
                        subscriberIdSeparator.setVisibility(View.VISIBLE);
                        subscriberSuffixTxt.setText(subscription.getSuffix());
                    } else {
                        // Reached only with an empty suffix, so both views end up hidden here.
                        if (!storedHealthPlan.getUsesSuffix() || TextUtils.isEmpty(subscription.getSuffix())) {
                            myHealthPlanSuffixForm.setVisibility(View.GONE);
                            subscriberIdSeparator.setVisibility(View.GONE);
                        }
                    }

                    // Define GONE for subscriber data section via IFs
                    if (subscription.isPrimarySubscriber() != null && !subscription.isPrimarySubscriber()) {
                        myHealthPlanSubscriberForm.setVisibility(View.VISIBLE);
                        // Hidden first, then shown below only when both a suffix and some name
                        // exist.
                        subscriberSuffixSeparator.setVisibility(View.GONE);

                        // what separators should be showing?
                        // if has suffix and name: use suffix separator
                        // if empty suffix but has name: use ID separator
                        if (!TextUtils.isEmpty(subscription.getSuffix())
                                && (!TextUtils.isEmpty(subscription.getSubscriberFirstName())
                                        || !TextUtils.isEmpty(subscription.getSubscriberLastName()))) {
                            subscriberSuffixSeparator.setVisibility(View.VISIBLE);
                        } else if (TextUtils.isEmpty(subscription.getSuffix())
                                && (!TextUtils.isEmpty(subscription.getSubscriberFirstName())
                                        || !TextUtils.isEmpty(subscription.getSubscriberLastName()))) {
                            subscriberIdSeparator.setVisibility(View.VISIBLE);
                        }

                        // name
                        if (!TextUtils.isEmpty(subscription.getSubscriberFirstName())
                                && !TextUtils.isEmpty(subscription.getSubscriberLastName())) {
                            String subscriberName = subscription.getSubscriberFirstName() + " "
                                    + subscription.getSubscriberLastName();
                            subscriberNameTxt.setText(subscriberName);

                            subscriberNameTxt.setVisibility(View.VISIBLE);
                            subscriberNameLabel.setVisibility(View.VISIBLE);
                            subscriberNameSeparator.setVisibility(View.VISIBLE);
                        } else {
                            subscriberNameTxt.setVisibility(View.GONE);
                            subscriberNameLabel.setVisibility(View.GONE);
                            subscriberNameSeparator.setVisibility(View.GONE);
                        }
                        
                        // dob
                        if (TextUtils.isEmpty(subscription.getSubscriberDateOfBirth())) {
                            subscriberDobTxt.setVisibility(View.GONE);
                            subscriberDobLabel.setVisibility(View.GONE);
                        } else {
                            // format dob with the app's date format
                            final Date subscriberFormattedDate = Utils.convertDateString(getContext(),
                                    subscription.getSubscriberDateOfBirth());
                            final String subscriberDob = Utils.getDateFormat(getActivity()).format(subscriberFormattedDate);
                            subscriberDobTxt.setText(subscriberDob);
                            subscriberDobTxt.setVisibility(View.VISIBLE);
                            subscriberDobLabel.setVisibility(View.VISIBLE);
                        }

                        // relationship
                        if (installationConfig.isValidRelationshipCode(subscription.getSubscriberRelationship())) {
                            subscriberDobSeparator.setVisibility(View.VISIBLE);
                            subscriberRelationshipLabel.setVisibility(View.VISIBLE);
                            subscriberRelationshipTxt.setVisibility(View.VISIBLE);
                            subscriberRelationshipTxt.setText(getRelationship(subscription));
                        } else {
                            subscriberDobSeparator.setVisibility(View.GONE);
                            subscriberRelationshipLabel.setVisibility(View.GONE);
                            subscriberRelationshipTxt.setVisibility(View.GONE);
                        }

                    } else {
                        // Primary subscriber, or primary status unknown: the whole subscriber
                        // section is hidden.
                        myHealthPlanSubscriberForm.setVisibility(View.GONE);
                        // The suffix separator is hidden here too. In the non-primary branch it
                        // is hidden before the separator choice is made.
                        subscriberSuffixSeparator.setVisibility(View.GONE);
                    }

                    // Attached each time the plan branch runs, replacing any earlier listener; it
                    // makes the same request as the add button.
                    editBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            Intent intent = new Intent(getActivity(), UpdateHealthPlanActivity.class);
                            startActivityForResult(intent, UPDATE_HEALTH_PLAN_REQUEST);
                        }
                    });
                }

            }
        }

        /**
         * For each primary-subscriber relationship in the installation configuration whose
         * warehouse value equals the subscription's relationship code, appends the lower-cased
         * display name to a prefix and resolves the result as a string resource name. Returns the
         * first match that has such a resource; returns null when nothing matches or no match has
         * a resource.
         */
        private String getRelationship(Subscription subscription) {

            MemberAppData memAppData = MemberAppData.getInstance();
            InstallationConfiguration installationConfig = memAppData.getInstallationConfiguration();

            // The prefix is itself a string resource, so the resource name built below depends on
            // its value.
            final String RELATIONSHIP_TO_SUBSCRIBER_PREFIX = getResources().getString(
                    R.string.relationship_to_subscriber_prefix);

            String relationshipString = null;
            for (Relationship rel : installationConfig.getPrimarySubRelationships()) {
                // Lower-cased with the app's supported locale before joining; for example a
                // display name "Spouse" becomes "spouse" and is appended to the prefix.
                String name = rel.getDisplayName().toLowerCase(Utils.getSupportedLocale(getContext()));
                int warehouseValue = rel.getWarehouseValue();
                // relationship
                if (warehouseValue == subscription.getSubscriberRelationship()) {

                    String relationshipName = RELATIONSHIP_TO_SUBSCRIBER_PREFIX.concat(name);
                    // getIdentifier returns 0 when no string resource has that name; in that case
                    // the loop logs and keeps trying the remaining relationships.
                    final int relationshipId = getResources().getIdentifier(relationshipName, "string",
                            getActivity().getPackageName());
                    if (relationshipId != 0) {
                        relationshipString = getResources().getString(relationshipId);
                        return relationshipString;
                    }
                    LogUtil.e(MyHealthPlanActivity.LOG_TAG, "could not find string for relationship name=" + name);
                }
            }
            // Still null here when no relationship produced a string.
            return relationshipString;

        }

    }

}
