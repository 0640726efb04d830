package com.taldavo.android.member.activity.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.application.MyApplication;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.provider.info.Language;
import com.taldavo.android.member.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This activity displays the settings for language
 * 
 * Usage:<br>
 * <pre><code>
        Intent intent = new Intent();
        intent.setClass(this, ChangeLanguageActivity.class);
        startActivityForResult(intent, 100);
 * </code></pre>
 * <br>
 * 
 *The activity returns the result code <code>100</code> when the back button is pressed.<br>
 * @see  {@link com.taldavo.android.member.activity.BaseApplicationFragmentActivity#onCreate(android.os.Bundle)} 
 * <br>
 * The activity hosts <b>ChangeLanguageFragment</b>, which displays a drop-down list and selects a language.<br>
 * <br>
 */
public class ChangeLanguageActivity extends BaseApplicationFragmentActivity {

	private static final String LOG_TAG = ChangeLanguageActivity.class.getName();

	/**
	 * If saved instance state is not available, a new fragment is attached.
	 * @see  {@link com.taldavo.android.member.activity.BaseApplicationFragmentActivity#onCreate(android.os.Bundle)} 
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		LogUtil.d(LOG_TAG, "onCreate returned");
		
		if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);	
        }

		// Attach the new fragment
		setContentView(R.layout.settings_content);
		if (savedInstanceState == null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ChangeLanguageFragment fragment = ChangeLanguageFragment.newInstance();
			ft.add(R.id.settings_content, fragment);
			ft.commit();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}	

	/**
	 * This method sets the correct result to be returned to the calling activity
	 * @return void.
	 */
	@Override
	public void onBackPressed() {
		LogUtil.d(LOG_TAG, "onBackPressed Called");
		// The result is always 100, whether or not a language was saved.
		setResult(100);
		finish();
	}

	/**
	 * This class displays a drop-down list and selects a language.
	 * This drop-down box is created using the concept of a <i>SpinnerBox</i>.
	 * 
	 * Instances are created with <i>public static ChangeLanguageFragment newInstance()</i>.
	 */
	public static class ChangeLanguageFragment extends TrackingFragment {

		/**
		 * This is null until a row other than the prompt is reported. The Save button stores
		 * whatever value it holds then.
		 */
		String languageKey = null;

		List<Language> languages;

		public static ChangeLanguageFragment newInstance() {
			final ChangeLanguageFragment fragment = new ChangeLanguageFragment();

			return fragment;
		}

		/**
		 * This method is called to do initial creation of the fragment.
		 * The method calls the super class onCreate method.
		 * @see com.taldavo.android.member.activity.TrackingFragment#onCreate(android.os.Bundle)
		 * @param savedInstanceState - the data provided when the activity was last saved
		 * @return void.   
		 */
		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		
		/**
		 * creates the view that has the text and the drop-down list with
		 * the language info.
		 * @param inflater - the framework utility that inflates a view onto the current ViewGroup
		 * @param container - the parent ViewGroup that we're adding our inflated layout to
		 * @param savedInstanceState - the data provided when the fragment was saved
		 * @return the view described above. 
		 */
		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
				final Bundle savedInstanceState) {

			MemberAppData memAppData = MemberAppData.getInstance();
			this.languages = memAppData.getInstallationConfiguration().getSpokenLanguages();

			// Sort the languages by display name
			Collections.sort(languages, new Comparator<Language>() {

				@Override
				public int compare(final Language l1, final Language l2) {
					String displayName1 = (l1.getDisplayName() != null) ? l1.getDisplayName() : "";
					String displayName2 = (l2.getDisplayName() != null) ? l2.getDisplayName() : "";

					return displayName1.compareToIgnoreCase(displayName2);
				}
			});

			final View v = inflater.inflate(R.layout.choose_language, container, false);

			// Spinner layout: position 0 is the disabled prompt, 1 is system settings, and 2
			// onward are the sorted languages. For example, position 4 is languages.get(2).
			List<String> listData = new ArrayList<String>();
			listData.add(getString(R.string.change_language_prompt));
			listData.add(getString(R.string.language_system_settings));
			for (Language language : languages) {
				listData.add(language.getDisplayName());
			}

			// initialize the drop-down list box. Select a language from above
			// list
			final Spinner spiner = (Spinner) v.findViewById(R.id.choose_language_view_filter);
			final SpinnerAdapterLocations Adapter = new SpinnerAdapterLocations(getActivity(), listData);
			spiner.setAdapter(Adapter);

			// Establish the currently selected language
			String currentLanguageKey = null;
			// With no member info the selection is left alone, so the prompt row stays selected.
			if (memAppData.getMemberInfo() != null) {
				currentLanguageKey = memAppData.getLanguageKey(false);
			}

			if (currentLanguageKey != null) {
				if (MemberAppData.LANGUAGE_SYSTEM_SETTINGS.equals(currentLanguageKey)) {
					spiner.setSelection(1);
				}
				else {
					// An unknown key gives -1 + 2 = 1, which selects the system settings row. A
					// key at index 0 selects position 2.
					spiner.setSelection(getIndexOfLanguageKey(currentLanguageKey) + 2);
				}
			}

			// The listener is attached after the initial selection. Spinner reports the selected
			// item once it is laid out, so languageKey also reflects the preselected row.
			spiner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(final AdapterView<?> parent, View view, final int pos, long id) {
					// Position 2 maps to index 0, position 3 to index 1, and so on.
					final int languageIndex = pos - 2;

					if (pos == 1) {
						// the system settings entry
						languageKey = MemberAppData.LANGUAGE_SYSTEM_SETTINGS;
					}
					else if (languageIndex > -1) {
						final Language language = languages.get(languageIndex);
						languageKey = language.getKey();
					}
					else
						languageKey = null;
				}

				@Override
				public void onNothingSelected(final AdapterView<?> parent) {
				}
			});

			addListenerOnButton(v);

			return v;
		}

		/**
		 * This inner class helps create a new drop-down language list
		 * box. 
		 * It contains one constructor and 3 methods overriding the methods of
		 * the parent class. <br>
		 * <i>public SpinnerAdapterLocations(final Context context, final List<String>
		 * spinnerData)</i> -constructor <br>
		 * 
		 * <i>isEnabled(int position)-</i> enables every option but the prompt <br>
		 * <i>areAllItemsEnabled()-</i> reports that not all options are enabled <br>
		 * <i>public View getDropDownView(int position, View convertView,
		 * ViewGroup parent)</i> -creates the view of one drop-down row
		 */
		public class SpinnerAdapterLocations extends ArrayAdapter<String> {

			private final List<String> spinnerData;

			/**
			 * This is the class constructor
			 * 
			 * @param context -
			 *            the handle to the context of the current state in the
			 *            activity
			 * @param spinnerData - the description of the data to
			 *            be displayed in the drop-down list box
			 */
			public SpinnerAdapterLocations(final Context context, final List<String> spinnerData) {
				super(context, R.layout.form_filter_spinner, spinnerData);

				this.spinnerData = spinnerData;
			}

			/**
			 * This method checks if a spinner option is enabled
			 * 
			 * @param position
			 *            - The spinner option needed to be checked
			 * @return boolean
			 *            false for the prompt, true for all other options
			 */
			@Override
			public boolean isEnabled(final int position) {
				// Enable all but the first one (prompt)
				return position >= 1;
			}

			
			/**
			 * This method reports whether all items are enabled.
			 * The first option holds the instruction and is
			 * disabled.
			 * @return boolean
			 *            always false
			 */
			@Override
			public boolean areAllItemsEnabled() {
				// The first spinner option is disabled
				return false;
			}

			
			/**
			 * This method creates the view of one row of the drop-down list;
			 * the first row is an empty row for the instruction
			 * 
			 * @param position - the current position in the selection list
			 * @param convertView
			 *            - the old view to reuse (not used)
			 * @param parent
			 *            - the ViewGroup of the spinner dropdown box.
			 *            
			 * @return view
			 *            the new view
			 */
			@Override
			public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
				View view; 
				LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// The prompt row is inflated as an empty row. convertView is not reused, so every
				// call inflates a new view.
				if(position == 0 ){
					view = vi.inflate(R.layout.empty_spinner_dropdown_row, parent, false);
				} else { 
					view = vi.inflate(R.layout.form_filter_dropdown, parent, false);
					TextView spinnerLine = (TextView) view.findViewById(android.R.id.text1);
					spinnerLine.setText(spinnerData.get(position));
				}

				return view;
			}
		}

		/**
		 * If several languages share the key, the last one wins. With no match, indexOf(null)
		 * gives -1 unless the list holds a null.
		 */
		private int getIndexOfLanguageKey(final String key) {
			Language selectedLanguage = null;

			for (Language language : languages) {
				if (language.getKey().equals(key)) {
					selectedLanguage = language;
				}
			}
			return languages.indexOf(selectedLanguage);
		}

		/**
		 * This method creates a listener on the button
		 * It starts a new intent upon pressing the button.
		 * @param v
			 *            - current view
		 * @return void.
		 */
		public void addListenerOnButton(View v) {
			Button btnDisplay = (Button) v.findViewById(R.id.btn_Save);
			btnDisplay.setOnClickListener( new View.OnClickListener() {
							
				
				@Override
				public void onClick(final View v) {
					final MyApplication app = (MyApplication) getActivity().getApplication();
					//set the shared preferences
					app.saveLanguageKey(languageKey);
	
					Toast.makeText(getActivity(), R.string.change_language_success_message, Toast.LENGTH_SHORT)
							.show();
	
	
					// return to settings activity
					Intent nextIntent = new Intent(getActivity(), SettingsActivity.class);
	                // CLEAR_TOP returns to an existing SettingsActivity in the task, finishing
	                // activities above it, and this activity finishes too.
	                nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                startActivity(nextIntent);
					getActivity().finish();
					
				}
			});
		}
	}
}
