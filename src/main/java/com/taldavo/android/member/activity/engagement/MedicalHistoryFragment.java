/*
 * Shows a patient's conditions and allergies as one list, with a header row before each group that
 * is not empty. The user taps rows to toggle their selected state, and Continue hands the results
 * to the host activity. newInstance packs the inputs into the argument Bundle, onCreate unpacks
 * them into fields, onAttach picks up the host's listener interfaces, and onCreateView builds the
 * screen and calls setupLists. The nested MedicalHistoryListAdapter maps each list position to
 * either a header or a MedicalHistoryItem, and the click handler flips the selected and modified
 * flags on those items. An optional share-health-summary checkbox adds a third value to the
 * Continue callback.
 */
package com.taldavo.android.member.activity.engagement;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.engagement.Allergies;
import com.taldavo.android.member.entities.engagement.Conditions;
import com.taldavo.android.member.entities.engagement.MedicalHistoryItem;
import com.taldavo.android.member.widget.PinnedSectionListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link android.app.Fragment} that provide a user interface for a patient to update and confirm their medical history and allergies.
 */
public class MedicalHistoryFragment extends TrackingFragment {

    /**
     * Only whether specialty is non-null is kept, as the match-maker flag; the specialty object
     * itself is not stored. onCreate reads these values back, so it expects the arguments set here
     * to be present.
     */
    public static MedicalHistoryFragment newInstance(final Conditions conditions, final Allergies allergies,
                                                     final OnDemandSpecialty specialty, final boolean showHealthSummarySection,
                                                     final boolean forDependent) {

        final MedicalHistoryFragment fragment = new MedicalHistoryFragment();

        final Bundle args = new Bundle();
        args.putParcelable(CONDITIONS, conditions);
        args.putParcelable(ALLERGIES, allergies);
        args.putBoolean(MATCH_MAKER_FLOW, specialty != null);
        args.putBoolean(SHOW_SHARE_HEALTH_SUMMARY, showHealthSummarySection);
        args.putBoolean(FOR_DEPENDENT, forDependent);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Bundle keys shared by newInstance and onCreate; renaming one side alone loses that value.
     */
    private static final String CONDITIONS = "conditions";
    private static final String ALLERGIES = "allergies";
    private static final String MATCH_MAKER_FLOW = "matchMakerFlow";
    private static final String SHOW_SHARE_HEALTH_SUMMARY = "showShareHealthSummary";
    private static final String FOR_DEPENDENT = "forDependent";

    /**
     * Read from the arguments in onCreate and possibly null, which setupLists treats as an empty
     * group; these same objects are passed back on Continue.
     */
    private Conditions conditions;
    private Allergies allergies;

    /**
     * Set in onAttach only when the host activity implements MedicalHistoryListener, otherwise it
     * stays null.
     */
    MedicalHistoryListener listener;

    private ListView listView;

    private View shareHealthSummaryView;
    private CheckBox shareHealthSummaryCheckBox;

    private TextView shareHealthSummaryText;
    private ImageView shareHealthSummaryImage;

    /**
     * Receives the share section's image taps and checkbox unchecks; null unless the host
     * implements HealthSummaryListener.
     */
    HealthSummaryListener healthSummaryListener;

    /**
     * Read from the arguments in onCreate and used while building the view. matchMakerFlow swaps
     * the timeline image, showShareHealthSummary shows the share section and makes Continue report
     * a checkbox value, and forDependent picks the dependent wording.
     */
    boolean matchMakerFlow;
    boolean showShareHealthSummary;
    boolean forDependent;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();

        conditions = args.getParcelable(CONDITIONS);
        allergies = args.getParcelable(ALLERGIES);
        matchMakerFlow = args.getBoolean(MATCH_MAKER_FLOW);
        showShareHealthSummary = args.getBoolean(SHOW_SHARE_HEALTH_SUMMARY);
        forDependent = args.getBoolean(FOR_DEPENDENT);

    }

    @Override
    public void onAttach(final Activity activity) {

        super.onAttach(activity);

        try {
            // Each cast is tried on its own, so a host may implement either interface, both or
            // neither; a failed cast leaves that field null.
            listener = (MedicalHistoryListener) activity;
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

        getActivity().setTitle(R.string.medical_history_title);

        final View view = inflater.inflate(R.layout.medical_history_fragment, container, false);

        // In the match-maker flow the timeline image is replaced with the step-2 drawable;
        // otherwise the layout's own image stays.
        if (matchMakerFlow) {
            final ImageView engagementTimeLineImage = (ImageView) view.findViewById(R.id.engagement_timeline_image);
            engagementTimeLineImage.setImageResource(R.drawable.img_intaketimeline_oncall_step2);
        }

        listView = (ListView) view.findViewById(R.id.medical_history_list);
        shareHealthSummaryView = view.findViewById(R.id.share_health_summary_section);
        shareHealthSummaryCheckBox = (CheckBox) view.findViewById(R.id.share_health_summary_checkbox);
        shareHealthSummaryText = (TextView) view.findViewById(R.id.share_health_summary_checkbox_text);
        shareHealthSummaryImage = (ImageView) view.findViewById(R.id.share_health_summary_image);

        final Button continueButton = (Button) view.findViewById(R.id.medical_history_continue_btn);

        // setupLists uses listView, so it must run after the findViewById calls above.
        setupLists();

        if (showShareHealthSummary) {
            shareHealthSummaryView.setVisibility(View.VISIBLE);
            String shareHealthSummaryString;
            // Four texts are possible. forDependent picks dependent or self wording, and the
            // installation's isElectronicRxEnabled setting picks the variant with or without
            // medication history.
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
            // Only unchecking is reported to the host; checking the box raises no callback here.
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

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Null means the share section was hidden, which is distinct from false for a box
                // left unchecked.
                Boolean shareHealthSummary = null;
                if (showShareHealthSummary)
                    shareHealthSummary = shareHealthSummaryCheckBox.isChecked();
                // The click handler records selection changes on the MedicalHistoryItem objects
                // returned by these objects' getters.
                listener.onMedicalHistoryContinue(conditions, allergies, shareHealthSummary);
            }
        });

        return view;
    }

    /**
     * Builds the adapter and restores row check marks from each item's selected flag, then
     * installs the click handler that toggles those flags. A null holder or null inner list
     * becomes an empty list, which the adapter gives no header row.
     */
    private void setupLists() {
        List<MedicalHistoryItem> conditionList;
        if (conditions != null && conditions.getConditions() != null) {
            conditionList = conditions.getConditions();
        } else {
            conditionList = new ArrayList<MedicalHistoryItem>();
        }

        List<MedicalHistoryItem> allergyList;
        if (allergies != null && allergies.getAllergies() != null) {
            allergyList = allergies.getAllergies();
        } else {
            allergyList = new ArrayList<MedicalHistoryItem>();
        }

        // forDependent only swaps the subheader texts; the header titles come from the adapter and
        // stay the same.
        int conditionsTextResId = R.string.medical_history_conditions_text;
        int allergiesTextResId = R.string.medical_history_allergies_text;

        if (forDependent) {
            conditionsTextResId = R.string.medical_history_conditions_dependent_text;
            allergiesTextResId = R.string.medical_history_allergies_dependent_text;
        }

        final MedicalHistoryListAdapter adapter = new MedicalHistoryListAdapter(getActivity(), conditionList, allergyList, conditionsTextResId, allergiesTextResId);
        listView.setAdapter(adapter);

        // Rows taken by the conditions group, header included. It is 0 when there are no
        // conditions, because the allergies header then moves to position 0.
        int conditionOffset = 0;

        if (!conditionList.isEmpty()) {
            conditionOffset = conditionList.size() + 1;
        }

        // Check the selected items
        // Start at 1 to account for header row.
        for (int i = 0; i < conditionList.size(); i++) {
            final MedicalHistoryItem item = conditionList.get(i);
            if (item.isSelected()) {

                listView.setItemChecked(i + 1, true);
            }
        }

        // Example: with 3 conditions and 2 allergies, conditionOffset is 4, the allergies header
        // sits at 4 and allergy 0 is checked at 4 + 0 + 1 = 5. With no conditions, allergy 0 lands
        // at 1.
        for (int i = 0; i < allergyList.size(); i++) {
            final MedicalHistoryItem item = allergyList.get(i);
            if (item.isSelected()) {
                // Add 1 for the Allergies header row.
                // conditionOffset is the number of Conditions rows, header included.
                listView.setItemChecked(conditionOffset + i + 1, true);
            }
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

                // getItem builds a fresh Item on each call, but its content field refers to the
                // list's own MedicalHistoryItem, so changes made through it stick. Header rows
                // give HEADER_TYPE items and are ignored below.
                final MedicalHistoryListAdapter.Item item = adapter.getItem(position);

                if (item.itemType == MedicalHistoryListAdapter.CONTENT_TYPE) {
                    // modified is set on every content tap, even when a second tap returns the
                    // item to its starting state.
                    item.content.setModified(true);
                    if (item.content.isSelected()) {
                        // Deselect
                        item.content.setSelected(false);
                    } else {
                        // Select
                        item.content.setSelected(true);
                    }
                }

                // Force a redraw
                listView.invalidateViews();
            }
        });
    }

    /**
     * Called by Continue; shareHealthSummary is null when the share section was not shown.
     */
    public interface MedicalHistoryListener {
        void onMedicalHistoryContinue(final Conditions conditions, final Allergies allergies,
                                      Boolean shareHealthSummary);
    }

    /**
     * Adapter for the list of conditions and allergies, with pinned section headers.
     */
    public static class MedicalHistoryListAdapter extends BaseAdapter implements PinnedSectionListAdapter {

        /**
         * These two values are also returned by getItemViewType, so they must stay within
         * 0..getViewTypeCount()-1 as ListView requires.
         */
        private static int HEADER_TYPE = 0;
        private static int CONTENT_TYPE = 1;

        private Context context;
        private LayoutInflater layoutInflater;

        /**
         * getCount and getItem call isEmpty on these lists, so they must be non-null; setupLists
         * passes empty lists instead of null.
         */
        private List<MedicalHistoryItem> conditions;
        private List<MedicalHistoryItem> allergies;

        private int conditionsTextResId;
        private int allergiesTextResId;


        private MedicalHistoryListAdapter(final Context context, final List<MedicalHistoryItem> conditions,
                                          final List<MedicalHistoryItem> allergies, final int conditionsTextResId,
                                          final int allergiesTextResId) {
            this.context = context;
            this.conditions = conditions;
            this.allergies = allergies;
            this.conditionsTextResId = conditionsTextResId;
            this.allergiesTextResId = allergiesTextResId;
            layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Each group that is not empty adds its items plus one header row; an empty group adds
            // nothing, and both empty give 0. Example: 3 conditions and 2 allergies give 4 + 3 =
            // 7.
            int count = 0;

            if (!conditions.isEmpty()) {
                count += conditions.size() + 1;
            }

            if (!allergies.isEmpty()) {
                count += allergies.size() + 1;
            }

            return count;
        }

        @Override
        public Item getItem(final int position) {

            Item item;

            // With no conditions both offsets stay at -1, which no position matches, and
            // nextHeaderOffset becomes 0, so the allergies header takes position 0.
            int headerOffset = -1;
            int itemOffset = -1;

            if (!conditions.isEmpty()) {
                headerOffset = 0; // Headers start at position 0.
                itemOffset = conditions.size();
            }

            // Position of the allergies header, one past the last condition row: 4 when there are
            // 3 conditions.
            int nextHeaderOffset = itemOffset + 1;

            // Example with 3 conditions and 2 allergies: position 0 is the conditions header, 1–3
            // are conditions.get(0..2), 4 is the allergies header, and 5–6 are allergies. Position
            // 6 gives remainder 2 and allergies.get(1). Every other position falls into the final
            // branch, so position must be below getCount().
            if (position == headerOffset) {
                // Conditions Header Row
                item = new Item(HEADER_TYPE, R.string.medical_history_conditions_title, conditionsTextResId);
            } else if (position > headerOffset && position <= itemOffset) {
                // In conditions listing
                final MedicalHistoryItem condition = conditions.get(position - 1);
                item = new Item(CONTENT_TYPE, condition);
            } else if (position == nextHeaderOffset) {
                // Allergies Header Row
                item = new Item(HEADER_TYPE, R.string.medical_history_allergies_title, allergiesTextResId);
            } else {
                // remove the number of rows from the position before conditions
                final int remainder = position - nextHeaderOffset;
                // remove the header row
                final MedicalHistoryItem allergy = allergies.get(remainder - 1);
                item = new Item(CONTENT_TYPE, allergy);
            }

            return item;
        }

        @Override
        public int getViewTypeCount() {
            // We have two different types of rows
            return 2;
        }

        @Override
        public int getItemViewType(final int position) {
            // The type comes from building the Item for the position, so it always agrees with
            // what getView renders.
            final Item item = getItem(position);
            return item.itemType;
        }

        @Override
        public long getItemId(final int position) {
            // The position serves as the id, so ids shift whenever rows are added or removed
            // before it.
            return position;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            // Only header rows are reported as pinned to PinnedSectionListAdapter.
            return viewType == HEADER_TYPE;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            final Item item = getItem(position);

            // A recycled view's tag is an ItemViewHolder recording which row type the view was
            // built for.
            ItemViewHolder holder = null;
            if (convertView != null) {
                holder = (ItemViewHolder) convertView.getTag();
            }

            if (item.itemType == HEADER_TYPE) {

                final HeaderViewHolder headerHolder;

                // Check to see if the view is new OR if the view is a different type from what
                // we are trying to render.

                if (holder == null || holder.itemType != HEADER_TYPE) {

                    // A new row is inflated when there is no recycled view or it was built for the
                    // other type, whose holder lacks the needed TextViews.
                    convertView = layoutInflater.inflate(R.layout.medical_history_header, parent, false);

                    // The tag holds the type-recording wrapper rather than the HeaderViewHolder
                    // itself, so the type check above works on any recycled row.
                    headerHolder = new HeaderViewHolder(convertView);
                    final ItemViewHolder itemViewHolder = new ItemViewHolder(headerHolder);
                    convertView.setTag(itemViewHolder);
                } else {
                    headerHolder = holder.headerViewHolder;
                }

                headerHolder.textViewHeader.setText(item.headerTextResId);
                headerHolder.textViewSubheader.setText(item.subheaderTextResId);

            } else if (item.itemType == CONTENT_TYPE) {

                final ContentViewHolder contentHolder;

                // Check to see if the view is new OR if the view is a different type from what
                // we are trying to render.

                if (holder == null || holder.itemType != CONTENT_TYPE) {

                    // Same rule as for headers: a recycled header row is never reused for content.
                    convertView = layoutInflater.inflate(R.layout.medical_history_content, parent, false);

                    contentHolder = new ContentViewHolder(convertView);
                    final ItemViewHolder itemViewHolder = new ItemViewHolder(contentHolder);
                    convertView.setTag(itemViewHolder);
                } else {
                    contentHolder = holder.contentViewHolder;
                }

                contentHolder.contentText.setText(item.content.getName());
            }

            return convertView;
        }

        /**
         * One list row. A header carries two string resource ids and null content; a content row
         * carries a MedicalHistoryItem and zero resource ids.
         */
        class Item {

            public int itemType;
            public int headerTextResId;
            public int subheaderTextResId;
            public MedicalHistoryItem content;

            public Item(int itemType, MedicalHistoryItem content) {
                this.itemType = itemType;
                this.content = content;
            }

            public Item(int itemType, int headerTextResId, int subheaderTextResId) {
                this.itemType = itemType;
                this.headerTextResId = headerTextResId;
                this.subheaderTextResId = subheaderTextResId;
            }
        }

        /**
         * View holder / view recycler for the row
         */
        class ItemViewHolder {

            /**
             * Only one of the two holders is set, the one matching itemType, depending on which
             * constructor ran.
             */
            public int itemType;
            public HeaderViewHolder headerViewHolder;
            public ContentViewHolder contentViewHolder;

            public ItemViewHolder(HeaderViewHolder headerHolder) {
                itemType = HEADER_TYPE;
                headerViewHolder = headerHolder;
            }

            public ItemViewHolder(ContentViewHolder contentHolder) {
                itemType = CONTENT_TYPE;
                contentViewHolder = contentHolder;
            }
        }

        /**
         * View holder / view recycler for the header row
         */
        class HeaderViewHolder {

            public TextView textViewHeader;
            public TextView textViewSubheader;

            public HeaderViewHolder(final View view) {
                textViewHeader = (TextView) view.findViewById(R.id.medical_history_header);
                textViewSubheader = (TextView) view.findViewById(R.id.medical_history_subheader);
            }
        }

        /**
         * View holder / view recycler for the content row
         */
        class ContentViewHolder {

            public TextView contentText;
            public ImageView checkImage;

            public ContentViewHolder(final View view) {
                checkImage = (ImageView) view.findViewById(R.id.medical_history_check);
                contentText = (TextView) view.findViewById(R.id.medical_history_name);

            }
        }
    }

}
