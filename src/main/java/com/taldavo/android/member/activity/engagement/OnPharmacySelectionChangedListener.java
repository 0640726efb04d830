package com.taldavo.android.member.activity.engagement;

import com.taldavo.android.member.entities.pharmacies.Pharmacies;
import com.taldavo.android.member.entities.pharmacies.Pharmacy;

/**
 * A view of the pharmacies (list or map) that follows the host's pharmacies and selection.
 */
public interface OnPharmacySelectionChangedListener {

    void setPharmacies(Pharmacies pharmacies);

    void pharmacySelectionChanged(Pharmacy oldSelection, Pharmacy newSelection);
}
