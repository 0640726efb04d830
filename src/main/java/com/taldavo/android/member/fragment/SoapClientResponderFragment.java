package com.taldavo.android.member.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.taldavo.android.member.restws.SoapClientService;
import com.taldavo.android.member.util.CustomIndeterminate;
import com.taldavo.android.member.util.LogUtil;

/**
 * Responder for results from the SOAP client service. Every class that needs to get notified
 * when a SOAP request finishes extends this.
 */
public abstract class SoapClientResponderFragment extends RestClientResponderFragment {

	private static final String TAG = RestClientResponderFragment.class.getName();

	/**
	 * Result receiver to receive the result bundle when the SOAP client service finishes
	 */
	protected final ResultReceiver resultReceiver = new ResultReceiver(new Handler()) {

		// Runs on the thread whose looper was current when this fragment was constructed, because
		// the Handler is created during field initialization.
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			// release the progress dialog held for this responder
			if (SoapClientResponderFragment.this.showProgressDialog()) {
				CustomIndeterminate dialog = CustomIndeterminate.getInstance();
				if (dialog != null) {
					dialog.unregisterResponder(SoapClientResponderFragment.this);
					if (dialog.hasNoResponders()) {
						// no other responder is waiting, so close the dialog
						CustomIndeterminate.destroyInstance("RestClientresponder - on result");
					}
				}
			}

			// A missing bundle or missing key passes null bytes on, so onRestClientResult must
			// accept null.
			byte[] result = null;
			if (resultData != null && resultData.containsKey("com.taldavo.android.restws.SOAP_RESULT")) {
				result = resultData.getByteArray("com.taldavo.android.restws.SOAP_RESULT");
			}
			onRestClientResult(resultCode, result);
		}
	};

	public void requestData(String serviceUrl, String soapAction, String soapBody, String authenticationHeader, int httpVerb,
			Bundle params) {
		Activity activity = getActivity();
		if (activity == null) {
			LogUtil.w(TAG, "requestData for " + getClass().getSimpleName() + " - no activity, exiting.");
			return;
		}
		// Each instance sends at most one request, and repeat calls are dropped with a warning.
		if (isRequestSent()) {
			LogUtil.w(TAG, "requestData for " + getClass().getSimpleName() + " - request already sent. exiting.");
			return;
		}

		// The status is marked in progress before the service starts, so a second call made during
		// setup is rejected.
		requestStatus = RequestStatus.inProgress;
		if (showProgressDialog()) {
			CustomIndeterminate.initInstance(activity, this);
			CustomIndeterminate.showDialog();
		}
		Intent restService = new Intent(activity, SoapClientService.class);
		// Store the parameters in the action
		restService.setData(Uri.parse(serviceUrl));
		restService.putExtra("Authorization", authenticationHeader);
		restService.putExtra("SOAPAction", soapAction);
		restService.putExtra("SOAPBody", soapBody);
		restService.putExtra("com.taldavo.android.restws.EXTRA_HTTP_VERB", httpVerb);
		restService.putExtra("com.taldavo.android.restws.EXTRA_PARAMS", params);

		// Send optional extras to the results callback
		restService.putExtra("com.taldavo.android.restws.RESULT_RECEIVER", resultReceiver);
		// The service reports back through resultReceiver, which delivers on the handler above.
		activity.startService(restService);
	}
}
