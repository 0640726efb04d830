/*
 * Collects an email, last name and date of birth and submits them as a password reset request. On
 * first creation the activity hosts ForgotPasswordActivityFragment, which validates the three
 * fields, builds a NewAccount and adds a ResetPasswordResponderFragment with no container view.
 * The activity implements that responder's listener: onResetPassword shows a dialog whose positive
 * button reopens SplashActivity and finishes this screen, and onResetPasswordError shows a dialog
 * with the support phone number. The date of birth can only be entered through a
 * DatePickerDialogFragment, and the fragment keeps both the confirmed date and the date being
 * scrolled to, saving each across recreation.
 */
package com.taldavo.android.member.activity.setup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.SplashActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.enrollment.NewAccount;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.fragment.DatePickerDialogFragment;
import com.taldavo.android.member.fragment.ResetPasswordResponderFragment;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.util.Calendar;

public class ForgotPasswordActivity extends BaseApplicationFragmentActivity implements ResetPasswordResponderFragment.ResetPasswordListener {

	private static final String LOG_TAG = ForgotPasswordActivity.class.getName();

    /**
     * Tag for the responder fragment added on submit.
     */
    private static final String RESET_PASSWORD_RESPONDER_TAG  = "ResetPasswordResponderFragment";
	/**
	 * Bundle key for the picker date the user has scrolled to but not confirmed.
	 */
	private static final String TEMP_DOB                      = "tempDob";
	/**
	 * Bundle key for the confirmed date of birth.
	 */
	private static final String DOB                           = "dob";
    /**
     * Both the success and the error dialogs are shown under this one tag.
     */
    private static final String EMAIL_SENT_DIALOG_TAG         = "EmailSentDialog";

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LogUtil.d(LOG_TAG, "onCreate Called");

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowHomeEnabled(false);
		}

		// Only on first creation; after recreation the fragment manager restores the existing
		// fragment, and adding it again would stack a second copy over it.
		if (savedInstanceState == null) {
			final FragmentManager fm        = getSupportFragmentManager();
			final FragmentTransaction ft    = fm.beginTransaction();
			final Fragment fragment         = ForgotPasswordActivityFragment.newInstance();
			ft.add(android.R.id.content, fragment);
			ft.commit();
		}
	}

	/**
	 * The success message combines the link lifetime passed in by the responder with the support
	 * phone number from the installation configuration. Confirming the dialog replaces this screen
	 * with the splash screen, and the negative button does nothing.
	 */
	@Override
	public void onResetPassword(String linkTimeToLive){

		LogUtil.d(LOG_TAG, "onResetPassword Called");

		final MemberAppData memAppData = MemberAppData.getInstance();
		final InstallationConfiguration config = memAppData.getInstallationConfiguration();

		final String message = getString(R.string.forgot_password_email_sent_message, linkTimeToLive, config.getCsrPhoneNumber());

		CustomAlertDialogFragment.showSimpleDialog(ForgotPasswordActivity.this, EMAIL_SENT_DIALOG_TAG, message, new CustomAlertDialogFragment.CustomAlertDialogListener() {
			
			@Override
			public void onPositiveClick(final int which) {

				final Intent intent = SplashActivity.makeIntent(ForgotPasswordActivity.this, true);

				startActivity(intent);
				finish();
			}
			
			@Override
			public void onNegativeClick(final int which) {
				
			}
			
		});
	}
	
	/**
	 * The error message carries only the support phone number, and the dialog has no listener, so
	 * the user stays on the form and can correct it and submit again.
	 */
	@Override
	public void onResetPasswordError(){

		LogUtil.d(LOG_TAG, "onResetPasswordError Called");

		final MemberAppData memAppData = MemberAppData.getInstance();
		final InstallationConfiguration config = memAppData.getInstallationConfiguration();

		final String message = getString(R.string.forgot_password_verify_failed_message, config.getCsrPhoneNumber());

		CustomAlertDialogFragment.showSimpleDialog(ForgotPasswordActivity.this, EMAIL_SENT_DIALOG_TAG, message);
	}
	
	private void showEmailSentDialog(){
		
	}
	
	public static class ForgotPasswordActivityFragment extends TrackingFragment {
		
		private EditText  emailText;		
		private EditText  lastNameText;
		private EditText  dateOfBirthText;   		
		private Button    submitButton;
		/**
		 * Set only when submit passes validation, then read by createAccount.
		 */
		private String    email;
		/**
		 * Confirmed date of birth; null until the user confirms a date in the picker.
		 */
		private Calendar  dateOfBirth;
		/**
		 * Date shown in an open picker that is not yet confirmed, so a reopened picker resumes
		 * there.
		 */
		private Calendar  tempDob = null;

		static ForgotPasswordActivityFragment newInstance() {
			return new ForgotPasswordActivityFragment();
		}
		
		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The unconfirmed picker date and the confirmed date survive recreation, stored as
			// epoch milliseconds, so a reopened picker starts where the user left it.
			if (savedInstanceState != null) {
				if (savedInstanceState.containsKey(DOB)){
					dateOfBirth = Calendar.getInstance();
					dateOfBirth.setTimeInMillis(savedInstanceState.getLong(DOB));
				}
				if (savedInstanceState.containsKey(TEMP_DOB)){
					tempDob = Calendar.getInstance();
					tempDob.setTimeInMillis(savedInstanceState.getLong(TEMP_DOB));
				}
			}
		}

		/**
		 * Only non-null dates are written, so the containsKey checks in onCreate leave missing
		 * dates as null.
		 */
		@Override
		public void onSaveInstanceState(final Bundle outState) {
			super.onSaveInstanceState(outState);
			if (tempDob != null){
				outState.putLong(TEMP_DOB, tempDob.getTimeInMillis());
			}
			if (dateOfBirth != null){
				outState.putLong(DOB, dateOfBirth.getTimeInMillis());
			}
		}
		
		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
			
			View view = inflater.inflate(R.layout.forgot_password, container, false);
			lastNameText      = (EditText) view.findViewById(R.id.forgot_pw_verify_last_name);
			dateOfBirthText   = (EditText) view.findViewById(R.id.forgot_pw_verify_dob);
			emailText         = (EditText) view.findViewById(R.id.forgot_pw_email);
			submitButton      = (Button) view.findViewById(R.id.forgot_pw_submit_btn);
			
			buildListeners();
			
			return view;
		}

		private void buildListeners() {

			lastNameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(final View v, final boolean hasFocus) {
					// The name is trimmed when focus leaves the field, so the validator and later
					// the request see no surrounding spaces.
					if (!hasFocus) {			            
						final String trimmed = lastNameText.getText().toString().trim();
						lastNameText.setText(trimmed);
						Utils.validateLastName(getActivity(), (EditText) v, R.string.enrollment_validation_lastName);
					}
				}
			});

			// The field stays focusable but has no key listener and no cursor, so typing is
			// impossible and the date can only come from the picker.
			dateOfBirthText.setFocusable(true);
			dateOfBirthText.setFocusableInTouchMode(true);
			dateOfBirthText.setKeyListener(null);
			dateOfBirthText.setCursorVisible(false);
			// Returning false lets normal touch handling continue, so the field still takes focus.
			// A single tap can therefore trigger both this listener and the focus listener below,
			// but showDatePickerDialog removes any earlier dialog, so only one picker stays open.
			dateOfBirthText.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(final View v, final MotionEvent event) {
					Utils.hideKeyboard(getActivity(), v);
					if (event.getAction() == MotionEvent.ACTION_UP) {
						showDatePickerDialog();
					}
					return false;
				}
			});
					
			dateOfBirthText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(final View v, final boolean hasFocus) {
					Utils.hideKeyboard(getActivity(), v);
					if (hasFocus) {
						showDatePickerDialog();
					} else {
						dismissDatePickerDialog();
						Utils.validateDOB(getActivity(), dateOfBirth, dateOfBirthText, R.string.enrollment_validation_dob);
					}					
				}
			});			
			
			submitButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// Nothing is sent unless every field passes. The request is started by adding
					// the responder fragment under its tag.
					if (validateFields()){

						email = emailText.getText().toString().trim();

						final NewAccount newAccount = createAccount();
						final FragmentManager fm = getFragmentManager();
				        final FragmentTransaction ft = fm.beginTransaction();
				        final ResetPasswordResponderFragment responder = ResetPasswordResponderFragment.newInstance(newAccount);

				        ft.add(responder, RESET_PASSWORD_RESPONDER_TAG);
				        ft.commit();

					}
					
				}
			});
		}
		
		/**
		 * Builds the request from the trimmed email and last name and the confirmed date. It
		 * relies on validateFields having run first, because dateOfBirth is formatted without a
		 * null check.
		 */
		private NewAccount createAccount() {

			final NewAccount newAccount = new NewAccount();
			newAccount.setEmail(email);
			newAccount.setLastName(lastNameText.getText().toString().trim());

			// The date is sent as yyyy-MM-dd, so 5 March 1980 becomes "1980-03-05" whatever the
			// on-screen date format.
			final String dobISO = (String) DateFormat.format("yyyy-MM-dd", dateOfBirth);
			newAccount.setDob(dobISO);

			return newAccount;
		}
		
		private void showDatePickerDialog() {
			final FragmentManager fm = getFragmentManager();
			final FragmentTransaction ft = fm.beginTransaction();
			// Any picker already showing is removed in the same transaction that adds the new one.
			final Fragment prev = fm.findFragmentByTag("datePickerDialog");
			if (prev != null) {
				ft.remove(prev);
			}

			final DatePickerDialogFragment datePickerFragment = DatePickerDialogFragment.newInstance();
			datePickerFragment.setAllowFutureDates(false);
			// The picker opens on the unconfirmed date if there is one, otherwise on the confirmed
			// date, otherwise with no initial date.
			datePickerFragment.setInitialDate((tempDob != null) ? tempDob : ((dateOfBirth != null) ? dateOfBirth : null));
			datePickerFragment.setListener(new DatePickerDialogFragment.DatePickerDialogFragmentListener() {

				@Override
				public void onDateSet(final DatePicker view, final Calendar date) {
					// The callback can arrive after the fragment has left its activity, and
					// getDateFormat needs a context.
					if (getActivity() != null) {
						// Confirming clears the unconfirmed date, so the next picker opens on the
						// date just chosen.
						tempDob = null;
						dateOfBirth = date;
						final String dobText = Utils.getDateFormat(getActivity()).format(date.getTime());
						dateOfBirthText.setText(dobText);
					}
				}

				@Override
				public void onDateChanged(final Calendar date) {
					tempDob = date;
				}
			});
			datePickerFragment.show(ft, "datePickerDialog");
			// Runs the transaction immediately, so a following findFragmentByTag, for example in
			// dismissDatePickerDialog, already finds the dialog.
			fm.executePendingTransactions();
		}

		/**
		 * The unconfirmed date is dropped only when a picker was actually open.
		 * dismissAllowingStateLoss avoids the exception plain dismiss throws after the state has
		 * been saved.
		 */
		private void dismissDatePickerDialog() {
			final DatePickerDialogFragment fragment = (DatePickerDialogFragment) getFragmentManager().findFragmentByTag("datePickerDialog");
			if (fragment != null) {
				tempDob = null;
				fragment.dismissAllowingStateLoss();
			}
		}
		
		/**
		 * Each failing field shows its error, but focus goes only to the first one that fails,
		 * because infoValid is still true at that point. The date of birth is checked only when
		 * the last name is valid. For example, a bad email and a bad last name leave focus on the
		 * email and skip the date check.
		 */
		private boolean validateFields(){
			
			boolean infoValid = true;

			if (!Utils.validateEmail(getActivity(), emailText, R.string.enrollment_validation_email)) {	            				
				if(infoValid) emailText.requestFocus();
	            infoValid = false;
	        }
			
			if (!Utils.validateLastName(getActivity(), lastNameText, R.string.enrollment_validation_lastName)) {	            				
	            if(infoValid) lastNameText.requestFocus();
	            infoValid = false;
	        }else{
				if (!Utils.validateDOB(getActivity(), dateOfBirth, dateOfBirthText, R.string.enrollment_validation_dob)) {	            				
		            if(infoValid) dateOfBirthText.requestFocus();
		            infoValid = false;
		        }
	        }
			
			return infoValid; 
		}

	}
	
	
}
