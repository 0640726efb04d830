/*
 * Lists a practice's providers, with an optional leading "first available" row whose Get Started
 * button asks the activity to begin an on-demand visit. newInstance stores whether that row is
 * shown. onActivityCreated builds the adapter, using the hosting activity as the button's
 * listener. updatePracticeProviders stores new data and refills the adapter. When data arrives
 * before the adapter exists, onActivityCreated applies the stored data later. The adapter merges
 * online and then offline providers into one list, shifts positions by one while the extra row is
 * present, and keeps the first on-demand specialty in a static field that the button reads when
 * clicked.
 */
package com.taldavo.android.member.activity.providers;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.providers.PracticeProviders;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.widget.ProviderListEmptyView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProvidersAvailableListFragment extends ProviderListFragment {
    /**
     * View-type ids. They must stay 0-based and consecutive, because getViewTypeCount returns the
     * highest id plus one.
     */
    private static final int TYPE_PROVIDER_ITEM = 0;
    private static final int TYPE_FIRST_AVAILABLE_ITEM = 1;
    /**
     * True when the activity layout contains a details container, meaning the list shares the
     * screen with a details pane.
     */
    boolean dualPane;
    /**
     * The most recent data passed in; null until updatePracticeProviders is first called.
     */
    PracticeProviders practiceProviders;
    /**
     * Becomes true once data has been supplied through updatePracticeProviders.
     */
    boolean refreshEnabled = false;
    boolean showFirstAvailableButton=false;
    private static String SHOW_FIRSTAVAILABLE_BUTTON="show_firstavailable_button";

    public static ProvidersAvailableListFragment newInstance(boolean showFirstAvailableButton) {
        ProvidersAvailableListFragment f = new ProvidersAvailableListFragment();

        // Supply current choice as an argument.
        Bundle args = new Bundle();
        args.putBoolean(SHOW_FIRSTAVAILABLE_BUTTON, showFirstAvailableButton);
        f.setArguments(args);

        return f;
    }

    private static final String LOG_TAG = ProvidersAvailableListFragment.class.getName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A fragment created without arguments hides the first-available row.
        showFirstAvailableButton = (getArguments() !=null )?
                getArguments().getBoolean(SHOW_FIRSTAVAILABLE_BUTTON): false;
        View base = inflater.inflate(R.layout.providers_available_tab, container, false);
        return base;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the hosting activity to implement OnFirstAvailableSpecialtyListener;
        // any other activity throws ClassCastException here.
        PracticeProvidersAdapter adapter = new PracticeProvidersAdapter(getActivity(),
                                                                        (PracticeProvidersAdapter.OnFirstAvailableSpecialtyListener)getActivity());
        setListAdapter(adapter);
        // Applies data that arrived before the adapter existed, because updateAdapter does nothing
        // while getListAdapter() is null.
        if (null != practiceProviders) {
            updateAdapter();
        }

        dualPane = (getActivity().findViewById(R.id.details) != null);
        if (dualPane) {
            // In dual-pane mode the empty-state view switches to its tablet layout.
            ProviderListEmptyView providerListEmptyView =  (ProviderListEmptyView) getView().findViewById(R.id
                    .providers_available_list_empty);
            providerListEmptyView.showTabletLayout();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Stores the current list item checked position
        // so that we can apply it again with setSelection
        currentCheckPosition = position;

        // getItem removes the first-available offset itself. For example, with the row shown,
        // position 3 maps to providerList index 2.
        Item item = (Item) getListAdapter().getItem(position);

        if (null != listener) listener.showProviderDetails(item.provider, false, null, false);
        // Redraws the visible rows so each one picks up the newly checked position.
        getListView().invalidateViews();
    }

    /**
     * Populate this fragment with the current Practice Providers.
     *
     * @param practiceProviders the practice Providers to use to populate the list
     */
    public void updatePracticeProviders(PracticeProviders practiceProviders) {
        LogUtil.d(LOG_TAG, "update practice providers");

        // just replace our providers
        this.practiceProviders = practiceProviders;

        // populate our list adapter
        updateAdapter();
        // allow refresh
        refreshEnabled = true;
    }

    /**
     * Update the list adapter. This is a separate method because we need to refresh
     * our adapter data even after our Activity and Fragment are created.
     */
    private void updateAdapter() {
        // Before onActivityCreated there is no adapter. The data then stays in the field, to be
        // applied there later.
        PracticeProvidersAdapter adapter = (PracticeProvidersAdapter) getListAdapter();
        if (adapter != null) {
            adapter.setFirstAvailableShown(showFirstAvailableButton);
            // Clearing first is required because setPracticeProviders appends to the existing list
            // rather than replacing it.
            adapter.clear();
            adapter.setPracticeProviders(practiceProviders);

            // Keeps the old selection only when it still fits. For example, a checked position of
            // 5 with a new count of 3 clears the selection, while -1 means nothing was checked and
            // is left alone.
            if (currentCheckPosition >= adapter.getCount()) {
                clearSelection();
            } else if (currentCheckPosition != -1) {
                setSelection(currentCheckPosition);
            }
        }
    }

    /**
     * Wrapper class for the Practice Providers list adapter
     */
    public static class PracticeProvidersAdapter extends BaseAdapter {
        /**
         * Online providers come first and offline providers after them, in the order
         * setPracticeProviders adds them. Mutations happen under lock.
         */
        private final List<Provider> providerList = new ArrayList<>();
        private final Object lock = new Object();
        OnFirstAvailableSpecialtyListener firstAvailabilitylistener;
        private boolean firstAvailableShown = false;

        /**
         * Static, so every adapter instance shares it. It is reset to null when new data
         * has no on-demand specialties.
         */
        private static OnDemandSpecialty onDemandSpecialty = null;

        public class ItemViewHolder
        {
            public int itemType = 0;
            public ProviderViewHolder providerViewHolder;
            public FirstAvailableViewHolder firstAvailableViewHolder;

            public ItemViewHolder(ProviderViewHolder providerViewHolder)
            {
                itemType = TYPE_PROVIDER_ITEM;
                this.providerViewHolder = providerViewHolder;
            }

            public ItemViewHolder(FirstAvailableViewHolder firstAvailableViewHolder)
            {
                itemType = TYPE_FIRST_AVAILABLE_ITEM;
                this.firstAvailableViewHolder = firstAvailableViewHolder;
            }
        }

        public static class FirstAvailableViewHolder
        {
            public TextView firstAvailableMainText;
            public TextView firstAvailablesubText;
            public Button getStartedBtn;
            OnFirstAvailableSpecialtyListener firstAvailabilitylistener;

            /**
             * The button reads the specialty through getOnDemandSpecialty when clicked, not when
             * the row is bound, so it uses whatever data was loaded last.
             */
            public FirstAvailableViewHolder(View base, OnFirstAvailableSpecialtyListener listener)
            {
                firstAvailabilitylistener = listener;
                firstAvailableMainText = (TextView) base.findViewById(R.id.practice_providers_see_provider_text);
                firstAvailablesubText = (TextView) base.findViewById(R.id.practice_providers_see_provider_subtext);
                getStartedBtn = (Button) base.findViewById(R.id.practice_providers_get_started_btn);
                getStartedBtn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (firstAvailabilitylistener != null)
                        {
                            firstAvailabilitylistener.startFirstAvailable(getOnDemandSpecialty());
                        }
                    }
                });
            }
        }


        /**
         * Both texts are fixed resources, so rebinding a recycled row only resets them.
         */
        public static void handleFirstAvailableView(FirstAvailableViewHolder firstAvailableViewHolder, View result)
        {
            firstAvailableViewHolder.firstAvailableMainText.setText(R.string.first_available_main_text);
            firstAvailableViewHolder.firstAvailablesubText.setText(R.string.first_available_sub_text);
        }

        private LayoutInflater layoutInflater = null;
        public void setFirstAvailableShown(boolean showFirstAvailableButton)
        {
            this.firstAvailableShown = showFirstAvailableButton;
        }

        //Implemented in Activity .Called when user click FirstAvailable button
        public interface OnFirstAvailableSpecialtyListener {
            void startFirstAvailable(OnDemandSpecialty onDemandSpecialty);
        }

        /**
         * Create a Providers Available adapter.
         * @param context the context we are associated with
         */
        private PracticeProvidersAdapter(Context context, OnFirstAvailableSpecialtyListener listener) {
            this.firstAvailabilitylistener = listener;
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Returns the On Demand Specialty
         * @return On Demand Specialty
         */
        public static OnDemandSpecialty getOnDemandSpecialty(){
            return onDemandSpecialty;
        }

        @Override
        public int getCount() {
            int count = providerList.size();
            if (firstAvailableShown)
                count++;
            return count;
        }

        // Number of different item view types WE have
        private static final int TYPE_MAX_COUNT = TYPE_FIRST_AVAILABLE_ITEM +1;

        @Override
        public int getItemViewType(int position) {
            // Falls back to -1 only when there is no item for the position.
            int type = -1;
            Item item = getItem(position);
            if (null != item ) type = item.itemType;

            return type;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }

        /**
         * Returns whether the Provider list is empty
         * @return true when the list is empty false otherwise
         */
        public boolean isProviderListEmpty() {
            return providerList.isEmpty();
        }

        /**
         * Clears the provider list.
         */
        public void clear() {
            synchronized (lock) {
                providerList.clear();
            }
            // perform update now
            notifyDataSetChanged();
        }

        /**
         * Appends to the current list and skips null provider arrays, but practiceProviders itself
         * must not be null. If there are no on-demand specialties, the shared specialty is reset
         * to null, which reaches the listener when Get Started is clicked.
         */
        public void setPracticeProviders(PracticeProviders practiceProviders) {
            synchronized (lock) {
                if (practiceProviders.getOnlineProviders()!=null)
                    Collections.addAll(providerList, practiceProviders.getOnlineProviders());
                if (practiceProviders.getOfflineProviders()!=null )
                    Collections.addAll(providerList, practiceProviders.getOfflineProviders());

                // The first available button uses the first on demand specialty.
                if (practiceProviders.getOnDemandSpecialtiesCount()>0) {
                    onDemandSpecialty = practiceProviders.getOnDemandSpecialties()[0];
                } else {
                    onDemandSpecialty = null;
                }

            }
            // Runs outside the lock so that the list redraws only after both arrays and the
            // specialty are in place.
            notifyDataSetChanged();
        }

        @Override
        public Item getItem(int pos) {
            Item item;
            if (pos == 0 && firstAvailableShown) {
                item = new Item(firstAvailableShown);
            } else {
                int offset = firstAvailableShown ? 1 : 0;
                item = new Item(providerList.get(pos-offset));
            }

            return item;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View result = convertView;

            Item item = getItem(position);
            ItemViewHolder itemViewHolder = null;

            if (null != result ) itemViewHolder = (ItemViewHolder) result.getTag();

            if (null != item)
            {
                switch (item.itemType)
                {
                    case TYPE_FIRST_AVAILABLE_ITEM:
                        FirstAvailableViewHolder firstAvailableViewHolder = null;
                        if (null == itemViewHolder)
                        {
                            result = layoutInflater.inflate(R.layout.first_available_fragment, parent, false);
                            firstAvailableViewHolder = new FirstAvailableViewHolder(result, firstAvailabilitylistener);
                            itemViewHolder = new ItemViewHolder(firstAvailableViewHolder);
                            result.setTag(itemViewHolder);
                        } else {
                            firstAvailableViewHolder = itemViewHolder.firstAvailableViewHolder;
                        }
                        handleFirstAvailableView(firstAvailableViewHolder, result);
                        break;
                    case TYPE_PROVIDER_ITEM: {
                        ProviderViewHolder providerViewHolder = null;

                        // Need to inflate our views
                        if (null == itemViewHolder)
                        {
                            result = layoutInflater.inflate(R.layout.providers_available_list_item, parent, false);
                            providerViewHolder = new ProviderViewHolder(result);
                            itemViewHolder = new ItemViewHolder(providerViewHolder);
                            result.setTag(itemViewHolder);
                        } else {
                            providerViewHolder = itemViewHolder.providerViewHolder;
                        }
                        // Also tells handleProviderView whether the first-available row is
                        // present.
                        handleProviderView(item.provider, providerViewHolder, false, firstAvailableShown, result, false);
                    }
                    break;
                }
            }

            return result;
        }
    }

    /**
     * One list row. provider is set only for provider rows, and firstAvailable only for the
     * first-available row.
     */
    private static class Item {
        public int itemType = TYPE_PROVIDER_ITEM;
        public boolean firstAvailable;
        public Provider provider;

        public Item(int itemType) {
            this.itemType = itemType;
        }

        public Item(Provider provider) {
            itemType = TYPE_PROVIDER_ITEM;
            this.provider = provider;
        }

        public Item(boolean showFirstAvailableButton) {
            itemType = TYPE_FIRST_AVAILABLE_ITEM;
            this.firstAvailable = showFirstAvailableButton;
        }
    }
}
