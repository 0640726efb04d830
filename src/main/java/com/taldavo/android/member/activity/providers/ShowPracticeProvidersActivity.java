/*
 * Shows the member's practices and, once a practice is known, that practice's providers, with
 * provider details either in a side pane or on a separate detail screen. Each network request is a
 * headless responder fragment added under a fixed tag, and each one reports back through one of
 * the listener callbacks this activity implements. Those callbacks then hide or show the practice
 * list, the provider list and the searched-provider list. With no practice, the flow runs from the
 * practices responder to onPracticesUpdated. With a practice, it runs from account info to
 * onAccountInfoRetrieved, then the providers responder, then onPracticeProvidersUpdated. A visit
 * starts with an optional speed pass check, then the dependents lookup, then StartVisitActivity;
 * the practice, provider, onDemandSpecialty and appointmentDate fields carry state between these
 * asynchronous steps.
 */
package com.taldavo.android.member.activity.providers;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.dependent.MyDependentsActivity;
import com.taldavo.android.member.activity.engagement.StartVisitActivity;
import com.taldavo.android.member.activity.menudrawer.AbsMenuDrawerActivity;
import com.taldavo.android.member.activity.menudrawer.AbsSimpleTextMenuDrawerItem;
import com.taldavo.android.member.activity.messages.NewMessageActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.engagement.SpeedPass;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.member.Dependents;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.practices.Practice;
import com.taldavo.android.member.entities.practices.Practices;
import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.PracticeProviders;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.fragment.CheckSpeedPassResponderFragment;
import com.taldavo.android.member.fragment.GetAccountInfoResponderFragment;
import com.taldavo.android.member.fragment.MemberDependentResponderFragment;
import com.taldavo.android.member.fragment.MemberUpdatesPollingResponderFragment;
import com.taldavo.android.member.fragment.PracticeProvidersResponderFragment;
import com.taldavo.android.member.fragment.PracticesResponderFragment;
import com.taldavo.android.member.fragment.ProviderInfoResponderFragment;
import com.taldavo.android.member.fragment.ShareDependentResponderFragment;
import com.taldavo.android.member.tracking.EventTracker;
import com.taldavo.android.member.util.CustomIndeterminate;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.util.Calendar;

/**
 * List the {@link Practice}s.
 */
public class ShowPracticeProvidersActivity extends AbsMenuDrawerActivity implements
        PracticesResponderFragment.OnPracticesUpdatedListener,
        PracticeProvidersResponderFragment.OnPracticeProvidersUpdatedListener,
        ProviderInfoResponderFragment.OnProviderInfoUpdatedListener,
        OnProviderInfoButtonClickedListener,
        MemberDependentResponderFragment.OnExistingDependentListener,
        GetAccountInfoResponderFragment.OnAccountInfoRetrievedListener,
        MatchmakerIntroFragment.MatchmakerStarterListener, ProvidersFragment.OnProviderListInteractionListener,
        ProvidersAvailableListFragment.PracticeProvidersAdapter.OnFirstAvailableSpecialtyListener,
        ShareDependentResponderFragment.OnShareDependentListener,
        CheckSpeedPassResponderFragment.OnCheckSpeedPassListener {

    /**********************************************************************************
     * Private Constants
     **********************************************************************************/
    private static final String DEFAULT_LAYOUT_ID = "defaultLayoutID";
    /**
     * Extra key for the Practice parcelable; makeIntent writes it, and onCreate and handleIntent
     * read it back, where a missing extra leaves practice null and so selects practice-list mode.
     */
    static final String PRACTICE = "practice";
    protected static final String LOG_TAG = ShowPracticeProvidersActivity.class.getName();
    /**
     * Each responder is added under a fixed tag so the next request can find the previous instance
     * by that tag and remove it in the same transaction before adding a fresh one.
     */
    static final String PRACTICE_PROVIDERS_RESPONDER_TAG = "PracticeProvidersResponder";
    static final String SHOWING_SEARCH_RESULTS = "showingSearchResults";
    static final String IN_SCHEDULING_CONTEXT = "inSchedulingContext";
    /**
     * Fallback delay in milliseconds for the provider details timeout, used by
     * handleProviderListTimeout when the installation configuration gives no positive timeout.
     */
    static final Integer DEFAULT_PROVIDER_TIMEOUT = 10000;
    static final String PROVIDER_INFO_RESPONDER_TAG = "ProviderInfoResponder";
    static final String PRACTICES_RESPONDER_TAG = "PracticesResponder";
    static final String ACCOUNT_INFO_RESPONDER_TAG = "accountInfoResponder";

    /**********************************************************************************
     * Public Constants
     **********************************************************************************/
    public static final String SHARE_DEPENDENT_RESPONDER_TAG = "ShareDependentResponderFragment";
    public static final String CHECK_SPEED_PASS_RESPONDER_TAG = "CheckSpeedPassResponderFragment";

    /**********************************************************************************
     * Fields
     **********************************************************************************/
    private final Runnable providerListRunnable = new Runnable() {

        // Posted by handleProviderListTimeout while details are showing; when it fires it resets
        // the details pane and clears the list selections through showNoDetails().
        @Override
        public void run() {
            LogUtil.d(LOG_TAG, "Provider List Timeout has been reached: Clearing Details");
            ShowPracticeProvidersActivity.this.showNoDetails();
        }
    };
    /**
     * Recorded in onActivityResult and consumed in onPostResume, which resets both to 0, so a
     * returned result triggers at most one provider refresh.
     */
    private int lastRequestCode;
    private int lastResultCode;
    /**
     * Set true when the speed pass screen returns result code 2 and false when the member is not
     * eligible; the value is forwarded to StartVisitActivity so that screen knows whether a speed
     * pass was offered.
     */
    private boolean speedPassOffered;

    /**
     * Null means practice-list mode; non-null means provider-list mode for that practice. It is
     * set from the intent, from a single-practice response, from a list selection and from each
     * providers response, and it is cleared when going back to the practice list.
     */
    Practice practice;
    /**
     * A null provider combined with a non-null onDemandSpecialty marks the first-available flow;
     * onActivityResult, onSpeedPassEligibilityResponse and onExistingDependentsRetrieved all
     * branch on that pair.
     */
    Provider provider;
    MyDependentsActivity.MyDependentsFragment.DependentsAdapter dependentsAdapter;
    OnDemandSpecialty onDemandSpecialty;
    ProviderInfo providerInfo;
    /**
     * State code and language key snapshots taken when providers were last requested;
     * onResumeFragments compares them with current values to decide whether to reload.
     */
    String state;
    String country;
    /**
     * True when the layout contains a details container, so provider info is shown beside the list
     * rather than on a separate screen.
     */
    boolean dualPane;
    /**
     * Only while this is true does handleProviderListTimeout arm the timer that clears the details
     * pane.
     */
    boolean showingDetails = false;
    boolean showingMatchmakerIntro = false;
    /**
     * Survives recreation through onSaveInstanceState, so that onResumeFragments and the back
     * handler show the searched list rather than the full provider list.
     */
    boolean showingSearchResults = false;
    /**
     * Updated from the provider tabs and saved across recreation; it picks scheduled rather than
     * searched providers for search results and is sent with each providers request.
     */
    boolean inSchedulingContext = false;
    Handler timeoutHandler;
    /**
     * Last appointment date in use. It is replaced by refreshProviderList (even with null), by
     * showProviderDetails, and by parsed dates from providers or provider info responses.
     */
    Calendar appointmentDate;
    boolean showAppointmentDateDropdown;
    String languageKey;
    private InstallationConfiguration installationConfig;
    /**
     * Cleared while the menu drawer is open; titles computed during that time are stored in
     * lastTitle instead of being applied immediately.
     */
    private boolean bOkToSetTitle = true;
    private AbsSimpleTextMenuDrawerItem myDrawerItem = null;

    /**********************************************************************************
     * Constructors
     **********************************************************************************/
    public ShowPracticeProvidersActivity() {
        this.speedPassOffered = false;
    }

    /**********************************************************************************
     * Public Methods
     **********************************************************************************/
    public static Intent makeIntent(Context context, Practice practice) {
        // Builds an intent that opens this screen directly in provider mode for the given
        // practice; passing a null practice gives practice-list mode.
        final Intent intent = new Intent(context, ShowPracticeProvidersActivity.class);
        intent.putExtra(PRACTICE, practice);
        return intent;
    }

    /**********************************************************************************
     * Callbacks
     **********************************************************************************/
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        LogUtil.d(LOG_TAG, "on create called");
        super.isReauthenticationRequired = true;
        // whether in practices-only or practice-providers mode will be determined by the API response
        practice = getIntent().getParcelableExtra(PRACTICE);
        final MemberAppData memberAppData = MemberAppData.getInstance();
        installationConfig = memberAppData.getInstallationConfiguration();
        state = memberAppData.getStateCode();
        languageKey = memberAppData.getLanguageKey(true);

        // The details view is looked up in whichever layout variant was inflated, and its presence
        // alone decides dualPane for the rest of the activity's life.
        setContentView(R.layout.show_providers);
        setTitle(R.string.practice_providers_title);

        final View providerInfoFrame = findViewById(R.id.details);
        dualPane = providerInfoFrame != null;

        // On first creation init starts loading and the polling responder is added once. On
        // recreation the fragment manager restores existing fragments, so stale provider info and
        // dependents responders are removed and the searched list is hidden until
        // onResumeFragments decides what to show.
        if (icicle == null) {
            init();

            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();

            final MemberUpdatesPollingResponderFragment memberUpdatesPollingResponderFragment = new MemberUpdatesPollingResponderFragment();
            ft.add(memberUpdatesPollingResponderFragment, "memberUpdatesPollingResponder");

            ft.commit();
        } else {
            LogUtil.d(LOG_TAG, "Cleaning up old fragments");

            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();

            // remove old provider info fragment
            final Fragment providerInfoResponder = fm.findFragmentByTag(PROVIDER_INFO_RESPONDER_TAG);
            if (providerInfoResponder != null) {
                ft.remove(providerInfoResponder);
            }

            // remove old dependents fragment
            final Fragment existingDependentResponder = fm.findFragmentByTag("ExistingDependentResponderFragment");
            if (existingDependentResponder != null) {
                ft.remove(existingDependentResponder);
            }

            // hide searched providers fragment
            final Fragment searchedProvidersListFragment = fm.findFragmentById(R.id.searchedProviders);
            if (searchedProvidersListFragment != null) {
                ft.hide(searchedProvidersListFragment);
            }

            ft.commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Routes the intent: a search action reloads providers filtered by the query text with no
        // appointment date, while any other intent replaces the practice and restarts loading.
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            final String query = intent.getStringExtra(SearchManager.QUERY);
            refreshProviderList(query, null);
        } else {
            practice = intent.getParcelableExtra(PRACTICE);
            init();
        }
    }

    /**
     * Resets the screen to a loading state by hiding all three lists, dropping any details
     * fragment and showing the spinner. It then adds exactly one responder: practices when no
     * practice is set, otherwise account info, whose callback later requests providers.
     */
    private void init() {
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();

        final PracticeListFragment practiceListFragment = (PracticeListFragment) fm.findFragmentById(R.id.practices);
        final ProvidersFragment providersFragment = (ProvidersFragment) fm.findFragmentById(R.id.providers);
        final SearchedProviderListFragment searchedProvidersListFragment = (SearchedProviderListFragment) fm.findFragmentById(R.id.searchedProviders);

        // All lists stay hidden until a response callback shows the correct one, so stale content
        // is not visible during loading.
        ft.hide(practiceListFragment);
        ft.hide(providersFragment);
        ft.hide(searchedProvidersListFragment);

        final Fragment detailsFragment = fm.findFragmentById(R.id.details);
        if (detailsFragment != null) {
            ft.remove(detailsFragment);
        }

        // enable left side menu and launch the spinner
        enableMenuDrawer();
        CustomIndeterminate.initInstance(this, practiceListFragment);
        CustomIndeterminate.showDialog();
        if (practice == null) {
            final View noPracticesView = findViewById(R.id.practices_empty);
            if (noPracticesView != null) {
                noPracticesView.setVisibility(View.GONE);
            }

            // get the list of practices for this member
            final PracticesResponderFragment responder = PracticesResponderFragment.newInstance();
            ft.add(responder, PRACTICES_RESPONDER_TAG);
        } else {
            // get the account info before loading the providers for this practice
            final String accountKey = MemberAppData.getInstance().getAccountKey();
            final GetAccountInfoResponderFragment accountInfoResponder = GetAccountInfoResponderFragment.newInstance(accountKey);
            ft.add(accountInfoResponder, ACCOUNT_INFO_RESPONDER_TAG);
        }

        ft.commit();
    }


    @Override
    protected void updateMenuDrawerItemViews() {
        // The drawer entry for this screen is titled according to whether the member has more than
        // one practice; the lookup is skipped while the menu list is still null or empty.
        if (mMenuList != null && !mMenuList.isEmpty()) {
            final int practicesTitleId =
                    MemberAppData.getInstance().hasMultiplePractices() ? R.string.practices_title : R.string.menu_practices_display;
            getMyDrawerItem().setMenuTextId(practicesTitleId);
        }
        super.updateMenuDrawerItemViews();
    }

    /**
     * Looks up the drawer item by this activity's class once and caches it for later calls.
     */
    private AbsSimpleTextMenuDrawerItem getMyDrawerItem() {
        if (myDrawerItem == null) {
            myDrawerItem = (AbsSimpleTextMenuDrawerItem) getMenuDrawerItemForActivityClass(this.getClass());
        }

        return myDrawerItem;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the two view-mode flags are saved; the lists themselves are rebuilt from responder
        // results.
        outState.putBoolean(SHOWING_SEARCH_RESULTS, showingSearchResults);
        outState.putBoolean(IN_SCHEDULING_CONTEXT, inSchedulingContext);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        showingSearchResults = savedInstanceState.getBoolean(SHOWING_SEARCH_RESULTS);
        inSchedulingContext = savedInstanceState.getBoolean(IN_SCHEDULING_CONTEXT);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        LogUtil.d(LOG_TAG, "on resume fragments called");

        final MemberAppData memberAppData = MemberAppData.getInstance();
        final String currentLanguageKey = memberAppData.getLanguageKey(true);
        final String currentStateCode = memberAppData.getStateCode();

        boolean languageKeyChanged = false;
        if (currentLanguageKey != null) {
            languageKeyChanged = !currentLanguageKey.equals(languageKey);
        } else if (languageKey != null) {
            languageKeyChanged = true;
        }

        boolean stateCodeChanged = false;
        if (currentStateCode != null) {
            stateCodeChanged = !currentStateCode.equals(state);
        } else if (state != null) {
            stateCodeChanged = true;
        }

        // In practice-list mode only a state change reloads the list; a language change alone does
        // not.
        if (practice == null) {
            if (stateCodeChanged) {
                refreshPracticeList();
            }
        } else {
            // re-add the handler
            handleProviderListTimeout();

            // check if language or state has changed, if so, refresh provider info
            if (stateCodeChanged || languageKeyChanged) {
                refreshProviderList(null, null);
            }

            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();

            final ProvidersFragment providersFragment = (ProvidersFragment) fm.findFragmentById(R.id.providers);
            final SearchedProviderListFragment searchedProvidersListFragment = (SearchedProviderListFragment) fm.findFragmentById(R.id
                    .searchedProviders);
            // Shows the list that matches the restored mode; the menu drawer is disabled whenever
            // search results are visible.
            if (showingSearchResults) {
                disableMenuDrawer();
                ft.hide(providersFragment);
                ft.show(searchedProvidersListFragment);
            } else {
                enableMenuDrawer();
                ft.show(providersFragment);
                ft.hide(searchedProvidersListFragment);
            }

            ft.commit();

            // updating action bar items
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Adds a new practices responder, whose result arrives in onPracticesUpdated; unlike
     * showPracticeList it does not look up the previously tagged responder or clear the current
     * adapter.
     */
    private void refreshPracticeList() {
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();

        // get the new list of practices
        final PracticesResponderFragment responder = PracticesResponderFragment.newInstance();
        ft.add(responder, PRACTICES_RESPONDER_TAG);

        ft.commit();
    }

    @Override
    public void refreshProviderList(final String searchText, final Calendar appointmentDate) {
        LogUtil.d(LOG_TAG, "refreshing provider list");
        final MemberAppData memberAppData = MemberAppData.getInstance();
        state = memberAppData.getStateCode();
        languageKey = memberAppData.getLanguageKey(true);

        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();

        final Fragment detailsFragment = fm.findFragmentById(R.id.details);
        if (detailsFragment != null) {
            ft.remove(detailsFragment);
        }

        String appointmentDateText = null;
        this.appointmentDate = appointmentDate; // replace any previously stored appointment date, even with null
        if (appointmentDate != null) {
            appointmentDateText = Utils.formatISODateTime(appointmentDate.getTime(), Utils.getMemberTimeZone(this));
        }

        // remove the old fragment
        final Fragment oldResponder = fm.findFragmentByTag(PRACTICE_PROVIDERS_RESPONDER_TAG);
        if (oldResponder != null) {
            ft.remove(oldResponder);
        }

        // get the new list of providers
        final PracticeProvidersResponderFragment responder =
                PracticeProvidersResponderFragment.newInstance(practice, country, state, searchText, appointmentDateText, inSchedulingContext);
        ft.add(responder, PRACTICE_PROVIDERS_RESPONDER_TAG);

        ft.commit();

        // clear details section
        showNoDetails();
    }

    @Override
    public void startFirstAvailable(OnDemandSpecialty onDemandSpecialty) {

        LogUtil.d(LOG_TAG, "Start FirstAvailable");
        // check if this is a speed pass eligible scenario, if so, start speed pass flow
        if (!isSpeedPassVisit(onDemandSpecialty)) {
            // not in the speed pass eligible scenario, start matchmaker
            startFirstAvailableMatchMaker(onDemandSpecialty);
        } else {
            // note speed pass visit, matchmaker being started from speed pass activity
            LogUtil.d(LOG_TAG, "This is a speed pass visit through first available work flow");
            // Stored so that onSpeedPassEligibilityResponse and onActivityResult can detect the
            // first-available flow (null provider, non-null specialty) when the check result
            // arrives.
            this.provider = null;
            this.onDemandSpecialty = onDemandSpecialty;
        }
    }

    /**
     * Tracks the first-available event for the practice, clears the provider so later steps treat
     * this as a specialty visit, and loads dependents through startMatchmaker.
     */
    private void startFirstAvailableMatchMaker(OnDemandSpecialty onDemandSpecialty) {
        LogUtil.d(LOG_TAG, "Start FirstAvailableMatchMaker");
        final EventTracker eventTracker = MemberAppData.getInstance().getEventTrackerCollection();
        eventTracker.trackFirstAvailable(practice);

        provider = null;
        this.onDemandSpecialty = onDemandSpecialty;
        startMatchmaker();
    }

    /**
     * Returns true whenever speed pass is enabled in the installation configuration, which means
     * only that a check was queued, not that the member is eligible; eligibility arrives later in
     * onSpeedPassEligibilityResponse. Any earlier check responder is replaced.
     */
    private boolean isSpeedPassVisit(OnDemandSpecialty onDemandSpecialty) {
        boolean isSpeedPass = false;
        final InstallationConfiguration installationConfiguration = MemberAppData.getInstance().getInstallationConfiguration();
        if (installationConfiguration.isEnableSpeedPass()) {
            isSpeedPass = true;
            LogUtil.d(LOG_TAG, "Check if this engagement is eligible for speedpass");
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment responderFragment = fm.findFragmentByTag(ShowPracticeProvidersActivity.CHECK_SPEED_PASS_RESPONDER_TAG);
            if (responderFragment != null) {
                ft.remove(responderFragment);
            }

            responderFragment = CheckSpeedPassResponderFragment.newInstance(false, onDemandSpecialty.getId().getEncryptedId());
            ft.add(responderFragment, ShowPracticeProvidersActivity.CHECK_SPEED_PASS_RESPONDER_TAG);

            ft.commit();
        }
        return isSpeedPass;
    }

    @Override
    public Calendar getAppointmentDate() {
        return appointmentDate;
    }

    @Override
    public void trackScheduleTabSelection(boolean isScheduleTabSelected) {
        // Records the tab the member is on; refreshProviderList and onPracticeProvidersUpdated
        // read the flag to decide which providers a search returns.
        this.inSchedulingContext = isScheduleTabSelected;
    }

    @Override
    protected void onPause() {
        // make sure we remove the callback handler
        if (timeoutHandler != null) {
            LogUtil.d(LOG_TAG, "Removing callback from handler");
            timeoutHandler.removeCallbacks(providerListRunnable);
        }
        super.onPause();
    }

    @Override
    public boolean allowSuperOnBackPressed() {
        return false;
    }

    @Override
    public void onBackPressedWithMenuDrawer() {

        LogUtil.d(LOG_TAG, "onBackPressed Called");
        final FragmentManager fm = getSupportFragmentManager();
        final SearchedProviderListFragment searchedProvidersListFragment = (SearchedProviderListFragment) fm.findFragmentById(R.id
                .searchedProviders);
        LogUtil.d(LOG_TAG, "is searchedProvidersListFragment visible " + searchedProvidersListFragment.isVisible());

        if (showingSearchResults) {
            showingSearchResults = false;

            searchedProvidersListFragment.clearSelection();
            refreshProviderList(null, null);
        } else {
            final ProvidersFragment providersFragment = (ProvidersFragment) fm.findFragmentById(R.id.providers);
            LogUtil.d(LOG_TAG, "is providersFragment visible " + providersFragment.isVisible());

            if (providersFragment.isVisible()) {
                // go back to the practice screen
                practice = null;
                showPracticeList();
            } else {
                showLogOut();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean selectProvider = true;
        lastRequestCode = requestCode;
        lastResultCode = resultCode;

        if (requestCode == 1) {
            if (resultCode == 2) {
                speedPassOffered = true;
                if (provider == null && onDemandSpecialty != null) {
                    selectProvider = false;
                }
                // start get started flow
                if (selectProvider) {
                    startWithGetStartedFlow();
                } else {
                    // start first available matchmaker flow
                    startFirstAvailableMatchMaker(onDemandSpecialty);
                }
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // schedule now action was completed in details screen, so refresh the provider list
        if (lastRequestCode == 100 && lastResultCode == 5) {
            refreshProviderList(null, appointmentDate);
        }

        // clear the saved activity result so it is handled only once
        lastRequestCode = 0;
        lastResultCode = 0;
    }

    @Override
    public void onPracticesUpdated(Practices practices, boolean notifyLinkDependent) {
        LogUtil.d(LOG_TAG, "updating practices");

        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();

        final ProvidersFragment providersFragment = (ProvidersFragment) fm.findFragmentById(R.id.providers);
        final PracticeListFragment practiceListFragment = (PracticeListFragment) fm.findFragmentById(R.id.practices);
        final SearchedProviderListFragment searchedProvidersListFragment = (SearchedProviderListFragment) fm.findFragmentById(R.id
                .searchedProviders);

        int practiceCount = 0;
        if (practices.getPractices() != null) {
            practiceCount = practices.getPractices().length;
        }

        // Clears the provider list so that a previously viewed practice's providers are not shown
        // while the list is hidden.
        providersFragment.clear();

        if (practiceCount == 1) {
            // get account info and continue on
            practice = practices.getPractices()[0];

            final MemberAppData memberAppData = MemberAppData.getInstance();
            final String accountKey = memberAppData.getAccountKey();

            // update the list of practices
            practiceListFragment.updatePractices(null);

            // remove the practice responder from here as we got our results
            final Fragment practicesResponder = fm.findFragmentByTag(PRACTICES_RESPONDER_TAG);
            if (practicesResponder != null) {
                ft.remove(practicesResponder);
            }

            // get the account info for the practice
            final GetAccountInfoResponderFragment newAccountInfoResponder = GetAccountInfoResponderFragment.newInstance(accountKey);
            ft.add(newAccountInfoResponder, ACCOUNT_INFO_RESPONDER_TAG);

        } else {
            // show notification IIF has multi-parent linking
            if (notifyLinkDependent && installationConfig.isEnableMultiParentDependents()) {
                showNotificationForLinkingDependent();
            }

            practice = null;
            if (bOkToSetTitle) {
                setTitle(R.string.practices_title);
            } else {
                // While the drawer is open the title is only stored in lastTitle rather than set.
                lastTitle = getString(R.string.practices_title);
            }

            // update the list of practices
            practiceListFragment.updatePractices(practices);

            // clear provider details pane, if visible
            final View detailsView = findViewById(R.id.details);
            if (detailsView != null) {
                final Fragment noDetailsFragment = DefaultPracticeDetailsFragment.newInstance(practiceCount > 0);
                ft.replace(R.id.details, noDetailsFragment, DefaultPracticeDetailsFragment.class.getSimpleName());
            }

            // The spinner is destroyed only on this branch; in the single-practice branch it keeps
            // running until onPracticeProvidersUpdated destroys it after the providers arrive.
            CustomIndeterminate.destroyInstance(LOG_TAG);
        }

        // show the practice list
        ft.hide(providersFragment);
        ft.show(practiceListFragment);
        ft.hide(searchedProvidersListFragment);

        // enable left side menu
        enableMenuDrawer();

        ft.commit();

        // updating action bar menu items
        invalidateOptionsMenu();
    }

    @Override
    public void onPracticeProvidersUpdated(PracticeProviders practiceProviders, final String searchText, boolean notifyLinkDependent) {
        LogUtil.d(LOG_TAG, "updating providers");
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();

        practice = practiceProviders.getPractice();
        // show notification IIF has multi-parent linking
        if (notifyLinkDependent && installationConfig.isEnableMultiParentDependents()) {
            showNotificationForLinkingDependent();
        }
        if (bOkToSetTitle) {
            setTitle(practice.getName());
        } else {
            lastTitle = practice.getName();
        }

        // Only the first on-demand specialty is kept, and the field is left unchanged when the
        // response has none.
        if (practiceProviders.getOnDemandSpecialtiesCount() > 0) {
            onDemandSpecialty = practiceProviders.getOnDemandSpecialties()[0];
        }

        // The appointment date is overwritten only when the response carries a non-blank date,
        // which is parsed and placed in the member time zone; otherwise the previous value stays.
        final String appointmentDateText = practiceProviders.getAppointmentDate();
        if (!Utils.isBlank(appointmentDateText)) {
            appointmentDate = Calendar.getInstance();
            appointmentDate.setTime(Utils.parseISODateTime(appointmentDateText));
            appointmentDate.setTimeZone(Utils.getMemberTimeZone(this));
        }

        final PracticeListFragment practiceListFragment = (PracticeListFragment) fm.findFragmentById(R.id.practices);
        final ProvidersFragment providersFragment = (ProvidersFragment) fm.findFragmentById(R.id.providers);
        final SearchedProviderListFragment searchedProvidersListFragment = (SearchedProviderListFragment) fm.findFragmentById(R.id
                .searchedProviders);
        practiceListFragment.clearSelection();

        if (TextUtils.isEmpty(searchText)) {
            providersFragment.updatePracticeProviders(practiceProviders);

            ft.hide(practiceListFragment);
            ft.show(providersFragment);
            ft.hide(searchedProvidersListFragment);

            showingSearchResults = false;
            enableMenuDrawer(); // ensure common activities can be displayed
        } else {
            Provider[] searchedProviders = null;
            if (inSchedulingContext) {
                searchedProviders = practiceProviders.getScheduledProviders();
            } else {
                searchedProviders = practiceProviders.getSearchedProviders();
            }

            if (searchedProviders == null) {
                searchedProviders = new Provider[0];
            }

            searchedProvidersListFragment.setProviders(searchedProviders, searchText, providersFragment.isScheduleTabSelected());

            ft.hide(practiceListFragment);
            ft.hide(providersFragment);
            ft.show(searchedProvidersListFragment);

            showingSearchResults = true;
            disableMenuDrawer(); // disable the menu list if displaying search results
        }

        ft.commit();

        CustomIndeterminate.destroyInstance(LOG_TAG);
    }

    /**
     * Requeries practices and empties the practice adapter at once so old entries vanish before
     * the response arrives. It also clears the cache of the providers responder when one is still
     * attached. Visibility is switched later by onPracticesUpdated.
     */
    public void showPracticeList() {
        LogUtil.d(LOG_TAG, "show Practice list");
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();

        final Fragment oldResponder = fm.findFragmentByTag(PRACTICES_RESPONDER_TAG);
        if (oldResponder != null) {
            ft.remove(oldResponder);
        }

        // refresh the list of practices
        final PracticesResponderFragment responder = PracticesResponderFragment.newInstance();
        ft.add(responder, PRACTICES_RESPONDER_TAG);

        final PracticeListFragment practiceListFragment = (PracticeListFragment) fm.findFragmentById(R.id.practices);
        final PracticeListFragment.PracticesArrayAdapter practicesArrayAdapter =
                (PracticeListFragment.PracticesArrayAdapter) practiceListFragment.getListAdapter();
        practicesArrayAdapter.clear();

        // clear cache, if fragment is still around
        final PracticeProvidersResponderFragment ppresponder =
                (PracticeProvidersResponderFragment) fm.findFragmentByTag(PRACTICE_PROVIDERS_RESPONDER_TAG);
        if (ppresponder != null) {
            ppresponder.clearCache();
        }

        ft.commit();
    }

    /**
     * Uses the same chain as init: any practices and account info responders are replaced, and
     * onAccountInfoRetrieved then requests providers for the practice stored here.
     */
    public void showPracticeProvidersList(final Practice practice) {
        LogUtil.d(LOG_TAG, "show Practice provider list");
        this.practice = practice;

        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();

        final Fragment practicesResponder = fm.findFragmentByTag(PRACTICES_RESPONDER_TAG);
        if (practicesResponder != null) {
            ft.remove(practicesResponder);
        }
        // remove the old account info fragment
        final Fragment accountInfoResponder = fm.findFragmentByTag(ACCOUNT_INFO_RESPONDER_TAG);
        if (accountInfoResponder != null) {
            ft.remove(accountInfoResponder);
        }

        final MemberAppData memberAppData = MemberAppData.getInstance();
        final String accountKey = memberAppData.getAccountKey();

        // get the account info for the practice
        final GetAccountInfoResponderFragment newAccountInfoResponder = GetAccountInfoResponderFragment.newInstance(accountKey);
        ft.add(newAccountInfoResponder, ACCOUNT_INFO_RESPONDER_TAG);

        ft.commit();
    }


    @Override
    public void showProviderDetails(final Provider provider, boolean includeAvailability, final Calendar appointmentDate,
            boolean showAppointmentDateDropdown) {
        LogUtil.d(LOG_TAG, "Show details for provider=" + provider.getId().getEncryptedId());
        this.provider = provider;
        this.appointmentDate = appointmentDate;
        this.showAppointmentDateDropdown = showAppointmentDateDropdown;

        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();

        // remove the old fragment
        ProviderInfoResponderFragment responder = (ProviderInfoResponderFragment) fm.findFragmentByTag(PROVIDER_INFO_RESPONDER_TAG);
        if (responder != null) {
            ft.remove(responder);
        }

        responder = ProviderInfoResponderFragment.newInstance(provider, includeAvailability, appointmentDate != null ? Utils
                .formatISODateTime(appointmentDate.getTime(), Utils.getMemberTimeZone(this)) : "", true);

        ft.add(responder, PROVIDER_INFO_RESPONDER_TAG);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void clearProviderDetails() {
        showNoDetails(false);
    }

    public void showNoDetails() {
        showNoDetails(true);
    }

    /**
     * Clears the details flags and, when asked, the selections in both provider lists. In dual
     * pane it replaces the details pane with a placeholder whose layout is chosen as follows: the
     * available tab with no available providers gives the available-empty layout, the schedule tab
     * with no scheduled providers gives the schedule-empty layout, and every other case, including
     * no practice, gives the default layout.
     */
    private void showNoDetails(boolean clearSelection) {
        LogUtil.d(LOG_TAG, "Show no details");
        showingDetails = false;
        showingMatchmakerIntro = false;

        final FragmentManager fm = getSupportFragmentManager();
        final ProvidersFragment providersFragment = (ProvidersFragment) fm.findFragmentById(R.id.providers);
        final SearchedProviderListFragment searchedList = (SearchedProviderListFragment) fm.findFragmentById(R.id.searchedProviders);
        if (clearSelection) {
            providersFragment.clearCurrentSelection();
            searchedList.clearSelection();
        }

        if (dualPane) {
            int resourceId;
            boolean availableTabSelected = false;
            boolean scheduleTabSelected = false;
            if (practice != null) {
                availableTabSelected = providersFragment.isAvailableTabSelected(practice);
                scheduleTabSelected = providersFragment.isScheduleTabSelected();
                if (availableTabSelected && !providersFragment.isFoundAvailableProviders()) {
                    resourceId = R.layout.provider_available_list_empty;
                } else if (scheduleTabSelected) {
                    if (providersFragment.hasScheduledProvidersAvailable()) {
                        resourceId = R.layout.provider_default_details;
                    } else {
                        resourceId = R.layout.provider_schedule_list_empty;
                    }
                } else {
                    resourceId = R.layout.provider_default_details;
                }
            } else {
                resourceId = R.layout.provider_default_details;
            }

            // The chosen layout id travels in the arguments bundle under DEFAULT_LAYOUT_ID, which
            // DefaultProviderDetailsFragment reads in setArguments.
            final Fragment noDetailsFragment = new DefaultProviderDetailsFragment();
            final Bundle noDetailsBundle = new Bundle();
            noDetailsBundle.putInt(DEFAULT_LAYOUT_ID, resourceId);
            noDetailsFragment.setArguments(noDetailsBundle);
            final FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.details, noDetailsFragment, DefaultProviderDetailsFragment.class.getSimpleName());
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void startMatchmaker() {
        LogUtil.d(LOG_TAG, "Start matchmaker");
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();

        // load the list of existing dependents
        // remove the old fragment
        Fragment oldResponder = fm.findFragmentByTag("ExistingDependentResponderFragment");
        if (oldResponder != null) {
            ft.remove(oldResponder);
        }

        final MemberDependentResponderFragment responder = MemberDependentResponderFragment.newInstance();
        ft.add(responder, "ExistingDependentResponderFragment");

        ft.commit();
    }

    /**
     * Arms the details timeout only while details are shown, cancelling any earlier post first.
     * The configured timeout is treated as seconds, so a value of 30 gives 30 * 1000 = 30000 ms,
     * and a value of 0 or less falls back to 10000 ms. When the timer fires, the details pane is
     * cleared.
     */
    public void handleProviderListTimeout() {
        LogUtil.d(LOG_TAG, "adding provider list timeout handler");
        // start a timeout handler and callback
        if (showingDetails) {
            if (timeoutHandler != null) {
                LogUtil.d(LOG_TAG, "Removing callback from handler");
                timeoutHandler.removeCallbacks(providerListRunnable);
            }

            timeoutHandler = new Handler();

            final MemberAppData memAppData = MemberAppData.getInstance();
            final InstallationConfiguration config = memAppData.getInstallationConfiguration();
            if (config.getProvidersListTimeout() > 0) {
                timeoutHandler.postDelayed(providerListRunnable, config.getProvidersListTimeout() * 1000);
            } else {
                timeoutHandler.postDelayed(providerListRunnable, DEFAULT_PROVIDER_TIMEOUT);
            }
        }
    }

    @Override
    public void onProviderInfoUpdated(ProviderInfo providerInfo) {
        LogUtil.d(LOG_TAG, "provider info updated");
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();

        final ProvidersFragment providersFragment = (ProvidersFragment) fm.findFragmentById(R.id.providers);
        this.providerInfo = providerInfo;
        // retrieve the appt date for later checks
        final String[] appointmentTimeSlots = providerInfo.getAvailableAppointmentTimeSlots();
        if ((appointmentTimeSlots != null) && (appointmentTimeSlots.length > 0)) {
            appointmentDate = Calendar.getInstance();
            appointmentDate.setTime(Utils.parseISODateTime(appointmentTimeSlots[0]));
            appointmentDate.setTimeZone(Utils.getMemberTimeZone(this));
        } else if (providerInfo.getRequestedAppointmentDate() != null) {
            appointmentDate = Calendar.getInstance();
            appointmentDate.setTime(Utils.parseISODateTime(providerInfo.getRequestedAppointmentDate()));
            appointmentDate.setTimeZone(Utils.getMemberTimeZone(this));
        }

        if (dualPane) {
            showingDetails = true;
            handleProviderListTimeout();
            // display the provider info by replacing any existing provider info fragment with a new one
            final Fragment details =
                    ShowProviderDetailActivity.ProviderInfoFragment.newInstance(providersFragment.getSelectedItemPosition(), practice,
                            provider, providerInfo, providersFragment.isOtherProvidersAvailable(), providersFragment.isScheduleTabSelected(),
                            appointmentDate, showAppointmentDateDropdown, getApplicationContext());
            ft.replace(R.id.details, details, ShowProviderDetailActivity.ProviderInfoFragment.class.getSimpleName());
            ft.commitAllowingStateLoss();
        } else {
            final Intent intent =
                    ShowProviderDetailActivity.makeIntent(this, practice, provider, providerInfo,
                            providersFragment.isOtherProvidersAvailable(),
                            providersFragment.isScheduleTabSelected(), appointmentDate, showAppointmentDateDropdown);

            startActivityForResult(intent, 100);

            providersFragment.clearCurrentSelection();
        }
    }

    /**
     * With the dependents section enabled, loading continues through the dependents responder and
     * onExistingDependentsRetrieved. Otherwise the visit starts directly for the stored provider,
     * with otherProvidersAvailable set to false when the providers fragment is missing, and the
     * details pane is reset.
     */
    public void startWithGetStartedFlow() {
        LogUtil.d(LOG_TAG, "This engagement is not speed pass eligible, start intake process");
        final MemberAppData memAppData = MemberAppData.getInstance();
        final Member memInfo = memAppData.getMemberInfo();
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        if (memInfo.isShowDependentsSection()) {
            // load the list of existing dependents
            final MemberDependentResponderFragment responder = MemberDependentResponderFragment.newInstance();
            ft.add(responder, "ExistingDependentResponderFragment");
            ft.commit();
        } else {
            final ProvidersFragment providersFragment = (ProvidersFragment) fm.findFragmentById(R.id.providers);
            final boolean otherProvidersAvailable = providersFragment != null ? providersFragment.isOtherProvidersAvailable() : false;
            Intent intent = StartVisitActivity.makeIntent(getApplicationContext(), provider, otherProvidersAvailable, speedPassOffered);
            startActivity(intent);
            // clear any details as needed
            onTalkNowClicked();
        }
    }

    @Override
    public void onSpeedPassEligibilityResponse(SpeedPass speedPass) {
        LogUtil.d(LOG_TAG, "On Speed Pass Check response received : Speed Pass eligible");
        boolean selectProvider = true;
        if (provider == null && onDemandSpecialty != null) {
            selectProvider = false;
        }
        if (speedPass.getSpeedPassEligible()) {
            // start speed pass activity
            final Intent intent = SpeedPassActivity.makeIntent(getApplicationContext(), false, speedPass, selectProvider, provider, onDemandSpecialty,
                    practice);
            startActivityForResult(intent, 1);
        } else {
            speedPassOffered = false;
            // start the get started flow
            if (selectProvider) {
                startWithGetStartedFlow();
            } else {
                startFirstAvailableMatchMaker(onDemandSpecialty);
            }
        }
    }

    @Override
    public void onExistingDependentsRetrieved(Dependents dependents) {
        LogUtil.d(LOG_TAG, "onExistingDependentsRetrieved called");
        if (provider != null || onDemandSpecialty != null) {
            final FragmentManager fm = getSupportFragmentManager();
            final ProvidersFragment providersFragment = (ProvidersFragment) fm.findFragmentById(R.id.providers);
            final Intent intent;
            if (provider == null && onDemandSpecialty != null) {
                intent = StartVisitActivity.makeIntent(this, onDemandSpecialty, dependents, true, speedPassOffered);
            } else {
                intent = StartVisitActivity.makeIntent(this, provider, dependents, providersFragment.isOtherProvidersAvailable(), speedPassOffered);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);

            // clear any details as needed
            onTalkNowClicked();
        }
    }

    @Override
    public void onAccountInfoRetrieved(Member memberInfo) {
        LogUtil.d(LOG_TAG, "account info retrieved");
        final MemberAppData memberAppData = MemberAppData.getInstance();
        this.state = memberAppData.getStateCode();
        this.country = memberAppData.getCountryCode();

        if (practice != null) {
            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();

            // remove any old responder
            final Fragment oldResponder = fm.findFragmentByTag(PRACTICE_PROVIDERS_RESPONDER_TAG);
            if (oldResponder != null) {
                ft.remove(oldResponder);
            }

            // retrieve the list of providers
            final PracticeProvidersResponderFragment responder =
                    PracticeProvidersResponderFragment.newInstance(practice, country, state);
            ft.add(responder, PRACTICE_PROVIDERS_RESPONDER_TAG);

            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onMessageClicked(Provider provider, ProviderInfo providerInfo) {
        final Intent intent = new Intent(this, NewMessageActivity.class);
        intent.putExtra("provider", provider);
        intent.putExtra("providerInfo", providerInfo);
        intent.putExtra("dualPane", true);
        startActivity(intent);
    }

    @Override
    protected void onMenuDrawerOpened() {
        super.onMenuDrawerOpened();
        bOkToSetTitle = false;
    }

    @Override
    protected void onMenuDrawerClosed() {
        super.onMenuDrawerClosed();
        bOkToSetTitle = true;
    }

    @Override
    public void onTalkNowClicked() {
        showNoDetails();
    }

    /**
     * Called from both update callbacks when the response asks for it and multi-parent dependents
     * are enabled; the responder's result arrives in onUnsharedDependentsReceived.
     */
    public void showNotificationForLinkingDependent() {
        LogUtil.d(LOG_TAG, "show Sharing the Dependents list");

        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();

        // remove previous responder, if any
        Fragment responderFragment = fm.findFragmentByTag(ShowPracticeProvidersActivity.SHARE_DEPENDENT_RESPONDER_TAG);
        if (responderFragment != null) {
            ft.remove(responderFragment);
        }

        responderFragment = ShareDependentResponderFragment.newInstance(true);
        ft.add(responderFragment, ShowPracticeProvidersActivity.SHARE_DEPENDENT_RESPONDER_TAG);

        ft.commit();
    }

    @Override
    public void onUnsharedDependentsReceived(String requestorId, String requestorName, String requestorGender, Dependents dependents,
            String notificationId) {
        LogUtil.d(LOG_TAG, "On Dependents list received");
        if (dependents.getExisting().size() > 0) {
            final Intent intent = ShareDependentsActivity.makeIntent(this, dualPane, requestorId, requestorName, requestorGender, dependents, notificationId);
            startActivity(intent);
        }
    }

    @Override
    public void onShareDependentsGrantOrDeny() {
    }


    /**
     * Placeholder for the details pane whose layout is chosen by showNoDetails and restored from
     * saved state when the fragment is recreated.
     */
    public static class DefaultProviderDetailsFragment extends Fragment {

        /**
         * ********************************************************************************
         * Fields
         * **********************************************************************************
         */
        private int layoutId;

        /**
         * ********************************************************************************
         * Callbacks
         * **********************************************************************************
         */
        @Override
        public void setArguments(Bundle args) {
            super.setArguments(args);
            // The layout id is read as soon as arguments are set; a bundle without the key yields
            // 0.
            layoutId = args.getInt(DEFAULT_LAYOUT_ID);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle icicle) {
            // On recreation the saved id replaces the one from the arguments, so the same
            // placeholder layout is inflated again.
            if (icicle != null) {
                layoutId = icicle.getInt(DEFAULT_LAYOUT_ID);
            }

            return inflater.inflate(layoutId, container, false);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt(DEFAULT_LAYOUT_ID, layoutId);
        }
    }

    /**
     * Placeholder for the details pane in practice-list mode, switching its text according to
     * whether any practices exist.
     */
    public static class DefaultPracticeDetailsFragment extends Fragment {

        /**********************************************************************************
         * Private Constants
         **********************************************************************************/
        private static final String PRACTICES_AVAILABLE = "practicesAvailable";

        /**********************************************************************************
         * Public Methods
         **********************************************************************************/
        public static DefaultPracticeDetailsFragment newInstance(boolean practicesAvailable) {
            final DefaultPracticeDetailsFragment fragment = new DefaultPracticeDetailsFragment();
            final Bundle bundle = new Bundle();
            bundle.putBoolean(PRACTICES_AVAILABLE, practicesAvailable);
            fragment.setArguments(bundle);

            return fragment;
        }

        /**********************************************************************************
         * Callbacks
         **********************************************************************************/
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle icicle) {
            final View view = inflater.inflate(R.layout.practice_default_details, container, false);

            // Missing arguments count as no practices, so the no-practices message is shown and
            // both no-selection texts are hidden.
            boolean practicesAvailable = false;
            final Bundle args = getArguments();
            if (args != null) {
                practicesAvailable = args.getBoolean(PRACTICES_AVAILABLE);
            }

            if (!practicesAvailable) {
                final View noPracticesAvailableText = view.findViewById(R.id.no_practices_available_text);
                final View noPracticeSelectedTextFirst = view.findViewById(R.id.no_practice_selected_text1);
                final View noPracticeSelectedTextSecond = view.findViewById(R.id.no_practice_selected_text2);
                noPracticesAvailableText.setVisibility(View.VISIBLE);
                noPracticeSelectedTextFirst.setVisibility(View.GONE);
                noPracticeSelectedTextSecond.setVisibility(View.GONE);
            }

            return view;
        }
    }
}
