/*
 * Turns a ResultReceiver into one abstract callback. A caller subclasses it and passes
 * getResultReceiver() with a RestClientService request. Each result then arrives in
 * onRestClientResult as a result code and the raw response bytes.
 */
package com.taldavo.android.member.restws;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public abstract class RestClientResponder {

    /**
     * The Handler is made with no arguments, so it binds to the Looper of the thread that
     * constructs this object. That thread must have a Looper, and results are delivered on it.
     */
    private final ResultReceiver resultReceiver = new ResultReceiver(new Handler()) {

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // The bytes come from the REST_RESULT key that RestClientService writes. A null bundle
            // or a missing key gives the callback null, as happens for failures reported with code
            // 0 and for responses that have no body.
            if (resultData != null && resultData.containsKey(RestClientService.REST_RESULT))
                RestClientResponder.this.onRestClientResult(resultCode, resultData.getByteArray(RestClientService.REST_RESULT));
            else
                RestClientResponder.this.onRestClientResult(resultCode, null);
        }
    };

    /**
     * @return the ResultReceiver
     */
    public ResultReceiver getResultReceiver() {
        return resultReceiver;
    }

    /**
     * Callback for the request
     * @param resultCode The result code
     * @param resultData Extras to be returned
     */
    public abstract void onRestClientResult(int resultCode, byte[] resultData);
}
