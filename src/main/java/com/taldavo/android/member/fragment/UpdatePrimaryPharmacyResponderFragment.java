/*
 * Sets the member's primary pharmacy, with an optional shipping address, and hands the chosen
 * pharmacy back to the host activity on HTTP 200. newInstance stores the pharmacy and the shipping
 * container in the arguments, and sendRequest sends the pharmacy id plus the address fields.
 * handleRestClientResult reads the pharmacy from the arguments again, so the listener gets the
 * object that was sent rather than anything from the response body.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.pharmacies.Pharmacy;
import com.taldavo.android.member.entities.pharmacies.ShippingContainer;
import com.taldavo.android.member.util.Utils;

import java.net.HttpURLConnection;

public class UpdatePrimaryPharmacyResponderFragment extends RestClientResponderFragment {
    private static final String PHARMACY = "pharmacy";
    private static final String SHIPPING_CONTAINER = "shippingContainer";
    private static final String PHARMACY_ID = "pharmacyId";
    private static final String ADDRESS1 = "address1";
    private static final String ADDRESS2 = "address2";
    private static final String CITY = "city";
    private static final String STATE = "state";
    private static final String ZIP = "zipCode";
    //======================================================================================================================
    // Rest Interface
    //======================================================================================================================
    private static final String PRIMARY_PHARMACY_PATH = "/restws/mem/entities/member/primaryPharmacy";


    /**
     * The pharmacy must be non-null, because sendRequest reads its id without a check; the
     * shipping container may be null.
     */
    public static UpdatePrimaryPharmacyResponderFragment newInstance(Pharmacy pharmacy, ShippingContainer shippingContainer){
        UpdatePrimaryPharmacyResponderFragment fragment = new UpdatePrimaryPharmacyResponderFragment();

        Bundle args = new Bundle();
        args.putParcelable(PHARMACY, pharmacy);
        args.putParcelable(SHIPPING_CONTAINER, shippingContainer);
        fragment.setArguments(args);
        return fragment;
    }



    //======================================================================================================================
    // Lifecycle methods
    //======================================================================================================================


    public interface OnPrimaryPharmacyUpdatedListener {
        void onPrimaryPharmacyUpdated(Pharmacy pharmacy);
    }

    public OnPrimaryPharmacyUpdatedListener getListener() {
        return (OnPrimaryPharmacyUpdatedListener) getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Casting here makes a host activity without OnPrimaryPharmacyUpdatedListener fail as soon
        // as it is created.
        getListener();
    }

    @Override
    public void handleRestClientResult(int requestCode, String data) {
        // Statuses other than 200 go to the base class error handling, and the listener is not
        // called.
        if (requestCode == HttpURLConnection.HTTP_OK) {

            Pharmacy pharmacy = getArguments().getParcelable(PHARMACY);
            getListener().onPrimaryPharmacyUpdated(pharmacy);
        } else {
            handleRestClientError(requestCode, data);
        }
    }

    @Override
    public void sendRequest() {
        MemberAppData memberAppData = MemberAppData.getInstance();
        Bundle args = getArguments();
        Pharmacy pharmacy = args.getParcelable(PHARMACY);
        String accountKey = memberAppData.getAccountKey();
        String deviceToken = memberAppData.getDeviceToken();
        Bundle params = new Bundle();
        params.putString(PHARMACY_ID, pharmacy.getPharmacyId());
        ShippingContainer sc = args.getParcelable(SHIPPING_CONTAINER);
        // Without a shipping container, none of the five address parameters is sent; with one, all
        // five are put even when some of its fields are null.
        if (sc != null) {
            params.putString(ADDRESS1, sc.getAddress1());
            params.putString(ADDRESS2, sc.getAddress2());
            params.putString(CITY, sc.getCity());
            params.putString(STATE, sc.getState());
            params.putString(ZIP, sc.getZip());
        }

        requestData(Utils.getOnlineCareBaseUrl(getActivity()), PRIMARY_PHARMACY_PATH, 3,
                accountKey, deviceToken, params);
    }



}
