package com.taldavo.android.member.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.countries.Country;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.states.State;

import java.util.ArrayList;
import java.util.List;

/**
 * This class Provides states and countries information to populate the respective spinners
 * used in various places on different fragments of the application.
 */
public class CountryStateSpinnerHelper {

    /**
     * Rows 0 and 1 of each spinner are a prompt and a blank entry. Subtracting 2 from the list
     * position gives the index into countries or states, so position 2 maps to index 0.
     */
    private static final int SPINNER_HEADER_OFFSET = 2;
    private Activity activity;
    private Spinner mCountrySpinner, mStateSpinner;
    private InstallationConfiguration installationConfig;
    private List<State> states = new ArrayList<>();
    private List<Country> countries = new ArrayList<>();
    private List<String> statesListData = new ArrayList<>();
    private List<String> countryListData = new ArrayList<>();
    private String mStateCode = null;
    private String mCountryCode = null;
    private Address geoLocationAddress;
    private boolean isLegalResidence = false;
    private int stateSelectionIndex = -1;

    public CountryStateSpinnerHelper(final Activity activity, Spinner countrySpinner, Spinner stateSpinner, boolean legalResidence) {
        this.activity = activity;
        isLegalResidence = legalResidence;

        MemberAppData memAppData = MemberAppData.getInstance();
        installationConfig = memAppData.getInstallationConfiguration();

        // populate country spinner
        mCountrySpinner = countrySpinner;
        // The country spinner has to be assigned before this call, because building the list reads
        // its prompt.
        buildCountryListData();
        mCountrySpinner.setAdapter(new SpinnerAdapter(activity, countryListData));
        mCountrySpinner.setOnItemSelectedListener(getCountrySelectionListener());
        mCountrySpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                Utils.hideKeyboard(activity, v);
                return false;
            }
        });

        // Must be assigned before showStateSpinner runs, since building the state list reads this
        // spinner's prompt.
        mStateSpinner = stateSpinner;
        // With a single country, the country spinner is hidden and the first configured country is
        // used. The configuration must therefore hold at least one country here.
        if (!installationConfig.isMultiCountry()) {
            mCountrySpinner.setVisibility(View.GONE);

            // Set the country code
            mCountryCode = countries.get(0).getCode();
            showStateSpinner(mCountryCode);
        }
    }


    public AdapterView.OnItemSelectedListener getCountrySelectionListener() {
        AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                // Position 1, the blank row, gives -1 and clears the country. Position 0, the
                // prompt, gives -2 and leaves the current code untouched, so the reset to 0 below
                // changes nothing further.
                int myCountryIndex = pos - SPINNER_HEADER_OFFSET;
                if (myCountryIndex > -1) {
                    // Get country code
                    Country selected = countries.get(myCountryIndex);
                    mCountryCode = selected.getCode();

                    // If there is only one state, auto set the state and hide the state spinner
                    if (selected.getStates() != null && selected.getStates().size() == 1) {
                        mStateCode = selected.getStates().get(0).getCode();
                        mStateSpinner.setVisibility(View.GONE);

                    } else {
                        // populate state spinner
                        mStateCode = null;
                        showStateSpinner(mCountryCode);
                    }

                } else if (myCountryIndex == -1) {
                    mCountrySpinner.setSelection(0);
                    mCountryCode = null;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        return itemSelectedListener;
    }


    /**
     * Populates and shows the state spinner.
     *
     * @param countryCode The country code to use for the lookup of the states
     */
    private void showStateSpinner(String countryCode) {
        buildStateListData(countryCode);
        mStateSpinner.setVisibility(View.VISIBLE);
        mStateSpinner.setAdapter(new SpinnerAdapter(activity, statesListData));
        mStateSpinner.setOnItemSelectedListener(getStateSelectionListener());
        mStateSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                Utils.hideKeyboard(activity, v);
                return false;
            }
        });

        // If a selection index has been set, restore it
        if (stateSelectionIndex >= 0) {
            mStateSpinner.setSelection(stateSelectionIndex);

            // Otherwise, if a geolocation is known,
            // set the state based on location
        } else if (geoLocationAddress != null) {
            int position = 0;
            String stateName = geoLocationAddress.getAdminArea();
            // Compares the exact admin-area name with every row, including prompt and blank. A
            // null or unmatched name leaves the selection unchanged.
            for (String state : statesListData) {
                if (state.equals(stateName)) {
                    mStateSpinner.setSelection(position);
                    break;
                }
                position++;
            }
            return;
        }
    }


    public AdapterView.OnItemSelectedListener getStateSelectionListener() {
        AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                // Same offset rule as for countries: position 1 clears the state code, and
                // position 0 leaves it as is.
                int myStateIndex = pos - SPINNER_HEADER_OFFSET;
                if (myStateIndex > -1) {

                    State selected = states.get(myStateIndex);
                    mStateCode = selected.getCode();

                } else if (myStateIndex == -1) {
                    mStateSpinner.setSelection(0);
                    mStateCode = null;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

        return listener;
    }

    /**
     * @return mCountryCode
     */
    public String getCountryCode() {
        return mCountryCode;
    }

    /**
     * @return mStateCode
     */
    public String getStateCode() {
        return mStateCode;
    }

    /**
     * Populates the list of states when preparing the spinner object
     */
    private void buildStateListData(String countryCode) {
        if (isLegalResidence) {
            states = installationConfig.getLegalResidences(countryCode);

        } else {
            states = installationConfig.getLegalAddressStates(countryCode);
        }

        // Use the spinner prompt as the title if set,
        // otherwise, default to the state title resource
        statesListData.clear();
        // The prompt becomes row 0, and an empty or missing prompt falls back to the title string
        // resource.
        String stateSpinnerPrompt = (String) mStateSpinner.getPrompt();
        if (stateSpinnerPrompt == null || stateSpinnerPrompt.isEmpty()) {
            stateSpinnerPrompt = activity.getResources().getString(R.string.myLocation_state_title);
        }
        
        statesListData.add(stateSpinnerPrompt);
        statesListData.add("");
        for (State state : states) {
            statesListData.add(state.getName());
        }
    }

    /**
     * Populates the list of Countries when preparing the spinner object
     */
    private void buildCountryListData() {
        // Called only from the constructor, so the list is not cleared before rows are added.
        countries = installationConfig.getCountries();

        // Use the spinner prompt as the title if set,
        // otherwise, default to the country title resource
        String countrySpinnerPrompt = (String) mCountrySpinner.getPrompt();
        if (countrySpinnerPrompt == null || countrySpinnerPrompt.isEmpty()) {
            countrySpinnerPrompt = activity.getResources().getString(R.string.myLocation_country_title);
        }
        
        countryListData.add(countrySpinnerPrompt);
        countryListData.add("");
        for (Country country : countries) {
            countryListData.add(country.getName());
        }
    }

    public void setGeoLocationAddress(Address address) {

        // Stored so that showStateSpinner can apply the state match again when the state list is
        // rebuilt after a country change.
        this.geoLocationAddress = address;
        if(geoLocationAddress != null) {

            // Set country and state based on current location address
            int position = 0;
            String geoCountryName = geoLocationAddress.getCountryName();
            for (String country : countryListData) {
                if (country.equals(geoCountryName)) {
                    mCountrySpinner.setSelection(position);
                    break;
                }
                position++;
            }

            position = 0; // reset position
            String stateName = geoLocationAddress.getAdminArea();
            // Matches against whatever state rows are built at the time of this call.
            for (String state : statesListData) {
                if (state.equals(stateName)) {
                    mStateSpinner.setSelection(position);
                    break;
                }
                position++;
            }
        }
    }

    /**
     * Sets the state spinner selection to restore when the state spinner is shown
     */
    public void setStateSelectionIndex(int stateSelectionInt) {
        this.stateSelectionIndex = stateSelectionInt;
    }

    /**
     * Provides custom adapter implementation to be used with all spinners in the application.
     * Disables the first entry in the list so that it can be used as a label for the spinner field
     */
    public static class SpinnerAdapter extends ArrayAdapter<String> {

        private final List<String> spinnerData;

        public SpinnerAdapter(Context context, List<String> spinnerData) {

            super(context, R.layout.form_filter_spinner, spinnerData);
            this.spinnerData = spinnerData;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only the prompt row at position 0 is disabled. The blank row at position 1 stays
            // selectable and is how the user clears a choice.
            return position >= 1;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View mView;
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The prompt row gets an empty layout, so its text does not appear in the drop-down
            // list.
            if (position == 0) {
                mView = vi.inflate(R.layout.empty_spinner_dropdown_row, parent, false);
            } else {
                mView = vi.inflate(R.layout.form_filter_dropdown, parent, false);
                TextView spinnerLine = (TextView) mView.findViewById(android.R.id.text1);
                spinnerLine.setText(spinnerData.get(position).toString());
            }
            return mView;
        }

        public List<String> getSpinnerData() {
            return spinnerData;
        }
    }
}
