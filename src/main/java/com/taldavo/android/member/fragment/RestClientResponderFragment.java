package com.taldavo.android.member.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.SplashActivity;
import com.taldavo.android.member.activity.setup.AccessNotEnabledActivity;
import com.taldavo.android.member.activity.setup.ScheduledMaintenanceActivity;
import com.taldavo.android.member.application.MyApplication;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.restws.RestClientError;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.restws.RestClientService;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.CustomIndeterminate;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

/**
 * Base class for all fragments that respond to a REST call. Most Web Services return data encoded with JSON.
 * This class can handle the case in which the fragment is recreated after the response has been received.
 *
 * <p>
 * Sub classes must implement {@link #handleRestClientResult(int, String)} (result handler function) and {@link #sendRequest()}.
 * <ul>
 * <li>By default the progress dialog is shown. Override {@link #showProgressDialog()} to suppress it.</li>
 * </ul>
 */
public abstract class RestClientResponderFragment extends PermissionHelperFragment {


    private static final String TAG = RestClientResponderFragment.class.getName();

    private static final String SCHEDULED_MAINTENANCE_TAG = "scheduledMaintenanceFragment";
    private static final String ERROR_DIALOG_TAG = "ErrorDialog";

    /**
     * Runtime-only flags. They are never written to the saved state, so they start false on a new
     * instance.
     */
    private transient boolean fragmentPaused;
    private transient boolean returnResultOnResume;

    private String generalErrorText;

    /**
     * Null means no request has been sent. It becomes inProgress once requestData passes its
     * checks, and complete once any result arrives. It is saved by name in onSaveInstanceState.
     */
    protected transient RequestStatus requestStatus;

    /**
     * A result held back for later: either it arrived while the fragment was paused or detached,
     * or cacheResult asked to keep it. A null code means nothing is held.
     */
    private Integer cachedResultCode;
    private String cachedResultResponse;

    protected enum RequestStatus {
        inProgress, complete
    }

    /**
     * Result Receiver for this fragment.
     */
    private final ResultReceiver resultReceiver = new ResultReceiver(new Handler()) {

        // The shared progress dialog can serve several responders. Each one unregisters, and only
        // the last one destroys the dialog, so one call finishing does not hide the spinner of
        // another that is still waiting.
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            //check if we need to dismiss the progress dialog...
            if (showProgressDialog()) {

                CustomIndeterminate dialog = CustomIndeterminate.getInstance();

                if (dialog != null) {
                    //remove ourselves from being a responder..
                    dialog.unregisterResponder(RestClientResponderFragment.this);
                    //if there are no more responders, then dismiss it...
                    if (dialog.hasNoResponders()) {
                        CustomIndeterminate.destroyInstance("RestClientresponder - on result");
                    }
                }
            }

            //notify subclass of results...
            byte[] result = null;

            // A missing bundle or key is passed on as a null result, which onRestClientResult
            // treats like an empty body.
            if ((resultData != null)
                    && resultData.containsKey("com.taldavo.android.restws.REST_RESULT")) {
                result = resultData.getByteArray("com.taldavo.android.restws.REST_RESULT");
            }

            onRestClientResult(resultCode, result);

        }
    };

    /**
     * {@inheritDoc}.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The instance is retained across configuration changes. The resultReceiver handed to the
        // service then still belongs to this object, and the request state and held result
        // survive.
        super.onCreate(savedInstanceState);
        // Retain this fragment across configuration changes
        this.setRetainInstance(true);
    }


    /**
     * {@inheritDoc}.
     */
    @Override
    public void onDestroy() {
        // This is the same unregistering as in onReceiveResult, so a fragment destroyed before its
        // result arrives does not leave the shared dialog up.
        super.onDestroy();

        if (showProgressDialog()) {
            CustomIndeterminate dialog = CustomIndeterminate.getInstance();

            if (dialog != null) {
                //remove ourselves from being a responder..
                dialog.unregisterResponder(this);
                //if there are no more responders, then dismiss it...
                if (dialog.hasNoResponders()) {
                    CustomIndeterminate.destroyInstance("RestClientresponder - on destroy");
                }
            }
        }
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void onPause() {
        super.onPause();
        // While paused, onRestClientResult holds results instead of handling them.
        fragmentPaused = true;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void onResume() {
        super.onResume();
        fragmentPaused = false;

        if (returnResultOnResume && cachedResultCode != null) {
            returnResultOnResume = false;
            LogUtil.d(TAG, "onResume. results held while paused for " + this.getClass().getSimpleName());
            processRestClientResult(cachedResultCode, cachedResultResponse);
            if (!cacheResult(cachedResultCode)) {
                clearCache();
            }
        }
    }


    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // This is read on attach so processRestClientResult has a message ready when a subclass
        // handler throws.
        generalErrorText = getString(R.string.error_network_failure);
    }

    /**
     * {@inheritDoc} Subclasses that override this method should call through to superclass.<br>
     * Restores the request status and any cached result from the saved state.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // Status is only saved once a request was sent. Without it the fields stay null and
            // the request is sent again.
            final String requestStatusString = savedInstanceState.getString("requestStatus");
            if (requestStatusString != null) {
                requestStatus = RequestStatus.valueOf(requestStatusString);
                // -1 marks an absent code, so a saved code of -1 restores as no held result.
                final int resultCode = savedInstanceState.getInt("cachedResultCode", -1);
                if (resultCode != -1) {
                    cachedResultCode = resultCode;
                }
                cachedResultResponse = savedInstanceState.getString("cachedResultResponse");
            }
        }
    }

    /**
     * Once permissions are granted, checks the request status if the activity is still active. Subclasses may override.
     */
    @Override
    protected void onPermissionsGranted() {
        //check if permissions was granted...
        if (getActivity() != null && !getActivity().isFinishing()) {
            checkRequestStatus();

        }
    }

    /**
     * Does nothing by default. Subclasses may override.
     *
     * @param deniedPermission the permission denied
     */
    @Override
    protected void onPermissionsDenied(final String deniedPermission) {
        //do nothing here...

    }

    /**
     * This is the same receiver for the fragment's whole life, and setRetainInstance keeps it
     * across configuration changes.
     */
    public ResultReceiver getResultReceiver() {
        return resultReceiver;
    }

    /**
     * Indicates whether the progress dialog is shown while awaiting the result of a back end action. By default, it will show the dialog while waiting.
     * Subclasses should override if they wish to display it otherwise.
     *
     * @return boolean that indicates whether the dialog should be shown when the REST call is being made.
     */
    public boolean showProgressDialog() {
        return true;
    }

    /**
     * Whether a call should keep the result cached.  If overriden to return true, then the result will never be cleared by rest responder.  The subclass will be
     * responsible for calling {@link #clearCache()} when appropriate.
     *
     * @return boolean, default is false.
     */
    public boolean cacheResult(final Integer result) {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is saved before a request is sent, so a recreated fragment sends its request
        // then.
        if (requestStatus != null) {
            outState.putString("requestStatus", requestStatus.toString());

            if (cachedResultCode != null) {
                outState.putInt("cachedResultCode", cachedResultCode);
            }
            outState.putString("cachedResultResponse", cachedResultResponse);
        }

    }

    /**
     * Checks request status and sends the request once. So if multiple fragments all instantiate themselves in onCreate(),
     * the request will only get sent once.
     */
    public void checkRequestStatus() {

        // There are four states. If the request was never sent, it is sent. If it is complete and
        // a result is held, that result is delivered now and dropped unless cacheResult keeps it.
        // If it is complete with nothing held, it was already handled. Otherwise the fragment is
        // still waiting for the service.
        if (!isRequestSent()) {

            LogUtil.d(TAG, "checkRequestStatus. send request for " + this.getClass().getSimpleName());
            sendRequest();

        } else if (isRequestComplete() && cachedResultCode != null) {
            LogUtil.d(TAG, "checkRequestStatus. request is complete and have cached result for " + this.getClass().getSimpleName());
            processRestClientResult(cachedResultCode, cachedResultResponse);
            if (!cacheResult(cachedResultCode)) {
                clearCache();
            }
        } else if (isRequestComplete()) {
            LogUtil.d(TAG, "checkRequestStatus. result already handled for " + this.getClass().getSimpleName());

        } else {
            LogUtil.d(TAG, "checkRequestStatus. request sent but not complete for " + this.getClass().getSimpleName());

        }

    }


    /**
     * Called when a REST call completes. The data is passed through to subclass implementation.
     *
     * @param restResponseCode integer value of the http rest call.
     * @param result           Raw byte data returned from Web Service.
     */
    public void onRestClientResult(final int restResponseCode, final byte[] result) {
        //process the result
        requestStatus = RequestStatus.complete;

        // An empty array and a missing result both reach subclasses as a null response. Bytes are
        // decoded with the platform default charset.
        String response = null;
        if (result != null && result.length > 0) {
            response = new String(result);

        }

        //safety check here... activity may not have been reattached yet.
        final Activity activity = getActivity();
        // The status is already complete at this point, so holding the result here never causes a
        // resend; checkRequestStatus delivers it later.
        if (activity == null || fragmentPaused) {
            if (fragmentPaused) {
                LogUtil.d(TAG, "onRestClientResult. activity is paused. saving result for " + this.getClass().getSimpleName());
            } else {
                LogUtil.d(TAG, "onRestClientResult. activity is detached. saving result for " + this.getClass().getSimpleName());
            }
            cachedResultCode = restResponseCode;
            cachedResultResponse = response;
        } else {
            processRestClientResult(restResponseCode, response);
            // A result is kept after handling only when the subclass asks, so checkRequestStatus
            // can replay it.
            if (cacheResult(restResponseCode)) {
                //don't want to clear cache here if we got the result...
                cachedResultCode = restResponseCode;
                cachedResultResponse = response;
            }
        }
    }

    public void processRestClientResult(final int restResponseCode, final String response) {
        LogUtil.d(TAG, "processRestClientResult for " + this.getClass().getSimpleName());

        // Any RuntimeException from the subclass handler ends here. The progress dialog is
        // destroyed, a generic error is shown (skipped when detached), and the held result is
        // dropped so it is not replayed.
        try {
            handleRestClientResult(restResponseCode, response);

        } catch (RuntimeException e) {
            if (showProgressDialog()) {
                //dismiss our dialog if we showed one..
                CustomIndeterminate.destroyInstance("RestClientresponder - error");
            }

            LogUtil.e(TAG, "runtime exception in processRestClientResult result=" + response, e);
            showCustomErrorDialog(getActivity(), null, generalErrorText);
            clearCache();
        }
    }

    /**
     * Requests data using default image parameter name "attachedImage".
     *
     * @param urlHost      the encoded host name and port of the Web Services. (Cannot be null).
     * @param restPath     the relative URL path to Web Service. (Cannot be null).
     * @param verb         the HTTP verb.
     * @param authUser     the BASIC auth user.
     * @param authPassword the BASIC auth password.
     * @param paramData    data to pass as HTTP parameters.
     */
    public void requestData(final String urlHost, final String restPath, final int verb, final String authUser, final String authPassword, final Bundle paramData) {
        requestData(urlHost, restPath, verb, authUser, authPassword, paramData, "attachedImage");
    }

    /**
     * If the request has not been sent, then it will be handled. <br>
     * <br>
     * Begins asychronous request for data. The base class sets the request status to inProgress. This call assumes the responder will get that
     * result back. <br>
     * <b>Contract:<br>
     * <ul>
     * <li>restPathHost must be properly encoded, since it gets concatenated with restPath.</li>
     * <li>restPath must be properly encoded. This means individual path elements are encoded and there are no
     * spaces.</li>
     * </ul>
     * </b>
     *
     * @param restPathHost  the encoded host name and port of the Web Services. (Cannot be null).
     * @param restPath      the relative URL path to Web Service. (Cannot be null).
     * @param verb          the HTTP verb.
     * @param authUser      the BASIC auth user.
     * @param authPassword  the BASIC auth password.
     * @param paramData     data to pass as HTTP parameters.
     * @param uploadFileKey the key to use for image param, so that we know how to treat the payload.
     */
    public void requestData(final String restPathHost, final String restPath, final int verb, final String authUser, final String authPassword, final Bundle paramData,
                            final String uploadFileKey) {

        // Each guard returns before the status is set. A request refused for lack of an activity
        // or a connection leaves the fragment unsent, so checkRequestStatus will try again.
        final Activity activity = getActivity();
        if (activity == null) {
            LogUtil.w(TAG, "requestData for " + this.getClass().getSimpleName() + " - no activity, exiting.");
            return;
        }

        // Once any status is set, in progress or complete, further calls do nothing until
        // resetRequestStatus.
        if (isRequestSent()) {
            LogUtil.w(TAG, "requestData for " + this.getClass().getSimpleName() + " - request already sent. exiting.");
            return;
        }

        if (!Utils.isInternetConnected(activity.getApplicationContext())) {
            LogUtil.e(TAG, "requestData for " + this.getClass().getSimpleName() + " - no internet connection. exiting.");
            showCustomErrorDialog(getActivity(), null, Utils.formatMessage(getContext(), getString(R.string.error_no_connection), getString(R.string.app_name)));
            return;
        }

        requestStatus = RequestStatus.inProgress;

        // The shared dialog is set up before the service starts, so it is already showing when any
        // result comes back.
        if (showProgressDialog()) {
            //if this is the first responder, lets show the progress dialog...
            CustomIndeterminate.initInstance(activity, this);
            CustomIndeterminate.showDialog();
        }

        final Intent intent = new Intent(activity, RestClientService.class);
        // Host and path are joined as they are, so both must already be encoded.
        intent.setData(Uri.parse(restPathHost + restPath));
        if (paramData != null) {
            intent.putExtra("com.taldavo.android.restws.EXTRA_PARAMS", paramData);
        }
        intent.putExtra("com.taldavo.android.restws.EXTRA_HTTP_VERB", verb);
        // The service answers through this receiver; these extra keys are what ties this fragment
        // to RestClientService.
        intent.putExtra("com.taldavo.android.restws.RESULT_RECEIVER", resultReceiver);
        intent.putExtra("com.taldavo.android.restws.EXTRA_HTTP_BASICAUTH_USER", authUser);
        intent.putExtra("com.taldavo.android.restws.EXTRA_FILENAME_PARAM", uploadFileKey);

        intent.putExtra("com.taldavo.android.restws.EXTRA_HTTP_BASICAUTH_PASSWORD", authPassword);
        activity.startService(intent);
    }

    /**
     * @return boolean true if a web services call has been sent. False otherwise.
     */
    public boolean isRequestSent() {
        // Any non-null status counts as sent, complete included.
        return requestStatus != null;
    }

    /**
     * @return boolean true if the request is complete.
     */
    public boolean isRequestComplete() {
        return RequestStatus.complete.equals(requestStatus);
    }

    /**
     * This method handles the data returned from the REST service call. The subclass should be able to handle the
     * resultData in this method.
     *
     * @param httpStatusCode the http response code.
     * @param result         the response returned by the Web Service, or null if there was none.
     */
    public abstract void handleRestClientResult(int httpStatusCode, String result);

    /**
     * Sends the Web Service request for this fragment.
     */
    public abstract void sendRequest();

    /**
     * Call this if you want to allow the new request to be sent based on fragment lifecycle. For example: if the Fragment's onCreateView()
     * event conditionally requests data it can reset the request status in onDestroyView().
     */
    public void resetRequestStatus() {
        LogUtil.d(TAG, "reset request status for " + this.getClass().getSimpleName());
        // Only the status is cleared; a held result stays until clearCache.
        this.requestStatus = null;
    }

    /**
     * This also runs after a replayed or failed result unless cacheResult keeps it.
     */
    public void clearCache() {
        LogUtil.d(TAG, "clearing Cache for " + this.getClass().getSimpleName());
        this.cachedResultCode = null;
        this.cachedResultResponse = null;
    }

    /**
     * Dismiss any progress dialogs and allow implementor to handle error.
     *
     * @param status                the http response code.
     * @param webServiceResponseStr the response returned by the Web Service.
     */
    public void handleRestClientError(final int status, final String webServiceResponseStr) {
        LogUtil.e(TAG, "Rest client error httpStatus=" + status + " response=" + webServiceResponseStr);

        if (showProgressDialog()) {
            //dismiss our dialog if we showed one..
            CustomIndeterminate.destroyInstance("RestClientresponder - error");
        }

        final Activity activity = getActivity();
        if (activity == null) {
            LogUtil.e(TAG, "Rest client error and no activity");
            return;
        }


        RestClientErrorReason olcErrorReason = null;
        RestClientErrorReason umbrellaErrorReason = null;

        String csrPhoneNumber = null;

        //parse out response...
        if (webServiceResponseStr != null) {
            // A body that is not valid JSON leaves every reason null. For a 503 that leads to the
            // scheduled maintenance screen.
            try {
                final Gson gson = new Gson();
                final RestClientError restClientError = gson.fromJson(webServiceResponseStr, RestClientError.class);
                if (restClientError.getCsrPhoneNumber() != null) {
                    csrPhoneNumber = restClientError.getCsrPhoneNumber();
                }

                // Only one reason is kept, and the olc error takes precedence over the umbrella
                // error.
                if (restClientError.getOlcError() != null) {
                    //set the new error field
                    olcErrorReason = restClientError.getOlcError();
                } else if (restClientError.getUmbrellaError() != null) {
                    umbrellaErrorReason = restClientError.getUmbrellaError();
                }

            } catch (RuntimeException e) {
                LogUtil.w(TAG, "problem parsing restClientError response for " + this.getClass().getSimpleName() + ". not valid JSON.", e);

                if (status == 503) {
                    LogUtil.w(TAG, "... response code is 503, so parsing problem may be ok");
                }
                LogUtil.d(TAG, "Response body: " + webServiceResponseStr);
            }
        }

        final String errorTitle = getString(R.string.error_general_title);
        final MemberAppData memAppData = MemberAppData.getInstance();
        final InstallationConfiguration conf = memAppData.getInstallationConfiguration();

        //default msg
        String errorMessage;

        // A phone number from the server fills in the configuration only when none is set yet. An
        // existing one is never replaced here.
        if (csrPhoneNumber != null && conf.getCsrPhoneNumber() == null) {
            //this may be error back because device pairing has not yet been done,
            conf.setCsrPhoneNumber(csrPhoneNumber);
        }

        // Status 0 means no HTTP response came back. A 400 without a version reason falls through
        // to the catchall message.
        if (status == 0) {
            // no response. not internet connection?
            errorMessage = getString(R.string.error_network_failure);

        } else if (status == 500) {
            errorMessage = getString(R.string.error_network_500);

        } else if (status == 503) {
            //if we got a 503 let's see if we have some additonal error information... otherwise show scheduled maintenance.
            if (RestClientErrorReason.AUTH_SYSTEM_UNSTABLE.equals(olcErrorReason)) {
                errorMessage = getString(R.string.error_system_unstable);
            } else if (RestClientErrorReason.AUTH_ACCOUNT_LOCKED.equals(olcErrorReason)) {

                final String errorTxt = getString(R.string.error_account_locked);
                errorMessage = Utils.formatMessage(getContext(), errorTxt, conf.getCsrPhoneNumber());

            } else if (RestClientErrorReason.AUTH_ACCOUNT_INACTIVE.equals(olcErrorReason)) {

                final String errorTxt = getString(R.string.error_account_inactive);
                errorMessage = Utils.formatMessage(getContext(), errorTxt, conf.getCsrPhoneNumber());
            } else if (RestClientErrorReason.AUTH_IOS_DISABLED.equals(olcErrorReason)) {
                // Both screens start with CLEAR_TOP, and the method returns without showing an
                // error dialog.
                final Intent intent = new Intent(getActivity(), AccessNotEnabledActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return;
            } else {
                final Intent intent = new Intent(getActivity(), ScheduledMaintenanceActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return;
            }

        } else if (status == 400 && (RestClientErrorReason.VERSION_INCOMPATIBLE.equals(olcErrorReason)
                || RestClientErrorReason.VERSION_INCOMPATIBLE.equals(umbrellaErrorReason))) {
            //need to inform user that they need to upgrade...
            showUpgradeDialog();
            return;

        } else if (status == 401) {

            // A 401 reuses the account-locked text, then resets pairing through
            // showInvalidPairingDialog instead of the plain error dialog.
            final String errorTxt = getString(R.string.error_account_locked);
            errorMessage = Utils.formatMessage(getContext(), errorTxt, conf.getCsrPhoneNumber());

            //unauthorized request. should be due to device id being unregistered!
            showInvalidPairingDialog(errorMessage);
            return;

        } else if (status == 403) {
            //This could be any number of things...
            errorMessage = getString(R.string.error_network_403);

        } else if (status == 409) {
            errorMessage = Utils.formatMessage(getContext(), getString(R.string.error_network_409), getString(R.string.config_onlineCareWeb));

        } else {
            //general catchall...
            errorMessage = Utils.formatMessage(getContext(), getString(R.string.error_network_other), getString(R.string.app_name));
        }

        showCustomErrorDialog(getActivity(), errorTitle, errorMessage);
    }

    public void onErrorDialogDismissed() {
        //default does nothing... feel free to override.
    }

    /**
     * This does nothing when detached or finishing. An empty title keeps the builder's default
     * title.
     */
    protected void showCustomErrorDialog(final Activity activity, final String customTitle, final String errorMessage) {
        //double check in case we are detatched from the activity...
        if (activity != null && !activity.isFinishing()) {
            final CustomAlertDialogBuilderParams btnParams = new CustomAlertDialogBuilderParams();
            btnParams.buildOneButtonDialog(errorMessage, R.string.misc_ok, true);
            if (!TextUtils.isEmpty(customTitle)) {
                btnParams.setTitleText(customTitle);
            }

            final CustomAlertDialogFragment.CustomAlertDialogListener errorDialogListener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
                @Override
                public void onPositiveClick(final int checkedResId) {
                    onErrorDialogDismissed();
                }

                @Override
                public void onNegativeClick(final int checkedResId) {
                }
            };

            // Only OK calls onErrorDialogDismissed.
            CustomAlertDialogFragment.showDialog(RestClientResponderFragment.this, ERROR_DIALOG_TAG, btnParams, errorDialogListener);
        }
    }


    /**
     * Subclasses that do not wish to use the default text, may override this method
     *
     * @return String
     */
    protected CharSequence getProgressDialogMessage() {
        return getString(R.string.home_loading);
    }

    /**
     * On OK, the account and device id are cleared in member data and in the application. The
     * splash screen is then started and the current activity finished.
     */
    private void showInvalidPairingDialog(final String errorMessage) {
        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            final CustomAlertDialogBuilderParams btnParams = new CustomAlertDialogBuilderParams();
            btnParams.buildOneButtonDialog(errorMessage, R.string.misc_ok, false);

            final CustomAlertDialogFragment.CustomAlertDialogListener pairingDialogListener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
                @Override
                public void onPositiveClick(final int checkedResId) {
                    final MemberAppData memberAppData = MemberAppData.getInstance();
                    memberAppData.clearAccount();
                    memberAppData.setDeviceId(null);

                    if (getActivity() != null) {
                        final MyApplication app = (MyApplication) getActivity().getApplication();
                        app.removeDeviceId();
                    }

                    //return to splash screen...
                    final Intent intent = SplashActivity.makeIntent(activity, false);
                    startActivity(intent);

                    //exit out of current stack...
                    getActivity().finish();

                }

                @Override
                public void onNegativeClick(final int checkedResId) {
                }
            };

            CustomAlertDialogFragment.showDialog(RestClientResponderFragment.this, "invalid_pairing", btnParams, pairingDialogListener);
        }
    }

    /**
     * OK opens the store page for this package, and Cancel counts as dismissing the error.
     */
    private void showUpgradeDialog() {
        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            final String errorMessage = getString(R.string.error_network_400);

            final CustomAlertDialogBuilderParams btnParams = new CustomAlertDialogBuilderParams();
            btnParams.buildTwoButtonDialog(errorMessage, R.string.misc_ok, R.string.misc_cancel, false);

            final CustomAlertDialogFragment.CustomAlertDialogListener upgradeDialogListener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
                @Override
                public void onPositiveClick(final int checkedResId) {
                    final String marketUri = getString(R.string.google_play_market_uri, getActivity().getPackageName());

                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri));
                    startActivity(intent);
                }

                @Override
                public void onNegativeClick(final int checkedResId) {
                    //if cancelled, also dismiss.
                    onErrorDialogDismissed();
                }
            };

            CustomAlertDialogFragment.showDialog(RestClientResponderFragment.this, "upgrade_dialog", btnParams, upgradeDialogListener);

        }
    }

}
