/*
 * Sends new card and billing-address details for an engagement to the server and reports the
 * outcome to the hosting activity, which must implement OnUpdatedBillingListener. newInstance
 * packs every value into the arguments bundle under the same keys that sendRequest later uses as
 * form parameter names, so the stored values are forwarded unchanged. A 200 reply is parsed into a
 * PaymentMethod, which is attached to the EngagementInfo before the listener receives it. A 400
 * reply with a body is turned into an error reason for the listener. Every other reply goes to the
 * inherited handleRestClientError.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.billing.CreditCard;
import com.taldavo.android.member.entities.billing.PaymentMethod;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.net.HttpURLConnection;

/**
 * Responder that updates the member's billing information for an engagement.
 */
public class UpdateBillingResponderFragment extends RestClientResponderFragment {
    
    /**
     * The request path is the prefix, then the encrypted engagement id, then the suffix, for
     * example "/restws/mem/entities/engagement/<id>/updateMemberBilling".
     */
    private static final String ENGAGEMENT_PATH = "/restws/mem/entities/engagement/";
    private static final String UPDATE_MEMBER_BILLING_PATH = "/updateMemberBilling";
    
    /**
     * Apart from ENGAGEMENT_INFO, each key serves twice: as the argument bundle key and as the
     * request parameter name. Renaming one changes what the server receives.
     */
    private static final String ENGAGEMENT_INFO = "engagementInfo";
    private static final String CREDIT_CARD_RESOURCE = "creditCardResource";
    private static final String CREDIT_CARD_NUMBER = "creditCardNumber";
    private static final String CREDIT_CARD_MONTH = "creditCardMonth";
    private static final String CREDIT_CARD_YEAR = "creditCardYear";
    private static final String CREDIT_CARD_ZIP = "creditCardZip";
    private static final String CVV_CODE = "cvvCode";
    private static final String ADDRESS_1 = "address1";
    private static final String ADDRESS_2 = "address2";
    private static final String CITY = "city";
    private static final String STATE = "state";
    private static final String COUNTRY = "country";
    
    /**
     * Creates a new instance of UpdateBillingResponderFragment.
     * @param engagementInfo
     * @param creditCardType
     * @param creditCardNumber
     * @param expMonth
     * @param expYear
     * @param creditCardZip
     * @param cvvCode
     * @param address1
     * @param address2
     * @param city
     * @param state
     * @param country
     * @return a new fragment
     */
    public static UpdateBillingResponderFragment newInstance(final EngagementInfo engagementInfo, 
            final CreditCard creditCardType, final String creditCardNumber, final int expMonth, final String expYear,
            final String creditCardZip, final String cvvCode, final String address1, final String address2,
            final String city, final String state, final String country) {
        // creditCardType must be non-null because its resource name is read at once. Only that
        // name is stored, not the CreditCard object.
        UpdateBillingResponderFragment frag = new UpdateBillingResponderFragment();
        
        Bundle bundle = new Bundle();
        bundle.putParcelable(ENGAGEMENT_INFO, engagementInfo);
        bundle.putString(CREDIT_CARD_RESOURCE, creditCardType.getResourceName());
        bundle.putString(CREDIT_CARD_NUMBER, creditCardNumber);
        bundle.putInt(CREDIT_CARD_MONTH, expMonth);
        // The expiry year arrives as a string and is stored as an int. For example "30" becomes
        // 30, and a non-numeric string throws NumberFormatException here.
        bundle.putInt(CREDIT_CARD_YEAR, Integer.parseInt(expYear));
        bundle.putString(CREDIT_CARD_ZIP, creditCardZip);
        bundle.putString(CVV_CODE, cvvCode);
        bundle.putString(ADDRESS_1, address1);
        bundle.putString(ADDRESS_2, address2);
        bundle.putString(CITY, city);
        bundle.putString(STATE, state);
        bundle.putString(COUNTRY, country);
        
        // Set Bundle as Arguments
        frag.setArguments(bundle);
        return frag;
    }
    
    /**
     * The cast inside getListener() runs while the activity is attached, so an activity that lacks
     * OnUpdatedBillingListener fails here rather than when the reply comes back.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // assume that our activity will be the listener
        getListener();
    }
    
    /**
     * Gets the listener to handle responses.
     * @return a listener or null
     */
    public OnUpdatedBillingListener getListener() {
        // assume that the parent activity will be the Listener
        OnUpdatedBillingListener l = (OnUpdatedBillingListener) getActivity();
        return l;
    }
    
    /**
     * A 200 reply with a null body is not treated as success. It falls through to
     * handleRestClientError along with every code other than 200 and 400.
     */
    @Override
    public void handleRestClientResult(final int httpCode, final String responseText) {
        if (httpCode == HttpURLConnection.HTTP_OK && responseText != null) {
            final Gson gson = new Gson();
            // The PaymentMethod parsed from the body is attached to the EngagementInfo read from
            // the arguments, so the listener receives the engagement together with its updated
            // payment method.
            PaymentMethod paymentMethod = gson.fromJson(responseText, PaymentMethod.class);
            EngagementInfo engagementInfo = getArguments().getParcelable(ENGAGEMENT_INFO);
            if (engagementInfo != null) {
                engagementInfo.setPaymentMethod(paymentMethod);
            }
            getListener().onUpdatedBilling(engagementInfo);
        } else if (httpCode == HttpURLConnection.HTTP_BAD_REQUEST && responseText != null) {
            // For 400, the server error body is parsed and only its reason is passed on. The
            // listener does not see the message text.
            final Gson gson = new Gson();
            RestClientError restError = gson.fromJson(responseText, RestClientError.class);
            if (restError != null) {
                getListener().onUpdatedBillingError(restError.getOlcError());
            }
        } else {
            // handle all other error cases
            handleRestClientError(httpCode, responseText);
        }
    }
    
    @Override
    public void sendRequest() {
        final MemberAppData memberAppData = MemberAppData.getInstance();
        final Bundle arguments = getArguments();
        EngagementInfo engagementInfo = arguments.getParcelable(ENGAGEMENT_INFO);
        String cvvCode = arguments.getString(CVV_CODE);
        String creditCardResource = arguments.getString(CREDIT_CARD_RESOURCE);
        String creditCardNumber = arguments.getString(CREDIT_CARD_NUMBER);
        int creditCardMonth = arguments.getInt(CREDIT_CARD_MONTH);
        int creditCardYear = arguments.getInt(CREDIT_CARD_YEAR);
        String creditCardZip = arguments.getString(CREDIT_CARD_ZIP);
        String address1 = arguments.getString(ADDRESS_1);
        String address2 = arguments.getString(ADDRESS_2);
        String city = arguments.getString(CITY);
        String state = arguments.getString(STATE);
        String country = arguments.getString(COUNTRY);
        
        // Builds the request path from the engagement's encrypted id when the EngagementInfo is
        // present.
        String path = ENGAGEMENT_PATH + (engagementInfo != null ? engagementInfo.getEngagementId().getEncryptedId() : "")
                + UPDATE_MEMBER_BILLING_PATH;
        final String authUsername = memberAppData.getAccountKey();
        final String authPassword = memberAppData.getDeviceToken();
        
        // The parameters mirror the arguments key for key. Month and year stay ints, and every
        // other value is a string.
        final Bundle params = new Bundle();
        params.putString(CREDIT_CARD_RESOURCE, creditCardResource);
        params.putString(CREDIT_CARD_NUMBER, creditCardNumber);
        params.putInt(CREDIT_CARD_MONTH, creditCardMonth);
        params.putInt(CREDIT_CARD_YEAR, creditCardYear);
        params.putString(CREDIT_CARD_ZIP, creditCardZip);
        params.putString(CVV_CODE, cvvCode);
        params.putString(ADDRESS_1, address1);
        params.putString(ADDRESS_2, address2);
        params.putString(CITY, city);
        params.putString(STATE, state);
        params.putString(COUNTRY, country);
        
        // The account key and device token from MemberAppData are used as the request credentials.
        requestData(Utils.getOnlineCareBaseUrl(getActivity()), path, 3,
                authUsername, authPassword, params);
    }
    
    /**
     * Listener interface for this fragment's responses.
     */
    public interface OnUpdatedBillingListener {
        
        /**
         * Called when the associated request has completed successfully.
         * @param engagementInfo
         */
        void onUpdatedBilling(EngagementInfo engagementInfo);

        /**
         * Called when the associated request has called with an error.
         * @param errorReason The error reason
         */
        void onUpdatedBillingError(RestClientErrorReason errorReason);
    }
}
