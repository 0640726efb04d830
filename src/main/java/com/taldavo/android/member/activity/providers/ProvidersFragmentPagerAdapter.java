/*
 * Builds the pages of a provider-list ViewPager from a PracticeProviders result: at most one
 * available-now page followed by at most one schedule page. update decides which pages are wanted,
 * calls init to refill the titles and fragments arrays in that order, passes the data to the page
 * fragments, then notifies the pager. getCount, getItem and getPageTitle all read the slots init
 * filled, so update must run before the pager has any pages.
 */
package com.taldavo.android.member.activity.providers;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.providers.PracticeProviders;

public class ProvidersFragmentPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Sizes both arrays; init fills at most this many slots because each of its two branches adds
     * one page.
     */
    public static final int MAX_TAB_COUNT = 2;

    private ProvidersAvailableListFragment providersAvailableListFragment;
    private ProvidersScheduleListFragment providersScheduleListFragment;

    final String[] titles = new String[MAX_TAB_COUNT];
    private ProviderListFragment[] fragments = new ProviderListFragment[MAX_TAB_COUNT];

    /**
     * Number of filled slots; slots at or beyond it are ignored by getCount and getItemPosition.
     */
    private int page_count;

    private Context context;

    public ProvidersFragmentPagerAdapter(final FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    /**
     * The available page always takes slot 0 when shown, so the schedule page lands at 1 with both
     * shown and at 0 alone. Each call creates new fragment instances.
     */
    private synchronized void init(final boolean showTabAvailable, final boolean showTabAvailableButton, final boolean showTabSchedule) {

        page_count = 0;

        if (showTabAvailable || showTabAvailableButton) {
            titles[page_count] = context.getString(R.string.providers_available_tab);
            // The flag tells the new fragment whether to show its on-demand button.
            providersAvailableListFragment = ProvidersAvailableListFragment.newInstance(showTabAvailableButton);
            fragments[page_count] = providersAvailableListFragment;
            page_count++;
        }

        if (showTabSchedule) {
            titles[page_count] = context.getString(R.string.providers_schedule_tab);
            providersScheduleListFragment = new ProvidersScheduleListFragment();
            fragments[page_count] = providersScheduleListFragment;
            page_count++;
        }

    }

    @Override
    public int getCount() {
        return page_count;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public int getItemPosition(Object object) {
        // Fragments that init no longer holds, such as instances from an earlier update, get
        // POSITION_NONE so the pager removes them.
        int position = POSITION_NONE;
        for (int i = 0; i < page_count; i++) {
            if (fragments[i] == object) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Update both fragments based on practiceProviders
     * @param practiceProviders the Practice providers
     */
    public void update(final PracticeProviders practiceProviders) {

        Practice practice = practiceProviders.getPractice();

        // available
        boolean showTabAvailable = false;
        // are there neither online nor offline providers
        boolean emptyTabAvailable = practiceProviders.getOnlineProviders().length <= 0 && practiceProviders.getOfflineProviders().length <= 0;
        // show schedule tab
        boolean showTabSchedule = false;


        // The empty check counts only online and offline providers, not on-demand specialties.
        if (practice.isShowAvailableNowTab() && !emptyTabAvailable) {
            // show available tab is enabled and not empty
            showTabAvailable = true;
        }
        boolean showTabAvailableButton = false;
        // The button variant needs the available tab to qualify already and at least one on-demand
        // specialty.
        if (showTabAvailable && practiceProviders.getOnDemandSpecialtiesCount() > 0) {
            showTabAvailableButton = true;
        }

        // The schedule page is also dropped when there are no online or offline providers.
        if (practice.isShowSchedulingTab() && !emptyTabAvailable) {
            showTabSchedule = true;
        }

        // Guarantees at least one page. For example, with available-now off, scheduling on and no
        // providers, only the schedule page is shown.
        if (!showTabAvailable && !showTabAvailableButton && !showTabSchedule) {
            if (practice.isShowAvailableNowTab()) {
                // leave Tab1 as available now tab even empty
                showTabAvailable = true;
            } else if (practice.isShowSchedulingTab()) {
                // if showTabAvailable is disabled and scheduling tab is still enabled
                showTabSchedule = true;
            } else if (practiceProviders.getOnDemandSpecialtiesCount() > 0 ||
                    practiceProviders.getOnlineProviders().length > 0) {
                // if no tabs enabled but there are On Demand Doctors available
                showTabAvailableButton = true;
            } else {
                // if no tabs enabled and no On Demand doctors available - show available now tab
                showTabAvailable = true;
            }

        }
        // initialize the pages
        init(showTabAvailable, showTabAvailableButton, showTabSchedule);
        if (providersAvailableListFragment != null) {
            providersAvailableListFragment.updatePracticeProviders(practiceProviders);
        }
        if (providersScheduleListFragment != null) {
            providersScheduleListFragment.updatePracticeProviders(practiceProviders);
        }
        // Called after init so the pager reads the new page_count and asks getItemPosition about
        // its old fragments.
        notifyDataSetChanged();
    }

    /**
     * clear the selection in the current fragment
     * @param position item position
     */
    public void clearSelection(final int position) {
        // position must be below MAX_TAB_COUNT; the slot is null before the first update.
        ProviderListFragment listFragment = fragments[position];
        if (listFragment != null && listFragment.isVisible()) {
            listFragment.clearSelection();
        }
    }
}
