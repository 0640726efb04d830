/*
 * Runs the member's pharmacy choice from search through to a returned result. The search fragment
 * calls submitPharmacy, and the two retrieval callbacks feed a shared result path that stores the
 * Pharmacies and shows a three-tab pager of list or map fragments, with a separate map pane when
 * the layout is dual pane. A mail-order pick first shows the shipping address fragment. The commit
 * goes through an UpdatePrimaryPharmacyResponderFragment, whose onPrimaryPharmacyUpdated callback
 * sets RESULT_OK with the pharmacy and finishes. currentPharmacies, currentPharmacy and
 * bShowingShippingAddress decide what onCreate, onBackPressed and onSaveInstanceState show or
 * restore.
 */
package com.taldavo.android.member.activity.engagement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.pharmacies.Pharmacies;
import com.taldavo.android.member.entities.pharmacies.Pharmacy;
import com.taldavo.android.member.entities.pharmacies.ShippingContainer;
import com.taldavo.android.member.fragment.GetPharmaciesNearMeResponderFragment;
import com.taldavo.android.member.fragment.GetPharmaciesResponderFragment;
import com.taldavo.android.member.fragment.UpdatePrimaryPharmacyResponderFragment;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.astuetz.PagerSlidingTabStrip;

import java.util.HashSet;
import java.util.Set;

/**
 * Launch this activity for a result to allow the member to search for and select a pharmacy. The pharmacy data returned by this activity can be parsed as
 * follows:
 * 
 * // if this activity succeeded, parse the returned pharmacy
 * Pharmacy result = data.getParcelableExtra("pharmacy");
 * 
 * @see BaseApplicationFragmentActivity
 * 
 */
public class ChoosePharmacyActivity extends BaseApplicationFragmentActivity implements UpdatePrimaryPharmacyResponderFragment.OnPrimaryPharmacyUpdatedListener, OnPharmacySelectedListener,
        GetPharmaciesResponderFragment.OnPharmaciesRetrievedListener, GetPharmaciesNearMeResponderFragment.OnPharmaciesNearMeRetrievedListener,
        ChoosePharmacyFragment.OnChoosePharmacyListener, ShippingAddressFragment.ShippingAddressListener {

    /**
     * Supplies the three tab pages. setupViewPager creates a new instance each time results are
     * shown, and it keeps the activity so it can read the current view mode and resolve title
     * strings.
     */
    private static final class PharmacyPagerAdapter extends FragmentStatePagerAdapter {
        private ChoosePharmacyActivity activity = null;

        public PharmacyPagerAdapter(FragmentManager fm, ChoosePharmacyActivity activity) {
            super(fm);
            this.activity = activity;
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.support.v4.app.FragmentStatePagerAdapter#getItem(int)
         */
        @Override
        public Fragment getItem(final int position) {
            // The page position is passed on as the page type (ALL, RETAIL or MAIL_ORDER). Dual
            // pane gets a list fragment with false, because the map lives in its own pane; LIST
            // gets a list fragment with true; MAP gets a map fragment with true. For example, MAP
            // mode at position 2 yields ChoosePharmacyMapFragment.newInstance(2, true).
            return activity.getCurrentMode() == ViewMode.DUALPANE ? ChoosePharmacyListFragment.newInstance(position, false) : activity.getCurrentMode() == ViewMode.LIST ? ChoosePharmacyListFragment
                    .newInstance(position, true) : ChoosePharmacyMapFragment.newInstance(position, true);
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.support.v4.view.PagerAdapter#getItemPosition(java.lang.Object)
         * 
         * This forces the adapter to recreate all fragments when notifyDatasetChanged is called.
         */
        @Override
        public int getItemPosition(Object object) {
            // Without this, pages created under the old mode would stay in place after a list/map
            // toggle, since the pager would keep its existing fragments.
            return POSITION_NONE;
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.support.v4.view.PagerAdapter#getCount()
         */
        @Override
        public int getCount() {
            // This must stay equal to the number of page constants (0 to 2), because getPageTitle
            // has no case for any other position.
            return NUM_PAGES;
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.support.v4.view.PagerAdapter#getPageTitle(int)
         */
        @Override
        public CharSequence getPageTitle(int position) {
            // A position outside 0 to 2 leaves id at -1, which getString cannot resolve to a
            // string resource.
            int id = -1;

            switch (position) {

            case ALL:
                id = R.string.choose_pharmacy_page_all;
                break;
            case RETAIL:
                id = R.string.choose_pharmacy_page_retail;
                break;
            case MAIL_ORDER:
                id = R.string.choose_pharmacy_page_mailorder;
                break;

            }

            return activity.getString(id);
        }

    }

    /**
     * DUALPANE is set only in onCreate, when the layout has both the list and map containers; LIST
     * and MAP are set by the menu toggles.
     */
    private enum ViewMode {
        LIST, MAP, DUALPANE
    }

    /**
     * Lets commitSelectedPharmacy find and remove an earlier responder, so each commit starts from
     * one fresh responder.
     */
    private static final String UPDATE_PRIMARY_PHARMACY_RESPONDER_FRAGMENT = "UpdatePrimaryResponderTag";

    /**
     * This same tag is also used for the location-required dialog in onNoLocationProvided.
     */
    private static final String NO_PHARMACIES_FOUND_DIALOG = "NoPharmaciesFoundDialogTag";

    /**
     * Intent extra read in onCreate on a fresh launch and passed to the search fragment; it
     * defaults to false when absent.
     */
    private static final String IGNORE_FORMULARY = "ignoreFormulary";

    /**
     * Result extra key that callers use to read the chosen pharmacy.
     */
    private static final String PHARMACY = "pharmacy";

    private static final String LOG_TAG = ChoosePharmacyActivity.class.getName();

    /**
     * A result for this request code with RESULT_OK is passed through unchanged as this activity's
     * own result.
     */
    private static final int SELECT_PHARMACY_REQUEST_CODE = 1001;

    private static final String PRESELECTED_PHARMACY = "preselectedPharmacy";

    private static final String SHOWING_SHIPPING_ADDRESS = "showingShippingAddress";

    /**
     * The page indices ALL, RETAIL and MAIL_ORDER below double as the view type handed to the
     * list, map and map-pane fragments.
     */
    private static final int NUM_PAGES = 3;

    public static final int ALL = 0;
    public static final int RETAIL = 1;
    public static final int MAIL_ORDER = 2;

    private static final String CURRENT_PHARMACIES = "currentPharmacies";

    /**
     * Bundle key under which the selected Pharmacy itself is saved as a Parcelable.
     */
    private static final String CURRENT_PHARMACY = "currentPharmacyIndex";

    /**
     * Holds the last non-empty result set; it is null until results arrive and is reset by
     * hidePharmacies.
     */
    private Pharmacies currentPharmacies = null;

    /**
     * Set from a preselection, a single-result search or onPharmacySelected, and cleared on any
     * page scroll state change and by hidePharmacies.
     */
    private Pharmacy currentPharmacy = null;

    /**
     * Worked out again from the layout in every onCreate and not saved in the bundle.
     */
    private boolean bDualPane = false;

    /**
     * Starts as MAP, so a single-pane screen opens its pages as map fragments until the list
     * toggle is used.
     */
    private ViewMode currentMode = ViewMode.MAP;

    private ViewPager viewPager = null;

    private boolean bShowingShippingAddress = false;

    /**
     * Being a HashSet, a listener added twice is notified once, and the order of notification is
     * unspecified.
     */
    private final Set<OnPharmacySelectionChangedListener> changeListeners = new HashSet<OnPharmacySelectionChangedListener>();

    public static Intent makeIntent(Context c, boolean ignoreFormulary) {
        final Intent i = new Intent(c, ChoosePharmacyActivity.class);
        i.putExtra(ChoosePharmacyActivity.IGNORE_FORMULARY, ignoreFormulary);
        return i;
    }

    /**
     * With a preselected pharmacy, onCreate skips the search fragment and opens the shipping
     * address form directly.
     */
    public static Intent makeIntent(Context c, boolean ignoreFormulary, Pharmacy preselectedPharmacy) {
        final Intent i = new Intent(c, ChoosePharmacyActivity.class);
        i.putExtra(ChoosePharmacyActivity.IGNORE_FORMULARY, ignoreFormulary);
        i.putExtra(PRESELECTED_PHARMACY, preselectedPharmacy);
        return i;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.taldavo.android.member.activity.BaseApplicationFragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(LOG_TAG, "in onCreate");
        setContentView(R.layout.select_pharmacy);

        // Show the Up button in the action bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // determine how to show the content
        bDualPane = findViewById(R.id.pharmacy_list) != null && findViewById(R.id.pharmacy_map) != null;

        if (bDualPane) {
            currentMode = ViewMode.DUALPANE;
        }

        final FragmentManager fm = getSupportFragmentManager();

        // A null bundle means a fresh launch, so the intent extras decide the first screen;
        // otherwise the saved fields decide it.
        if (savedInstanceState == null) {
            final Pharmacy pharmacy = getIntent().getParcelableExtra(PRESELECTED_PHARMACY);
            if (pharmacy == null) {
                final boolean ignoreFormulary = getIntent().getBooleanExtra(ChoosePharmacyActivity.IGNORE_FORMULARY, false);
                // Add the search fragment.
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.select_pharmacy, ChoosePharmacyFragment.newInstance(ignoreFormulary));
                ft.commit();
            } else {
                currentPharmacy = pharmacy;
                // The preselected pharmacy goes to the shipping form whether or not it is mail
                // order.
                showShippingAddressFragment(pharmacy);
            }
        } else {
            // The fragment manager already restores the fragments in super.onCreate. Because
            // bShowingShippingAddress comes back true, showShippingAddressFragment skips its
            // transaction here and only keeps the flag.
            currentPharmacy = savedInstanceState.getParcelable(CURRENT_PHARMACY);
            currentPharmacies = savedInstanceState.getParcelable(CURRENT_PHARMACIES);
            bShowingShippingAddress = savedInstanceState.getBoolean(SHOWING_SHIPPING_ADDRESS);

            if (bShowingShippingAddress) {
                showShippingAddressFragment(currentPharmacy);
            } else if (currentPharmacies != null) {
                // The pager is rebuilt for the restored results, since the viewPager field is not
                // saved.
                showPharmacies();
            }
        }

    }

    @Override
    public boolean isDualPane() {
        return bDualPane;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each toggle changes the mode and calls notifyDataSetChanged, which together with
        // POSITION_NONE makes getItem recreate every page in the new mode.
        if (item.getItemId() == R.id.pharmacy_list_toggle) {
            currentMode = ViewMode.LIST;
            viewPager.getAdapter().notifyDataSetChanged();
        } else if (item.getItemId() == R.id.pharmacy_map_toggle) {
            currentMode = ViewMode.MAP;
            viewPager.getAdapter().notifyDataSetChanged();
        } else if (item.getItemId() == android.R.id.home) {
            // Treat Up as back
            onBackPressed();
        }

        // super is called even for items handled above, and its return value is what this method
        // returns.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SELECT_PHARMACY_REQUEST_CODE && resultCode == RESULT_OK) {
            setResult(resultCode, data);
            finish();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // On a touch down that Utils.isOutOfBounds reports, the soft keyboard is hidden and the
        // activity finishes without setting a result, so the caller sees RESULT_CANCELED.
        if (event.getAction() == MotionEvent.ACTION_DOWN && Utils.isOutOfBounds(event, this, this)) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            IBinder iwt = null;

            // The window or its decor view may be absent, and then the keyboard-hiding step is
            // skipped.
            if (getWindow() != null && getWindow().getDecorView() != null) {
                iwt = getWindow().getDecorView().getWindowToken();
            }

            if (inputManager != null && iwt != null) {
                inputManager.hideSoftInputFromWindow(iwt, InputMethodManager.HIDE_NOT_ALWAYS);
            }
            this.finish();
            return false;
        } else {
            return super.onTouchEvent(event);
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.taldavo.android.member.fragment.GetPharmaciesResponderFragment.OnPharmaciesRetrievedListener#onPharmaciesRetrieved(com.taldavo
     * .android .member.entities.pharmacies.Pharmacies)
     */
    @Override
    public void onPharmaciesRetrieved(Pharmacies pharmacies) {
        LogUtil.d(LOG_TAG, "onPharmaciesRetrieved called");
        // Both retrieval paths share pharmaciesRetrieved, so the near-me and regular searches lead
        // to the same screen.
        pharmaciesRetrieved(pharmacies);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.taldavo.android.member.fragment.GetPharmaciesResponderFragment.OnPharmaciesRetrievedListener#onPharmaciesError()
     */
    @Override
    public void onPharmaciesError() {
        LogUtil.d(LOG_TAG, "onPharmaciesError called");
        // Both error paths show the same no-results dialog and leave the current screen and state
        // as they were.
        pharmaciesNotFound();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.taldavo.android.member.fragment.GetPharmaciesNearMeResponderFragment.OnPharmaciesNearMeRetrievedListener#onPharmaciesNearMeRetrieved(
     * com.taldavo.android .member.entities.pharmacies.Pharmacies)
     */
    @Override
    public void onPharmaciesNearMeRetrieved(Pharmacies pharmacies) {
        LogUtil.d(LOG_TAG, "onPharmaciesNearMeRetrieved called");
        pharmaciesRetrieved(pharmacies);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.taldavo.android.member.fragment.GetPharmaciesNearMeResponderFragment.OnPharmaciesNearMeRetrievedListener#onPharmaciesNearMeError()
     */
    @Override
    public void onPharmaciesNearMeError() {
        LogUtil.d(LOG_TAG, "onPharmaciesNearMeError called");
        pharmaciesNotFound();
    }

    private void pharmaciesRetrieved(Pharmacies pharmacies) {
        // A null result, a null array and an empty array all count as no results; the previous
        // currentPharmacies and screen stay as they were.
        if (pharmacies == null || pharmacies.getPharmacies() == null || pharmacies.getPharmacies().length <= 0) {
            pharmaciesNotFound();
        } else {
            currentPharmacies = pharmacies;

            // With exactly one result, that pharmacy becomes selected. With two or more,
            // currentPharmacy keeps whatever value it had before.
            if (pharmacies.getPharmacies().length == 1) {
                currentPharmacy = pharmacies.getPharmacies()[0];
            }
            // Listeners registered at this moment get the new set through setPharmacies. Fragments
            // the pager creates later can read it from getCurrentPharmacies.
            showPharmacies();
            notifyPharmacySelectionListeners(pharmacies);
        }
    }

    private void pharmaciesNotFound() {
        CustomAlertDialogFragment.showSimpleDialog(this, NO_PHARMACIES_FOUND_DIALOG, R.string.choose_pharmacy_noResults);
    }

    /**
     * Swaps the search container for the tab header and details area, and builds a new pager and
     * adapter on every call.
     */
    private void showPharmacies() {
        findViewById(R.id.select_pharmacy).setVisibility(View.GONE);
        findViewById(R.id.select_pharmacy_view_header).setVisibility(View.VISIBLE);
        findViewById(R.id.pharmacy_details).setVisibility(View.VISIBLE);
        setupViewPager();
    }

    /**
     * Returns to the search screen and clears both the result set and the selection, so a saved
     * state after this restores the search form.
     */
    private void hidePharmacies() {
        currentPharmacies = null;
        currentPharmacy = null;
        findViewById(R.id.select_pharmacy).setVisibility(View.VISIBLE);
        findViewById(R.id.select_pharmacy_view_header).setVisibility(View.GONE);
        findViewById(R.id.pharmacy_details).setVisibility(View.GONE);

        View toggle = findViewById(R.id.pharmacy_list_toggle);
        if (toggle != null) {
            toggle.setVisibility(View.GONE);
        }

        toggle = findViewById(R.id.pharmacy_map_toggle);
        if (toggle != null) {
            toggle.setVisibility(View.GONE);
        }

        // Only the dual-pane layout has a separate map fragment to remove.
        if (bDualPane) {
            removeMapPane();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.FragmentActivity#onBackPressed()
     */
    @Override
    public void onBackPressed() {

        // Back on the shipping form returns to the results when results exist. When the form was
        // reached from a preselection, currentPharmacies is null, so the final branch runs and the
        // activity closes.
        if (bShowingShippingAddress && getCurrentPharmacies() != null) {
            LogUtil.d(LOG_TAG, "onBackPressed hiding shipping address, show pharamacy deatils");
            bShowingShippingAddress = false;
            // The shipping fragment was put into select_pharmacy_list by
            // showShippingAddressFragment, so it is looked up there.
            final Fragment shipping = getSupportFragmentManager().findFragmentById(R.id.select_pharmacy_list);
            if (shipping instanceof ShippingAddressFragment) {
                getSupportFragmentManager().beginTransaction().remove(shipping).commit();
            }
            showPharmacies();
        } else if (!bShowingShippingAddress && !(findViewById(R.id.select_pharmacy).isShown())) {
            LogUtil.d(LOG_TAG, "onBackPressed hiding pharmacy details");
            hidePharmacies();
        } else {
            super.onBackPressed();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only these three fields are saved. bDualPane and currentMode are set up again in
        // onCreate, so a LIST choice returns to MAP after recreation.
        super.onSaveInstanceState(outState);
        outState.putParcelable(CURRENT_PHARMACY, currentPharmacy);
        outState.putParcelable(CURRENT_PHARMACIES, currentPharmacies);
        outState.putBoolean(SHOWING_SHIPPING_ADDRESS, bShowingShippingAddress);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.taldavo.android.member.fragment.UpdatePrimaryPharmacyResponderFragment.OnPrimaryPharmacyUpdatedListener#onPrimaryPharmacyUpdated(com
     * .taldavo. android.member.entities.pharmacies.Pharmacy)
     */
    @Override
    public void onPrimaryPharmacyUpdated(Pharmacy pharmacy) {
        // This is the final step for every successful pick, with the updated pharmacy returned
        // under the PHARMACY extra.
        final Intent intent = new Intent();
        intent.putExtra(PHARMACY, pharmacy);
        setResult(RESULT_OK, intent);
        finish();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.taldavo.android.member.activity.engagement.OnPharmacySelectedListener#onPharmacySelected(com.taldavo.
     * android.member.entities.pharmacies.Pharmacy)
     */
    @Override
    public void onPharmacySelected(Pharmacy pharmacy) {
        // Listeners are told before the field changes, so getCurrentPharmacy called during a
        // callback still returns the old value.
        notifyPharmacySelectionListeners(currentPharmacy, pharmacy);
        currentPharmacy = pharmacy;
    }

    @Override
    public Pharmacy getCurrentPharmacy() {
        return currentPharmacy;
    }

    @Override
    public Pharmacies getCurrentPharmacies() {
        return currentPharmacies;
    }

    @Override
    public void addSelectionChangedListener(OnPharmacySelectionChangedListener l) {
        changeListeners.add(l);
    }

    @Override
    public void removeSelectionChangedListener(OnPharmacySelectionChangedListener l) {
        changeListeners.remove(l);
    }

    /**
     * Sends the whole new result set to each registered listener.
     */
    private void notifyPharmacySelectionListeners(Pharmacies ph) {
        for (OnPharmacySelectionChangedListener l : changeListeners) {
            l.setPharmacies(ph);
        }
    }

    private void notifyPharmacySelectionListeners(Pharmacy oldValue, Pharmacy newValue) {
        for (OnPharmacySelectionChangedListener l : changeListeners) {
            l.pharmacySelectionChanged(oldValue, newValue);
        }
    }

    @Override
    public void onNoLocationProvided() {
        // This reuses the no-results dialog tag for the location-required message.
        CustomAlertDialogFragment.showSimpleDialog(this, NO_PHARMACIES_FOUND_DIALOG, R.string.choose_pharmacy_location_required);

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.taldavo.android.member.activity.engagement.ChoosePharmacyFragment.OnChoosePharmacyListener#submitPharmacy(com.taldavo.android
     * .member.entities.pharmacies.Pharmacy)
     */
    @Override
    public void submitPharmacy(Pharmacy pharmacy) {
        // A mail-order pharmacy needs a shipping address first; a retail pharmacy is committed at
        // once with a null shipping container.
        if (pharmacy.isMailOrder()) {
            showShippingAddressFragment(pharmacy);
        } else {
            commitSelectedPharmacy(pharmacy, null);
        }
    }

    protected void showShippingAddressFragment(Pharmacy pharmacy) {
        // The guard prevents a second shipping fragment from being added, yet the flag is still
        // set to true on every call.
        if (!bShowingShippingAddress) {
            final FragmentManager fm = getSupportFragmentManager();
            ShippingAddressFragment f;
            FragmentTransaction ft = fm.beginTransaction();
            f = ShippingAddressFragment.newInstance(pharmacy);
            f.setListener(this);
            // The form replaces whatever is in select_pharmacy_list, and the three sections are
            // hidden so only the form is visible.
            ft.replace(R.id.select_pharmacy_list, f);

            findViewById(R.id.select_pharmacy).setVisibility(View.GONE);
            findViewById(R.id.pharmacy_details).setVisibility(View.GONE);
            findViewById(R.id.select_pharmacy_view_header).setVisibility(View.GONE);

            ft.commit();

        }

        bShowingShippingAddress = true;
    }

    /**
     * Each commit starts a new responder fragment holding the pharmacy and optional shipping
     * container, and its onPrimaryPharmacyUpdated callback ends the activity.
     */
    private void commitSelectedPharmacy(Pharmacy pharmacy, ShippingContainer shippingContainer) {
        final FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Remove any old responder fragment.
        Fragment f = fm.findFragmentByTag(UPDATE_PRIMARY_PHARMACY_RESPONDER_FRAGMENT);
        if (f != null) {
            ft.remove(f);
        }

        final UpdatePrimaryPharmacyResponderFragment responder = UpdatePrimaryPharmacyResponderFragment.newInstance(pharmacy, shippingContainer);

        // Add the responder Fragment.
        ft.add(responder, UPDATE_PRIMARY_PHARMACY_RESPONDER_FRAGMENT);
        // commitAllowingStateLoss does not throw if this runs after onSaveInstanceState, but the
        // transaction may then be lost on restore.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onShippingAddressContinue(Pharmacy pharmacy, ShippingContainer container) {
        // The shared Member's alternate address is changed before the responder fragment is
        // created.
        updateMemberAlternateAddress(container);
        commitSelectedPharmacy(pharmacy, container);
    }

    private void updateMemberAlternateAddress(ShippingContainer sc) {
        // A null container turns off the alternate address and leaves the earlier alternate fields
        // unchanged.
        Member mem = MemberAppData.getInstance().getMemberInfo();
        mem.setUseAlternateAddress(sc != null);

        if (sc != null) {
            mem.setAlternateAddress1(sc.getAddress1());
            mem.setAlternateAddress2(sc.getAddress2());
            // The container's state value is mapped through the installation configuration before
            // it is stored on the member.
            mem.setAlternateAddressState(MemberAppData.getInstance().getInstallationConfiguration().getState(sc.getState()));
            mem.setAlternateCity(sc.getCity());
            mem.setAlternateZipCode(sc.getZip());
        }
    }

    /**
     * The adapter reads this on every getItem, so the page type follows the latest toggle.
     */
    public ViewMode getCurrentMode() {
        return currentMode;
    }

    private void setupViewPager() {

        // In dual pane the pager sits in its own container; on a single pane, pharmacy_details is
        // the pager itself.
        viewPager = (ViewPager) findViewById(bDualPane ? R.id.pharmacy_list_pager : R.id.pharmacy_details);
        final PharmacyPagerAdapter adapter = new PharmacyPagerAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(adapter);
        // Results open on the RETAIL page (1). This is set before showMapPane, so the dual-pane
        // map starts with the same type, as in showMapPane(1).
        viewPager.setCurrentItem(RETAIL);

        if (bDualPane) {
            showMapPane(viewPager.getCurrentItem());
        }

        // tabs for pager
        PagerSlidingTabStrip strip = (PagerSlidingTabStrip) findViewById(R.id.select_pharmacy_view_header);
        // The listener is set on the strip rather than the pager, because the strip forwards the
        // pager's page events to it.
        strip.setViewPager(viewPager);

        // support for dual pane layout...
        strip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
                // Every scroll state change clears the selection. A swipe goes through several
                // states, so the first call passes (old, null) and later calls pass (null, null).
                LogUtil.d(LOG_TAG, "view page scrolled, clearing current pharmacy selection");
                notifyPharmacySelectionListeners(currentPharmacy, null);
                currentPharmacy = null;

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // In dual pane the map pane follows the selected tab, using the tab position as
                // the view type.
                if (bDualPane) {
                    LogUtil.d(LOG_TAG, "view page selected, updating map");
                    updateMapPane(position);
                }

            }

        });

    }

    /**
     * Replaces the map pane with a new map fragment, created with false, for the given page type.
     */
    private void showMapPane(int viewType) {
        LogUtil.d(LOG_TAG, "showMapPane");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.pharmacy_map, ChoosePharmacyMapFragment.newInstance(viewType, false));
        ft.commit();
    }

    private void removeMapPane() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Whatever is in pharmacy_map is cast to the map fragment type.
        ChoosePharmacyMapFragment f = (ChoosePharmacyMapFragment) fm.findFragmentById(R.id.pharmacy_map);

        if (f != null) {
            ft.remove(f);
            // The transaction is committed only when a map fragment is present to remove.
            ft.commit();
        }
    }

    /**
     * Changes the existing map in place rather than replacing it. If no map fragment is present,
     * it only logs an error.
     */
    private void updateMapPane(int viewType) {
        FragmentManager fm = getSupportFragmentManager();
        ChoosePharmacyMapFragment f = (ChoosePharmacyMapFragment) fm.findFragmentById(R.id.pharmacy_map);

        if (f != null) {
            f.updateMap(viewType);
        } else {
            LogUtil.e(LOG_TAG, "no map fragment to update");
        }
    }

}
