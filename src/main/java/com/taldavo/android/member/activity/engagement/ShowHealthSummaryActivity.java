/*
 * Shows a member's health summary, which arrives as an intent extra, as a fragment that fills the
 * activity's content area. The activity reads the parcelable response from its intent and hands it
 * to the nested fragment through the fragment's arguments. The fragment reads it back in onCreate,
 * then onCreateView fills five sections (conditions, medications, allergies, immunizations,
 * procedures), one name row per record, with dividers between rows. A section whose array is null
 * or empty is hidden together with its title. If no row was added at all, the no-data header, text
 * and image are made visible. The action bar's up button goes back.
 */
package com.taldavo.android.member.activity.engagement;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.entities.healthSummary.Allergy;
import com.taldavo.android.member.entities.healthSummary.Condition;
import com.taldavo.android.member.entities.healthSummary.HealthSummary;
import com.taldavo.android.member.entities.healthSummary.HealthSummaryResponse;
import com.taldavo.android.member.entities.healthSummary.Immunization;
import com.taldavo.android.member.entities.healthSummary.Medication;
import com.taldavo.android.member.entities.healthSummary.Procedure;

public class ShowHealthSummaryActivity extends BaseApplicationFragmentActivity {

    /**
     * Enables up navigation only when an action bar exists. The response extra may be absent, in
     * which case null is passed on and the fragment shows its no-data views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        HealthSummaryResponse healthSummaryResponse =
                (HealthSummaryResponse) getIntent().getParcelableExtra("healthSummaryResponse");

        // The fragment is added only on a fresh start, because after recreation the fragment
        // manager restores the fragment it already holds, and adding again would stack a second
        // copy over it.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment newFragment = ShowHealthSummaryFragment.newInstance(healthSummaryResponse);
            ft.add(android.R.id.content, newFragment);
            ft.commit();
        }
    }

    /**
     * A public static nested class with a default constructor, so the framework can recreate it.
     * Its data travels in the arguments Bundle, which is kept across recreation, rather than in a
     * constructor.
     */
    public static class ShowHealthSummaryFragment extends TrackingFragment {
        /**
         * Filled in onCreate from the arguments and may be null; onCreateView handles null.
         */
        HealthSummaryResponse healthSummaryResponse;

        /**
         * Stores the response under the same key that onCreate reads back.
         */
        static ShowHealthSummaryFragment newInstance(HealthSummaryResponse healthSummaryResponse) {
            ShowHealthSummaryFragment shsf = new ShowHealthSummaryFragment();
            Bundle args = new Bundle();
            args.putParcelable("healthSummaryResponse", healthSummaryResponse);
            shsf.setArguments(args);
            return shsf;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Relies on the fragment having been built through newInstance, which always sets the
            // arguments.
            this.healthSummaryResponse = (HealthSummaryResponse) getArguments().getParcelable("healthSummaryResponse");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.health_summary, container, false);

            LinearLayout conditionsLayout = (LinearLayout)v.findViewById(R.id.healthSummary_conditions_list);
            // addDivider is true once a row exists in the current section, so dividers appear only
            // between rows and never before the first one; three conditions give name, divider,
            // name, divider, name.
            boolean addDivider = false;
            // hasData gathers results across all sections and is never reset, so a single record
            // anywhere is enough to keep the no-data views hidden.
            boolean hasData = false;
            // A null response or a null summary skips every section, which leaves hasData false;
            // the lists stay empty and the titles keep their layout visibility.
            HealthSummary healthSummary = healthSummaryResponse != null ? healthSummaryResponse.getHealthSummary() : null;
            if (healthSummary != null) {
                if (healthSummary.getConditions() != null && healthSummary.getConditions().length > 0) {
                    for (Condition condition : healthSummary.getConditions()) {
                        if (addDivider) {
                            // Inflating with attachToRoot false applies the parent's layout
                            // params, while addView controls where the row goes, after the
                            // previous row.
                            View divider = inflater.inflate(R.layout.health_summary_divider, conditionsLayout, false);
                            conditionsLayout.addView(divider);
                        }
                        TextView conditionName = (TextView)inflater.inflate(R.layout.health_summary_record_name, conditionsLayout, false);
                        conditionName.setText(condition.getName());
                        conditionsLayout.addView(conditionName);
                        addDivider = true;
                        hasData = true;
                    }
                }
                else {
                    // An empty section hides both its list and its title, so no heading appears
                    // with nothing under it.
                    conditionsLayout.setVisibility(View.GONE);
                    TextView conditionsTitle = (TextView)v.findViewById(R.id.healthSummary_conditions_title);
                    conditionsTitle.setVisibility(View.GONE);
                }

                LinearLayout medicationsLayout = (LinearLayout)v.findViewById(R.id.healthSummary_medications_list);
                // Reset so that the first medication does not get a leading divider carried over
                // from the conditions section.
                addDivider = false;
                if (healthSummary.getMedications() != null && healthSummary.getMedications().length > 0) {
                    for (Medication medication : healthSummary.getMedications()) {
                        if (addDivider) {
                            View divider = inflater.inflate(R.layout.health_summary_divider, medicationsLayout, false);
                            medicationsLayout.addView(divider);
                        }
                        TextView medicationName = (TextView)inflater.inflate(R.layout.health_summary_record_name, medicationsLayout, false);
                        medicationName.setText(medication.getName());
                        medicationsLayout.addView(medicationName);

                        // A detail row is added only when the detail is non-empty, since
                        // TextUtils.isEmpty treats both null and "" as empty. The next divider
                        // goes after the detail, which keeps a medication's name and detail
                        // together.
                        if (!TextUtils.isEmpty(medication.getDetail())) {
                            TextView medicationDetail = (TextView)inflater.inflate(R.layout.health_summary_record_detail, medicationsLayout, false);
                            medicationDetail.setText(medication.getDetail());
                            medicationsLayout.addView(medicationDetail);
                        }

                        addDivider = true;
                        hasData = true;
                    }
                }
                else {
                    medicationsLayout.setVisibility(View.GONE);
                    TextView medicationsTitle = (TextView)v.findViewById(R.id.healthSummary_medications_title);
                    medicationsTitle.setVisibility(View.GONE);
                }

                LinearLayout allergiesLayout = (LinearLayout)v.findViewById(R.id.healthSummary_allergies_list);
                // Reset per section, as for medications.
                addDivider = false;
                if (healthSummary.getAllergies() != null && healthSummary.getAllergies().length > 0) {
                    for (Allergy allergy : healthSummary.getAllergies()) {
                        if (addDivider) {
                            View divider = inflater.inflate(R.layout.health_summary_divider, allergiesLayout, false);
                            allergiesLayout.addView(divider);
                        }
                        TextView allergyName = (TextView)inflater.inflate(R.layout.health_summary_record_name, allergiesLayout, false);
                        allergyName.setText(allergy.getName());
                        allergiesLayout.addView(allergyName);
                        addDivider = true;
                        hasData = true;
                    }
                }
                else {
                    allergiesLayout.setVisibility(View.GONE);
                    TextView allergiesTitle = (TextView)v.findViewById(R.id.healthSummary_allergies_title);
                    allergiesTitle.setVisibility(View.GONE);
                }

                LinearLayout immunizationsLayout = (LinearLayout)v.findViewById(R.id.healthSummary_immunizations_list);
                // Reset per section, as for medications.
                addDivider = false;
                if (healthSummary.getImmunizations() != null && healthSummary.getImmunizations().length > 0) {
                    for (Immunization immunization : healthSummary.getImmunizations()) {
                        if (addDivider) {
                            View divider = inflater.inflate(R.layout.health_summary_divider, immunizationsLayout, false);
                            immunizationsLayout.addView(divider);
                        }
                        TextView immunizationName = (TextView)inflater.inflate(R.layout.health_summary_record_name, immunizationsLayout, false);
                        immunizationName.setText(immunization.getName());
                        immunizationsLayout.addView(immunizationName);
                        addDivider = true;
                        hasData = true;
                    }
                }
                else {
                    immunizationsLayout.setVisibility(View.GONE);
                    TextView immunizationsTitle = (TextView)v.findViewById(R.id.healthSummary_immunizations_title);
                    immunizationsTitle.setVisibility(View.GONE);
                }

                LinearLayout proceduresLayout = (LinearLayout)v.findViewById(R.id.healthSummary_procedures_list);
                // Reset per section, as for medications.
                addDivider = false;
                if (healthSummary.getProcedures() != null && healthSummary.getProcedures().length > 0) {
                    for (Procedure procedure : healthSummary.getProcedures()) {
                        if (addDivider) {
                            View divider = inflater.inflate(R.layout.health_summary_divider, proceduresLayout, false);
                            proceduresLayout.addView(divider);
                        }
                        TextView procedureName = (TextView)inflater.inflate(R.layout.health_summary_record_name, proceduresLayout, false);
                        procedureName.setText(procedure.getName());
                        proceduresLayout.addView(procedureName);
                        addDivider = true;
                        hasData = true;
                    }
                }
                else {
                    proceduresLayout.setVisibility(View.GONE);
                    TextView proceduresTitle = (TextView)v.findViewById(R.id.healthSummary_procedures_title);
                    proceduresTitle.setVisibility(View.GONE);
                }
            }

            // If no data was displayed, it means that no health information exists in the summary.  So, show the no-data text.
            if (!hasData) {
                // These views are made visible only here.
                View noDataHeader = v.findViewById(R.id.healthSummary_noData_header);
                View noDataText = v.findViewById(R.id.healthSummary_noData_text);
                View noDataImage = v.findViewById(R.id.healthSummary_noData_image);
                noDataHeader.setVisibility(View.VISIBLE);
                noDataText.setVisibility(View.VISIBLE);
                noDataImage.setVisibility(View.VISIBLE);
            }

            return v;
        }
    }

    /**
     * Up navigation acts like the back button. The call still falls through to super, whose result
     * is returned for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
