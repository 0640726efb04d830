package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementCostInfo;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import org.apache.http.HttpStatus;

/**
 * The Class CheckEngagementCostResponderFragment.
 */
public class CheckEngagementCostResponderFragment extends RestClientResponderFragment {

	/**
	 * The listener interface for receiving onEngagementCostStatusCheck events.
	 * The class that is interested in processing a onEngagementCostStatusCheck
	 * event implements this interface, and the object created with that class
	 * is registered with a component using the component's method. When the
	 * onEngagementCostStatusCheck event occurs, that object's appropriate
	 * method is invoked.
	 * 
	 * 
	 */
	public interface OnEngagementCostStatusCheckListener {

		/**
		 * On engagement cost status check.
		 * 
		 * @param engagementCostInfo
		 *            the engagement cost info
		 */
		void onEngagementCostStatusCheck(EngagementCostInfo engagementCostInfo);
	}

	/** The Constant LOG_TAG. */
	protected static final String LOG_TAG = CheckEngagementCostResponderFragment.class.getName();

	/** The Constant ENGAGEMENT_PATH. */
	private static final String ENGAGEMENT_PATH = "/restws/mem/entities/engagement/";

	/** The Constant EDI_CHECK_PATH. */
	private static final String EDI_CHECK_PATH = "/ediCheck";

	/** The Constant ENGAGEMENT_INFO. */
	private static final String ENGAGEMENT_INFO = "engagementInfo";

	/**
	 * Instantiates a new check engagement cost responder fragment.
	 */
	public CheckEngagementCostResponderFragment() {
	}

	/**
	 * New instance.
	 * 
	 * @param engagementInfo
	 *            the engagement info
	 * @return the check engagement cost responder fragment
	 */
	public static CheckEngagementCostResponderFragment newInstance(EngagementInfo engagementInfo) {
		CheckEngagementCostResponderFragment fragment = new CheckEngagementCostResponderFragment();

		Bundle args = new Bundle();
		args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
		fragment.setArguments(args);

		return fragment;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.taldavo.android.member.fragment.RestClientResponderFragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Make sure the parent activity has implemented the callback interface
		// for this fragment
		getListener();
	}

	/**
	 * Gets the listener.
	 * 
	 * @return the listener
	 */
	public OnEngagementCostStatusCheckListener getListener() {
		// The cast throws ClassCastException if the hosting activity does not implement the
		// listener.
		return (OnEngagementCostStatusCheckListener) getActivity();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.taldavo.android.member.fragment.RestClientResponderFragment#showProgressDialog
	 * ()
	 */
	@Override
	public boolean showProgressDialog() {
		// No progress dialog is shown for this request.
		return false;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.taldavo.android.member.fragment.
	 * RestClientResponderFragment#handleRestClientResult(int,
	 * java.lang.String)
	 */
	@Override
	public void handleRestClientResult(int httpStatus, String result) {
		// Only a 200 with a body is parsed. Any other status, or a missing body, goes to
		// handleRestClientError and the listener is not called.
		if (httpStatus == HttpStatus.SC_OK && result != null) {
			Gson gson = new Gson();
			EngagementCostInfo engagementCostInfo = gson.fromJson(result, EngagementCostInfo.class);
			getListener().onEngagementCostStatusCheck(engagementCostInfo);

		} else {
			handleRestClientError(httpStatus, result);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.taldavo.android.member.fragment.
	 * RestClientResponderFragment#sendRequest()
	 */
	@Override
	public void sendRequest() {

		MemberAppData memberAppData = MemberAppData.getInstance();
		Bundle args = getArguments();
		// EngagementInfo comes from the arguments set in newInstance, and its engagement id must
		// be non-null.
		EngagementInfo engagementInfo = (EngagementInfo) args.getParcelable(ENGAGEMENT_INFO);

		// -- Member is registered
		String username = memberAppData.getAccountKey();
		String password = memberAppData.getDeviceToken();

		String baseUrl = Utils.getOnlineCareBaseUrl(getActivity());
		// For example, the encrypted id "abc" gives
		// "/restws/mem/entities/engagement/abc/ediCheck". This is the same base path as the cancel
		// request, with a different suffix.
		String path = ENGAGEMENT_PATH + engagementInfo.getEngagementId().getEncryptedId()
				+ EDI_CHECK_PATH;

		// There are no parameters, and the request is sent even if the account key is null.
		requestData(baseUrl, path, 1, username, password, null);
	}
}
