/*
 * Lets a member enter a new credit card for an engagement and sends it off for a billing update.
 * The activity adds AddCreditCardFragment and passes its own intent extras as the fragment's
 * arguments, so the EngagementInfo under the shared engagementInfo key reaches the fragment. The
 * fragment checks card number, address, city, country and state, zip, security code and expiry.
 * Some fields are checked when they lose focus, and all of them are checked together on Continue.
 * Only when every check passes does it add an UpdateBillingResponderFragment carrying the values.
 * The activity implements that responder's OnUpdatedBillingListener: on success it returns
 * RESULT_OK and finishes, and on error it shows an alert that clears the card number.
 */
package com.taldavo.android.member.activity.engagement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.entities.billing.CreditCard;
import com.taldavo.android.member.entities.states.State;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.fragment.UpdateBillingResponderFragment;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.util.CountryStateSpinnerHelper;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.CustomSpinnerAdapter;
import com.taldavo.android.member.util.EngagementUtils;
import com.taldavo.android.member.util.Utils;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AddCreditCardActivity extends BaseApplicationFragmentActivity
    implements UpdateBillingResponderFragment.OnUpdatedBillingListener {

    private static final String ENGAGEMENT_INFO = "engagementInfo";

    private EngagementInfo engagementInfo;

    /**
     * Build an intent to start this Activity.
     *
     * @param context An appropriate context
     * @return An intent used to start this activity
     */
    public static Intent makeIntent(Context context, EngagementInfo engagementInfo) {
        // The EngagementInfo is stored as a Parcelable extra. The fragment later reads it back
        // under the same key.
        final Intent retVal = new Intent(context, AddCreditCardActivity.class);
        retVal.putExtra(ENGAGEMENT_INFO, engagementInfo);
        return retVal;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        Intent in = getIntent();
        engagementInfo = in.getParcelableExtra(ENGAGEMENT_INFO);

        // On recreation the FragmentManager restores the fragment that was already added, so it is
        // added only on first creation. Adding it again would stack a second form over the first.
        if (savedInstanceState == null) {
            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();

            Fragment fragment = new AddCreditCardFragment();
            // Passing the whole extras Bundle, instead of calling newInstance, works because both
            // classes use the same engagementInfo key.
            fragment.setArguments(in.getExtras());
            ft.add(android.R.id.content, fragment);
            ft.commit();

        }
    }



    @Override
    public void onUpdatedBilling(final EngagementInfo engInfo) {
        Intent intent = new Intent();
        // The result carries the extras this activity was started with, not the engInfo passed in,
        // so the caller gets back its original EngagementInfo.
        intent.putExtras(getIntent().getExtras());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onUpdatedBillingError(final RestClientErrorReason errorReason) {
         invalidCreditCardAlert();
    }

    /**
     * Shown when the billing update fails. The listener finds the card number view through the
     * activity, which works because the fragment's layout sits in the activity's content view.
     */
    private void invalidCreditCardAlert() {
        CustomAlertDialogBuilderParams paramsCreditCardDialog =
                new CustomAlertDialogBuilderParams();
        paramsCreditCardDialog.buildOneButtonDialog(R.string.credit_card_number_error,
                R.string.misc_ok, true);
        final CustomAlertDialogFragment.CustomAlertDialogListener creditCardErrorDialogListener =
                new CustomAlertDialogFragment.CustomAlertDialogListener() {
                    @Override
                    public void onPositiveClick(final int whichAlertDialog) {
                        // reset the credit card number so it can be entered again
                        final TextView cardNumber =
                                (TextView) findViewById(R.id.creditCardNumber);
                        cardNumber.setText("");
                    }

                    @Override
                    public void onNegativeClick(final int whichAlertDialog) {
                        // nothing to do
                    }
                };
        final String tag = "creditcard_number_error";
        CustomAlertDialogFragment.showDialog(this, tag, paramsCreditCardDialog,
                creditCardErrorDialogListener);
    }


    /**
     * Fragment that sits on top of {@link AddCreditCardActivity} that enables the user to enter
     * credit card details.
     */
    public static class AddCreditCardFragment extends TrackingFragment {
        private static final String ADD_CREDIT_CARD_TAG = "AddCreditCardFragment";
        private static final String INVALID_EXP_DIALOG_TAG = "invalidExpirationDateDialog";
        private static final String STATE_ERROR_DIALOG_TAG = "StateErrorDialog";

        /**
         * Must stay equal to the activity's key, because the activity hands its intent extras to
         * this fragment as arguments.
         */
        private static final String ENGAGEMENT_INFO = "engagementInfo";

        EngagementInfo engagementInfo;

        private TextView ccNumberTextView;
        private TextView ccZipTextView;
        private EditText address1EditText;
        private EditText address2EditText;
        private EditText cityEditText;
        private EditText ccSecCodeEditText;

        private String addressStateCode = null;
        private List<State> allStates = new ArrayList<>();
        private List<String> allStatesListData = new ArrayList<>();

        private CountryStateSpinnerHelper countryStateSpinnerHelper;

        /**
         * Root of the inflated layout. The validators look up their fields through it, so they can
         * only run after onCreateView.
         */
        private View v;

        private Button btnContinue;

        static AddCreditCardFragment newInstance(EngagementInfo engagementInfo) {
            final AddCreditCardFragment instance = new AddCreditCardFragment();

            final Bundle args = new Bundle();
            args.putParcelable(ENGAGEMENT_INFO, engagementInfo);

            instance.setArguments(args);
            return instance;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The fragment object, with engagementInfo and the spinner helper reference, survives
            // configuration changes. onCreateView still runs again and rebuilds the views and the
            // helper.
            setRetainInstance(true);
            engagementInfo = getArguments().getParcelable(ENGAGEMENT_INFO);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            if (engagementInfo != null) {
                outState.putParcelable(ENGAGEMENT_INFO, engagementInfo); }
        }

        @Override public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {

            v = inflater.inflate(R.layout.add_creditcard_fragment, container, false);

            // Hold on to the views we will need to make changes to when they are clicked
            ccNumberTextView = (TextView) v.findViewById(R.id.creditCardNumber);

            ccZipTextView = (TextView) v.findViewById(R.id.ccZipCode);
            ccSecCodeEditText = (EditText) v.findViewById(R.id.ccSecCode);
            address1EditText = (EditText) v.findViewById(R.id.ccAddress1);
            address2EditText = (EditText) v.findViewById(R.id.ccAddress2);
            cityEditText = (EditText) v.findViewById(R.id.ccCity);

            btnContinue = (Button) v.findViewById(R.id.btnContinue);

            final ImageView imgSecCodeInfo = (ImageView) v.findViewById(R.id.paymentInfo_secCode_img);

            imgSecCodeInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    showSecCodeInfo();
                }
            });

            btnContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    validateCreditCard();
                }
            });

            // Builds the spinners and focus validators and creates countryStateSpinnerHelper.
            // stateValid and countryValid need that helper before Continue can be pressed.
            generateCreditCardSection();

            return v;
        }

        private void showSecCodeInfo() {
            // Opens a separate screen about security codes. It is started without expecting a
            // result.
            Intent intent = new Intent(getActivity(), SecurityCodesActivity.class);
            startActivity(intent);
        }

        private void validateCreditCard() {

            // The && chain stops at the first failing check. Later checks do not run, so they
            // neither set their error text nor trim their field's text. ccExpValid comes last and
            // shows its own dialog when it fails.
            if (ccNumValid() && address1Valid() && address2Valid() &&
                    cityValid() && stateValid() && countryValid() && ccZipCodeValid() &&
                    ccSecCodeValid(ccSecCodeEditText) && ccExpValid()) {
                final FragmentManager fm = getActivity().getSupportFragmentManager();
                final FragmentTransaction ft = fm.beginTransaction();
                // The card type is looked up again by number. ccNumValid has just confirmed that a
                // matching type exists.
                CreditCard creditCardType = EngagementUtils.getCreditCardByNumber(engagementInfo.getCreditCards(), ccNumberTextView.getText().toString());
                String creditCardNumber = ccNumberTextView.getText().toString();
                final Spinner ccMonthSpinner = (Spinner) v.findViewById(R.id.ccMonthSpinner);
                final int expMonthPos = ccMonthSpinner.getSelectedItemPosition();
                // Position 0 is the prompt and positions 1 to 12 hold the months in order, so the
                // first month gives 0 and the twelfth gives 11.
                final int expMonth = (expMonthPos - 1); // spinner first item is a hint
                final Spinner ccYearSpinner = (Spinner) v.findViewById(R.id.ccYearSpinner);
                final String expYear = (String) ccYearSpinner.getSelectedItem();
                String creditCardZip = ccZipTextView.getText().toString();
                String cvvCode = ccSecCodeEditText.getText().toString();

                String address1 = address1EditText.getText().toString();
                String address2 = address2EditText.getText().toString();
                String city = cityEditText.getText().toString();
                // Every validator in the chain has already returned true. This also requires that
                // no error text remains on the number, zip and security code fields before
                // anything is sent.
                if (ccNumberTextView.getError() == null && ccZipTextView.getError() == null &&
                        ccSecCodeEditText.getError() == null) {
                    // The responder is added with a tag but no container view. It carries every
                    // collected value plus the state and country codes from the spinner helper.
                    UpdateBillingResponderFragment responder = UpdateBillingResponderFragment.newInstance
                            (engagementInfo, creditCardType, creditCardNumber, expMonth, expYear, creditCardZip, cvvCode, address1, address2, city, countryStateSpinnerHelper.getStateCode(), countryStateSpinnerHelper.getCountryCode());
                    ft.add(responder, "UpdateBillingResponderFragment");
                    ft.commit();
                }
            } else { //Something went wrong.  Take them to the first visible field with error
                if (!ccNumValid()){
                    ccNumberTextView.requestFocus();
                } else if (!address1Valid()) {
                    address1EditText.requestFocus();
                } else if (!address2Valid()) {
                    address2EditText.requestFocus();
                } else if (!cityValid()) {
                    cityEditText.requestFocus();
                } else if (!ccZipCodeValid()) {
                    ccZipTextView.requestFocus();
                } else if (!ccSecCodeValid(ccSecCodeEditText)){
                    ccSecCodeEditText.requestFocus();
                } else if (!stateValid()) {
                    CustomAlertDialogFragment.showSimpleDialog(getActivity(), STATE_ERROR_DIALOG_TAG,
                            R.string.address_state_alertdialog);
                } else if (!countryValid()) {
                    CustomAlertDialogFragment.showSimpleDialog(getActivity(), STATE_ERROR_DIALOG_TAG,
                            R.string.address_country_alertdialog);
                }
            }
        }

        /**
         * Validates the credit card number given by the user.
         *
         * @return True if the number matches one of the engagement's credit card types.
         */
        private boolean ccNumValid() {

            // Valid only when the text is non-empty and EngagementUtils finds one of the
            // engagement's card types for it. Each outcome either sets or clears the field's error
            // text.
            boolean infoValid = false;

            // This is the same view as ccNumberTextView.
            final EditText ccNumberEditText =
                    (EditText) v.findViewById(R.id.creditCardNumber);

            // verify credit card number was entered
            if (ccNumberEditText.getText() == null ||
                    ccNumberEditText.getText().toString().length() == 0) {
                // required field missing
                final String errMsg = getString(R.string.credit_card_number_error);
                ccNumberEditText.setError(errMsg);
            } else {
                final CreditCard cc =
                        EngagementUtils.getCreditCardByNumber(engagementInfo.getCreditCards(),
                                ccNumberEditText
                                        .getText().toString());
                if (cc != null) {
                    infoValid = true;
                }
                if (!infoValid) {
                    final String errMsg = getString(R.string.credit_card_number_error);
                    ccNumberEditText.setError(errMsg);
                } else {
                    // field looks good, reset error
                    ccNumberEditText.setError(null);
                }
            }

            return infoValid;
        }

        /**
         * The trimmed text is written back before validating, so surrounding spaces neither affect
         * the check nor reach the submitted address. Differs from address2Valid only in the view
         * and the final true flag.
         */
        private boolean address1Valid() {
            EditText et = (EditText) v.findViewById(R.id.ccAddress1);
            String text = et.getText().toString();
            text = text.trim();
            et.setText(text);
            return Utils.validateAddress(getActivity(), et, R.string.enrollment_validation_address,
                    true);
        }

        /**
         * Same steps as address1Valid, but with false as the last argument to
         * Utils.validateAddress.
         */
        private boolean address2Valid() {
            EditText et = (EditText) v.findViewById(R.id.ccAddress2);
            String text = et.getText().toString();
            text = text.trim();
            et.setText(text);
            return Utils.validateAddress(getActivity(), et, R.string.enrollment_validation_address,
                    false);
        }

        /**
         * Trims and writes back like the address checks, so the submitted city has no surrounding
         * spaces.
         */
        private boolean cityValid() {
            EditText et = (EditText) v.findViewById(R.id.ccCity);
            String text = et.getText().toString();
            text = text.trim();
            et.setText(text);
            return Utils.validateHasText(getActivity(), et, R.string.enrollment_validation_city, 1);
        }

        private boolean stateValid() {
            // Returns false when the helper's state code is null or empty.
            if (TextUtils.isEmpty(countryStateSpinnerHelper.getStateCode())) {
                return false;
            } else return true;
        }

        private boolean countryValid() {
            // Returns false when the helper's country code is null or empty.
            if (TextUtils.isEmpty(countryStateSpinnerHelper.getCountryCode())) {
                return false;
            } else return true;
        }

    /*
             * Validates the credit card zip code given by the user.
             *
             * @return True if the zip code has five characters.
            */
        private boolean ccZipCodeValid() {

            // Only an exact length of five passes, so both four characters and a ten-character
            // form such as 12345-6789 fail. The zero-length test is already covered by that rule.
            // Characters are counted but not checked.
            boolean infoValid = true;

            final EditText ccZipCodeEditText =
                    (EditText) v.findViewById(R.id.ccZipCode);

            // verify zip code was entered
            if (ccZipCodeEditText.getText() == null ||
                    ccZipCodeEditText.getText().toString().length() == 0 ||
                    ccZipCodeEditText.getText().toString().length() != 5) {
                // required field missing
                final String errMsg = getString(R.string.credit_card_zipCode_error);
                ccZipCodeEditText.setError(errMsg);
                infoValid = false;
            }

            return infoValid;
        }

    /*
             * Validates the credit card security code given by the user.  code length depends on what credit card type
             * we have.
             *
             * @return True if the code length matches the credit card type.
            */
        private boolean ccSecCodeValid(EditText cvvCode) {

            boolean infoValid = false;

            final EditText ccNumberEditText = (EditText) v.findViewById(R.id.creditCardNumber);
            // The code is trimmed before measuring, so spaces around it do not count. The error is
            // cleared first so that only this run's outcome shows.
            String cvvCodeString = cvvCode.getText().toString().trim();
            cvvCode.setError(null);

            // in case they picked a credit card from a list
            CreditCard ccType;
            // When the number field is visible, the card type follows the typed number. Otherwise
            // it comes from the credit card resource of the engagement's payment method.
            if (ccNumberEditText.isShown()) {
                ccType = EngagementUtils.getCreditCardByNumber(engagementInfo.getCreditCards(), ccNumberEditText.getText().toString());
            } else {
                ccType = EngagementUtils.getCreditCardByResourceName(engagementInfo.getCreditCards(), engagementInfo.getPaymentMethod().getCreditCardResource());
            }

            // verify security code was entered
            if (ccType != null) {
                int cvvLength = ccType.getCvvLength();
                // The length must equal the type's getCvvLength exactly. For a type whose length
                // is 3, a four-character code fails, and the message names the type and the
                // required length, formatted in the supported locale.
                if (cvvCodeString.length() != cvvLength) {
                    final Locale locale = Utils.getSupportedLocale(getContext());
                    final String errMsg = String.format(locale,
                            getString(R.string.credit_card_secCode_type_error),
                            ccType.getName(), cvvLength);
                    cvvCode.setError(errMsg);
                } else {
                    infoValid = true;
                }
            } else { // no matching credit card type
                // Without a card type there is no length to test against, so the code fails
                // whatever its length.
                final String errMsg = getString(R.string.credit_card_secCode_error);
                cvvCode.setError(errMsg);
            }

            return infoValid;
        }


        /*
         * validate credit card expiration date.  make sure a month and a year were picked.
         */
        private boolean ccExpValid() {
            boolean infoValid = false;

            final Spinner ccMonthSpinner = (Spinner) v.findViewById(R.id.ccMonthSpinner);
            final int expMonth = ccMonthSpinner.getSelectedItemPosition();

            final Spinner ccYearSpinner = (Spinner) v.findViewById(R.id.ccYearSpinner);
            final String expYear = (String) ccYearSpinner.getSelectedItem();

            // Position 0 of the month spinner is the prompt, so any real month passes. The year
            // must parse as an integer, which the four-digit years from generateCCYearSpinner do.
            // No comparison with the current date is made.
            if (isNumeric(expYear) && expMonth != 0) {
                infoValid = true;
            } else {
                showInvalidExpirationDateAlertDialog();
            }

            return infoValid;
        }

        private void generateCCCountryStateSpinner() {
            final Spinner ccCountrySpinner = (Spinner) v.findViewById(R.id.ccCountryFilter);
            final Spinner ccStateSpinner = (Spinner) v.findViewById(R.id.ccStateFilter);
            countryStateSpinnerHelper = new CountryStateSpinnerHelper(getActivity(), ccCountrySpinner,
                    ccStateSpinner, false);
        }

        private boolean isNumeric(String value) {
            boolean retVal = false;
            try {
                // Any exception counts as not numeric, including the NumberFormatException that
                // parseInt throws for null.
                Integer.parseInt(value);
                retVal = true;
            } catch (Exception e) {
                // don't care
            }
            return retVal;
        }

        /*
         * Shows invalid expiration date alert dialog
         */
        private void showInvalidExpirationDateAlertDialog() {

            CustomAlertDialogFragment.showSimpleDialog(getActivity(), INVALID_EXP_DIALOG_TAG,
                    R.string.credit_card_expDate_info);
        }

        private void generateCreditCardSection() {
            // The country and state helper is created after the other widgets. A rebuilt view
            // replaces any earlier helper.
            generateCCMonthSpinner();
            generateCCYearSpinner();
            handleCCNumberValidation();
            handleSecurityCodeValidation();
            handleZipCodeValidation();

            // present country/state spinners
            generateCCCountryStateSpinner();
        }

        /*
         * Creates the spinner for the credit card expiration month.
         */
        private void generateCCMonthSpinner() {

            final DateFormatSymbols dfs =
                    new DateFormatSymbols(Utils.getSupportedLocale(getContext()));
            // getMonths can return a 13th entry, which is empty in the Gregorian calendar. Only
            // the first 12 are used, named in the supported locale.
            final String[] months = dfs.getMonths();
            final CustomSpinnerAdapter monthArrayAdapter = new CustomSpinnerAdapter(getActivity());
            monthArrayAdapter
                    .addItem(getResources().getString(R.string.credit_card_spinner_month_prompt));
            for (int i = 0; i < 12; i++) {
                monthArrayAdapter.addItem(months[i]);
            }
            final Spinner ccMonthSpinner = (Spinner) v.findViewById(R.id.ccMonthSpinner);
            ccMonthSpinner.setAdapter(monthArrayAdapter);
            // The selection index equals the month number, from 1 for the first month to 12, and
            // validateCreditCard turns that into 0 to 11.
            ccMonthSpinner.setSelection(0); // first item is a hint
            // The listener consumes every touch, hides the soft keyboard left open by the text
            // fields, and opens the dropdown itself.
            ccMonthSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    Utils.hideKeyboard(getActivity(), v);
                    ccMonthSpinner.performClick();
                    return true;
                }
            });
        }

        /*
         * Creates the spinner for the credit card expiration year.
         */
        private void generateCCYearSpinner() {
            final Calendar date = Calendar.getInstance();
            date.setTime(new Date());
            final SimpleDateFormat sdf =
                    new SimpleDateFormat("yyyy", Utils.getSupportedLocale(getContext()));
            final CustomSpinnerAdapter yearArrayAdapter = new CustomSpinnerAdapter(getActivity());
            yearArrayAdapter
                    .addItem(getResources().getString(R.string.credit_card_spinner_year_prompt));
            // If the current year is Y, positions 1 to 20 hold Y through Y+19, each formatted as
            // four digits.
            for (int i = 0; i < 20; i++) {  // 20 years starting with the current one
                yearArrayAdapter.addItem(sdf.format(date.getTime()));
                date.add(Calendar.YEAR, 1);
            }
            final Spinner ccYearSpinner = (Spinner) v.findViewById(R.id.ccYearSpinner);
            ccYearSpinner.setAdapter(yearArrayAdapter);
            ccYearSpinner.setSelection(0);  // first item is a hint
            ccYearSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    Utils.hideKeyboard(getActivity(), v);
                    ccYearSpinner.performClick();
                    return true;
                }
            });
        }

        /*
         * Handler for focus change CC number.
         */
        private void handleCCNumberValidation() {
            final EditText ccNumberEditText = (EditText) v.findViewById(R.id.creditCardNumber);
            ccNumberEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(final View v, final boolean hasFocus) {
                    // Validation runs when focus leaves the field, so errors appear without
                    // pressing Continue.
                    if (!hasFocus) {
                        ccNumValid();
                    }
                }
            });
        }

        /*
         * Handler for focus change cvv code.
         */
        private void handleSecurityCodeValidation() {
            final EditText ccSecCodeEditText = (EditText) v.findViewById(R.id.ccSecCode);
            ccSecCodeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(final View v, final boolean hasFocus) {
                    // Checks the code length against the current card type each time the field
                    // loses focus.
                    if (!hasFocus) {
                        ccSecCodeValid(ccSecCodeEditText);
                    }
                }
            });
        }

        /*
        * Handler for focus change zip code.
        */
        private void handleZipCodeValidation() {
            final EditText ccZipCodeEditText = (EditText) v.findViewById(R.id.ccZipCode);
            ccZipCodeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(final View v, final boolean hasFocus) {
                    // Applies the five-character rule each time the field loses focus.
                    if (!hasFocus) {
                        ccZipCodeValid();
                    }
                }
            });
        }
    }
}
