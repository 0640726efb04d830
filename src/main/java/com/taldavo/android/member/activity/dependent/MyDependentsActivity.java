package com.taldavo.android.member.activity.dependent;

import android.app.Activity;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.activity.settings.SettingsActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.member.Dependents;
import com.taldavo.android.member.fragment.MemberDependentResponderFragment;
import com.taldavo.android.member.fragment.MemberUpdatesPollingResponderFragment;
import com.taldavo.android.member.util.Constants;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * An activity that presents the dependents view. In single pane mode, this activity contains a {@link MyDependentsFragment} that
 * presents a list of dependents.
 *
 */
public class MyDependentsActivity extends BaseApplicationFragmentActivity implements MemberDependentResponderFragment.OnExistingDependentListener {

    /**
     * The TAG for the existing dependent responder.
     */
    private static final String EXISTING_DEPENDENT_RESPONDER_TAG = "ExistingDependentResponder";
    /**
     * The request type bundle variable.
     */
    private static final String REQUEST_TYPE = "requestType";

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        // Restores saved fragments, so the responders are added only on first creation.
        super.onCreate(savedInstanceState);


        // enable the up button in the action bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // the layout is needed on every creation, restored fragments are placed into it
        setContentView(R.layout.my_dependents);

        // only add the fragments on first creation
        if (savedInstanceState == null) {

            // create the existing dependent responder fragment to wait for broadcast after initial creation
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            // A headless responder that delivers the dependents to onExistingDependentsRetrieved,
            // the listener method this activity implements.
            Fragment fragment = MemberDependentResponderFragment.newInstance();

            ft.add(fragment, EXISTING_DEPENDENT_RESPONDER_TAG);

            final MemberUpdatesPollingResponderFragment memberUpdatesPollingResponderFragment = new MemberUpdatesPollingResponderFragment();

            ft.add(memberUpdatesPollingResponderFragment, "memberUpdatesPollingResponder");

            ft.commit();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // with the intent set to be up, just finish on up, saving recreating a parent stack
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // Runs on every resume, including the first. The responder is removed and a new one is
        // added under the same tag in one transaction, so the dependents are requested again each
        // time the activity comes back to the foreground.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // remove the existing responder fragment
        Fragment fragment = fm.findFragmentByTag(EXISTING_DEPENDENT_RESPONDER_TAG);
        if (fragment != null) {
            ft.remove(fragment);
        }

        // create a new fragment
        fragment = MemberDependentResponderFragment.newInstance();

        // add the fragment
        ft.add(fragment, EXISTING_DEPENDENT_RESPONDER_TAG);
        ft.commit();
    }

    /**
     * The list fragment is built only from this callback, never in onCreate.
     */
    @Override
    public void onExistingDependentsRetrieved(Dependents dependents) {
        // set up the dependents fragment
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // This activity shows the list alone, so dualPane is false; tapping a row opens
        // MyDependentActivity.
        final MyDependentsFragment fragment = MyDependentsFragment.newInstance(false, dependents);
        ft.replace(R.id.my_dependents_content, fragment);
        // The callback can arrive after the state has been saved, when commit() would throw
        // IllegalStateException. This transaction may be missing from the saved state, but the
        // next resume requests the dependents again.
        ft.commitAllowingStateLoss();

    }

    /**
     * Replaces whatever is in R.id.settings_details, so the current layout must contain that
     * container.
     */
    public void replaceDetailsFragment(Fragment details) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.settings_details, details);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();
    }


    public static class MyDependentsFragment extends TrackingFragment {


        // log tag
        protected static final String LOG_TAG = MyDependentsFragment.class.getName();
        // request code for add dependent request
        protected static final int ADD_DEPENDENT_REQUEST = 1;
        // request code for add or link dependent request
        protected static final int ADD_OR_LINK_DEPENDENT_REQUEST = 2;

        // bundle argument for a partial dependent match
        protected static final String PARTIAL_DEPENDENT_MATCH_FOUND = "dependentMatchFound";

        // bundle argument for dependent
        protected static final String DEPENDENT = "dependent";

        // bundle argument for dependents
        protected static final String DEPENDENTS = "dependents";
        // bundle argument for the dual pane mode
        protected static final String DUAL_PANE = "dualPane";

        DependentsAdapter dependentsAdapter;

        View myDependentsNotFoundLayout;
        View myDependentsFoundLayout;

        // the position in the list
        int selectedPos = -1;

        // whether this is the dual pane mode
        boolean dualPane;

        /**
         * Instantiates a new dependents fragment.
         *
         * @param dualPane whether this is the dual pane mode
         * @param dependents the dependents
         * @return the dependents fragment
         */
        public static MyDependentsFragment newInstance(boolean dualPane, Dependents dependents) {

            // The dependents may be null; onCreateView then shows an empty list and no add button.
            final MyDependentsFragment fragment = new MyDependentsFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable(DEPENDENTS, dependents);
            bundle.putBoolean(DUAL_PANE, dualPane);
            fragment.setArguments(bundle);
            return fragment;
        }


        /*
         * (non-Javadoc)
         * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
         */
        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {


            // check if the container is null
            if (container == null) {
                // currently in a layout without a container, so no reason to create our view.
                return null;
            }


            // parse arguments
            Bundle bundle = getArguments();
            // Arguments are read on each view creation, so newInstance must have been used.
            dualPane = bundle.getBoolean(DUAL_PANE);
            final Dependents dependents = bundle.getParcelable(DEPENDENTS);

            List<Dependent> dependentsList;

            if (dependents == null) {
                dependentsList = new ArrayList<Dependent>();
            } else {
                // ArrayAdapter keeps this list as its backing store, so add and sort later change
                // it in place. That fails if the list cannot be modified.
                dependentsList = dependents.getExisting();
            }

            // get the context
            final Context context = this.getContext();

            // get the layout inflater service
            final LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflate our view.
            final View myDependentsView = vi.inflate(R.layout.my_dependents_fragment, container, false);


            myDependentsNotFoundLayout = myDependentsView.findViewById(R.id.my_dependents_none_found);
            myDependentsFoundLayout = myDependentsView.findViewById(R.id.my_dependents_found_layout);


            final ListView dependentsListView = (ListView) myDependentsView.findViewById(R.id.my_dependents_list);
            dependentsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // update the adapter
                    selectedPos = position;
                    dependentsAdapter.notifyDataSetChanged();

                    // display the dependent
                    final Dependent dependent = dependentsAdapter.getItem(position);
                    // In dual pane the host must be a SettingsActivity, or the cast below throws
                    // ClassCastException.
                    if (dualPane) {
                        // replace the details fragment with our selected dependent
                        Fragment details = MyDependentActivity.MyDependentFragment.newInstance(dependent);
                        SettingsActivity activity = (SettingsActivity) getActivity();
                        activity.replaceDetailsFragment(details);
                    } else {
                        // startup the right hand side for the selected dependent
                        final Intent intent = new Intent(getActivity(), MyDependentActivity.class);
                        // The key "dependent" matches the one MyDependentActivity reads from its
                        // intent extras.
                        intent.putExtra(DEPENDENT, dependent);
                        startActivity(intent);
                    }
                }
            });

            // construct the adapter and set it
            dependentsAdapter = new DependentsAdapter(getActivity(), dependentsList);
            // Sorted once when the view is built. Each add after that sorts again.
            dependentsAdapter.sort(new DependentComparator());

            dependentsListView.setAdapter(dependentsAdapter);

            // setup the can add dependents button
            if ((dependents != null) && dependents.isCanAddDependents()) {

                // set up add dependent button
                Button addDependentBtn = (Button) myDependentsView.findViewById(R.id.my_dependents_addBtn);
                addDependentBtn.setVisibility(View.VISIBLE);
                addDependentBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final Intent intent = AddDependentActivity.makeIntent(getActivity(), false);
                        startActivityForResult(intent, ADD_DEPENDENT_REQUEST);

                    }
                });

            }


            // if there are no existing dependents and the installation will allow them to add,
            // display the no dependents found elements
            if ((dependents != null) && (dependents.getNumberOfExistingDependents() == 0) && (dependents.isCanAddDependents())) {

                // set up no dependents found controls
                Button myDependentsNotFoundBtn = (Button) myDependentsView.findViewById(R.id.my_dependents_none_addMoreBtn);

                // hide the found layout and show the not found layout
                myDependentsNotFoundLayout.setVisibility(View.VISIBLE);
                myDependentsFoundLayout.setVisibility(View.GONE);


                myDependentsNotFoundBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // start adding a dependent
                        final Intent intent = AddDependentActivity.makeIntent(getActivity(), false);
                        // Only this button sets REQUEST_TYPE. Both add buttons share
                        // ADD_DEPENDENT_REQUEST, so both results go through the same branch of
                        // onActivityResult.
                        intent.putExtra(REQUEST_TYPE, Constants.ADD_DEPENDENT_REQUEST);
                        startActivityForResult(intent, ADD_DEPENDENT_REQUEST);

                    }
                });

            }


            return myDependentsView;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {

            // check for OK status and proper request code
            if ((resultCode == Activity.RESULT_OK) && (requestCode == ADD_DEPENDENT_REQUEST)) {

                LogUtil.d(LOG_TAG, "on activity result called with code RESULT_OK");


                // hide the no dependents found, and display the dependents found views
                myDependentsNotFoundLayout.setVisibility(View.GONE);
                myDependentsFoundLayout.setVisibility(View.VISIBLE);
                Dependent dependent = data.getParcelableExtra("dependent");

                // The returned dependent is inserted and the list is sorted again, so it lands in
                // name order rather than at the end.
                dependentsAdapter.add(dependent);
                dependentsAdapter.sort(new DependentComparator());
                dependentsAdapter.notifyDataSetChanged();


            }
        }

        /**
         * Comparator to sort the Dependent entities by full name
         */
        public class DependentComparator implements Comparator<Dependent> {
            @Override
            public int compare(Dependent d1, Dependent d2) {
                // Uses the same middle-initial setting as the row text, so the order follows what
                // the rows display.
                boolean bUseMI = MemberAppData.getInstance().getInstallationConfiguration().isShowMiddleInitialOnEnrollment();
                // String.compareTo is case-sensitive and compares character codes, so "Zoe" sorts
                // before "adam". A null full name throws.
                return d1.getFullName(bUseMI).compareTo(d2.getFullName(bUseMI));
            }
        }


        public class DependentsAdapter extends ArrayAdapter<Dependent> {

            public DependentsAdapter(final Context context, final List<Dependent> values) {
                super(context, R.layout.dependents_menu_item, values);
            }

            /*
             * (non-Javadoc)
             * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
             */
            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                View view = convertView;
                final ViewHolder holder;
                // A row is inflated and given a holder only when there is no view to reuse. A
                // reused row keeps the holder set as its tag.
                if (convertView == null) {

                    final LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    view = vi.inflate(R.layout.dependents_menu_item, parent, false);

                    // cache the views
                    holder = new ViewHolder();
                    holder.name = (TextView) view.findViewById(R.id.dependent_name_text);
                    holder.dateOfBirth = (TextView) view.findViewById(R.id.dependent_dob_text);
                    holder.sharedWith = (TextView) view.findViewById(R.id.dependent_shared_with_info);

                    view.setTag(holder);

                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                final Dependent dependent = (Dependent) getItem(position);


                // convert and set DOB
                final Date formattedDate = Utils.convertDateString(getContext(), dependent.getDob());
                final String dobISO = Utils.getDateFormat(getActivity()).format(formattedDate);
                // The label and the date are joined by one space.
                holder.dateOfBirth.setText(getString(R.string.myDependents_dob_label) + " " + dobISO);

                holder.name.setText(dependent.getFullName(MemberAppData.getInstance().getInstallationConfiguration().isShowMiddleInitialOnEnrollment()));


                // display the shared with info or hide the views
                if ((dependent.getProxies() != null) && (!dependent.getProxies().isEmpty())) {
                    // Recycled rows may carry the previous dependent's visibility, so both
                    // branches set it explicitly.
                    holder.sharedWith.setVisibility(View.VISIBLE);
                    // The text is the label followed by the string form of getProviders' result,
                    // as returned by getProxies().
                    holder.sharedWith.setText(getString(R.string.myDependents_shared_with) + " " + dependent.getProxies());
                } else {
                    // hide the view, no proxies
                    holder.sharedWith.setVisibility(View.GONE);
                }


                return view;
            }

            private class ViewHolder {

                TextView name;
                TextView dateOfBirth;
                TextView sharedWith;
            }


        }


    }
}
