package com.taldavo.android.member.activity.dependent;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;

/**
 * A {@link FragmentPagerAdapter} which controls the display of Create vs Link Dependent Profile
 * Fragments.
 *
 */

public class DependentsFragmentPagerAdapter extends FragmentPagerAdapter {

  /**
   * Tab 0 creates a new dependent and tab 1 links an existing one. The second tab exists only when
   * multi-parent dependents are enabled.
   */
  public final static int MAX_TAB_COUNT = 2;
  public final static int MIN_TAB_COUNT = 1;

  final String[] titles = new String[MAX_TAB_COUNT];
  private Context context;

  private InstallationConfiguration installationConfig;

  // Main screen fragments
  private AddDependentFragment addDependentFragment;
  private LinkDependentFragment linkDependentFragment;

  private int page_count;

  final MemberAppData memAppData;

  public DependentsFragmentPagerAdapter(FragmentManager fm, Context context,
      boolean ignoreEligibility) {

    super(fm);

    this.context = context;

    // Initialize the installation config
    memAppData = MemberAppData.getInstance();
    installationConfig = memAppData.getInstallationConfiguration();

    // Both fragments are built once here, and getItem hands back these same instances.
    addDependentFragment = AddDependentFragment.newInstance(ignoreEligibility);
    linkDependentFragment = LinkDependentFragment.newInstance(true);
  }

  /**
   * Returns 2 when multi-parent dependents are enabled, otherwise 1, so the link tab is never
   * reachable.
   */
  @Override
  public int getCount() {
    // Verify Multi Parent Dependents is enabled and enable the addition of the second tab
    int tabCount;
    if (installationConfig.isEnableMultiParentDependents()) {
      tabCount = MAX_TAB_COUNT;
    } else {
      tabCount = MIN_TAB_COUNT;
    }
    return tabCount;
  }

  @Override
  public Fragment getItem(int position) {
    // Return the appropriate Fragment for the given position
    Fragment fragment;
    switch (position) {
      case 0:
        fragment = addDependentFragment;
        break;
      case 1:
        fragment = linkDependentFragment;
        break;
      // Any position outside 0 and 1 falls back to the create fragment.
      default:
        fragment = addDependentFragment;
    }
    return fragment;
  }

  /**
   * Returns null when multi-parent dependents are disabled, so a single tab shows no title.
   */
  @Override
  public CharSequence getPageTitle(int position) {
    // Generate title based on item position
    String title = null;
    // Verify Multi Parent Dependents is enabled and enable the titles
    if (installationConfig.isEnableMultiParentDependents()) {
      switch (position) {
        case 0:
          title = context.getString(R.string.create_new_dependent_profile);
          break;
        case 1:
          title = context.getString(R.string.link_existing_dependent_profile);
          break;
        default:
          title = context.getString(R.string.create_new_dependent_profile);
      }
    }
    return title;
  }
}
