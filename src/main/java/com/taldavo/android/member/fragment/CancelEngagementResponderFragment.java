package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.util.Utils;

import org.apache.http.HttpStatus;

/**
 * The Class CancelEngagementResponderFragment.
 */
public class CancelEngagementResponderFragment extends RestClientResponderFragment {

	/**
	 * The listener interface for receiving onCancelEngagement events. The class
	 * that is interested in processing a onCancelEngagement event implements
	 * this interface, and the object created with that class is registered with
	 * a component using the component's method. When
	 * the onCancelEngagement event occurs, that object's appropriate method is
	 * invoked.
	 * 
	 * 
	 */
	public interface OnCancelEngagementListener {

		/**
		 * Called when the engagement has been cancelled.
		 * 
		 * @param success
		 *            if success
		 */
		void onCancelEngagement(boolean success);
	}

	/** The Constant LOG_TAG. */
	protected static final String LOG_TAG = CancelEngagementResponderFragment.class.getName();
	
	/** The Constant VIDYO_ENGAGEMENT_PATH. */
	private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";

	/** The Constant CANCEL_PATH. */
	private static final String CANCEL_PATH = "/cancel/";

	/** The Constant ENGAGEMENT_INFO. */
	private static final String ENGAGEMENT_INFO = "engagementInfo";

	/**
	 * Instantiates a new cancel engagement responder fragment.
	 */
	public CancelEngagementResponderFragment() {
	}

	/**
	 * New instance.
	 * 
	 * @param engagementInfo
	 *            the engagement info
	 * @return the cancel engagement responder fragment
	 */
	public static CancelEngagementResponderFragment newInstance(EngagementInfo engagementInfo) {
		CancelEngagementResponderFragment fragment = new CancelEngagementResponderFragment();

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
	public OnCancelEngagementListener getListener() {
		// The cast throws ClassCastException if the hosting activity does not implement the
		// listener.
		return (OnCancelEngagementListener) getActivity();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.taldavo.android.member.fragment.RestClientResponderFragment#showProgressDialog()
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
		// Only 200 counts as success. Every other status, including 204, reports false and
		// bypasses handleRestClientError.
		boolean success = (httpStatus == HttpStatus.SC_OK);
		getListener().onCancelEngagement(success);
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
		// "/restws/mem/entities/vidyoEngagement/abc/cancel/", with a trailing slash.
		String path = VIDYO_ENGAGEMENT_PATH + engagementInfo.getEngagementId().getEncryptedId()
				+ CANCEL_PATH;

		// There are no parameters, and the request is sent even if the account key is null.
		requestData(baseUrl, path,
				3, username, password, null);
	}
}
