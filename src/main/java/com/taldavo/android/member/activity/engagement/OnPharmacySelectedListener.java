package com.taldavo.android.member.activity.engagement;

import com.taldavo.android.member.entities.pharmacies.Pharmacies;
import com.taldavo.android.member.entities.pharmacies.Pharmacy;

/**
 * The host of the pharmacy list and map: it holds the pharmacies found and the selected one, and
 * tells its {@link OnPharmacySelectionChangedListener}s when either changes.
 */
public interface OnPharmacySelectedListener {

    void onPharmacySelected(Pharmacy pharmacy);

    Pharmacy getCurrentPharmacy();

    Pharmacies getCurrentPharmacies();

    void addSelectionChangedListener(OnPharmacySelectionChangedListener listener);

    void removeSelectionChangedListener(OnPharmacySelectionChangedListener listener);

    /**
     * The member chose this pharmacy for the visit.
     */
    void submitPharmacy(Pharmacy pharmacy);

    boolean isDualPane();
}
