/*
 * Shows the current pharmacy results in a single-choice list and mirrors the host's selection in
 * its rows. Pharmacies come from the host listener in onCreateView and pass through setPharmacies,
 * which builds a PharmaciesAdapter over the inherited pharmacyList. Row taps are only reported to
 * the listener. The selection is drawn through each Pharmacy's selected flag, which getView reads
 * to expand a row with contact details and a check mark. The overridden selectPharmacyByIndex and
 * deselectPharmacyByIndex flip that flag and redraw, and onResume reapplies the host's current
 * pharmacy. A continue button submits the selection or warns when there is none.
 */
package com.taldavo.android.member.activity.engagement;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.pharmacies.Pharmacies;
import com.taldavo.android.member.entities.pharmacies.Pharmacy;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.PhoneNumberFormatter;
import com.taldavo.android.member.util.Utils;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Fragment that shows a list of {@linkplain Pharmacy}s.
 */
public class ChoosePharmacyListFragment extends AbsChoosePharmacyFragment {

    private static final String LOG_TAG = ChoosePharmacyListFragment.class.getName();

    /**
     * Built in setPharmacies and stays null until it receives non-null pharmacies.
     */
    private PharmaciesAdapter pharmaciesAdapter = null;
    private ListView pharmaciesListView = null;

    /**
     * The showSelection flag stored here is read by shouldShowContinueButton.
     */
    public static ChoosePharmacyListFragment newInstance(int viewType, boolean showSelection) {
        final ChoosePharmacyListFragment fragment = new ChoosePharmacyListFragment();
        final Bundle args = new Bundle();
        args.putInt("viewType", viewType);
        args.putBoolean("showSelection", showSelection);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, but its views are rebuilt in
        // onCreateView each time.
        setRetainInstance(true);
    }

    @Override
    protected boolean shouldShowContinueButton() {
        // Shown when showSelection is set or the screen is in portrait; landscape with
        // showSelection false hides it.
        return getArguments().getBoolean("showSelection") || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    protected int getTogglerMenuId() {
        return R.menu.pharmacy_map_toggle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view
        final View view = inflater.inflate(R.layout.choose_pharmacy_list, container, false);

        pharmaciesListView = (ListView) view.findViewById(R.id.choose_pharmacy_list_view);
        pharmaciesListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The pharmacies to display
        Pharmacies currentPharmacies = getListener().getCurrentPharmacies();
        if (currentPharmacies == null) {
            LogUtil.e(LOG_TAG, "creating ChosePharmacyListFragment with null currentPharmacies");
        }
        // Must come after the list view lookup, because setPharmacies attaches the adapter to it;
        // with null pharmacies, logged above, no adapter is attached.
        setPharmacies(currentPharmacies);

        // The empty message appears only for a non-null empty list; a null list shows neither rows
        // nor the message.
        if (pharmacyList != null && pharmacyList.isEmpty()) {
            view.findViewById(R.id.choose_pharmacy_empty_list).setVisibility(View.VISIBLE);
        }

        pharmaciesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes pharmacyList, the same list the adapter shows; no flag is
                // set here, and the listener decides what becomes selected.
                getListener().onPharmacySelected(pharmacyList.get(position));
            }
        });

        final Button continueButton = (Button) view.findViewById(R.id.choose_pharmacy_list_btn);
        if (shouldShowContinueButton()) {
            continueButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selection is taken from the host, not from the list view's checked item.
                    final Pharmacy selectedPharmacy = getListener().getCurrentPharmacy();
                    if (selectedPharmacy != null) {
                        submitSelectedPharmacy(selectedPharmacy);
                    } else {
                        showPharmacyNotSelectedDialog();
                    }
                }
            });
        } else {
            // GONE rather than INVISIBLE, so the button takes no space.
            continueButton.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reapplied on every resume; indexOf gives -1 when the current pharmacy is not in this
        // list, and selectPharmacyByIndex ignores that.
        final Pharmacy currentPharmacy = getListener().getCurrentPharmacy();
        if (currentPharmacy != null) {
            selectPharmacyByIndex(pharmacyList.indexOf(currentPharmacy));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters this fragment as a selection-changed listener on the host when it stops.
        getListener().removeSelectionChangedListener(this);
    }


    @Override
    protected void deselectPharmacyByIndex(int index) {
        // An index of -1 means not in the list and is ignored; otherwise the row is collapsed and
        // the list scrolls back to the top.
        if (index > -1) {
            pharmaciesAdapter.getItem(index).setSelected(false);
            pharmaciesListView.smoothScrollToPosition(0);
            pharmaciesListView.setSelection(0);
            // Makes getView run again so the row redraws without its details.
            pharmaciesAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void selectPharmacyByIndex(int index) {
        if (index > -1) {
            // getItem reads the same list as pharmacyList, so index matches the position used in
            // getView.
            final Pharmacy selectedPharmacy = pharmaciesAdapter.getItem(index);
            selectedPharmacy.setSelected(true);
            pharmaciesListView.smoothScrollToPosition(index);
            pharmaciesListView.setSelection(index);
            // Redrawing through getView expands the selected row with its contact fields and check
            // mark.
            pharmaciesAdapter.notifyDataSetChanged();

            LogUtil.d(LOG_TAG, "pharmacy selected: " + selectedPharmacy.getName());
        }
    }

    @Override
    public void setPharmacies(Pharmacies pharmacies) {
        super.setPharmacies(pharmacies);
        // Each call with a non-null list replaces the adapter, so the list view shows the new
        // results from the top.
        if (pharmacies != null && pharmacyList != null) {
            pharmaciesAdapter = new PharmaciesAdapter(getActivity(), pharmacyList);
            pharmaciesListView.setAdapter(pharmaciesAdapter);
        }
    }


    /**
     * Inner class, so getView reads the fragment's pharmacyList and resources directly.
     */
    public class PharmaciesAdapter extends ArrayAdapter<Pharmacy> {

        public PharmaciesAdapter(Context context, List<Pharmacy> values) {
            super(context, R.layout.choose_pharmacy_list_item, values);
        }

        /**
         * Gets the view for a given position.
         *
         * @param position    the position for which a view is needed
         * @param convertView the convert view
         * @param parent      the parent
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            // A new row is inflated once and its view lookups are cached in the tag; a recycled
            // row reuses that holder.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.choose_pharmacy_list_item, parent, false);

                holder = new ViewHolder();
                holder.index = (TextView) view.findViewById(R.id.choose_pharmacy_list_index);
                holder.name = (TextView) view.findViewById(R.id.choose_pharmacy_list_name);
                holder.distance = (TextView) view.findViewById(R.id.choose_pharmacy_list_distance);
                holder.type = (TextView) view.findViewById(R.id.choose_pharmacy_list_type);
                holder.address = (TextView) view.findViewById(R.id.choose_pharmacy_list_address);
                holder.cityStateZip = (TextView) view.findViewById(R.id.choose_pharmacy_list_cityStateZip);
                holder.phone = (TextView) view.findViewById(R.id.choose_pharmacy_list_phone);
                holder.fax = (TextView) view.findViewById(R.id.choose_pharmacy_list_fax);
                holder.email = (TextView) view.findViewById(R.id.choose_pharmacy_list_email);
                holder.selectedLayout = (LinearLayout) view.findViewById(R.id.choose_pharmacy_list_selected_layout);
                holder.check = (ImageView) view.findViewById(R.id.choose_pharmacy_address_selected_check);
                holder.pharmacyType = (TextView) view.findViewById(R.id.choose_pharmacy_list_type);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Pharmacy pharmacy = pharmacyList.get(position);

            // One-based numbering: position 0 shows "1.".
            holder.index.setText(Integer.toString(position + 1) + ".");
            holder.name.setText(pharmacy.getName());
            holder.address.setText(pharmacy.getAddress1());
            holder.cityStateZip.setText(
                    pharmacy.getCity() + ", " + pharmacy.getState() + " " + pharmacy.getZipCode());
            holder.pharmacyType.setText(pharmacy.getSpecialitiesToDisplaystr().toUpperCase());
            float distance = pharmacy.getDistance();
            // Distance is hidden for mail-order pharmacies and for zero or negative values; the
            // ".#" pattern rounds to one decimal and drops a zero integer part, so 3.14 shows
            // "3.1" and 0.5 shows ".5".
            if (!pharmacy.isMailOrder() && distance > 0) {
                DecimalFormat df = new DecimalFormat(".#");
                holder.distance.setText(df.format(distance) + " " + getString(R.string.choose_pharmacy_distance_units));
            } else {
                holder.distance.setText("");
            }

            // If the selected flag is not set, reset the fields and make sure
            // the selection indicator is not visible
            if (!pharmacy.isSelected()) {
                view.setBackgroundResource(R.drawable.bg_provider_unselected);
                holder.selectedLayout.setVisibility(View.GONE);
                // Rows are recycled, so a view last used for a selected pharmacy would otherwise
                // keep its phone, fax and email.
                holder.phone.setText("");
                holder.fax.setText("");
                holder.email.setText("");
                holder.check.setVisibility(View.GONE);
            } else {
                // Pharmacy is selected, it will display the rest of the fields
                // and show the selection indicator
                view.setBackgroundResource(R.drawable.bg_provider_selected);
                holder.selectedLayout.setVisibility(View.VISIBLE);
                PhoneNumberFormatter phoneFormatter = PhoneNumberFormatter.getInstanceForLocale(Utils.getSupportedLocale(getContext()));

                // Phone and fax are run through the locale's formatter; each of phone, fax and
                // email is shown only when non-empty and is otherwise hidden and cleared, so a
                // recycled row shows nothing stale.
                if (!TextUtils.isEmpty(pharmacy.getPhone())) {
                    String phone = phoneFormatter.displayStringForDigits(pharmacy.getPhone());
                    holder.phone.setVisibility(View.VISIBLE);
                    holder.phone.setText(phone);
                } else {
                    holder.phone.setVisibility(View.GONE);
                    holder.phone.setText("");
                }

                if (!TextUtils.isEmpty(pharmacy.getFax())) {
                    String fax = phoneFormatter.displayStringForDigits(pharmacy.getFax());
                    holder.fax.setVisibility(View.VISIBLE);
                    holder.fax.setText(fax);
                } else {
                    holder.fax.setVisibility(View.GONE);
                    holder.fax.setText("");
                }

                if (!TextUtils.isEmpty(pharmacy.getEmail())) {
                    holder.email.setText(pharmacy.getEmail());
                    holder.email.setVisibility(View.VISIBLE);
                } else {
                    holder.email.setText("");
                    holder.email.setVisibility(View.GONE);
                }
                // The check mark is shown only on the selected row; the unselected branch hides
                // it.
                holder.check.setVisibility(View.VISIBLE);
            }
            return view;
        }

        /**
         * View holder for the views to include in a pharmacy list item
         */
        public class ViewHolder {

            TextView address; // address text
            TextView cityStateZip; // city state zip text
            TextView phone; // phone number text
            TextView fax;// fax number text
            TextView email; // email address text
            LinearLayout selectedLayout; // selected layout
            ImageView check; // check image
            TextView index;
            TextView name;
            TextView type;
            TextView pharmacyType;
            TextView distance;

        }

    }
}
