/*
 * Shows a list of pharmacies filtered by a view type and keeps their selection in step with the
 * host activity, which must implement OnPharmacySelectedListener. onAttach registers the fragment
 * as a selection-changed listener on that activity, and onDetach removes it. In between,
 * setPharmacies rebuilds pharmacyList, and pharmacySelectionChanged turns the old and new
 * pharmacies into positions in that list for subclasses to deselect and select. Subclasses also
 * supply the toggler menu, which is added only outside dual-pane layouts, and they hand the final
 * choice to the activity through submitSelectedPharmacy.
 */
package com.taldavo.android.member.activity.engagement;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.entities.pharmacies.Pharmacies;
import com.taldavo.android.member.entities.pharmacies.Pharmacy;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.PharmacyUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Base behavior of a <code>Fragment</code> which displays a list of pharmacies which can
 * be chosen from.
 */
public abstract class AbsChoosePharmacyFragment extends TrackingFragment
        implements OnPharmacySelectionChangedListener {
    private static final String LOG_TAG = AbsChoosePharmacyFragment.class.getName();

    /**
     * Casts the host activity, so a host that does not implement OnPharmacySelectedListener throws
     * ClassCastException here and in onAttach.
     */
    protected OnPharmacySelectedListener getListener() {
        return (OnPharmacySelectedListener) getActivity();
    }

    @Override
    public void setPharmacies(final Pharmacies pharmacies) {
        // A null argument leaves the current list unchanged. The view type is read from the
        // fragment arguments, so they must have been set with VIEW_TYPE before this is called.
        if (pharmacies != null) {
            final int viewType = getArguments().getInt(VIEW_TYPE);
            updatePharmacyList(pharmacies, viewType);
        }
    }

    protected void updatePharmacyList(final Pharmacies p, final int viewType) {
        pharmacyList = Arrays.asList(PharmacyUtils.getFilteredPharmacies(p, viewType));
    }

    @Override
    public void pharmacySelectionChanged(final Pharmacy old, final Pharmacy selected) {
        // Changes are ignored until a non-empty list exists. indexOf uses Pharmacy equality and
        // returns -1 for a pharmacy that is not in the filtered list, and that index is passed on
        // unchanged.
        if (pharmacyList != null && !pharmacyList.isEmpty()) {
            if (old != null) {
                deselectPharmacyByIndex(pharmacyList.indexOf(old));
            }
            if (selected != null) {
                selectPharmacyByIndex(pharmacyList.indexOf(selected));
            }
        }
    }

    protected void submitSelectedPharmacy(final Pharmacy selected) {
        getListener().submitPharmacy(selected);
    }

    protected static final String VIEW_TYPE = "viewType";
    protected static final String SHOW_SELECTION = "showSelection";

    protected static final String INDEX_TERMINATOR = ".";

    /**
     * The master list of pharmacies.
     */
    protected List<Pharmacy> pharmacyList;

    protected abstract void selectPharmacyByIndex(final int index);

    protected abstract void deselectPharmacyByIndex(final int index);

    protected abstract boolean shouldShowContinueButton();

    protected abstract int getTogglerMenuId();


    private static final String PHARMACY_NOT_SELECTED_DIALOG = "PharmacyNotSelectedDialogTag";

    /**
     * Displays a Alert dialog when the user tries to continue and hasn't selected a pharmacy.
     */
    protected void showPharmacyNotSelectedDialog() {
        CustomAlertDialogFragment.showSimpleDialog(getActivity(), PHARMACY_NOT_SELECTED_DIALOG,
                R.string.choose_pharmacy_not_selected);
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toggler menu appears only in single-pane layouts. isDualPane is read from the
        // activity, so the fragment must already be attached here.
        setHasOptionsMenu(!getListener().isDualPane());
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(getTogglerMenuId(), menu);

    }

    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // register selection changed listener with activity
        OnPharmacySelectedListener l = (OnPharmacySelectedListener) activity;
        l.addSelectionChangedListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getListener().removeSelectionChangedListener(this);
    }
}
