/*
 * Posts an engagement's provider and engagement ratings and reports the result to the host
 * activity. newInstance stores the EngagementInfo and both ratings in the arguments. sendRequest
 * builds the engagement-specific URL from them and signs in with the stored account key and device
 * token. handleRestClientResult calls the listener only on HTTP 200 and passes everything else to
 * the base error handling.
 */
package com.taldavo.android.member.fragment;

import android.os.Bundle;

import java.net.HttpURLConnection;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.util.Utils;

/**
 * This fragment handles any request to send consumer ratings for an engagement to the back end.
 */
public class ConsumerRatingsResponderFragment extends RestClientResponderFragment {

	
	private static final String ENGAGEMENT_PATH = "/restws/mem/entities/engagement/";
	
	private static final String CONSUMER_RATINGS_PATH = "/consumerRatings";

	private static final String ENGAGEMENT_INFO = "engagementInfo";
	private static final String PROVIDER_RATING = "providerRating";
	private static final String ENGAGEMENT_RATING = "engagementRating";
	
	
	/* LISTENER TO BE NOTIFIED OF CALLBACK FROM THIS FRAGMENT */
	
	public interface OnConsumerRatingsListener {
		/**
		 * The engagement rating passed here is the one stored in the arguments, not a value read
		 * from the response.
		 */
		public void onConsumerRatings(int code, int engagementRating);
	}
	
	public static ConsumerRatingsResponderFragment newInstance(EngagementInfo engagementInfo, 
			int pProviderRating, 
			int pEngagementRating) {
		ConsumerRatingsResponderFragment f = new ConsumerRatingsResponderFragment();
		
		Bundle args = new Bundle();
		args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
		args.putInt(PROVIDER_RATING, pProviderRating);
		args.putInt(ENGAGEMENT_RATING, pEngagementRating);
		f.setArguments(args);
		
		return f;	
	}
	
	public OnConsumerRatingsListener getListener() {
		// The cast throws ClassCastException if the host activity does not implement
		// OnConsumerRatingsListener.
		return (OnConsumerRatingsListener)getActivity();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The result is discarded; this only makes a host activity of the wrong type fail at
		// attach time.
		this.getListener();
	}
	
	@Override
	public void handleRestClientResult(int resultCode, String result) {

		// Only 200 counts as success, so a 201 goes to handleRestClientError.
		if (resultCode == HttpURLConnection.HTTP_OK) {
			Bundle args = this.getArguments();
			int engagementRating = args.getInt(ENGAGEMENT_RATING);
			this.getListener().onConsumerRatings(resultCode, engagementRating);
		} else {
			this.handleRestClientError(resultCode, result);
		}
		
	}

	@Override
	public void sendRequest() {

		MemberAppData memberAppData = MemberAppData.getInstance();

		Bundle args = this.getArguments();
		EngagementInfo engagementInfo = (EngagementInfo) args.getParcelable(ENGAGEMENT_INFO);
		int providerRating = args.getInt(PROVIDER_RATING);
		int engagementRating = args.getInt(ENGAGEMENT_RATING);
		
		// BUILD THE URL
		String engagementId = engagementInfo.getEngagementId()
				.getEncryptedId();
		// Example: encrypted id "abc" gives "/restws/mem/entities/engagement/abc/consumerRatings".
		String url = ENGAGEMENT_PATH + engagementId + CONSUMER_RATINGS_PATH;
		
		// user (account key)
		String user = memberAppData.getAccountKey();
		// The account key and device token act as credentials, so both must already be set in
		// MemberAppData.
		String password = memberAppData.getDeviceToken();
		
		// Only the two ratings are sent as parameters. The engagement info is used only to build
		// the URL.
		Bundle params = new Bundle();
		params.putInt(PROVIDER_RATING, providerRating);
		params.putInt(ENGAGEMENT_RATING, engagementRating);
		this.requestData(Utils.getOnlineCareBaseUrl(this.getActivity()), url, 3, user, password, params);
	}
}
