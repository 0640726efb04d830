/*
 * Hosts the settings menu and shows a chosen entry either in a detail pane on the same screen or
 * by starting that entry's own activity. onCreate loads the menu labels, restores or takes the
 * selected position, and picks dual-pane mode from whether the settings_details frame is visible.
 * It then builds the menu at once from cached member info, or later when a
 * GetAccountInfoResponderFragment reports back through onAccountInfoRetrieved. The selection lives
 * in currentCheckPosition, which the adapter uses for highlighting and which showDetails and
 * showNoDetails update. Headless responder fragments report location, group key, account and
 * dependents results through the listener methods implemented here.
 */
package com.taldavo.android.member.activity.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.dependent.MyDependentActivity;
import com.taldavo.android.member.activity.dependent.MyDependentsActivity;
import com.taldavo.android.member.activity.healthplan.MyHealthPlanActivity;
import com.taldavo.android.member.activity.menudrawer.AbsMenuDrawerActivity;
import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.Dependents;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.fragment.GetAccountInfoResponderFragment;
import com.taldavo.android.member.fragment.MemberDependentResponderFragment;
import com.taldavo.android.member.fragment.MemberUpdatesPollingResponderFragment;
import com.taldavo.android.member.fragment.UpdateGroupKeyResponderFragment;
import com.taldavo.android.member.fragment.UpdateLegalResidenceResponderFragment;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IllegalFormatException;
import java.util.List;

public class SettingsActivity extends AbsMenuDrawerActivity implements
        UpdateLegalResidenceResponderFragment.OnLocationUpdatedListener, MemberDependentResponderFragment.OnExistingDependentListener
        , GetAccountInfoResponderFragment.OnAccountInfoRetrievedListener, UpdateGroupKeyResponderFragment.OnGroupKeyUpdatedListener {

    /**
     * This belongs to a single activity instance. It is set when dependents are
     * shown in the pane, and both back handling and onResumeFragments depend on it.
     */
    private MyDependentsActivity.MyDependentsFragment myDependentsFragment;

    final public String ACCOUNT_INFO = "accountInfo";
    final public String ACCOUNT_INFO_RESPONDER_TAG = "AccountInfoResponder";
	final public String EXISTING_DEPENDENT_RESPONDER_TAG = "ExistingDependentResponder";
    final public String MEMBER_INFO = "memberInfo";
	/**
	 * True only when the layout has a visible settings_details frame; it is set in onCreate before
	 * buildMenu can run.
	 */
	boolean dualPane = false;
	
	/**
	 * Labels loaded in onCreate. showDetails matches the clicked row's text against them, so an
	 * entry is identified by its label, not by its position, which shifts with the optional
	 * entries.
	 */
	String menu_my_account;
	String menu_my_dependents;
	String menu_my_health_plan;
	String menu_change_location;
	String menu_change_language;
	String menu_group_key;
	String menu_faq;
    String menu_about;
    String menu_configuration;

    /**
     * Selected row, or -1 for none. It is saved as curChoice across recreation and read by the
     * adapter to highlight a row.
     */
    int currentCheckPosition = -1;
    Member memberInfo = null;
    String menu_timeZone;
    /**
     * Last value delivered by the dependents responder. It is null until then and is handed to the
     * dependents fragment whenever one is created.
     */
    Dependents dependents = null;
    ListView listView = null;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		menu_my_account = getResources().getString(R.string.settings_menuItem_account);
		menu_my_dependents = getResources().getString(R.string.settings_my_dependents);
		menu_my_health_plan = getResources().getString(R.string.settings_my_health_plan);
		menu_change_location = getResources().getString(R.string.settings_menuItem_changeState);
		menu_change_language = getResources().getString(R.string.settings_menuItem_changeLanguage);
		menu_group_key = getResources().getString(R.string.settings_menuItem_group_key);
		menu_faq = getResources().getString(R.string.settings_menuItem_faq);
		menu_about = getResources().getString(R.string.settings_menuItem_about);
		menu_configuration = getResources().getString(R.string.settings_menuItem_url_overrides);
        menu_timeZone = getResources().getString(R.string.settings_menuItem_timeZone);

        setContentView(R.layout.settings);

		MemberAppData memberAppData = MemberAppData.getInstance();
		memberInfo = memberAppData.getMemberInfo();

		android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
				
		// The updates responder is added only on first creation because a restored activity gets
		// it back from the fragment manager. The transaction is committed even when it is empty.
		if (savedInstanceState == null) {
			currentCheckPosition = -1;
			
			MemberUpdatesPollingResponderFragment memberUpdatesPollingResponderFragment = new MemberUpdatesPollingResponderFragment();
			ft.add(memberUpdatesPollingResponderFragment, "memberUpdatesPollingResponder");
		} else {
			// Falls back to -1 when no choice was saved.
			currentCheckPosition = savedInstanceState.getInt("curChoice", -1);
		}
		
		ft.commit();		
		
		// On first creation a "curSelection" extra overrides the default selection. Any extras
		// bundle without that key resets the selection to -1.
		Bundle b = getIntent().getExtras();
		if (b != null && savedInstanceState == null) {
			currentCheckPosition = b.getInt("curSelection", -1);
		}

		View settingsInfoFrame = findViewById(R.id.settings_details);
		// The layout variant decides the mode: a visible details frame means the list and the
		// details share the screen.
		dualPane = settingsInfoFrame != null && settingsInfoFrame.getVisibility() == View.VISIBLE;
		listView = (ListView) findViewById(R.id.settings_list);
		
        // format the version text
		String versionTextFormat = getResources().getString(R.string.version_label);
		String versionText = "";
		String versionName = Utils.getVersionName(this);
		
		// A missing or empty version name leaves versionText empty. A format string that rejects
		// the name is logged and also leaves it empty.
		if (versionName != null && 
				!versionName.equals("")) {	
			try {
				versionText = String.format(Utils.getSupportedLocale(this), versionTextFormat, versionName);
			} catch (IllegalFormatException e) {
				LogUtil.e(LOG_TAG, "versionTextFormat is invalid: " + versionTextFormat, e);
			}
		}
		versionText.replace("%s", "");

		MemberAppData memAppData = MemberAppData.getInstance();
		Member memInfo = memAppData.getMemberInfo();
		// If member info is already cached, the menu is built now. Otherwise a headless responder
		// is given the stored account key, and onAccountInfoRetrieved builds the menu once it
		// reports.
		if (memInfo != null) {
            buildMenu(memInfo);
        } else {
			fm = getSupportFragmentManager();
			ft = fm.beginTransaction();
			String accountKey = memAppData.getAccountKey();

			android.support.v4.app.Fragment getAccountFragmentResponder
                    = fm.findFragmentByTag(ACCOUNT_INFO_RESPONDER_TAG);

            getAccountFragmentResponder = GetAccountInfoResponderFragment.newInstance(accountKey);
            ft.add(getAccountFragmentResponder, ACCOUNT_INFO_RESPONDER_TAG);

			ft.commit();
		}
    }

	@Override
	public void onAccountInfoRetrieved(Member memberInfo) {

		buildMenu(memberInfo);

	}

    /**
     * Lists entries in a fixed order, with optional ones gated by the member's flags, resource
     * booleans and the installation configuration. For example, a member without the dependents
     * section, with health plan info and employer code hidden, the language setting off and a
     * non-internal build, gets five rows: account, location, time zone, FAQ and about.
     */
    private void buildMenu(Member memInfo) {

        boolean internalBuild = getResources().getBoolean(R.bool.internal_build);
        boolean showChangeLanguageSetting = getResources().getBoolean(R.bool.show_provider_language_spoken_in_settings);

        MemberAppData memberAppData = MemberAppData.getInstance();
        InstallationConfiguration installationConfig = memberAppData.getInstallationConfiguration();

        List<String> values = new ArrayList<String>(10);
        values.add(menu_my_account);

        if (memInfo.isShowDependentsSection()) {
            values.add(menu_my_dependents);
        }

        // Add the menu item for My Health Plan.
        if (installationConfig.isShowHealthPlanInfo()) {
            values.add(menu_my_health_plan);
        }

        values.add(menu_change_location);

        if (showChangeLanguageSetting) {
            values.add(menu_change_language);
        }

        values.add(menu_timeZone);

        if (installationConfig != null && installationConfig.isShowEmployerCode()) {
            values.add(menu_group_key);
        }

        values.add(menu_faq);
        values.add(menu_about);

        if (internalBuild) {
            values.add(menu_configuration);
        }

        // The click listener bounds-checks positions against this same list, so it must not change
        // after binding.
        final List<String> menuNames = Collections.unmodifiableList(values);


        // Bind to our new adapter.
        final SettingsAdapter adapter = new SettingsAdapter(this, menuNames);
        listView.setAdapter(adapter);

        // In dual pane the saved or requested selection is shown straight away, or the placeholder
        // when there is none. When dependents apply, a new responder replaces any earlier one
        // under the same tag.
        if (dualPane) {

            // display the detail page based on the current check position
            if (currentCheckPosition >= 0) {
                showDetails(listView, currentCheckPosition);
            } else {
                showNoDetails();
            }

            if (memInfo.isShowDependentsSection()) {

                android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                android.support.v4.app.Fragment responder = fm.findFragmentByTag(EXISTING_DEPENDENT_RESPONDER_TAG);
                if (responder != null) {
                    ft.remove(responder);
                }

                responder = MemberDependentResponderFragment.newInstance();
                ft.add(responder, EXISTING_DEPENDENT_RESPONDER_TAG);
                ft.commit();
            }
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks past the end of the menu change no selection, but the adapter is still
                // notified.
                if (position < menuNames.size()) {
                    currentCheckPosition = position;
                    if (dualPane == false) {
                        // open new activity with list and detail displayed
                        showDetails(listView, currentCheckPosition);
                    } else {
                        if (currentCheckPosition > -1) {
                            showDetails(listView, currentCheckPosition);
                        } else {
                            showNoDetails();
                        }
                    }
                }

                // Redraws the rows so the highlight follows currentCheckPosition. In single pane,
                // showDetails has already reset it to -1, so no row stays highlighted.
                adapter.notifyDataSetChanged();
            }
        });

    }



	@Override
	public void onResumeFragments() {
		super.onResumeFragments();

		// Runs only after a dependents fragment has been shown in the pane. Each resume then swaps
		// in a new dependents responder, as buildMenu does.
		if (dualPane && myDependentsFragment != null) {
            android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            android.support.v4.app.Fragment responder = fm.findFragmentByTag(EXISTING_DEPENDENT_RESPONDER_TAG);
			if (responder != null) {
				ft.remove(responder);
			}

			responder = MemberDependentResponderFragment.newInstance();
			ft.add(responder, EXISTING_DEPENDENT_RESPONDER_TAG);
			ft.commit();
		}
	}
	

	@Override
	public boolean allowSuperOnBackPressed() {
		// Returning false keeps the base class's default back behaviour from running, so back is
		// handled in onBackPressedWithMenuDrawer.
		return false;
	}

	@Override
	public void onBackPressedWithMenuDrawer() {
        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
		android.support.v4.app.Fragment details = fm.findFragmentById(R.id.settings_details);
		boolean isTablet = getResources().getBoolean(R.bool.isTablet);

		// On a tablet showing a single dependent, back returns the pane to the dependents list,
		// building it from the cached dependents if none exists yet. The class must match exactly,
		// so a subclass takes the other branch. Anything else leaves settings for the providers
		// screen and clears the activities above it.
		if (isTablet && 
				details != null && details.getClass().equals(MyDependentActivity.MyDependentFragment.class)) {
			if (myDependentsFragment == null) {
				myDependentsFragment = MyDependentsActivity.MyDependentsFragment.newInstance(dualPane, dependents);
			}
			replaceDetailsFragment(myDependentsFragment);
		} else {
			
			Intent intent = ShowPracticeProvidersActivity.makeIntent(SettingsActivity.this, null);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the selection so onCreate can read it back as curChoice after recreation.
		outState.putInt("curChoice", currentCheckPosition);

		super.onSaveInstanceState(outState);
	}


	@Override
	public void onGroupKeyUpdated(String groupKey) {
        Toast.makeText(this, R.string.update_group_key_success_message, Toast.LENGTH_SHORT).show();
        // After a successful update, the pane is closed and the selection is cleared.
        showNoDetails();
	}

	@Override
	public void onUpdateGroupKeyError(RestClientError error) {
        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
		// The error is passed on only if the group key form is still what the pane shows;
		// otherwise it is dropped.
		android.support.v4.app.Fragment fragment = fm.findFragmentById(R.id.settings_details);
		if (fragment instanceof GroupKeyActivity.GroupKeyFragment) {
			((GroupKeyActivity.GroupKeyFragment) fragment).handleError(error);
		}
	}

    @Override
    public void onExistingDependentsRetrieved(Dependents dependents) {
        // The value is only stored. A dependents fragment that is already shown isn't updated; the
        // value is used the next time one is created.
        this.dependents = dependents;
    }


    /**
     * An inner, non-static class so getView can read the activity's currentCheckPosition.
     */
    public class SettingsAdapter extends ArrayAdapter<String> {

		public SettingsAdapter(Context context, List<String> values) {
			super(context, R.layout.settings_menu_item, values);

		}

		/**
		 * Override getView and highlight the row at the current check position
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// set the background according to the current selection
			View view = super.getView(position, convertView, parent);

			if (position == currentCheckPosition) {
				view.setBackgroundResource(R.drawable.bg_settings_selected);
			} else {
				view.setBackgroundResource(R.color.color_white);
			}
			return view;

		}

	}


	public void showDetails(ListView listView, int position) {

		String selection = (String) listView.getItemAtPosition(position);

		View settingsInfoFrame = findViewById(R.id.settings_details);
		if (settingsInfoFrame != null) {
			settingsInfoFrame.setVisibility(View.VISIBLE);
		}
		
		View view = findViewById(R.id.no_settings_details);

		if (view != null) {
			view.setVisibility(View.GONE);
		}
		
		// A position of -1 means no row, so the list's selection is left alone.
		if (listView != null && position != -1) {
			listView.setSelection(position);
			listView.setSelector(R.drawable.bg_settings_selected);
		}

		if (menu_my_account.equals(selection)) {
			// The account entry opens in the pane only when there is a real selection. Otherwise
			// this activity is finished and replaced by MyAccountActivity, unlike the other
			// entries, because MyAccountActivity starts SettingsActivity again on back.
			if (dualPane && currentCheckPosition > -1) {
				Fragment details = MyAccountActivity.MyAccountFragment.newInstance(dualPane);
				replaceDetailsFragment(details);
			} else {
				Intent nextActivity = new Intent(this, MyAccountActivity.class);
				startActivity(nextActivity);
				finish();
			}
			
		} else if (menu_my_dependents.equals(selection)) {
			if (dualPane) {
				myDependentsFragment = MyDependentsActivity.MyDependentsFragment.newInstance(dualPane, dependents);
				replaceDetailsFragment(myDependentsFragment);
			} else {
				Intent intent = new Intent(this, MyDependentsActivity.class);
				startActivity(intent);
			}
		} else if (menu_my_health_plan.equals(selection)) {
			if (dualPane) {
				Fragment fragment = MyHealthPlanActivity.MyHealthPlanFragment.newInstance();
				replaceDetailsFragment(fragment);
			} else {
				Intent intent = new Intent(this, MyHealthPlanActivity.class);
                startActivity(intent);
			}
		} else if (menu_change_location.equals(selection)) {

			if (dualPane) {
				Fragment details = ChangeLocationActivity.ChangeLocationFragment.newInstance(null);
				replaceDetailsFragment(details);
			} else {
				Intent intent = new Intent(this, ChangeLocationActivity.class);
				startActivity(intent);
			}
		} else if (menu_change_language.equals(selection)) {

			if (dualPane) {
				Fragment details = ChangeLanguageActivity.ChangeLanguageFragment.newInstance();
				replaceDetailsFragment(details);
			} else {
				Intent intent = new Intent(this, ChangeLanguageActivity.class);
				// Any result requested of this activity is delivered by the language screen
				// instead.
				intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				startActivity(intent);
			}
		} else if (menu_group_key.equals(selection)) {

			if (dualPane) {
				Fragment details = new GroupKeyActivity.GroupKeyFragment();
				replaceDetailsFragment(details);
			} else {
				Intent intent = new Intent(this, GroupKeyActivity.class);
				startActivity(intent);
			}
		} else if (menu_timeZone.equals(selection)) {

            if (dualPane) {
                Fragment details = new ChangeTimeZoneActivity.ChangeTimeZoneFragment();
                replaceDetailsFragment(details);
            } else {
                Intent intent = new Intent(this, ChangeTimeZoneActivity.class);
                startActivity(intent);
            }
        } else if (menu_faq.equals(selection)) {
			if (dualPane) {
				Fragment details = FAQActivity.FAQFragment.newInstance();
				replaceDetailsFragment(details);
			} else {
				Intent nextActivity = new Intent(this, FAQActivity.class);
				startActivity(nextActivity);
			}
		} else if (menu_about.equals(selection)) {
			
			if (dualPane) {
				Fragment details = AboutActivity.AboutFragment.newInstance();
				replaceDetailsFragment(details);
			} else {
				Intent nextActivity = new Intent(this, AboutActivity.class);
				startActivity(nextActivity);
			}
		} else if (menu_configuration.equals(selection)) { 
    		if (dualPane) {
                Fragment configuration = ConfigurationActivity.ConfigurationFragment.newInstance();
                replaceDetailsFragment(configuration);
			} else {
				Intent nextActivity = new Intent(this, ConfigurationActivity.class);
				startActivity(nextActivity);
			}			
		}
		
		//reset position only when in single pane
		if (!dualPane) {
			currentCheckPosition = -1;
		}
		
	}


    /**
     * Swaps whatever fragment the pane holds for the given one with a fade, and ignores null.
     * Nothing is added to the back stack, so back in the pane is handled by
     * onBackPressedWithMenuDrawer.
     */
    public void replaceDetailsFragment(Fragment details) {
		if (details != null ) {

			android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			
			ft.replace(R.id.settings_details, details);

			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

			ft.commit();
		}
		
	}

	/**
	 * Clears the selection and shows the placeholder in place of the details frame. It uses
	 * listView, so it must not run before onCreate has found the list.
	 */
	public void showNoDetails() {
		currentCheckPosition = -1;
		listView.clearChoices();
		listView.invalidateViews();

		View settingsInfoFrame = findViewById(R.id.settings_details);

		if (settingsInfoFrame != null) {
			settingsInfoFrame.setVisibility(View.GONE);
		}
		
		View view = findViewById(R.id.no_settings_details);

		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLocationUpdated(String countryCode, String stateCode) {

		MemberAppData memberAppData = MemberAppData.getInstance();
		// The new location is stored in MemberAppData before the confirmation toast appears; the
		// pane's content is left as it is.
		memberAppData.setLocation(countryCode, stateCode);
        Toast.makeText(this, R.string.reset_location_success_message, Toast.LENGTH_SHORT).show();
	}

}
