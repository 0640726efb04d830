/*
 * Polls the matchmaker status endpoint at a fixed interval while the fragment is started, and
 * forwards each status to the hosting activity's OnMatchmakerPollingListener. A java.util.Timer
 * fires on its own thread and posts POLLING_REQUEST to a Handler, so sendRequest runs on the
 * handler's looper thread; the handler holds the fragment only weakly. onStart schedules the timer
 * and onStop cancels it. Each successful poll stores its arrival time in MemberAppData, so a
 * restarted timer waits only for the rest of the interval. Every result, even one whose handling
 * throws, is followed by resetRequestStatus.
 */
package com.taldavo.android.member.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.OnDemandSpecialty;
import com.taldavo.android.member.entities.matchmaker.MatchmakerStatus;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.provider.info.ProviderInfo;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.Timer;
import java.util.TimerTask;

public class MatchmakerPollingResponderFragment extends RestClientResponderFragment {

    public static final String MATCHMAKER_POLLING_RESPONDER_TAG = "matchmakerPollingResponder";

    private static final String MATCHMAKER_STATUS_PATH = "/restws/mem/commands/matchmakerCommand/matchmakerStatus";
    private static final String DEPENDENT = "dependent";
    private static final String ONDEMANDSPECIALTY = "onDemandSpecialty";
    private static final String DEPENDENT_ID = "dependentId";
    private static final String ONDEMANDSPECIALTY_ID = "onDemandSpecialtyId";
    private static final String LANGUAGE_SPOKEN = "languageSpoken";
    private static final String LOG_TAG = MatchmakerPollingResponderFragment.class.getName();

    public interface OnMatchmakerPollingListener {
        public void onAwaitingContactPermission(Provider provider, ProviderInfo providerInfo);

        public void onContactingProvider(Provider provider, ProviderInfo providerInfo);

        public void onProviderAvailable(Provider provider, ProviderInfo providerInfo, String providerSearchType, Long firstAvailProvAskCount, String firstAvailSearchEndTm);

        public void onProviderAccepted(Provider provider, ProviderInfo providerInfo, String providerSearchType, Long firstAvailProvAskCount, String firstAvailSearchEndTm);

        public void onProviderListExhausted(Long firstAvailProvAskCount, String firstAvailSearchEndTm);

        public void onTicketAcquired();

        void onRequestGone();
    }

    /**
     * Unlike the sibling fragments, this returns null instead of throwing when the fragment is
     * detached or the activity does not implement the listener.
     */
    public OnMatchmakerPollingListener getListener() {
        OnMatchmakerPollingListener listener = null;
        Activity activity = getActivity();
        if (activity != null) {
            try {
                listener = (OnMatchmakerPollingListener) activity;
            } catch (ClassCastException ex) {
                // do nothing
            }
        }
        return listener;
    }

    public static MatchmakerPollingResponderFragment newInstance(Dependent dependent, OnDemandSpecialty onDemandSpecialty) {
        MatchmakerPollingResponderFragment frag = new MatchmakerPollingResponderFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(DEPENDENT, dependent);
        bundle.putParcelable(ONDEMANDSPECIALTY, onDemandSpecialty);
        frag.setArguments(bundle);
        return frag;
    }

    // Polling Timer
    Timer pollingTimer;
    /**
     * Floor for the first timer delay, in milliseconds.
     */
    final long minPollingDelay = 1000;
    /**
     * Default period in milliseconds; onCreate overwrites it from the matchmakerPollingInterval
     * integer resource.
     */
    long pollingInterval = 10000;

    /**
     * Created together with the fragment, so it binds to the looper of the thread that constructed
     * it.
     */
    Handler message_handler = new MessageHandler(this);
    boolean started = false;

    public static final int POLLING_REQUEST = 0;

    /**
     * Static, holding a WeakReference, so queued messages do not keep a destroyed fragment
     * reachable; a message that arrives after the fragment is collected is dropped.
     */
    public static class MessageHandler extends Handler {
        private final WeakReference<MatchmakerPollingResponderFragment> fragmentReference;

        public MessageHandler(MatchmakerPollingResponderFragment fragment) {
            fragmentReference = new WeakReference<MatchmakerPollingResponderFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MatchmakerPollingResponderFragment fragment = fragmentReference.get();
            switch (msg.what) {
                case POLLING_REQUEST: {
                    if (fragment != null) {
                        fragment.sendRequest();
                    }
                    break;
                }
            }
        }
    }

    // Variables
    String baseUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The resource value replaces the default before onStart schedules the timer, since
        // onCreate runs first.
        pollingInterval = getResources().getInteger(R.integer.matchmakerPollingInterval);
        // Get the base url
        baseUrl = Utils.getOnlineCareBaseUrl(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the inherited request state each time the fragment resumes, as is also done after
        // every result.
        resetRequestStatus();
    }

    @Override
    public void onStart() {
        LogUtil.d(LOG_TAG, "onStart called");
        super.onStart();
        // started is true only between onStart and onStop; the timer is scheduled right after it
        // is set.
        started = true;
        // start the polling timer
        startPollingTimer();
    }

    @Override
    public void onStop() {
        LogUtil.d(LOG_TAG, "onStop called");
        super.onStop();
        started = false;
        // Stopping the fragment always stops the timer, so no polls are sent while it is stopped.
        if (pollingTimer != null) {
            killPollingTimer();
        }
    }

    @Override
    public boolean showProgressDialog() {
        return false;
    }

    public String getPollingPath() {
        return MATCHMAKER_STATUS_PATH;
    }

    /**
     * Called from the handler on each timer tick. It is skipped when detached or when no account
     * key is stored, so a missed tick just waits for the next one.
     */
    @Override
    public void sendRequest() {
        Activity activity = getActivity();
        if (activity != null) {
            MemberAppData memberAppData = MemberAppData.getInstance();
            String username = memberAppData.getAccountKey();
            if (username != null) {
                String password = memberAppData.getDeviceToken();
                Dependent dependent = getArguments().getParcelable(DEPENDENT);
                OnDemandSpecialty onDemandSpecialty = getArguments().getParcelable(ONDEMANDSPECIALTY);
                String language = memberAppData.getLanguageKey(true);
                Bundle postData = new Bundle();
                if(!TextUtils.isEmpty(language)) {
                    postData.putString(LANGUAGE_SPOKEN, language);
                }
                if (dependent != null) {
                    postData.putString(DEPENDENT_ID, dependent.getId().getEncryptedId());
                }
                // The specialty is required and always posted; the language and dependent id are
                // added only when present.
                postData.putString(ONDEMANDSPECIALTY_ID, onDemandSpecialty.getId().getEncryptedId());

                requestData(baseUrl, MATCHMAKER_STATUS_PATH, 1, username, password, postData);
            }
        }
    }

    /**
     * Catching RuntimeException keeps a malformed body or a failing listener from skipping
     * resetRequestStatus; the exception is logged with the raw response.
     */
    @Override
    public void processRestClientResult(int statusCode, String response) {
        try {
            handleRestClientResult(statusCode, response);
        } catch (RuntimeException ex) {
            LogUtil.e(LOG_TAG, "runtime exception in processRestClientResult result=" + response, ex);
        }
        resetRequestStatus();
    }

    @Override
    public void handleRestClientResult(int statusCode, String response) {
        // A 200 with a null body falls through to the generic error handler.
        if (statusCode == HttpURLConnection.HTTP_OK && response != null) {
            handlePollingResponse(response);
        } else if (statusCode == HttpURLConnection.HTTP_GONE) {
            // HANDLE 410 GONE STATUS
            LogUtil.i(LOG_TAG, "matchmaker service returned GONE");
            // A 410 is forwarded as onRequestGone instead of going to the generic error handler.
            OnMatchmakerPollingListener listener = getListener();
            listener.onRequestGone();
        } else {
            // Any other error just pass to RestClientResponder
            super.handleRestClientError(statusCode, response);
        }
    }

    public void handlePollingResponse(String response) {
        LogUtil.d(LOG_TAG, "handlingPollingResponse");

        // Record the timestamp of when we got the last response so we can offset the polling interval accordingly.
        MemberAppData memberAppData = MemberAppData.getInstance();
        // Stored in the shared MemberAppData rather than in a field, so the timestamp outlives
        // this fragment and startPollingTimer on any later start offsets its first poll from it.
        memberAppData.setLastMatchmakerPollResponseTimeStamp(System.currentTimeMillis());

        // parse from json
        Gson gson = new Gson();
        MatchmakerStatus status = gson.fromJson(response, MatchmakerStatus.class);

        // Null when detached; the parsed status is then discarded, though the timestamp above is
        // already recorded.
        OnMatchmakerPollingListener listener = getListener();

        // Call the appropriate listener method
        if(listener != null) {
            LogUtil.i(LOG_TAG, "Matchmaker poll response: " + status.getMatchmakerStatus().toString());
            if (status.getProvider() != null) {
                LogUtil.i(LOG_TAG, "Matchmaker poll response provider: " + status.getProvider().getFirstName() + " " + status.getProvider().getLastName());
            }

            // Each status maps to one callback. PROVIDER_AVAILABLE and PROVIDER_ACCEPTED carry the
            // provider, its info, the search type, the ask count and the search end time;
            // PROVIDER_LIST_EXHAUSTED carries only the count and end time; TICKET_ACQUIRED carries
            // nothing. Other values are ignored.
            switch (status.getMatchmakerStatus()) {
                case PROVIDER_AVAILABLE:
                    listener.onProviderAvailable(status.getProvider(), status.getProviderInfo(), status.getProviderSearchType(), status.getFirstAvailProvAskCount(),
                            status.getFirstAvailSearchEndTm());
                    break;
                case AWAITING_CONTACT_PERMISSION:
                    listener.onAwaitingContactPermission(status.getProvider(), status.getProviderInfo());
                    break;
                case CONTACTING_PROVIDER:
                    listener.onContactingProvider(status.getProvider(), status.getProviderInfo());
                    break;
                case PROVIDER_ACCEPTED:
                    listener.onProviderAccepted(status.getProvider(), status.getProviderInfo(), status.getProviderSearchType(), status.getFirstAvailProvAskCount(),
                            status.getFirstAvailSearchEndTm());
                    break;
                case PROVIDER_LIST_EXHAUSTED:
                    listener.onProviderListExhausted(status.getFirstAvailProvAskCount(), status.getFirstAvailSearchEndTm());
                    break;
                case TICKET_ACQUIRED:
                    listener.onTicketAcquired();
                    break;
                default:
                    // Do nothing
            }
        }
    }

    /**
     * Any existing timer is cancelled first, so only one timer at a time posts polls.
     */
    private void startPollingTimer() {
        // set the variable for driving the polling calls
        if (pollingTimer != null) {
            killPollingTimer();
        }
        LogUtil.i(LOG_TAG, "Starting the MatchmakerStatus Polling Timer.");
        MemberAppData memberAppData = MemberAppData.getInstance();
        long now = System.currentTimeMillis();
        // Example: with a 10000 ms interval and the last response 4000 ms ago, -4000 + 10000 gives
        // 6000 ms. If the last response was 12000 ms ago the result is -2000, which is raised to
        // 1000 ms.
        long pollingDelay = (memberAppData.getLastMatchmakerPollResponseTimeStamp() - now) + pollingInterval;
        // Set minimum delay to 1 second.  Otherwise if the poll response X time ago was just created now then the delay would be pollingInterval - X
        if(pollingDelay < minPollingDelay) {
            pollingDelay = minPollingDelay;
        }
        LogUtil.d(LOG_TAG, "Polling timer starts in " + pollingDelay + " ms repeating every " + pollingInterval + "ms.");
        pollingTimer = new Timer();
        // Fixed-rate scheduling measures each period from the planned start, so after a late tick
        // the following ticks run in quick succession instead of shifting the schedule.
        pollingTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                // The tick only posts a message; the network request is started from the handler's
                // thread, not from the timer thread.
                message_handler.sendEmptyMessage(POLLING_REQUEST);
            }
        }, pollingDelay, pollingInterval);
    }

    /**
     * cancel stops future ticks, purge drops the cancelled task, and nulling the field tells
     * startPollingTimer and onStop that no timer is running.
     */
    public void killPollingTimer() {
        LogUtil.i(LOG_TAG, "Killing the MatchmakerStatus Timer.");
        if (pollingTimer != null) {
            pollingTimer.cancel();
            pollingTimer.purge();
            pollingTimer = null;
        }
    }

}// END Class
