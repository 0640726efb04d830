/*
 * Lets the user pick a country and then a state or legal residence from radio buttons, and hands
 * the chosen codes back to the calling activity. The activity reads an optional "countryCode"
 * extra and, on first creation, adds LocationPickerFragment to the content view. Without a country
 * code, the fragment lists countries first. Choosing a country that has a single state takes that
 * state directly; otherwise the list is replaced by the country's states. Save returns RESULT_OK
 * with "country_code" and "state_code" extras, and cancel finishes without setting a result.
 */
package com.taldavo.android.member.activity.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.countries.Country;
import com.taldavo.android.member.entities.states.State;

import java.util.List;

public class LocationPickerActivity extends BaseApplicationFragmentActivity {

    private static final String COUNTRY = "country";

    public static class LocationPickerFragment extends Fragment {
        /**
         * A null countryCode means the list shows countries; once it is set, the list shows
         * states.
         */
        private String countryCode = null;
        private String stateCode = null;
        private List<Country> countries;
        private List<State> states;
        final MemberAppData memAppData = MemberAppData.getInstance();
        private Button saveButton;

        /**
         * A null code makes the fragment start at the country list instead of the state list.
         */
        public static LocationPickerFragment newInstance(String countryCode) {
            LocationPickerFragment pickerDialog = new LocationPickerFragment();

            Bundle args = new Bundle();
            args.putString(COUNTRY, countryCode);
            pickerDialog.setArguments(args);

            return pickerDialog;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

            View v = inflater.inflate(R.layout.location_picker_dialog, container, false);

            final RadioGroup rg = (RadioGroup) v.findViewById(R.id.radio_group_country_state);
            countryCode = getArguments().getString(COUNTRY);

            if (countryCode == null) {
                addCountryRadioButtons(rg);
            } else {
                addStateRadioButtons(rg);
            }

            final RadioGroup.OnCheckedChangeListener checkListener = new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Each radio button's id equals its list index, so checkedId indexes straight
                    // into countries or states. Once countryCode is set, every later check is read
                    // as a state pick.
                    if (countryCode == null) {
                        countryCode = countries.get(checkedId).getCode();
                        // For example, if the chosen country's state list has exactly one entry,
                        // that entry's code becomes stateCode, save is enabled, and the state list
                        // is never shown.
                        if (countries.get(checkedId).getStates().size() == 1) {
                            stateCode = countries.get(checkedId).getStates().get(0).getCode();
                            enableSave();
                        } else {
                            // Replaces the country buttons with state buttons whose ids restart at
                            // 0; countryCode is already set, so the next check reads from states.
                            addStateRadioButtons(rg);
                        }
                    } else {
                        stateCode = states.get(checkedId).getCode();
                        enableSave();
                    }
                }
            };
            rg.setOnCheckedChangeListener(checkListener);
            // A button preselected before the listener existed is already checked, so tapping it
            // fires no change; a click on it runs the same selection logic.
            final int preselectedId = rg.getCheckedRadioButtonId();
            if (preselectedId != View.NO_ID) {
                // getChildAt can take the id as a position because each button's id was set to its
                // index in the group.
                rg.getChildAt(preselectedId).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        checkListener.onCheckedChanged(rg, preselectedId);
                    }
                });
            }
            // Save reads whatever codes are current when it is tapped; enableSave is called only
            // after a state code has been set.
            saveButton = (Button) v.findViewById(R.id.save_location_button);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("country_code", countryCode);
                    returnIntent.putExtra("state_code", stateCode);
                    getActivity().setResult(Activity.RESULT_OK, returnIntent);
                    getActivity().finish();
                }
            });
            Button cancelButton = (Button) v.findViewById(R.id.cancel_location_button);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
            return v;
        }

        /**
         * Builds one button per configured country, with the index as its id, and checks the one
         * matching the member's stored country code. This runs before the listener is attached, so
         * that preselection fires no change callback.
         */
        private void addCountryRadioButtons(RadioGroup rg) {
            countries = memAppData.getInstallationConfiguration().getCountries();
            getActivity().setTitle(R.string.myLocation_country_title);
            for (int i = 0; i < countries.size(); i++) {
                Country c = countries.get(i);
                AppCompatRadioButton rb = createRadioButton(c.getName());
                rb.setId(i);
                rg.addView(rb);
                if (c.getCode().equals(memAppData.getCountryCode()))
                    rb.setChecked(true);
            }


        }

        /**
         * Loads the legal residences for the current countryCode and clears the group first, so
         * the state buttons replace the country list rather than being appended to it. The state
         * matching the member's stored state code is checked.
         */
        private void addStateRadioButtons(RadioGroup rg) {
            states = memAppData.getInstallationConfiguration().getLegalResidences(countryCode);
            rg.removeAllViews();
            getActivity().setTitle(R.string.myLocation_state_title);
            for (int i = 0; i < states.size(); i++) {
                State s = states.get(i);
                AppCompatRadioButton rb = createRadioButton(s.getName());
                rb.setId(i);
                rg.addView(rb);
                if (s.getCode().equals(memAppData.getStateCode()))
                    rb.setChecked(true);
            }

        }

        private AppCompatRadioButton createRadioButton(String text) {
            AppCompatRadioButton rb = new AppCompatRadioButton(getActivity());
            rb.setTextAppearance(getActivity(), R.style.RadioButtonTaldaVo);
            rb.setCompoundDrawablePadding(50);
            rb.setTextColor(ColorStateList.valueOf(Color.BLACK));
            rb.setText(text);

            return rb;
        }

        /**
         * Makes the save button usable once a state code is known, switching its text to black.
         */
        private void enableSave() {
            saveButton.setTextColor(ColorStateList.valueOf(Color.BLACK));
            saveButton.setEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent incomingIntent = getIntent();
        // Only on a fresh start; after re-creation the framework restores the fragment with its
        // arguments.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            Fragment fragment = LocationPickerFragment.newInstance(incomingIntent.getStringExtra("countryCode"));
            ft.add(android.R.id.content, fragment);
            ft.commit();
        }
    }
}
