/*
 * Lets a member choose where a pharmacy order ships: the home address on file, or another address
 * typed into a form. onCreate reads the member from MemberAppData and seeds the form fields from
 * saved state or from the member's alternate address. onCreateView binds the views and calls
 * populateViews, which fills the form, attaches watchers and click listeners, and builds the state
 * spinner. The private address fields are the shared state: the text watchers, the spinner
 * listener and the validators all write them, and onSaveInstanceState saves them. On Continue, a
 * home choice reports a null container, while another address must pass every validator before a
 * ShippingContainer goes to the listener with the pharmacy from the arguments.
 */
package com.taldavo.android.member.activity.engagement;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.pharmacies.Pharmacy;
import com.taldavo.android.member.entities.pharmacies.ShippingContainer;
import com.taldavo.android.member.entities.states.State;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.Utils;
import com.taldavo.android.member.widget.CheckableRelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment shows the shipping address to user.
 */
public class ShippingAddressFragment extends TrackingFragment {

    /**
     * Fragment tag for the dialog shown when no state has been chosen.
     */
    private static final String STATE_ERROR_DIALOG_TAG = "StateErrorDialog";

    protected static final String LOG_TAG = ShippingAddressFragment.class.getName();

    /**
     * Argument key under which newInstance stores the pharmacy; validateAndContinue reads it back.
     */
    private static final String PHARMACY = "pharmacy";

    /**
     * Bundle keys for the five address fields, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String ADDRESS1 = "ADDRESS1";
    private static final String ADDRESS2 = "ADDRESS2";
    private static final String CITY = "CITY";
    private static final String STATE = "STATE";
    private static final String ZIP = "ZIP";

    private TextView headerView;
    private View homeLayout;
    private View anotherSection;
    private TextView homeAddressView;

    private EditText address1View;
    private EditText address2View;
    private EditText cityView;
    private Spinner stateView;
    private EditText zipView;

    private CheckableRelativeLayout crlHome;
    private CheckableRelativeLayout crlAnother;

    private Button continueButton;

    private ShippingAddressListener shippingAddressListener;

    /**
     * Overwritten in onCreate: true only when the member's first home address line is non-empty.
     * When false, populateViews hides the home and second-choice rows, and checkChecks does
     * nothing.
     */
    private boolean bHasHomeAddress = true;
    /**
     * Taken from the member and used for the initial choice: populateViews checks home unless this
     * is true.
     */
    private boolean bUseAlternateAddress = false;

    /**
     * Trimmed form values, kept in step with the views by the text watchers, the spinner listener
     * and the validators, and saved across recreation. state holds a state code, not a display
     * name.
     */
    private String address1;
    private String address2;
    private String city;
    private String state;
    private String zip;

    private Member member;

    /**
     * allStates is replaced by the configuration's list in setupStateSpinner. allStatesListData is
     * the spinner's display list: a placeholder and a blank entry, then one name per state, so
     * spinner position equals state index plus 2.
     */
    private List<State> allStates = new ArrayList<>();
    private List<String> allStatesListData = new ArrayList<>();

    /**
     * Creates a new instance for the given pharmacy.
     *
     * @param pharmacy
     *
     * @return ShippingAddressFragment
     */
    public static ShippingAddressFragment newInstance(Pharmacy pharmacy) {
        // The pharmacy travels in the arguments, so it survives recreation of the fragment.
        ShippingAddressFragment shippingFragment = new ShippingAddressFragment();

        Bundle args = new Bundle();
        args.putParcelable(PHARMACY, pharmacy);
        shippingFragment.setArguments(args);

        return shippingFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MemberAppData memAppData = MemberAppData.getInstance();
        member = memAppData.getMemberInfo();
        bHasHomeAddress = !TextUtils.isEmpty(member.getAddress1());
        bUseAlternateAddress = member.useAlternateAddress();
        // Saved state wins over the member's alternate address, so edits made before a recreation
        // are kept.
        if (savedInstanceState != null) {
            address1 = savedInstanceState.getString(ADDRESS1);
            address2 = savedInstanceState.getString(ADDRESS2);
            city = savedInstanceState.getString(CITY);
            state = savedInstanceState.getString(STATE);
            zip = savedInstanceState.getString(ZIP);
        } else {
            address1 = member.getAlternateAddress1();
            address2 = member.getAlternateAddress2();
            city = member.getAlternateCity();
            // The alternate state may be null; state then stays null, and the spinner starts on
            // its placeholder.
            if (member.getAlternateAddressState() != null) {
                state = member.getAlternateAddressState().getCode();
            }
            zip = member.getAlternateZipCode();
        }
    }

    public void setListener(ShippingAddressListener listener) {
        shippingAddressListener = listener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(ADDRESS1, address1);
        outState.putString(ADDRESS2, address2);
        outState.putString(CITY, city);
        outState.putString(STATE, state);
        outState.putString(ZIP, zip);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shipping_address_fragment, container, false);

        headerView = (TextView) view.findViewById(R.id.shipping_address_header);

        homeLayout = view.findViewById(R.id.shipping_home_address_layout);
        anotherSection = view.findViewById(R.id.shipping_address_another_section);

        homeAddressView = (TextView) view.findViewById(R.id.shipping_address_home);

        address1View = (EditText) view.findViewById(R.id.shipping_address1);
        address2View = (EditText) view.findViewById(R.id.shipping_address2);
        cityView = (EditText) view.findViewById(R.id.shipping_city);
        stateView = (Spinner) view.findViewById(R.id.shipping_state);
        zipView = (EditText) view.findViewById(R.id.shipping_zip);
        // The four text fields don't restore their own text. Instead, populateViews writes back
        // the saved fields before it attaches its watchers.
        address1View.setSaveEnabled(false);
        address2View.setSaveEnabled(false);
        cityView.setSaveEnabled(false);
        zipView.setSaveEnabled(false);

        continueButton = (Button) view.findViewById(R.id.shipping_address_continue_btn);
        crlHome = (CheckableRelativeLayout) view.findViewById(R.id.shipping_address_home_section);
        crlAnother = (CheckableRelativeLayout) view.findViewById(R.id.shipping_address_another_section);

        // Must run after every view is bound, since it reads and wires all of them.
        populateViews();
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndContinue();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host activity that implements the listener is used. Otherwise setListener must be
        // called before Continue is pressed.
        if (context instanceof ShippingAddressListener) {
            setListener((ShippingAddressListener) context);
        }
    }

    private void validateAndContinue() {
        boolean bValid = true;
        ShippingContainer sc = null;
        // Home chosen: nothing is validated and sc stays null, so the listener gets a null
        // container for the home address.
        if (!isHomeChecked()) {
            // The && checks short-circuit in this order, so the first failure stops the rest and
            // only its error is shown. Each validator also stores the trimmed field value.
            bValid = (validateAddress1()
                    && validateAddress2()
                    && validateCity()
                    && validateState()
                    && validateZip());

            if (bValid) {
                sc = new ShippingContainer(address1, address2, city, state, zip);
            }
        }

        if (bValid) {
            Pharmacy pharmacy = (Pharmacy) getArguments().getParcelable(PHARMACY);
            shippingAddressListener.onShippingAddressContinue(pharmacy, sc);
        }
    }

    private void populateViews() {
        // No home address: only the entry form is offered, under a different header.
        if (!bHasHomeAddress) {
            headerView.setText(R.string.shipping_address_header_nohome);

            homeLayout.setVisibility(View.GONE);
            anotherSection.setVisibility(View.GONE);
        } else {
            // Example: address1 "1 Oak St", empty address2, city "Town", state code "CA" and zip
            // "90001" give "1 Oak St\nTown CA, 90001". A null state leaves only the space before
            // the comma.
            StringBuilder homeAddress = new StringBuilder();
            homeAddress.append(member.getAddress1());
            homeAddress.append("\n");
            if (!TextUtils.isEmpty(member.getAddress2())) {
                homeAddress.append(member.getAddress2());
                homeAddress.append("\n");
            }
            homeAddress.append(member.getCity());
            homeAddress.append(" ");
            homeAddress.append(member.getAddressState() != null ? member.getAddressState().getCode() : "");
            homeAddress.append(", ");
            homeAddress.append(member.getZipCode());

            homeAddressView.setText(homeAddress);
        }

        // Prefill happens before the watchers are attached, so restoring text does not switch the
        // choice to the other address.
        if (!TextUtils.isEmpty(address1)) {
            address1View.setText(address1);
        }
        if (!TextUtils.isEmpty(address2)) {
            address2View.setText(address2);
        }
        if (!TextUtils.isEmpty(city)) {
            cityView.setText(city);
        }
        if (!TextUtils.isEmpty(zip)) {
            zipView.setText(zip);
        }

        address1View.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit of the form selects the other-address choice, then mirrors the trimmed
                // text into the field.
                checkChecks(false);
                address1 = s.toString().trim();
            }
        });
        address2View.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkChecks(false);
                address2 = s.toString().trim();
            }
        });
        cityView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkChecks(false);
                city = s.toString().trim();
            }
        });
        zipView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkChecks(false);
                zip = s.toString().trim();
            }
        });

        // Tapping the home row or its address text selects home; tapping the other row selects the
        // form.
        crlHome.setOnClickListener(new CheckClickListener(true));
        homeAddressView.setOnClickListener(new CheckClickListener(true));
        crlAnother.setOnClickListener(new CheckClickListener(false));

        setupStateSpinner();

        // Sets the initial choice once all setup is done: home, unless the member uses the
        // alternate address.
        checkChecks(!bUseAlternateAddress);
    }

    /**
     * Keeps the two choices mutually exclusive. With no home address the rows are hidden and left
     * untouched.
     */
    private void checkChecks(boolean bHome) {
        if (bHasHomeAddress) {
            crlHome.setChecked(bHome);
            crlAnother.setChecked(!bHome);
        }
    }

    private boolean isHomeChecked() {
        return crlHome.isChecked();
    }

    private void setupStateSpinner() {

        final MemberAppData memAppData = MemberAppData.getInstance();
        InstallationConfiguration installationConfig = memAppData.getInstallationConfiguration();
        allStates = installationConfig.getStates();
        // Positions 0 and 1 are the placeholder text and a blank entry, which is why state
        // positions are offset by 2.
        allStatesListData.add(getResources().getString(R.string.tell_us_about_yourself_state_placeholderText));
        allStatesListData.add("");

        int currentStateIndex = -1;

        // Example: a code matching allStates[3] gives position 5. A code with no match makes
        // indexOf return -1, which gives position 1, the blank entry.
        if (!TextUtils.isEmpty(state)) {
            State currentState = installationConfig.getState(state);
            currentStateIndex = allStates.indexOf(currentState) + 2;
        }

        for (State mystate : allStates) {
            allStatesListData.add(mystate.getName());

        }

        stateView.setAdapter(new SpinnerAdapter(getActivity(), allStatesListData));
        if (currentStateIndex > -1) {
            stateView.setSelection(currentStateIndex);
        }

        // Consumes every touch. On press it hides the keyboard, selects the other-address choice
        // and opens the dropdown itself.
        stateView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Utils.hideKeyboard(getActivity(), v);
                    checkChecks(false);
                    stateView.performClick();
                }

                return true;
            }
        });

        stateView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                // Position 0 gives -2 and changes nothing. Position 1, the blank entry, gives -1,
                // which resets the spinner to the placeholder and clears state. Position 2 and
                // above maps to allStates by subtracting 2.
                int myStateIndex = pos - 2;
                if (myStateIndex > -1) {
                    state = allStates.get(myStateIndex).getCode();
                } else if (myStateIndex == -1) {
                    stateView.setSelection(0);
                    state = null;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {


            }
        });
    }

    /**
     * Selects home or the other address, fixed at construction, when its view is clicked.
     */
    private class CheckClickListener implements View.OnClickListener {

        private boolean bIsHomeAddress;

        public CheckClickListener(boolean bIsHomeAddress) {
            this.bIsHomeAddress = bIsHomeAddress;
        }

        @Override
        public void onClick(View v) {
            checkChecks(bIsHomeAddress);
        }
    }

    private boolean validateAddress1() {

        // Writing the trimmed text back fires the watcher. The watcher selects the other address,
        // which is already selected because validation only runs then, and stores the same trimmed
        // value.
        address1 = address1View.getText().toString().trim();
        address1View.setText(address1);

        // Differs from validateAddress2 only in the final argument, true here and false there.
        boolean bValid = Utils.validateAddress(getActivity(), address1View, R.string.enrollment_validation_address, true);
        if (!bValid) {
            address1View.requestFocus();
        }

        return bValid;
    }

    private boolean validateAddress2() {

        address2 = address2View.getText().toString().trim();
        address2View.setText(address2);

        boolean bValid = Utils.validateAddress(getActivity(), address2View, R.string.enrollment_validation_address, false);
        if (!bValid) {
            address2View.requestFocus();
        }

        return bValid;
    }

    private boolean validateCity() {

        city = cityView.getText().toString().trim();
        cityView.setText(city);

        return Utils.validateHasText(getActivity(), cityView, R.string.enrollment_validation_city, 1);
    }

    /**
     * Checks only that a state code was chosen, and shows an error dialog if not.
     */
    private boolean validateState() {
        boolean bValid = !TextUtils.isEmpty(state);

        if (!bValid) {
            CustomAlertDialogFragment.showSimpleDialog(getActivity(), STATE_ERROR_DIALOG_TAG,
                    R.string.address_state_alertdialog);
        }

        return bValid;
    }

    private boolean validateZip() {
        boolean infoValid;

        // The trimmed value is stored even when it fails the check.
        zip = zipView.getText().toString().trim();

        infoValid = true;

        // Only the length of the trimmed text is checked: it must be exactly 5 characters.
        if (zipView.getText() == null
                || zip.length() == 0
                || zip.length() != 5) {
            // On failure, the error is shown on the field and focus moves to it.
            zipView.setError(getString(R.string.credit_card_zipCode_error));
            zipView.requestFocus();
            infoValid = false;
        }

        return infoValid;
    }

    /**
     * Receives the chosen pharmacy and either null, for the home address, or the entered address.
     */
    public interface ShippingAddressListener {
        public void onShippingAddressContinue(Pharmacy pharmacy, ShippingContainer container);
    }

    /**
     * Adapter over the display list. Its data is the same list setupStateSpinner filled, so
     * positions match.
     */
    public class SpinnerAdapter extends ArrayAdapter<String> {
        private final List<String> spinnerData;

        public SpinnerAdapter(Context context, List<String> spinnerData) {
            super(context, R.layout.form_filter_spinner, spinnerData);
            this.spinnerData = spinnerData;
        }

        @Override
        public boolean isEnabled(int position) {
            // Disable the header
            return position >= 1;
        }

        /**
         * Returning false makes the spinner consult isEnabled row by row.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater =
                    (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view;
            // Position 0, the placeholder, shows as an empty row in the dropdown; every other row
            // shows its text.
            if (position == 0) {
                view = inflater.inflate(R.layout.empty_spinner_dropdown_row, parent, false);
            } else {
                view = inflater.inflate(R.layout.form_filter_dropdown, parent, false);
                TextView spinnerLine = (TextView) view.findViewById(android.R.id.text1);
                spinnerLine.setText(spinnerData.get(position));
            }

            return view;
        }
    }
}
