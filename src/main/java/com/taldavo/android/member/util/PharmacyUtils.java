package com.taldavo.android.member.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.pharmacies.Pharmacies;
import com.taldavo.android.member.entities.pharmacies.Pharmacy;

import java.util.ArrayList;
import java.util.List;

/**
 * Utilities for dealing with Pharmacies
 */

public class PharmacyUtils {

    private static final String NEWLINE = "\n";
    public static final String TAG = PharmacyUtils.class.getSimpleName();


    /**
     * Retrieves the pharmacies filtered by the filterType
     * If the pharmacies object is null, it will return an empty array.
     *
     * @param filterType 1 for non mail order pharmacies, 2 for mail order pharmacies, anything else for all pharmacies
     * @return pharmacies
     */
    public static Pharmacy[] getFilteredPharmacies(@Nullable Pharmacies pharmacies, int filterType) {

        Pharmacy[] filteredPharmacies;

        // A null input gives an empty array, never null.
        if (pharmacies == null) {
            LogUtil.e(TAG, "Trying to get filtered pharmacies but the input pharmacies is null");
            filteredPharmacies = new Pharmacy[0];
        } else {
            switch (filterType) {
                case 1:
                    filteredPharmacies = getFilteredPharmacies(pharmacies, false);
                    break;
                case 2:
                    filteredPharmacies = getFilteredPharmacies(pharmacies, true);
                    break;
                default:
                    // This returns getPharmacies() directly, so a null list there comes back as
                    // null, unlike the filtered cases.
                    filteredPharmacies = pharmacies.getPharmacies();
                    break;
            }
        }

        return filteredPharmacies;
    }

    /**
     * Retrieves the pharmacies filtered by mail order
     *
     * @param isMailOrder true for mail order pharmacies
     * @return the pharmacies
     */
    public static Pharmacy[] getFilteredPharmacies(@NonNull Pharmacies pharmacies, boolean isMailOrder) {

        List<Pharmacy> ps = new ArrayList<>();

        // A null list yields an empty array. Matching pharmacies keep their original order.
        if (pharmacies.getPharmacies() != null) {
            for (Pharmacy p : pharmacies.getPharmacies()) {

                if (p.isMailOrder() == isMailOrder) {
                    ps.add(p);
                }
            }
        }

        return ps.toArray(new Pharmacy[ps.size()]);
    }

    /**
     * Returns the formatted shipping address of the member. If the member is null or does not have a valid address
     * (ie for this method a required part is null or
     * empty), an empty string is returned.
     *
     * @param member member entity
     * @return the formatted shipping address
     */
    public static String getFormattedShippingAddress(Context context, Member member) {
        String formatted;
        if (member == null) {
            formatted = "";
        } else if (member.useAlternateAddress()) {
            // A missing state becomes "", which fails validation, so the result is an empty
            // string.
            String state = (member.getAlternateAddressState() != null) ? member.getAlternateAddressState().getCode() : "";
            formatted = formatAddress(member.getAlternateAddress1(), member.getAlternateAddress2(), member.getAlternateCity(), state, member.getAlternateZipCode());
        } else {
            String state = (member.getAddressState() != null) ? member.getAddressState().getCode() : "";
            formatted = formatAddress(member.getAddress1(), member.getAddress2(), member.getCity(), state, member.getZipCode());
        }

        return formatted;
    }

    /**
     * Returns whether the information is valid to be assembled into a valid address
     *
     * @param address1 the first line of the address
     * @param address2 the second line of the address
     * @param city the city
     * @param state the state abbreviation
     * @param zipCode the zip code
     * @return whether the information is valid
     */
    private static boolean isAddressValid(String address1, String address2, String city, String state, String zipCode) {
        boolean isValid = false;
        // address2 is optional. address1, city, state and zipCode must all be non-null and
        // non-empty.
        if (!((address1 == null || address1.isEmpty()) || (city == null || city.isEmpty()) || (state == null || state.isEmpty()) || (zipCode == null || zipCode.isEmpty()))) {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Formats the address given by the parameters into a full address string
     *
     * @param address1 the first line of the address
     * @param address2 the second line of the address
     * @param city the city
     * @param state the state abbreviation
     * @param zipCode the zip code
     * @return the formatted address
     */
    private static String formatAddress(String address1, String address2, String city, String state, String zipCode) {
        StringBuilder sb = new StringBuilder();

        if (isAddressValid(address1, address2, city, state, zipCode)) {

            sb.append(address1);
            sb.append(NEWLINE);
            // Example: "A1", null, "C", "S", "Z" gives "A1\nC, S Z". A non-empty address2 adds its
            // own line after address1.
            if (address2 != null && !TextUtils.isEmpty(address2)) {
                sb.append(address2);
                sb.append(NEWLINE);
            }
            sb.append(city);
            sb.append(", ");
            sb.append(state);
            sb.append(" ");
            sb.append(zipCode);
        }
        return sb.toString();
    }
}
