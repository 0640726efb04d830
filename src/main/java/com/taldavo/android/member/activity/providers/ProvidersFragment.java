package com.taldavo.android.member.activity.providers;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.providers.PracticeProviders;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.widget.ExpandableTextView;

import java.util.Calendar;

/**
 * The fragment which hosts the tabbed view where provider lists are hosted.
 */
public class ProvidersFragment extends Fragment {

    /**
     * Tab and list positions use -1 to mean "nothing chosen yet"; updatePracticeProviders picks a
     * default tab only while currentTabPosition is -1.
     */
    private final static String LOG_TAG = ProvidersFragment.class.getName();
    private TabLayout tablayout;
    private ViewPager viewPager;
    private OnProviderListInteractionListener listener;

    private static final String CURRENT_TAB_POSITION = "currentTabPosition";
    private static final String SELECTED_ITEM_POSITION = "selectedItemPosition";
    private static final int MAX_COLLAPSED_LINES = 3;

    private int currentTabPosition = -1;
    private int selectedItemPosition = -1;
    private boolean searchEnabled;

    private boolean foundAvailableProviders, foundOnCallProviders, hasScheduledProvidersAvailable, otherProvidersAvailable;
    /**
     * Starts at 2, which no tab can have because the adapter holds at most MAX_TAB_COUNT (2)
     * pages. It is recalculated on every updatePracticeProviders.
     */
    private int scheduleTabPosition = 2;

    /**
     * Create a new instance of this fragment.
     *
     * @return The newly created fragment.
     */
    public static ProvidersFragment newInstance() {
        return new ProvidersFragment();
    }

    /**
     * Constructor.  Required by the Android framework.
     */
    public ProvidersFragment() {
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are never called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    /** {@inheritDoc} */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onActivityCreated runs after onCreateView, so viewPager already exists here. A restored
        // currentTabPosition also stops updatePracticeProviders from choosing its default tab.
        if (savedInstanceState != null) {
            currentTabPosition = savedInstanceState.getInt(CURRENT_TAB_POSITION);
            selectedItemPosition = savedInstanceState.getInt(SELECTED_ITEM_POSITION);
            if (currentTabPosition > -1) {
                viewPager.setCurrentItem(currentTabPosition);
            }
        } else {
            currentTabPosition = -1;
        }
    }

    /** {@inheritDoc} */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.providers, container, false);

        viewPager = (ViewPager) result.findViewById(R.id.viewpager);
        // Never more than two pages exist, so a limit of 2 keeps every page alive instead of
        // recreating it on swipe.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new ProvidersFragmentPagerAdapter(getChildFragmentManager(), getActivity()));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Only a real tab change clears the list selection; reselecting the same position
                // keeps it.
                if (currentTabPosition != position) {
                    clearItemSelection(position);
                }
                currentTabPosition = position;
                checkSearchEnabled(position);
                if (getActivity() != null) {
                    getActivity().supportInvalidateOptionsMenu();
                }
                // Reports on every page change whether the schedule tab is now the selected one.
                listener.trackScheduleTabSelection(position == scheduleTabPosition);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        tablayout = (TabLayout) result.findViewById(R.id.tabs);

        // Builds the tab strip from the adapter's page titles; it is called again whenever the
        // adapter is replaced.
        tablayout.setupWithViewPager(viewPager);
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // save the current list selected in the viewpager
        outState.putInt(SELECTED_ITEM_POSITION, selectedItemPosition);
        outState.putInt(CURRENT_TAB_POSITION, currentTabPosition);
    }

    /** {@inheritDoc} */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.providers_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.providers_search);
        searchItem.setVisible(searchEnabled);
        // only allow search on a tab that supports it
        if (searchEnabled) {
            SearchedProviderListFragment.initSearchMenu(getActivity(), menu);
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        boolean result = true;
        if (itemId == R.id.providers_refresh && listener != null) {
            // refresh
            listener.refreshProviderList(null, listener.getAppointmentDate());
        } else if (itemId == R.id.providers_search) {
            getActivity().onSearchRequested();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // menu is only visible if the menu drawer is not open
        if (listener != null) {
            // While the drawer is open every item is hidden; search additionally needs the current
            // tab to allow it.
            boolean menuVisible = !listener.isMenuDrawerOpen();
            int size = menu.size();
            for (int i = 0; i < size; i++) {
                MenuItem menuItem = menu.getItem(i);
                if (menuItem.getItemId() == R.id.providers_search) {
                    menuItem.setVisible(menuVisible && searchEnabled);
                } else {
                    menuItem.setVisible(menuVisible);
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement the listener. The exception is rethrown so the
            // message names the missing interface.
            listener = (OnProviderListInteractionListener) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnProviderListInteractionListener");
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onDetach() {
        super.onDetach();
        // Callbacks that check for null are skipped after detach.
        listener = null;
    }

    /**
     * response to updatePracticeProviders
     *
     * @param practiceProviders list of practice providers
     */
    public void updatePracticeProviders(final PracticeProviders practiceProviders) {

        Practice practice = practiceProviders.getPractice();
        foundAvailableProviders = ( practiceProviders.getOnlineProvidersCount() + practiceProviders.getOfflineProvidersCount() + practiceProviders.getSearchedProvidersCount() > 0 );
        foundOnCallProviders = ( practiceProviders.getOnDemandSpecialtiesCount() > 0 );
        hasScheduledProvidersAvailable = practiceProviders.hasScheduledProvidersAvailable();
        // True only with at least two online providers; one online provider gives false.
        otherProvidersAvailable = practiceProviders.getOnlineProviders().length > 1;

        // update the practice's welcome message
        if (getView() != null){
            ExpandableTextView practiceWelcomeMessage = (ExpandableTextView) getView().findViewById(R.id.practice_welcome_message);
            practiceWelcomeMessage.setText(practiceProviders.getPractice().getWelcomeMessage());
            practiceWelcomeMessage.setMaxCollapsedLines(MAX_COLLAPSED_LINES);
        }

        // update the adapter with the providers
        ProvidersFragmentPagerAdapter adapter = new ProvidersFragmentPagerAdapter(getChildFragmentManager(), getActivity());
        viewPager.setAdapter(adapter);
        adapter.update(practiceProviders);
        tablayout.setupWithViewPager(viewPager);

        // calculate the schedule tab position
        if (practice.isShowSchedulingTab()) {
            // The adapter adds the schedule page after the available page, so it takes the last
            // index. Example: two pages gives 1.
            scheduleTabPosition = adapter.getCount() - 1;
        } else {
            // -2 matches no tab index and not the -1 TabLayout reports when no tab is selected.
            scheduleTabPosition = -2;
        }
        // calculate which tab should be selected by default


        int selectedTab = 0;

        // If the available tab shows no online providers and no on-demand specialties, start on
        // the schedule tab at index 1. This applies only when scheduling is shown.
        if (practice.isShowAvailableNowTab() && practiceProviders.getOnlineProviders().length == 0 &&
                    practiceProviders.getOnDemandSpecialties().length == 0) {
            // show available now TAB and no providers online for available now or on demand - go to schedule TAB
            // available is first tab and scheduling second
            if (practice.isShowSchedulingTab()) {
                selectedTab++;
            }
        }
        // The default applies only before any tab was chosen, so a refresh keeps the user's tab.
        if (currentTabPosition == -1) {
            // first time only
            currentTabPosition = selectedTab;
        }

        // The tab count can shrink between updates. Example: the user was on tab 1 and now only
        // one page exists, so fall back to 0.
        if (currentTabPosition >= adapter.getCount()) {
            // scheduling tab removed
            currentTabPosition = 0;
        }
        LogUtil.d(LOG_TAG, "Setting tab to position=" + currentTabPosition);

        viewPager.setCurrentItem(currentTabPosition);
        // Reads the pager's actual current item, which may differ from the requested position.
        checkSearchEnabled(viewPager.getCurrentItem());

        // With a single page the tab strip is hidden.
        if (adapter.getCount() > 1) {
            tablayout.setVisibility(View.VISIBLE);
        } else {
            tablayout.setVisibility(View.GONE);
        }

        // Re-applies a saved list selection; with none, the host's detail pane is emptied so it
        // shows no stale provider.
        if (selectedItemPosition != -1) {
            setSelectedItemPosition(selectedItemPosition);
        } else {
            if (listener != null) {
                listener.clearProviderDetails();
            }
        }
    }

    public boolean isOtherProvidersAvailable() {
        return otherProvidersAvailable;
    }

    public boolean isFoundAvailableProviders() {
        return foundAvailableProviders;
    }

    public boolean isFoundOnCallProviders() {
        return foundOnCallProviders;
    }

    public boolean hasScheduledProvidersAvailable() {
        return hasScheduledProvidersAvailable;
    }

    public boolean isAvailableTabSelected(Practice practice) {
        // Position 0 is the available tab only when the practice shows that tab.
        return tablayout.getSelectedTabPosition() == 0 && practice.isShowAvailableNowTab();
    }

    public boolean isScheduleTabSelected() {
        return tablayout.getSelectedTabPosition() == scheduleTabPosition;
    }

    /**
     * Not a pure getter: it also syncs currentTabPosition and selectedItemPosition. It returns -1
     * when the current list is not visible.
     */
    public int getSelectedItemPosition() {
        // also updates the selected position
        currentTabPosition = viewPager.getCurrentItem();
        ProvidersFragmentPagerAdapter adapter = (ProvidersFragmentPagerAdapter) viewPager.getAdapter();
        ListFragment listFragment = (ListFragment) adapter.getItem(currentTabPosition);
        selectedItemPosition = -1;
        if (listFragment != null && listFragment.isVisible()) {
            selectedItemPosition = listFragment.getSelectedItemPosition();
        }
        return selectedItemPosition;
    }

    public void setSelectedItemPosition(int itemPosition) {
        int currentTab = viewPager.getCurrentItem();
        ProvidersFragmentPagerAdapter adapter = (ProvidersFragmentPagerAdapter) viewPager.getAdapter();
        ListFragment listFragment = (ListFragment) adapter.getItem(currentTab);
        // The position is recorded only if the current tab has a list fragment.
        if (listFragment != null) {
            listFragment.setSelection(itemPosition);
            selectedItemPosition = itemPosition;
        }
    }

    /**
     * method to clear the current tab and the active tab values
     */
    public void clear() {
        clearCurrentSelection();
        // Resetting to -1 makes the next updatePracticeProviders choose the default tab again.
        currentTabPosition = -1;
    }

    /**
     * empty the currently selected tab
     */
    public void clearCurrentSelection() {
        currentTabPosition = viewPager.getCurrentItem();
        clearItemSelection(currentTabPosition);
    }

    /**
     * clear the item selection on the tab at the given position.
     */
    private void clearItemSelection(int position) {
        selectedItemPosition = -1;
        ProvidersFragmentPagerAdapter adapter = (ProvidersFragmentPagerAdapter) viewPager.getAdapter();
        adapter.clearSelection(position);
    }

    /**
     * Is search enabled on this tab
     *
     * @param position the tab index
     */
    private void checkSearchEnabled(final int position) {
        ProvidersFragmentPagerAdapter adapter = (ProvidersFragmentPagerAdapter) viewPager.getAdapter();
        // Every page the adapter creates is a ProviderListFragment, so this cast holds for any
        // existing page.
        ProviderListFragment providerListFragment = (ProviderListFragment) adapter.getItem(position);
        searchEnabled = providerListFragment.isSearchEnabled();
    }

    /*
     * interfaces
     */

    /**
     * Interface for callbacks to the host activity.
     */
    public interface OnProviderListInteractionListener {

        /**
         * Call to refresh the practice providers data.
         *
         * @param practiceId The Id of the active practice.
         * @param appointmentDate Null for on-demand, specific date for scheduled.
         */
        void refreshProviderList(String practiceId, Calendar appointmentDate);

        /**
         * Call to show the details of the specified provider.
         *
         * @param provider        The provider to show the details of.
         * @param requestNow      Whether to do an on-demand consultation with the provider.
         * @param appointmentDate The date of the desired appointment.
         */
        void showProviderDetails(Provider provider, boolean requestNow, Calendar appointmentDate, boolean isRecommended);

        /**
         * Call to clear the details fragment from the UI.
         */
        void clearProviderDetails();

        /**
         * Call to determine whether the side menu is open.
         *
         * @return True if the menu is open, otherwise false.
         */
        boolean isMenuDrawerOpen();

        /**
         * Get the current appointment date.
         *
         * @return The appointment date.
         */
        Calendar getAppointmentDate();

        /**
         * Track user selection event on Schedule tabs
         */
        void trackScheduleTabSelection(boolean selected);
    }

}
