/*
 * Shows the signed-in member's account details, either as its own screen or as a fragment that
 * SettingsActivity places in its detail pane. The activity reads a dualPane extra and asks for
 * login when MemberAppData has no account key. On first creation it adds the account fragment to
 * settings_content along with a headless updates responder. The fragment fills its views from the
 * Member cached in MemberAppData each time its view is created, so it shows nothing until that
 * data exists. Back and the action bar home button both start SettingsActivity and finish this
 * screen.
 */
package com.taldavo.android.member.activity.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.fragment.MemberUpdatesPollingResponderFragment;
import com.taldavo.android.member.util.Utils;

import java.util.Date;

public class MyAccountActivity extends BaseApplicationFragmentActivity {

	final public String ACCOUNT_INFO = "accountInfo";
	/**
	 * Copied from the intent extra and passed on to the fragment. It stays false when the activity
	 * is started without extras, as SettingsActivity's single-pane path does.
	 */
	boolean dualPane = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle b = getIntent().getExtras();
		if (b != null) {
			dualPane = b.getBoolean("dualPane");
		}
		
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		

		setContentView(R.layout.settings_content);

		// Only on first creation: after a configuration change the fragment manager restores both
		// fragments itself, and adding them again would stack duplicates.
		if (savedInstanceState == null) {
			MemberAppData memAppData = MemberAppData.getInstance();
			if (memAppData.getAccountKey() == null) {
				// request login from the user
				Bundle bundle = new Bundle();
				bundle.putBoolean("enrollment", true);
				requestLogin(false, bundle);
			}
			
			// Creation goes on after a login request, so the account fragment is still added; its
			// view stays empty while member info is missing.
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			MyAccountFragment fragment = MyAccountFragment.newInstance(dualPane);
			ft.add(R.id.settings_content, fragment);

            MemberUpdatesPollingResponderFragment memberUpdatesPollingResponderFragment = new MemberUpdatesPollingResponderFragment();
            // Added with a tag and no container, so it has no UI and lives only as long as this
            // activity.
            ft.add(memberUpdatesPollingResponderFragment, "memberUpdatesPollingResponder");


			ft.commit();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Home is sent through onBackPressed so the up button also returns to SettingsActivity.
		// The event still reaches the superclass, whose result is returned.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		
		return super.onOptionsItemSelected(item);
	}




	@Override
	public void onBackPressed() {
		// always return to the settings list
		
		Intent intent = new Intent(MyAccountActivity.this, SettingsActivity.class);
		startActivity(intent);		
		// Finishing here keeps this screen from being under SettingsActivity, which
		// SettingsActivity relies on because it finishes itself before starting this one.
		finish();
	}

	/**
	 * Static with a public empty constructor so the framework can recreate it; its only setting
	 * comes from the arguments bundle built by newInstance.
	 */
	public static class MyAccountFragment extends TrackingFragment {

        protected final static String LOG_TAG = MyAccountFragment.class.getName();
		
		boolean dualPane = false;

		
		public MyAccountFragment() {

		}
		
		
		public static MyAccountFragment newInstance(boolean dualPane) {
			MyAccountFragment f = new MyAccountFragment();
			
			// Supply the dualPane flag as an argument.
			Bundle args = new Bundle();
			args.putBoolean("dualPane", dualPane);

			f.setArguments(args);
			
			
			return f;
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			// A null container means there is no slot to show a view in, so none is built.
			if (container == null) {
				return null;
			}

			
			MemberAppData memAppData = MemberAppData.getInstance();

			Member memberInfo = memAppData.getMemberInfo();
			if (memberInfo == null) {
				// Without cached member info the pane is left empty rather than failing; this
				// method doesn't retry.
				return null;
			}
			Bundle b = getArguments();
			if (b != null) {
				dualPane = b.getBoolean("dualPane");
			}

			View myAccountView = inflater.inflate(R.layout.my_account, container, false);
			
			TextView headerTxt = (TextView) myAccountView.findViewById(R.id.myAccount_header_text);
			TextView nameTxt = (TextView) myAccountView.findViewById(R.id.myAccount_name_text);
			TextView dateOfBirthTxt = (TextView) myAccountView.findViewById(R.id.myAccount_dob_text);
			TextView genderTxt = (TextView) myAccountView.findViewById(R.id.myAccount_gender_text);
			TextView emailTxt = (TextView) myAccountView.findViewById(R.id.myAccount_email_text);
			TextView webAddressTxt = (TextView) myAccountView.findViewById(R.id.myAccount_web_address_text);

			View addressDivider = myAccountView.findViewById(R.id.myAccount_address_divider);
			TextView addressLabel = (TextView) myAccountView.findViewById(R.id.myAccount_address_label);
			TextView addressTxt = (TextView) myAccountView.findViewById(R.id.myAccount_address_text);
			
			View usernameDivider = myAccountView.findViewById(R.id.myAccount_username_divider);
			TextView usernameLabel = (TextView) myAccountView.findViewById(R.id.myAccount_username_label);
			TextView usernameTxt = (TextView) myAccountView.findViewById(R.id.myAccount_username_text);
			
			String GENDER_MALE = getString(R.string.misc_sex_male);
			String GENDER_FEMALE = getString(R.string.misc_sex_female);


            // The stored date of birth string is parsed into a Date and then formatted again with
            // the app's date format for display.
            Date formattedDate = Utils.convertDateString(getContext(), memberInfo.getDob());
            String dobText  = Utils.getDateFormat(getActivity()).format(formattedDate);
			String name = Utils.getFullName(getActivity(), memberInfo.getFirstName(), memberInfo.getMiddleInitial(), memberInfo.getLastName());
			String header = getString(R.string.myAccount_header_text, Utils.getOnlineCareBaseUrl(getActivity()));

            headerTxt.setText(header);
			nameTxt.setText(name);
			emailTxt.setText(memberInfo.getEmail());
			webAddressTxt.setText(Utils.getOnlineCareBaseUrl(getActivity()));
			dateOfBirthTxt.setText(dobText.toString());
			
			// Any value other than "M" is shown as female.
			if (memberInfo.getGender().equals("M")) {
				genderTxt.setText(GENDER_MALE);
			} else {
				genderTxt.setText(GENDER_FEMALE);
			}
			
			// A preformatted address takes priority. Otherwise the address is assembled from
			// whichever parts are present. If no part is present, the address rows keep their
			// layout visibility.
			if (memberInfo.getFormattedAddress() != null) {
				addressLabel.setVisibility(View.VISIBLE);
				addressTxt.setVisibility(View.VISIBLE);
				addressDivider.setVisibility(View.VISIBLE);
				addressTxt.setText(memberInfo.getFormattedAddress().toString());
			} else if (memberInfo.getAddress1() != null ||
					memberInfo.getAddress2() != null ||
					memberInfo.getCity() != null || 
					memberInfo.getAddressState() != null ||
					memberInfo.getZipCode() != null) {
				addressLabel.setVisibility(View.VISIBLE);
				addressTxt.setVisibility(View.VISIBLE);
				addressDivider.setVisibility(View.VISIBLE);
				StringBuilder address = new StringBuilder();

				if (memberInfo.getAddress1() != null) {
					address.append(memberInfo.getAddress1());
					address.append("\n");
				}
				// Empty second lines are skipped, e.g. "1 Main St", "", "Springfield", state code
				// "IL", zip "62701" give "1 Main St\nSpringfield, IL 62701".
				if (memberInfo.getAddress2() != null && !memberInfo.getAddress2().equals("")) {
					address.append(memberInfo.getAddress2());
					address.append("\n");
				}
				if (memberInfo.getCity() != null) {
					address.append(memberInfo.getCity());
					address.append(", ");
				}
				if (memberInfo.getAddressState() != null) {
					address.append(memberInfo.getAddressState().getCode());
				}
				
				if (memberInfo.getZipCode() != null) {
					address.append(" ");
					address.append(memberInfo.getZipCode());
				}

				addressTxt.setText(address.toString());
			}
			//if username and email are different then add username.
			if (!memberInfo.getEmail().equalsIgnoreCase(memberInfo.getUsername())) {
				// The comparison ignores case, so a username that differs from the email only in
				// letter case stays hidden.
				usernameLabel.setVisibility(View.VISIBLE);
				usernameTxt.setVisibility(View.VISIBLE);
				usernameDivider.setVisibility(View.VISIBLE);
				usernameTxt.setText(memberInfo.getUsername());				
			}

			return myAccountView;
			
		}
		
		
	}

}
