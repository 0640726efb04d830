package com.taldavo.android.member.fragment;

import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.engagement.CancelBeforeTransferResponse;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import org.apache.http.HttpStatus;

/**
 * The Class CancelBeforeTransferResponderFragment.
 */
public class CancelBeforeTransferResponderFragment extends RestClientResponderFragment {

	/**
	 * The listener interface for receiving cancelBeforeTransfer events. The
	 * class that is interested in processing a cancelBeforeTransfer event
	 * implements this interface, and the object created with that class is
	 * registered with a component using the component's method. When the
	 * cancelBeforeTransfer event occurs, that object's appropriate method is
	 * invoked.
	 */
	public interface CancelBeforeTransferListener {

		/**
		 * On transfer success.
		 */
		void onTransferSuccess();

		/**
		 * On transfer failed.
		 * 
		 * @param errorResponse
		 *            the error response
		 */
		void onTransferFailed(int errorResponse);
		
		/**
		 * On provider unavailable.
		 * 
		 * @param response
		 *            the response
		 */
		void onProviderUnavailable(CancelBeforeTransferResponse response);
	}

	/** The Constant VIDYO_ENGAGEMENT_PATH. */
	private static final String VIDYO_ENGAGEMENT_PATH = "/restws/mem/entities/vidyoEngagement/";

	/** The Constant CANCEL_BEFORE_TRANSFER_PATH. */
	private static final String CANCEL_BEFORE_TRANSFER_PATH = "/cancelBeforeTransfer/";
	
	/** The Constant ENGAGEMENT_INFO. */
	private static final String ENGAGEMENT_INFO = "engagementInfo";
	
	/**
	 * The tag is the fully qualified class name.
	 */
	public static final String TAG = CancelBeforeTransferResponderFragment.class.getName();

	/**
	 * Instantiates a new cancel before transfer responder fragment.
	 */
	public CancelBeforeTransferResponderFragment() {
	}

	/**
	 * New instance.
	 * 
	 * @param engagementInfo
	 *            the engagement info
	 * @return the cancel before transfer responder fragment
	 */
	public static CancelBeforeTransferResponderFragment newInstance(EngagementInfo engagementInfo) {
		CancelBeforeTransferResponderFragment fragment = new CancelBeforeTransferResponderFragment();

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
	public CancelBeforeTransferListener getListener() {
		return (CancelBeforeTransferListener) getActivity();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.taldavo.android.member.fragment.RestClientResponderFragment#handleRestClientResult(int, java.lang.String)
	 */
	@Override
	public void handleRestClientResult(int httpStatus, String result) {

		// The listener is fetched once. No status reaches handleRestClientError; every outcome
		// goes to the listener.
		CancelBeforeTransferListener listener = getListener();
		
		// -- switch based on the status code
		switch (httpStatus) {
		// Both 204 and 200 count as a successful transfer.
		case HttpStatus.SC_NO_CONTENT:
		case HttpStatus.SC_OK:
			listener.onTransferSuccess();
			break;
		case HttpStatus.SC_CONFLICT:
			Gson gson = new Gson();
			// The 409 body is parsed without a null check. A null result gives the listener a null
			// response.
			CancelBeforeTransferResponse response = gson.fromJson(result, CancelBeforeTransferResponse.class);
			listener.onProviderUnavailable(response);
			break;
		default: 
			// The raw status code is passed so the listener can tell failures apart.
			listener.onTransferFailed(httpStatus);			
			break;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.taldavo.android.member.fragment.RestClientResponderFragment#sendRequest()
	 */
	@Override
	public void sendRequest() {

		MemberAppData memberAppData = MemberAppData.getInstance();
		Bundle args = getArguments();
		// The arguments must hold an EngagementInfo with a non-null engagement id, as set by
		// newInstance.
		EngagementInfo engagementInfo = (EngagementInfo) args.getParcelable(ENGAGEMENT_INFO);

		// -- Member is registered
		String username = memberAppData.getAccountKey();
		// There is no null check on the account key, so the request is sent even when none is
		// stored.
		String password = memberAppData.getDeviceToken();

		String baseUrl = Utils.getOnlineCareBaseUrl(getActivity());
		// For example, the encrypted id "abc" gives
		// "/restws/mem/entities/vidyoEngagement/abc/cancelBeforeTransfer/".
		String path = VIDYO_ENGAGEMENT_PATH + engagementInfo.getEngagementId().getEncryptedId()
				+ CANCEL_BEFORE_TRANSFER_PATH;

		requestData(baseUrl, path, 3, username, password, null);
	}
}
