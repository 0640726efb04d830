/*
 * Lets the member choose whether a visit with a provider is for themselves or for one of their
 * dependents. The activity first checks for stored login data and sends the user to the splash
 * screen if it is missing. On first creation it adds a menu fragment, a polling responder and
 * ChooseWhoFragment. The fragment lists the member first, then existing dependents, then an
 * optional add-dependent row, and it tracks the choice in its dependent field. Continue adds a
 * ReviewConnectionResponderFragment with that choice, and the result reaches
 * onReviewConnectionUpdated, which either shows a block alert or opens BeforeYouBeginActivity.
 */
package com.taldavo.android.member.activity.engagement;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.SplashActivity;
import com.taldavo.android.member.activity.dependent.AddDependentActivity;
import com.taldavo.android.member.amwell.R;
import com.taldavo.android.member.entities.Admittance;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.member.Dependents;
import com.taldavo.android.member.entities.provider.reviewConnection.ReviewConnection;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.fragment.MemberUpdatesPollingResponderFragment;
import com.taldavo.android.member.fragment.MenuFragment;
import com.taldavo.android.member.fragment.ReviewConnectionResponderFragment;
import com.taldavo.android.member.util.Constants;
import com.taldavo.android.member.util.CustomAlertDialogBuilder;
import com.taldavo.android.member.util.Utils;

import java.util.Date;
import java.util.List;

public class ChooseWhoActivity extends BaseApplicationFragmentActivity implements
		ReviewConnectionResponderFragment.OnReviewConnectionUpdatedListener {
	protected final static String PROVIDER = "provider";
	protected final static String DEPENDENTS = "dependents";
	static final String EXISIING_DEPENDENT_RESPONDER = "ExistingDependentResponderFragment";
	/**
	 * Extra key that tells AddDependentActivity which screen asked for a new dependent.
	 */
	private static final String REQUEST_TYPE = "requestType";
	Provider provider;

	public static class ChooseWhoFragment extends SherlockFragment {

		protected final static String LOG_TAG = ChooseWhoFragment.class.getName();
		protected final static String DEPENDENT = "dependent";
		Provider provider;
		Dependents dependents;
		/**
		 * The selected dependent, where null means the member row; it is saved in
		 * onSaveInstanceState and restored in onCreateView.
		 */
		Dependent dependent;

		public static ChooseWhoFragment newInstance(Provider provider, Dependents dependents) {
			ChooseWhoFragment fragment = new ChooseWhoFragment();
			Bundle args = new Bundle();
			args.putParcelable(PROVIDER, provider);
			args.putParcelable(DEPENDENTS, dependents);
			fragment.setArguments(args);
			return fragment;
		}

		public ChooseWhoFragment() {
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putParcelable(DEPENDENT, dependent);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			if (container == null) {
				// No container to show the view in, so none is created.
				return null;
			}
			Bundle bundle = getArguments();
			provider = getArguments().getParcelable(PROVIDER);
			if (savedInstanceState != null) {
				dependent = savedInstanceState.getParcelable(DEPENDENT);
			}
			final Dependents dependents = bundle.getParcelable(DEPENDENTS);
			// convert dependents to list
			List<Dependent> dependentsList = dependents.getExisting();
			// The list returned by getExisting is changed in place. With dependents A and B and
			// adding allowed, it becomes [member, A, B, add row].
			dependentsList.add(0, dependents.getMember());
			if (dependents.isCanAddDependents()) {
				// A Dependent with a null id is the add-dependent row; both getView and the click
				// handler recognise it by that null id.
				Dependent addDepentent = new Dependent();
				dependentsList.add(addDepentent);
			}

			View view = inflater.inflate(R.layout.choose_who_fragment, container, false);
			ListView dependentView = (ListView) view.findViewById(R.id.choose_who_list);
			Button continueBtn = (Button) view.findViewById(R.id.choose_who_ContinueBtn);
			continueBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					FragmentManager fm = getFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					// Passes the current selection, so a null dependent asks for the review
					// connection on behalf of the member.
					ReviewConnectionResponderFragment rcResponderFragment =
							ReviewConnectionResponderFragment.newInstance(provider, dependent);
					ft.add(rcResponderFragment, "ReviewConnectionResponderFragment");
					ft.commit();

				}
			});

			final DependentsAdapter adapter = new DependentsAdapter(getActivity(), dependentsList);
			dependentView.setAdapter(adapter);
			// The member row starts checked, matching the dependent field, which starts null; after
			// recreation the list and the field both restore the saved selection.
			dependentView.setItemChecked(0, true);

			dependentView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					adapter.notifyDataSetChanged();
					Dependent dependent = (Dependent) adapter.getItem(position);
					// Only the last row with a null id is the add row. With two dependents plus
					// the add row, the count is 4, so tapping position 3 opens
					// AddDependentActivity for a result. The selection is cleared until the result
					// comes back.
					if (position != 0 && position == adapter.getCount() - 1
							&& dependent.getId() == null) {
						Intent intent = new Intent(getActivity(), AddDependentActivity.class);
						intent.putExtra(REQUEST_TYPE, Constants.CHOOSE_WHO_REQUEST);
						startActivityForResult(intent, Constants.CHOOSE_WHO_REQUEST);
						ChooseWhoFragment.this.dependent = null;
					} else if (position != 0) {
						ChooseWhoFragment.this.dependent = dependent;
					} else {
						ChooseWhoFragment.this.dependent = null;
					}
				}
			});
			return view;
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// A completed add returns the new dependent under the DEPENDENT extra.
			if (requestCode == Constants.CHOOSE_WHO_REQUEST && resultCode == Activity.RESULT_OK) {
				Dependent dependent = data.getParcelableExtra(DEPENDENT);
				if (dependent != null) {
					addDependent(dependent);
				} else {
					// user opted to add dependent, but didn't complete.
					resetSelectedPos();
				}
			}

			// A cancelled add checks the member row again; the dependent field was already set to
			// null when the add row was tapped.
			if (requestCode == Constants.CHOOSE_WHO_REQUEST && resultCode == Activity.RESULT_CANCELED) {
				resetSelectedPos();
			}
		}

		public void addDependent(Dependent dependent) {
			// The list is found through the activity's views, so this must run while the fragment
			// is attached and its view exists.
			final ListView dependentsList = (ListView) getActivity().findViewById(R.id.choose_who_list);
			DependentsAdapter adapter = (DependentsAdapter) dependentsList.getAdapter();
			// Inserting at count - 1 keeps the add row last. For example, [member, A, add] has a
			// count of 3, so the new dependent goes to index 2, giving [member, A, new, add], and
			// index 2 is checked.
			int position = adapter.getCount() - 1;
			adapter.insert(dependent, position);
			this.dependent = dependent;
			dependentsList.setItemChecked(position, true);
			adapter.notifyDataSetChanged();

		}

		public void resetSelectedPos() {
			final ListView dependentsList = (ListView) getActivity().findViewById(R.id.choose_who_list);
			final DependentsAdapter adapter = (DependentsAdapter) dependentsList.getAdapter();
			// Only the list check changes here; callers rely on the dependent field already being
			// null, so the list and the field agree.
			dependentsList.setItemChecked(0, true);
			adapter.notifyDataSetChanged();

		}

		public class DependentsAdapter extends ArrayAdapter<Dependent> {

			public DependentsAdapter(Context context, List<Dependent> dependents) {
				super(context, R.layout.dependents_menu_item, dependents);
			}

			private class ViewHolder {
				TextView name;
				View check;
				TextView dateOfBirth;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				View view = convertView;
				// Rows are recycled, and the ViewHolder stored as the tag spares a recycled row
				// the three findViewById calls.
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
					view = inflater.inflate(R.layout.choose_who_menu_item, null);
					holder = new ViewHolder();
					holder.check = view.findViewById(R.id.choose_who_name_check);
					holder.name = (TextView) view.findViewById(R.id.choose_who_name_text);
					holder.dateOfBirth = (TextView) view.findViewById(R.id.choose_who_dob_text);
					view.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				Dependent dependent = getItem(position);
				// Row 0 (the member) and any row with an id show a check, the full name and the
				// date of birth. The null-id add row hides the check and shows the add-dependent
				// label.
				if (position == 0 || dependent.getId() != null) {
					// The ISO birth date is parsed, formatted in the device's date format, then
					// wrapped in the choose_who_dob template.
					final Date dob = Utils.convertISODateString(dependent.getDob());
					String dobString = DateFormat.getDateFormat(getActivity()).format(dob);
					dobString = getString(R.string.choose_who_dob, dobString);
					holder.check.setVisibility(View.VISIBLE);
					// The installation configuration decides whether the middle initial appears in
					// the name.
					holder.name.setText(dependent.getFullName(MemberAppData.getInstance()
							.getInstallationConfiguration().isShowMiddleInitialOnEnrollment()));
					holder.dateOfBirth.setText(dobString);
				} else {
					holder.check.setVisibility(View.GONE);
					holder.name.setText(R.string.choose_who_add_dependent);
					holder.dateOfBirth.setText("");
				}
				return view;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getSupportActionBar() != null) {
			// Hide the home icon.
			getSupportActionBar().setDisplayShowHomeEnabled(false);
		}

		MemberAppData memData = MemberAppData.getInstance();
		// Without a device token or an account key, the user is sent to SplashActivity. The return
		// stops the rest of setup from running on a finishing activity.
		if (memData.getDeviceToken() == null || memData.getAccountKey() == null) {
			Intent intent = SplashActivity.makeIntent(this, false);
			startActivity(intent);
			finish();
			return;
		}

		final Intent intent = this.getIntent();
		// The provider is read from the intent on every creation, because
		// onReviewConnectionUpdated needs it even after recreation.
		provider = intent.getParcelableExtra(PROVIDER);
		final Dependents dependents = intent.getParcelableExtra(DEPENDENTS);

		// The fragments are added only on first creation; after recreation the fragment manager
		// restores them, and adding them again would create duplicates.
		if (savedInstanceState == null) {
			final FragmentManager fm = getSupportFragmentManager();
			final FragmentTransaction ft = fm.beginTransaction();
			// The menu and polling fragments are added without a container, so they have no view
			// of their own.
			final MenuFragment menu = new MenuFragment();
			ft.add(menu, "MenuFragment");

			final MemberUpdatesPollingResponderFragment memberUpdatesPollingResponderFragment =
					new MemberUpdatesPollingResponderFragment();
			ft.add(memberUpdatesPollingResponderFragment, "memberUpdatesPollingResponder");

			final Fragment chooseWhoFragment = ChooseWhoFragment.newInstance(provider, dependents);
			ft.add(android.R.id.content, chooseWhoFragment, "ChooseWhoFragment");

			ft.commit();

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onReviewConnectionUpdated(ReviewConnection reviewConnection) {
		Admittance connector = reviewConnection.getAdmittance();
		// Three cases are checked in order: the block reasons "noRelationship" and "other", then
		// the warning "poolConstrained". Each shows a dismissible alert and keeps the member on
		// this screen, and "poolConstrained" reuses the "other" message. A null admittance, or any
		// other value, falls through to the final branch.
		if (connector != null && "noRelationship".equals(connector.getBlockReason())) {
			CustomAlertDialogBuilder builder = CustomAlertDialogBuilder.createBuilder(this);
			builder.setMessage(getString(R.string.providerDetails_block_noRelationship))
					.setCancelable(true)
					.setPositiveButton(R.string.misc_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			builder.show();
		} else if (connector != null && "other".equals(connector.getBlockReason())) {
			CustomAlertDialogBuilder builder = CustomAlertDialogBuilder.createBuilder(this);
			builder.setMessage(getString(R.string.providerDetails_block_other)).setCancelable(true)
					.setPositiveButton(R.string.misc_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			builder.show();
		} else if (connector != null && "poolConstrained".equals(connector.getWarning())) {
			CustomAlertDialogBuilder builder = CustomAlertDialogBuilder.createBuilder(this);
			builder.setMessage(getString(R.string.providerDetails_block_other)).setCancelable(true)
					.setPositiveButton(R.string.misc_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			builder.show();
		} else {
			Intent reviewConnectionActivity = BeforeYouBeginActivity.makeIntent(this, provider, reviewConnection);
			// SINGLE_TOP reuses BeforeYouBeginActivity if it is already on top. finish removes
			// this screen, so pressing back does not return to it.
			reviewConnectionActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(reviewConnectionActivity);
			finish();
		}
	}

}
