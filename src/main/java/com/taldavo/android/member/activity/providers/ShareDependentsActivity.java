/*
 * Shows the dependents handed in through the launching intent as a sorted, checkable list and asks
 * the user whether to share them with a requestor. A per-position boolean array, written by each
 * row's checkbox listener, is read when Grant is pressed to collect the encrypted ids of the
 * checked dependents. Grant and Deny each add a headless ShareDependentResponderFragment under one
 * fixed tag, removing any earlier one first, so that fragment performs the service call. When it
 * reports that the grant or deny finished, the activity closes.
 */
package com.taldavo.android.member.activity.providers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.member.Dependents;
import com.taldavo.android.member.fragment.ShareDependentResponderFragment;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * 
 * <code>ShareDependentsActivity</code>
 * 
 * 1.) Displays a list of unshared dependents that the current user can share with the current requester.
 * 2.) When the user chooses to grant permission to the requestor for one or more dependents, invokes the 
 *     {@link ShareDependentResponderFragment} to complete the service call to the API
 * 
 */
public class ShareDependentsActivity extends BaseApplicationFragmentActivity
		implements ShareDependentResponderFragment.OnShareDependentListener {

	// Responder fragment tag
	public static final String SHARE_DEPENDENT_RESPONDER_TAG = "ShareDependentResponderFragment";

	/**
	 * Intent extra keys written by makeIntent and read back in onCreate; the two sides must use
	 * the same keys.
	 */
	protected static final String DUAL_PANE = "dualPane";
	protected static final String REQUESTOR_ID = "requestorId";
	protected static final String REQUESTOR_NAME = "requestorName";
	protected static final String REQUESTOR_GENDER = "requestorGender";
	protected static final String DEPENDENTS = "dependents";
	protected static final String NOTIFICATION_ID = "notificationId";
	protected static final String DEPENDENT = "dependent";
	
	// Dialog 
	private static final String GRANT_PERMISSION_ERROR_DIALOG_TAG = "GrantPermissionErrorDialog";
	
	/**
	 * Filled from the intent extras in onCreate. The requestor values feed the message texts and
	 * the responder fragment.
	 */
	boolean dualPane;
	String requestorId;
	String requestorName;
	String requestorGender;
	protected static final int GRANT_DEPENDENT_REQUEST = 1;
	protected static final int DENY_DEPENDENT_REQUEST = 2;

	private static final String DEPENDENTS_SELECTION_ERROR_DIALOG_TAG = "GrantPermissionErrorDialog";

	DependentsAdapter dependentsAdapter;
	/**
	 * One flag per adapter position, sized after the list is built. Checkbox changes write to it
	 * and the Grant button reads it, so it must stay as long as the adapter's item count.
	 */
	boolean[] isDependentChecked;
	
	// Position of the selected item, -1 if none
	int selectedPos = -1;

	/**
	 * Packs every value onCreate reads into extras. A null dependents extra later shows as an
	 * empty list rather than failing.
	 */
	public static Intent makeIntent(Context context, Boolean dualPane,
			String requestorId, String requestorName, String requestorGender,
			Dependents dependents, String notificationId) {
		Intent intent = new Intent(context, ShareDependentsActivity.class);
		intent.putExtra(DUAL_PANE, dualPane);
		intent.putExtra(REQUESTOR_ID, requestorId);
		intent.putExtra(REQUESTOR_NAME, requestorName);
		intent.putExtra(REQUESTOR_GENDER, requestorGender);
		intent.putExtra(DEPENDENTS, dependents);
		intent.putExtra(NOTIFICATION_ID, notificationId);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// The support action bar can be absent, so the home affordance is enabled only when one
		// exists. Its taps are handled in onOptionsItemSelected.
		if ( this.getSupportActionBar() != null ) {
			this.getSupportActionBar().setDisplayShowHomeEnabled(true);
			this.getSupportActionBar().setHomeButtonEnabled(true);
		}

		List<Dependent> dependentsList;
		Intent intent = getIntent();
		dualPane = intent.getBooleanExtra(DUAL_PANE, false);
		requestorId = intent.getStringExtra(REQUESTOR_ID);
		requestorName = intent.getStringExtra(REQUESTOR_NAME);
		requestorGender = intent.getStringExtra(REQUESTOR_GENDER);
		final String notificationId = intent.getStringExtra(NOTIFICATION_ID);
		// Without a dependents extra, an empty list is used, so the screen shows no rows and Grant
		// always fails validation.
		Dependents dependents = intent.getParcelableExtra(DEPENDENTS);
		if (dependents == null) {
			dependentsList = new ArrayList<Dependent>();
		} else {
			dependentsList = dependents.getExisting();
		}

		setContentView(R.layout.share_dependent_profile_fragment);

		// Setup the title
		setTitle(R.string.share_dependents_title);
		
		// Pronoun for the request message: "F" gives the her text, any other non-empty value gives
		// the him text, and null or empty keeps the neutral text.
		String gender = getString(R.string.him_or_her_text);
		if(requestorGender != null && !requestorGender.isEmpty()){
			if(requestorGender.equals("F")){
				gender = getString(R.string.her_text);
			} else{
				gender = getString(R.string.him_text);
			}
		}
		
		String requestMssg = String.format(
				Utils.getSupportedLocale(this),
				getString(R.string.share_dependent_profile_1), requestorName,
				gender);
		TextView mssg_1_text = (TextView) this.findViewById(R.id.textView_1);
		mssg_1_text.setText(requestMssg);

		String message_2 = getString(R.string.share_dependent_profile_2);
		String whichDependentMssg = String.format(
				Utils.getSupportedLocale(this), message_2, requestorName);
		TextView mssg_2_text = (TextView) this.findViewById(R.id.textView_2);
		mssg_2_text.setText(whichDependentMssg);
		
		// The platform name and the grant button label are put into the permission sentence, along
		// with the requestor's name.
		String platform = getResources().getString(R.string.config_onlineCareWeb);
		String grantText = getResources().getString(R.string.grant_access);
		String grantRequestor = String.format(
				Utils.getSupportedLocale(this),
				getString(R.string.permission_grant_share_dependent), grantText, 
				platform, requestorName);
		TextView grant_text = (TextView) this.findViewById(R.id.grant_permission_text);
		grant_text.setText(grantRequestor);
				

		ListView dependentsListView = (ListView) this
				.findViewById(R.id.my_unshared_dependents_list);

		dependentsAdapter = new DependentsAdapter(this,
				dependentsList);
		// Sorting goes through the adapter, which reorders its backing list. This happens before
		// the checked array is sized and before any row is drawn, so positions in the array match
		// the sorted order.
		dependentsAdapter.sort(new DependentComparator());
		dependentsListView.setAdapter(dependentsAdapter);
		isDependentChecked = new boolean[dependentsAdapter.getCount()];

		Button grantAccessBtn = (Button) this
				.findViewById(R.id.grant_access_button);
		Button denyAccessBtn = (Button) this
				.findViewById(R.id.deny_access_button);

		grantAccessBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				ArrayList<String> dependentIds = new ArrayList<String>();
				// Walks every position in the sorted order. For each checked one it adds that
				// dependent's encrypted id; a null item adds a null entry instead of throwing.
				for (int pos = 0; pos < dependentsAdapter.getCount(); pos++) {
					if (isDependentChecked[pos]) {
						Dependent dependent = dependentsAdapter.getItem(pos);
						dependentIds.add(dependent == null ? null : dependent
								.getId().getEncryptedId());
					}
				}

				// With zero ids the validator shows an error dialog and no fragment is added, so
				// nothing is sent.
				if (validateDependentSelection(dependentIds.size())) {

					FragmentManager fm = getSupportFragmentManager();

					FragmentTransaction ft = fm.beginTransaction();

					// Any responder already attached under the tag is removed in the same
					// transaction. This keeps a second tap from leaving two fragments that share
					// one tag.
					Fragment responderFragment = fm
							.findFragmentByTag(SHARE_DEPENDENT_RESPONDER_TAG);
					if (responderFragment != null) {
						ft.remove(responderFragment);
					}

					// Grant uses the overload that takes the selected ids. Deny below uses the one
					// without ids.
					responderFragment = ShareDependentResponderFragment
							.newInstance(requestorId, dependentIds,
									notificationId);
					ft.add(responderFragment, SHARE_DEPENDENT_RESPONDER_TAG);
					ft.commit();
				}
			}
		});

		// Deny needs no selection and skips validation. It replaces the responder the same way
		// Grant does.
		denyAccessBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				FragmentManager fm = getSupportFragmentManager();

				FragmentTransaction ft = fm.beginTransaction();

				Fragment responderFragment = fm
						.findFragmentByTag(SHARE_DEPENDENT_RESPONDER_TAG);
				if (responderFragment != null) {
					ft.remove(responderFragment);
				}

				responderFragment = ShareDependentResponderFragment
						.newInstance(requestorId, notificationId);
				ft.add(responderFragment, SHARE_DEPENDENT_RESPONDER_TAG);
				ft.commit();
			}

		});

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The home button behaves like Back. The event still goes on to the superclass, whose
		// return value is passed back.
		if ( item.getItemId() == android.R.id.home ) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Validation logic for selecting dependents and displays an alert box when validation fails
	 * @param selectedDependentCount number of selected dependents
	 * @return true if at least one dependent is selected
	 */
	private boolean validateDependentSelection(int selectedDependentCount) {

		boolean infoValid = true;
		// Only a count of zero fails. That case shows a simple dialog with the selection error
		// text and returns false.
		if ( selectedDependentCount == 0 ) {
			infoValid = false;
		}

		if ( !infoValid ) {
			CustomAlertDialogFragment.showSimpleDialog(this,
					GRANT_PERMISSION_ERROR_DIALOG_TAG,
					R.string.dependents_selection_error_text);
		}

		return infoValid;
	}

	/**
	 * This screen gets its dependents from the intent, so this callback only logs.
	 */
	@Override
	public void onUnsharedDependentsReceived(String requestorId,
			String requestorName, String requestorGender, Dependents dependents,
			String notificationId) {
		LogUtil.d(LOG_TAG, "On Dependents list received");
	}

	/**
	 * Called by the responder fragment when a grant or deny completes. Closing the activity ends
	 * the flow.
	 */
	@Override
	public void onShareDependentsGrantOrDeny() {

		finish();

	}

	// Comparator implemented to sort the unshared dependents list by full name,
	// including the middle initial depending on the configuration
	public class DependentComparator implements Comparator<Dependent> {

		/**
		 * Orders by full name with plain String.compareTo, so the comparison is case-sensitive.
		 * The middle-initial setting is read from the installation configuration on every
		 * comparison, so sorting and display use the same name form.
		 */
		@Override
		public int compare(Dependent d1, Dependent d2) {

			boolean bUseMI = MemberAppData.getInstance()
					.getInstallationConfiguration()
					.isShowMiddleInitialOnEnrollment();
			return d1.getFullName(bUseMI).compareTo(d2.getFullName(bUseMI));

		}
	}

	/**
	 * Adapter over the sorted dependent list, inflating one checkbox row per dependent.
	 */
	public class DependentsAdapter extends ArrayAdapter<Dependent> {

		public DependentsAdapter(Context context, List<Dependent> list) {
			super(context, R.layout.unshared_dependent_item, list);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View,
		 * android.view.ViewGroup)
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			View view = convertView;
			final ViewHolder holder;

			// A new row is inflated and its views are cached in a ViewHolder stored as the view's
			// tag. A recycled row reuses the holder from its tag.
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.unshared_dependent_item, parent,
						false);

				// Setup the holder of the values for each item in the list
				holder = new ViewHolder();
				holder.dependentSelection = (CheckBox) view
						.findViewById(R.id.dependent_item_checkbox);
				holder.name = (TextView) view
						.findViewById(R.id.dependent_name_text);
				holder.dateOfBirth = (TextView) view
						.findViewById(R.id.dependent_dob_text);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Setup the various dependent fields
			final Dependent dependent = getItem(position);

			// The stored date-of-birth string is parsed to a Date, then formatted with the app's
			// date format after the label text.
			Date formattedDate = Utils.convertDateString(getContext(),
					dependent.getDob());
			String dobISO = Utils.getDateFormat(
					ShareDependentsActivity.this).format(formattedDate);
			holder.dateOfBirth.setText(getString(R.string.myDependents_dob_label)
					+ " " + dobISO);

			holder.name
					.setText(dependent.getFullName(MemberAppData.getInstance()
							.getInstallationConfiguration()
							.isShowMiddleInitialOnEnrollment()));

			// The listener is replaced before setChecked runs. A recycled row's old listener would
			// otherwise write the new state into the flag of the position it showed before.
			holder.dependentSelection
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							isDependentChecked[position] = isChecked;
						}
					});
			// The box is set from the saved flag, so scrolling and recycling keep each dependent's
			// choice. Firing the new listener here only writes back the same value.
			holder.dependentSelection.setChecked(isDependentChecked[position]);
			return view;
		}

		/**
		 * Simple container & view holder for item section.
		 */
		public class ViewHolder {

			/* Tells if a dependent is selected */
			CheckBox dependentSelection;

			/* The name of the dependent */
			TextView name;

			/* The date of birth of the dependent */
			TextView dateOfBirth;
		}

	}
}
