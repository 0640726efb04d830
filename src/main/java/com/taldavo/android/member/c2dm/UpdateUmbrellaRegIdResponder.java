package com.taldavo.android.member.c2dm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.devices.Device;
import com.taldavo.android.member.restws.RestClientResponder;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.Utils;

public class UpdateUmbrellaRegIdResponder extends RestClientResponder {
    //------------------------------------------
    // Listener Interface
    //------------------------------------------

    /**
     * Implement this interface to get notified when a push token was updated.
     *
     */
    public interface OnPushTokenUpdatedListener {
        /**
         * Called when a push token was successfully updated
         *
         * @param responseDevice the response device
         */
        void onPushTokenUpdated(Device responseDevice);

	}

	// ////////////////////////////////////////////////////////////////////
	// Fields
	// ////////////////////////////////////////////////////////////////////
	// set this instance so you get notified when things happen
	OnPushTokenUpdatedListener listener;

	// ++++++++++++++++++++++++++++++++++++++++++++++
	// Request methods
	// ++++++++++++++++++++++++++++++++++++++++++++++

	public void requestPutPushToken(Context context, String regId) {

		Intent i = new Intent(context, RestClientService.class);

		// construct the URL for the background service to use
		MemberAppData memberAppData = MemberAppData.getInstance();
		i.setData(Uri.parse(Utils.getUmbrellaRestWSUrl(context)+ "/entities/device/" + memberAppData.getDeviceId()));

		// construct parameters
		Bundle params = new Bundle();
		params.putString("pushToken", regId);
		i.putExtra("com.taldavo.android.restws.EXTRA_PARAMS", params);

		// construct the HTTP verb with callback intended for this class's
		// implementation of onRestClientResult
		i.putExtra("com.taldavo.android.restws.EXTRA_HTTP_VERB",
				3);
		i.putExtra("com.taldavo.android.restws.RESULT_RECEIVER", getResultReceiver());
		i.putExtra("com.taldavo.android.restws.EXTRA_HTTP_BASICAUTH_USER",memberAppData.getDeviceId());
		i.putExtra("com.taldavo.android.restws.EXTRA_HTTP_BASICAUTH_PASSWORD","");

		// dispatch
		context.startService(i);

	}

	@Override
	public void onRestClientResult(int reqCode, byte[] resultData) {

	}

}
