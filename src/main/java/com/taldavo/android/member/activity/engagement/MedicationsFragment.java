/*
 * Lets a patient build a list of medications. It shows any preloaded ones, starts a search for the
 * typed text, and adds medications passed to addMedication unless one with the same persistent id
 * is already listed. Each row has a delete button that removes it. newInstance packs the inputs
 * into arguments, onCreate builds the list adapter over the argument list, onCreateView finds the
 * views and setup wires the buttons. That adapter list is the one store of the selection, and
 * Continue hands it, with the optional share-health-summary choice, to the host's
 * MedicationsListener.
 */
package com.taldavo.android.member.activity.engagement;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.engagement.Medication;
import com.taldavo.android.member.fragment.MedicationsResponderFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link android.app.Fragment} that provides a user interface for a patient to search for medications.
 */
public class MedicationsFragment extends TrackingFragment {

    /**
     * The medications are copied into an ArrayList because a Bundle stores Parcelable lists only
     * as ArrayList; the specialty is reduced to a non-null flag.
     */
    public static MedicationsFragment newInstance(final List<Medication> medications, final OnDemandSpecialty specialty,
                                                  final boolean showHealthSummarySection, final boolean forDependent) {

        final MedicationsFragment fragment = new MedicationsFragment();

        final ArrayList<Medication> arrayListMeds = new ArrayList<Medication>(medications);

        final Bundle args = new Bundle();
        args.putParcelableArrayList(MEDICATIONS, arrayListMeds);
        args.putBoolean(MATCH_MAKER_FLOW, specialty != null);
        args.putBoolean(SHOW_SHARE_HEALTH_SUMMARY, showHealthSummarySection);
        args.putBoolean(FOR_DEPENDENT, forDependent);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Bundle keys written by newInstance and read by onCreate.
     */
    private static final String MEDICATIONS = "medications";
    private static final String MATCH_MAKER_FLOW = "matchMakerFlow";
    private static final String SHOW_SHARE_HEALTH_SUMMARY = "showShareHealthSummary";
    private static final String FOR_DEPENDENT = "forDependent";

    /**
     * The same list object the adapter is built on in onCreate.
     */
    ArrayList<Medication> medications;

    private EditText searchText;
    private Button searchButton;
    private ListView selectedMedicationsList;
    private MedicationsListAdapter medicationsAdapter;

    private Button continueButton;

    private TextView headerText;

    private View shareHealthSummaryView;
    private CheckBox shareHealthSummaryCheckBox;

    private TextView shareHealthSummaryText;
    private ImageView shareHealthSummaryImage;

    MedicationsListener listener;
    HealthSummaryListener healthSummaryListener;

    boolean matchMakerFlow;
    boolean showShareHealthSummary;
    boolean forDependent;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();

        medications = args.getParcelableArrayList(MEDICATIONS);
        // Built in onCreate rather than onCreateView, so the adapter and its list last across a
        // rebuild of the view and keep additions and deletions.
        medicationsAdapter = new MedicationsListAdapter(getActivity(), medications);

        matchMakerFlow = args.getBoolean(MATCH_MAKER_FLOW);
        showShareHealthSummary = args.getBoolean(SHOW_SHARE_HEALTH_SUMMARY);
        forDependent = args.getBoolean(FOR_DEPENDENT);
    }

    @Override
    public void onAttach(final Activity activity) {

        super.onAttach(activity);

        try {
            // Each cast is tried on its own; a host that does not implement an interface leaves
            // that field null.
            listener = (MedicationsListener) activity;
        } catch (ClassCastException cce) {
            // no big deal, the host activity does not implement the listener
        }

        try {
            healthSummaryListener = (HealthSummaryListener) activity;
        } catch (ClassCastException cce) {
            // no big deal, the host activity does not implement the listener
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        getActivity().setTitle(R.string.medications_title);

        final View view = inflater.inflate(R.layout.medications_fragment, container, false);

        if (matchMakerFlow) {
            final ImageView engagementTimeLineImage = (ImageView) view.findViewById(R.id.engagement_timeline_image);
            engagementTimeLineImage.setImageResource(R.drawable.img_intaketimeline_oncall_step2);
        }

        headerText = (TextView) view.findViewById(R.id.medications_header_text);

        searchText = (EditText) view.findViewById(R.id.medications_edit_text);
        searchButton = (Button) view.findViewById(R.id.medications_search_btn);
        selectedMedicationsList = (ListView) view.findViewById(R.id.medications_list);
        shareHealthSummaryView = view.findViewById(R.id.share_health_summary_section);
        shareHealthSummaryCheckBox = (CheckBox) view.findViewById(R.id.share_health_summary_checkbox);
        shareHealthSummaryText = (TextView) view.findViewById(R.id.share_health_summary_checkbox_text);
        shareHealthSummaryImage = (ImageView) view.findViewById(R.id.share_health_summary_image);
        continueButton = (Button) view.findViewById(R.id.medications_continue_btn);

        // setup uses the views found above, so it must follow them.
        setup();

        return view;
    }

    private void setup() {

        if (showShareHealthSummary) {
            shareHealthSummaryView.setVisibility(View.VISIBLE);
            String shareHealthSummaryString;
            // Four texts are possible, chosen by forDependent and the installation's
            // isElectronicRxEnabled setting.
            boolean electronicRxEnabled = MemberAppData.getInstance().getInstallationConfiguration().isElectronicRxEnabled();
            if (forDependent)
                shareHealthSummaryString = electronicRxEnabled ? getString(R.string.share_health_summary_medication_history_dependent_text) : getString(R.string.share_health_summary_dependent_text);
            else
                shareHealthSummaryString = electronicRxEnabled ? getString(R.string.share_health_summary_medication_history_text) : getString(R.string.share_health_summary_text);
            shareHealthSummaryText.setText(shareHealthSummaryString);
            shareHealthSummaryImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    healthSummaryListener.requestHealthSummary();
                }
            });
            // Only unchecking is reported to the host; checking raises no callback here.
            shareHealthSummaryCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (!b) {
                        healthSummaryListener.onHealthSummaryUnChecked(compoundButton);
                    }
                }
            });

        } else {
            shareHealthSummaryView.setVisibility(View.GONE);
        }

        // Only the dependent case replaces the header; otherwise the layout's text stays.
        if (forDependent) {
            headerText.setText(R.string.medications_header_dependent_text);
        }

        // Initial action for preloaded drugs
        selectedMedicationsList.setAdapter(medicationsAdapter);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The text is trimmed first, so input made only of spaces starts no search.
                final String searchString = searchText.getText().toString().trim();
                if (!TextUtils.isEmpty(searchString)) {

                    final FragmentManager fm = getFragmentManager();
                    final FragmentTransaction ft = fm.beginTransaction();

                    // The search text goes to a MedicationsResponderFragment added without a view
                    // under a fixed tag; each press with text adds another such fragment.
                    final MedicationsResponderFragment f = MedicationsResponderFragment.newInstance(searchString);
                    ft.add(f, "MedicationsResponderTag");
                    ft.commit();
                }
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Null means the share section was hidden, which is distinct from false for an
                // unchecked box.
                Boolean shareHealthSummary = null;
                if (showShareHealthSummary)
                    shareHealthSummary = shareHealthSummaryCheckBox.isChecked();
                // spinnerData is the adapter's backing list, so it reflects every addition and
                // deletion made on screen.
                final ArrayList<Medication> medications = medicationsAdapter.spinnerData;
                listener.onMedicationsContinue(medications, shareHealthSummary);
            }
        });
    }

    /**
     * Duplicates are found by persistent id. A duplicate leaves both the list and the search box
     * untouched, while a new medication clears the search box and is appended at the end.
     */
    public void addMedication(final Medication medication) {
        if (!medicationsAdapter.contains(medication)) {
            searchText.setText("");
            medicationsAdapter.add(medication);
            medicationsAdapter.notifyDataSetChanged();
        }
    }

    public interface MedicationsListener {
        void onMedicationsContinue(final ArrayList<Medication> medications,
                                   Boolean shareHealthSummary);
    }

    /**
     * Adapter for List of medications.
     */
    public class MedicationsListAdapter extends ArrayAdapter<Medication> {

        /**
         * ArrayAdapter keeps the list passed to its constructor as its backing store, so add() and
         * the removals below change this same list.
         */
        private final ArrayList<Medication> spinnerData;

        public class ViewHolder {

            TextView name;

            ImageButton deleteButton;
        }

        public MedicationsListAdapter(final Context context, final ArrayList<Medication> data) {
            super(context, R.layout.medications_list_item, data);
            spinnerData = data;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            ViewHolder holder;

            if (convertView == null) {
                final LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.medications_list_item, parent, false);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.medications_list_item_text1);
                holder.deleteButton = (ImageButton) convertView.findViewById(R.id.medications_list_item_delete);
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The row view is recycled, so the current position is kept in the button's tag
                        final Medication medication = spinnerData.get((Integer) v.getTag());
                        // Removes by object, meaning the first element equal to it; the refresh
                        // then rebinds rows, so later rows shift up and get new tag positions.
                        spinnerData.remove(medication);
                        notifyDataSetChanged();
                    }
                });

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Medication medication = spinnerData.get(position);

            holder.name.setText(medication.getName());
            // Set again on every bind, so a recycled row's delete button points at the row's
            // current position.
            holder.deleteButton.setTag(position);

            return convertView;
        }

        /**
         * Linear scan comparing getId().getPersistentId() with equals; an empty list gives false.
         */
        public boolean contains(final Medication medication) {

            boolean result = false;

            for (final Medication item : spinnerData) {

                if (item.getId().getPersistentId().equals(medication.getId().getPersistentId())) {
                    result = true;
                    break;
                }
            }

            return result;
        }
    }
}
