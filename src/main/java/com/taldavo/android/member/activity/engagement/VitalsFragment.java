/*
 * Collects optional blood pressure, temperature and weight readings for an on-demand visit and
 * passes them, with an optional choice about sharing the health summary, to the hosting activity.
 * newInstance packs the launch flags into the arguments, onCreate unpacks them into fields, and
 * onAttach takes the activity as VitalsListener and HealthSummaryListener. onCreateView binds the
 * widgets, then setup wires the checkbox, the image and the continue button. The continue handler
 * checks each field's range, then requires both pressure values or neither, with diastolic below
 * systolic. Only then does it build a fresh Vitals and call onVitalsContinue.
 */
package com.taldavo.android.member.activity.engagement;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.engagement.Vitals;

/**
 * Vitals state for onDemandvisits.
 */
public class VitalsFragment extends TrackingFragment {

    /**
     * Argument keys that newInstance writes and onCreate reads back; the two must use the same
     * keys.
     */
    private static final String VITALS = "vitals";

    private static final String MATCH_MAKER_FLOW = "matchMakerFlow";

    private static final String SHOW_SHARE_HEALTH_SUMMARY = "showShareHealthSummary";

    private static final String FOR_DEPENDENT = "forDependent";

    /**
     * Inclusive bounds for validation; they are also passed as format arguments into the error
     * strings, so each message shows the same range the check uses.
     */
    private static final int MINIMUM_INT = 0;

    private static final double MINIMUM_DOUBLE = 0;

    private static final double MAXIMUM_WEIGHT = 500;

    private static final double MAXIMUM_TEMPERATURE = 120;

    private static final int MAXIMUM_SYSTOLIC = 250;

    private static final int MAXIMUM_DIASTOLIC = 250;

    /**
     * listener interface
     */
    public interface VitalsListener {
        
        /**
         * Called when the user wants to continue on to the next step.
         * @param vitals vitals reloaded with captured values
         * @param bShareHealthSummary true if user wants to share health summary
         *      null if no share health item is requested
         */
        void onVitalsContinue(final Vitals vitals, final Boolean bShareHealthSummary);
    }

    /**
     * Filled from the arguments in onCreate and read by setup and the continue handler.
     */
    Vitals vitals;
    boolean matchMakerFlow;
    boolean showShareHealthSummary;
    boolean forDependent;

    private TextView headerText;
    private EditText systolicText;
    private EditText diastolicText;
    private EditText temperatureText;
    private EditText weightText;
    private View shareHealthSummaryView;
    private CheckBox shareHealthSummaryCheckBox;
    private TextView shareHealthSummaryText;
    private ImageView shareHealthSummaryImage;
    private Button continueButton;

    /**
     * Set in onAttach and cleared in onDetach; setup's click handlers call both without a null
     * check, so the host must implement both interfaces while the view is shown.
     */
    VitalsListener listener;
    HealthSummaryListener healthSummaryListener;

    /**
     * 
     * @param vitals reloaded vitals for refresh
     * @param matchMakerOnDemandSpecialty the instance of OnDemandSpecialty
     * @param bShowHealthSummary show the health summary link
     * @param bForDependent true if this is for a dependent
     * @return the new fragment
     */
    public static VitalsFragment newInstance(final Vitals vitals,
                                             final OnDemandSpecialty matchMakerOnDemandSpecialty,
                                             final boolean bShowHealthSummary,
                                             final boolean bForDependent) {
        // Only whether a specialty was given is stored, not the specialty itself; onCreateView
        // uses that flag to pick the matchmaker timeline image.
        VitalsFragment fragment = new VitalsFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(VITALS, vitals);
        bundle.putBoolean(MATCH_MAKER_FLOW, matchMakerOnDemandSpecialty != null);
        bundle.putBoolean(SHOW_SHARE_HEALTH_SUMMARY, bShowHealthSummary);
        bundle.putBoolean(FOR_DEPENDENT, bForDependent);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads back the values newInstance stored; getArguments is null unless the fragment was
        // built with arguments, so creation must go through newInstance.
        final Bundle bundle = getArguments();
        vitals = bundle.getParcelable(VITALS);
        matchMakerFlow = bundle.getBoolean(MATCH_MAKER_FLOW);
        showShareHealthSummary = bundle.getBoolean(SHOW_SHARE_HEALTH_SUMMARY);
        forDependent = bundle.getBoolean(FOR_DEPENDENT);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // A failed cast leaves that listener null rather than failing the attach, so an activity
        // that implements only one of the interfaces is still accepted.
        try {
            listener = (VitalsFragment.VitalsListener) activity;
        } catch (ClassCastException e) {
            // Defensive code.
        }
        try {
            healthSummaryListener = (HealthSummaryListener) activity;
        } catch (ClassCastException e) {
            // Defensive code.
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping both references keeps the fragment from holding on to the detached activity.
        listener = null;
        healthSummaryListener = null;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup,
     *      android.os.Bundle)
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vitals_fragment, container, false);
        getActivity().setTitle(R.string.vitals_title);
        // In the matchmaker flow the timeline image changes to the step-two graphic; otherwise the
        // layout's default image stays.
        if (matchMakerFlow) {
            final ImageView engagementTimeLineImage = (ImageView) view.findViewById(R.id.engagement_timeline_image);
            engagementTimeLineImage.setImageResource(R.drawable.img_intaketimeline_oncall_step2);
        }
        headerText = (TextView) view.findViewById(R.id.vitals_header_text);
        systolicText = (EditText) view.findViewById(R.id.vitals_systolic_text);
        diastolicText = (EditText) view.findViewById(R.id.vitals_diastolic_text);
        temperatureText = (EditText) view.findViewById(R.id.vitals_temperature_text);
        weightText = (EditText) view.findViewById(R.id.vitals_weight_text);
        shareHealthSummaryView = view.findViewById(R.id.share_health_summary_section);
        shareHealthSummaryCheckBox = (CheckBox) view.findViewById(R.id.share_health_summary_checkbox);
        shareHealthSummaryText = (TextView) view.findViewById(R.id.share_health_summary_checkbox_text);
        shareHealthSummaryImage = (ImageView) view.findViewById(R.id.share_health_summary_image);
        continueButton = (Button) view.findViewById(R.id.vitals_continue_btn);
        // setup uses every widget found above, so it must run after these lookups.
        setup();
        return view;
    }

    /**
     * Applies the flags read in onCreate to the bound widgets: it shows or hides the
     * health-summary section, picks its text, retitles the header for a dependent and attaches the
     * continue handler.
     */
    private void setup() {
        // for health summary check box, we need to see if its required and the text needs tweaked if the health
        // installation is configured for medication history
        if (showShareHealthSummary) {
            shareHealthSummaryView.setVisibility(View.VISIBLE);
            final String shareHealthSummaryString;
            // Two flags choose one of four texts: dependent or self, each with or without
            // medication-history wording depending on whether electronic prescribing is enabled in
            // the installation configuration.
            boolean electronicRxEnabled = MemberAppData.getInstance().getInstallationConfiguration().isElectronicRxEnabled();
            if (forDependent) {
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
            shareHealthSummaryImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the image asks the host to show the health summary.
                    healthSummaryListener.requestHealthSummary();
                }
            });
            shareHealthSummaryCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean bIsChecked) {
                    // if the user doesn't want to share, ask them again
                    if (!bIsChecked) {
                        // Only unchecking calls back, and it passes the checkbox itself; checking
                        // needs no callback because the continue handler reads the box's state.
                        healthSummaryListener.onHealthSummaryUnChecked(buttonView);
                    }
                }
            });
        } else {
            // Hidden section means the continue handler reports no share choice.
            shareHealthSummaryView.setVisibility(View.GONE);
        }
        
        // for a dependent's vitals, update the header
        if (forDependent) {
            headerText.setText(R.string.vitals_header_dependent_text);
        }
        
        continueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Stays null when the section is hidden, which tells the listener no share choice
                // was offered; otherwise it holds the checkbox state at the time of the tap.
                Boolean bShareHealthSummary = null;
                if (showShareHealthSummary) {
                    bShareHealthSummary = shareHealthSummaryCheckBox.isChecked();
                }
                // Trimmed so surrounding spaces neither break parsing nor count as an entered
                // value.
                final String systolic = systolicText.getText().toString().trim();
                final String diastolic = diastolicText.getText().toString().trim();
                final String temperature = temperatureText.getText().toString().trim();
                final String weight = weightText.getText().toString().trim();
                
                // Every range check runs even after one fails, so each bad field gets its error at
                // once; each requestFocus overrides the previous one, leaving focus on the last
                // failure in the order weight, temperature, diastolic, systolic.
                boolean bValidNumbers = true;
                // validate numbers for weight and temperature
                if (!isValidDouble(weight, MINIMUM_DOUBLE, MAXIMUM_WEIGHT)) {
                    weightText.setError(getString(
                            R.string.vitals_validation_invalid_number,
                            getString(R.string.vitals_validation_weight),
                            MINIMUM_DOUBLE,
                            MAXIMUM_WEIGHT));
                    weightText.requestFocus();
                    bValidNumbers = false;
                }
                if (!isValidDouble(temperature, MINIMUM_DOUBLE, MAXIMUM_TEMPERATURE)) {
                    temperatureText.setError(getString(
                            R.string.vitals_validation_invalid_number,
                            getString(R.string.vitals_validation_temperature),
                            MINIMUM_DOUBLE,
                            MAXIMUM_TEMPERATURE));
                    temperatureText.requestFocus();
                    bValidNumbers = false;
                }
                
                // validate numbers for diastolic and systolic
                if (!isValidInteger(diastolic, MINIMUM_INT, MAXIMUM_DIASTOLIC)) {
                    diastolicText.setError(getString(
                            R.string.vitals_validation_invalid_integer,
                            getString(R.string.vitals_validation_diastolic),
                            MINIMUM_INT,
                            MAXIMUM_DIASTOLIC));
                    diastolicText.requestFocus();
                    bValidNumbers = false;
                }
                if (!isValidInteger(systolic, MINIMUM_INT, MAXIMUM_SYSTOLIC)) {
                    systolicText.setError(getString(
                            R.string.vitals_validation_invalid_integer,
                            getString(R.string.vitals_validation_systolic),
                            MINIMUM_INT,
                            MAXIMUM_SYSTOLIC));
                    systolicText.requestFocus();
                    bValidNumbers = false;
                }
                
                // only continue if we validated all the numbers above
                if (bValidNumbers) {
                    // both diastolic and systolic numbers are required if either are filled out
                    if (!TextUtils.isEmpty(systolic) && TextUtils.isEmpty(diastolic)) {
                        diastolicText.setError(getString(R.string.vitals_diastolic_error));
                        diastolicText.requestFocus();
                    } else if (!TextUtils.isEmpty(diastolic) && TextUtils.isEmpty(systolic)) {
                        systolicText.setError(getString(R.string.vitals_systolic_error));
                        systolicText.requestFocus();
                    } else {
                        // convert our base values into java numbers, if theyre empty we'll leave them null
                        final Integer systolicInteger;
                        if (!TextUtils.isEmpty(systolic)) {
                            // Cannot throw here, because isValidInteger already accepted this
                            // non-empty text.
                            systolicInteger = Integer.parseInt(systolic);
                        } else {
                            systolicInteger = null;
                        }
                        final Integer diastolicInteger;
                        if (!TextUtils.isEmpty(diastolic)) {
                            diastolicInteger = Integer.parseInt(diastolic);
                        } else {
                            diastolicInteger = null;
                        }
                        
                        // only need to validate if they differ, if either are null just move along
                        if (systolicInteger != null &&
                                diastolicInteger != null &&
                                diastolicInteger.compareTo(systolicInteger) > -1) {
                            diastolicText.setError(getString(R.string.vitals_diastolic_not_less_error));
                            diastolicText.requestFocus();
                        } else {
                            // A new Vitals holds only what was entered here; each empty field
                            // becomes null.
                            final Vitals newVitals = new Vitals();
                            newVitals.setSystolic(systolicInteger);
                            newVitals.setDiastolic(diastolicInteger);
                            newVitals.setTemperature(!TextUtils.isEmpty(temperature)
                                    ? Double.parseDouble(temperature) : null);
                            newVitals.setWeight(!TextUtils.isEmpty(weight) ? Double.parseDouble(weight) : null);
                            // Reached only when all checks passed.
                            listener.onVitalsContinue(newVitals, bShareHealthSummary);
                        }
                    }
                }
            }
        });
    }

    /**
     * Is the String a valid integer in the following range
     * @param supposedInt what we think is an int
     * @param minValue inclusive minimum value
     * @param maxValue inclusive maximum value
     * @return true for valid false for invalid
     */
    private boolean isValidInteger(final String supposedInt, final int minValue, final int maxValue) {
        // Starts true, so empty or null text counts as valid because every vital is optional and
        // only entered text is range-checked; with bounds 0 and 250, "250" is valid, "251" is not,
        // and "-1" fails the minimum.
        boolean bValid = true;
        if (!TextUtils.isEmpty(supposedInt)) {
            try {
                final int value = Integer.parseInt(supposedInt);
                if (value < minValue || value > maxValue) {
                    bValid = false;
                }
            } catch (final NumberFormatException nfe) {
                bValid =  false;
            }
        }
        return bValid;
    }
    
    /**
     * Is the String a valid double in the following range
     * @param supposedDouble what we think is an double
     * @param minValue inclusive minimum value
     * @param maxValue inclusive maximum value
     * @return true for valid false for invalid
     */
    private boolean isValidDouble(final String supposedDouble, final double minValue, final double maxValue) {
        // Works like isValidInteger but parses with Double.parseDouble, so decimals such as "98.6"
        // pass; bounds are inclusive, so "500" is a valid weight and "500.1" is not.
        boolean bValid = true;
        if (!TextUtils.isEmpty(supposedDouble)) {
            try {
                final double value = Double.parseDouble(supposedDouble);
                if (value < minValue || value > maxValue) {
                    bValid = false;
                }
            } catch (final NumberFormatException nfe) {
                bValid = false;
            }
        }
        return bValid;
    }
}
