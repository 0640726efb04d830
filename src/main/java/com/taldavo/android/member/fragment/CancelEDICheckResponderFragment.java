package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.util.Utils;

import org.apache.http.HttpStatus;

/**
 * The Class CancelEDICheckResponderFragment.
 */
public class CancelEDICheckResponderFragment extends RestClientResponderFragment {

	/**
	 * The listener interface for receiving onCancelEDICheck events. The class
	 * that is interested in processing a onCancelEDICheck event implements this
	 * interface, and the object created with that class is registered with a
	 * component using the component's method. When
	 * the onCancelEDICheck event occurs, that object's appropriate method is
	 * invoked.
	 * 
	 * 
	 */
	public interface OnCancelEDICheckListener {

		/**
		 * Called after a a cancel edi check has occured.
		 * 
		 * @param cancelled the cancelled
		 */
		void onCancelEDICheck(boolean cancelled);
	}

	/** The Constant LOG_TAG. */
	protected static final String LOG_TAG = CancelEDICheckResponderFragment.class.getName();

	/** The Constant ENGAGEMENT_PATH. */
	private static final String ENGAGEMENT_PATH = "/restws/mem/entities/engagement/";

	/** The Constant EDI_CHECK_CANCEL_PATH. */
	private static final String EDI_CHECK_CANCEL_PATH = "/ediCheckCancel";

	/** The Constant ENGAGEMENT_INFO. */
	private static final String ENGAGEMENT_INFO = "engagementInfo";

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

	/**
	 * Instantiates a new cancel edi check responder fragment.
	 */
	public CancelEDICheckResponderFragment() {
	}

	/**
	 * New instance.
	 * 
	 * @param engagementInfo
	 *            the engagement info
	 * @return the cancel edi check responder fragment
	 */
	public static CancelEDICheckResponderFragment newInstance(EngagementInfo engagementInfo) {
		CancelEDICheckResponderFragment fragment = new CancelEDICheckResponderFragment();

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
	public OnCancelEDICheckListener getListener() {
		// The cast throws ClassCastException if the hosting activity does not implement the
		// listener.
		return (OnCancelEDICheckListener) getActivity();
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
		// Only 200 counts as cancelled. Every other status, including 204, reports false, and the
		// body is ignored.
		boolean success = (httpStatus == HttpStatus.SC_OK);
		getListener().onCancelEDICheck(success);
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
		// "/restws/mem/entities/engagement/abc/ediCheckCancel", with no trailing slash.
		String path = ENGAGEMENT_PATH + engagementInfo.getEngagementId().getEncryptedId()
				+ EDI_CHECK_CANCEL_PATH;

		// There are no parameters, and the request is sent even if the account key is null.
		requestData(baseUrl, path, 3, username,
				password, null);
	}
}
