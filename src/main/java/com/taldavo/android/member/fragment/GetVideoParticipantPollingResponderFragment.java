package com.taldavo.android.member.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.taldavo.android.member.R;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.participant.VideoParticipant;
import com.taldavo.android.member.entities.participant.VideoParticipantWrapper;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Responsible for GetVideoParticipant requests at a regular polling interval.
 */
public class GetVideoParticipantPollingResponderFragment extends RestClientResponderFragment {

    /**
     * Only message code that MessageHandler acts on. Messages with any other what value are
     * ignored.
     */
    public static final int POLLING_REQUEST = 0;

    private static final String VIDEO_INIVITE_ID = "VIDEO_INIVITE_ID";
    /**
     * The LOG_TAG.
     */
    protected static final String LOG_TAG = GetVideoParticipantPollingResponderFragment.class.getName();

    /**
     * The API Path to get a video participant
     */
    private static final String PARTICIPANT_PATH = "/restws/api/videoParticipant/";

    /**
     * Send out a message after this period of time during polling.
     * Do not allow updates more often than this period.
     */
    final long minPollingDelay = 1000;

    /**
     * Send out a message after this amount of time during polling.
     */
    long pollingInterval = 10000;

    /**
     * base online care URL to use for video participant requests.
     */
    String baseUrl;

    /**
     * The pollingTimer used to schedule repeating polls.
     */
    Timer pollingTimer;

    /**
     * Message handler that triggers the polling requests.
     * <p/>
     * Deferred messages can arrive after the fragment has been destroyed, so the
     * handler only holds a weak reference to the fragment and checks it for null.
     */
    Handler message_handler = new MessageHandler(this);

    /**
     * A static subclass of Handler holding the fragment through a weak reference,
     * so that pending messages do not keep the fragment from being collected.
     */
    public static class MessageHandler extends Handler {
        private final WeakReference<GetVideoParticipantPollingResponderFragment> fragmentReference;

        public MessageHandler(GetVideoParticipantPollingResponderFragment fragment) {
            fragmentReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            GetVideoParticipantPollingResponderFragment fragment = fragmentReference.get();
            // A cleared reference means the fragment has been collected, so the queued poll is
            // dropped and not sent.
            if ((msg.what == POLLING_REQUEST) && (fragment != null)) {
                fragment.sendRequest();
            }
        }
    }

    /**
     * Inner flag for tracking the state of the fragment.
     */
    boolean started = false;

    /**
     * OnVideoParticipantPollingListener
     */
    public interface OnVideoParticipantPollingListener {

        /**
         * The video participant was updated
         *
         * @param videoParticipant an updated VideoParticipant instance.
         */
        void onVideoParticipantPollingUpdated(VideoParticipant videoParticipant);
    }

    /**
     * Constructs a new instance of this fragment and initializes the argument bundle.
     *
     * @return a new instance of this fragment.
     */
    public static GetVideoParticipantPollingResponderFragment newInstance(String videoInviteId) {
        GetVideoParticipantPollingResponderFragment fragment = new GetVideoParticipantPollingResponderFragment();

        Bundle args = new Bundle();
        args.putString(VIDEO_INIVITE_ID, videoInviteId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MemberAppData memberAppData = MemberAppData.getInstance();
        InstallationConfiguration config = memberAppData.getInstallationConfiguration();
        if (config.getPollingInterval() > 0) {
            // The configured interval is in seconds and is converted to milliseconds, e.g. 15
            // becomes 15000. Zero or a negative value falls back to the resource value.
            pollingInterval = config.getPollingInterval() * 1000;
        } else {
            pollingInterval = getResources().getInteger(R.integer.pollingInterval);
        }
        baseUrl = Utils.getOnlineCareBaseUrl(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // check if the activity implements the required listener
        getListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        resetRequestStatus();
    }

    /**
     * Called when the Fragment is visible to the user.  This is generally
     * tied to {@link Activity#onStart() Activity.onStart} of the containing
     * Activity's lifecycle.
     * This starts the repeating of the polling timer.
     */
    @Override
    public void onStart() {
        LogUtil.d(LOG_TAG, "onStart called");

        super.onStart();
        // The flag is set before the timer starts. onStop clears both, so no timer runs while the
        // fragment is stopped.
        started = true;
        startPollingTimer();
    }

    /**
     * Called when the Fragment is no longer started.  This is generally
     * tied to {@link Activity#onStop() Activity.onStop} of the containing
     * Activity's lifecycle.
     * This kills the polling timer.
     */
    @Override
    public void onStop() {

        LogUtil.d(LOG_TAG, "onStop called");

        super.onStop();
        started = false;
        if (pollingTimer != null) {
            killPollingTimer();
        }
    }

    /**
     * Returns the containing activity cast as an {@link OnVideoParticipantPollingListener}.
     *
     * @return a non-null value.
     * @throws ClassCastException if the Activity does not implement
     *                            OnVideoParticipantPollingListener
     * @throws NullPointerException if there is not containing activity.
     */
    public OnVideoParticipantPollingListener getListener() {
        return (OnVideoParticipantPollingListener) getActivity();
    }

    @Override
    public boolean showProgressDialog() {
        // do not show a progress dialog due to automatic nature of polling requests.
        return false;
    }

    @Override
    public void checkRequestStatus() {
        // requests are sent by the polling timer
    }

    @Override
    public void sendRequest() {
        MemberAppData.getInstance();
        Bundle args = getArguments();
        String path = PARTICIPANT_PATH + args.getString(VIDEO_INIVITE_ID);
        String user = getString(R.string.online_care_anon_user);
        String password = getString(R.string.online_care_anon_password);
        // baseUrl is set in onCreate, so this must not run before onCreate.
        requestData(baseUrl, path, 1, user, password, null);
    }

    @Override
    public void processRestClientResult(int code, String result) {
        try {
            // Catching RuntimeException covers Gson parse errors and listener failures. A bad
            // response is logged and polling goes on.
            handleRestClientResult(code, result);
        } catch (RuntimeException ex) {
            LogUtil.e(LOG_TAG, "runtime exception in processRestClientResult result=" + result, ex);
        }
        // This runs whether or not handling threw.
        resetRequestStatus();   // reset for the next async call
    }

    @Override
    public void handleRestClientResult(int code, String result) {
        // A non-200 code or a null body is ignored without error. The next timer tick simply polls
        // again.
        if (code == 200 && result != null) {
            LogUtil.i(getTag(), "Received video participant");
            Gson gson = new Gson();
            VideoParticipantWrapper videoParticipantWrapper = gson.fromJson(result, VideoParticipantWrapper.class);

            // If the body parses to a null wrapper, this throws. processRestClientResult logs the
            // exception and does not rethrow it.
            getListener().onVideoParticipantPollingUpdated(videoParticipantWrapper.getVideoParticipant());

        }
    }


    /**
     * Starts a new Timer to manage polling.
     */
    private void startPollingTimer() {

        // The old timer is cancelled first, so the fragment never has two repeating timers.
        if (pollingTimer != null) {
            killPollingTimer();
        }

        LogUtil.i(LOG_TAG, "Starting the MemberUpdates Polling Timer.");

        MemberAppData memberAppData = MemberAppData.getInstance();

        long now = System.currentTimeMillis();

        // timer should fire after the polling interval from the last poll response
        long pollingDelay = memberAppData.getLastPollResponseTimeStamp() - now + pollingInterval;
        // Example: last response at 0, now 4000, interval 10000 gives a delay of 6000. A response
        // 15000 ms ago gives -5000, which is clamped to 1000.
        if (pollingDelay < minPollingDelay) {
            pollingDelay = minPollingDelay;
        }

        LogUtil.d(LOG_TAG, "Polling timer starts in " + pollingDelay + " ms repeating every " + pollingInterval + "ms.");

        pollingTimer = new Timer();

        // With fixed-rate scheduling, a late run makes the following runs fire in quick succession
        // to catch up.
        pollingTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread. Posting to the handler moves
                // sendRequest onto the handler's Looper thread.
                message_handler.sendEmptyMessage(POLLING_REQUEST);
            }
        }, pollingDelay, pollingInterval);
    }

    /**
     * Removes and destroys the pollingTimer.
     */
    public void killPollingTimer() {
        LogUtil.i(LOG_TAG, "Killing the MemberUpdates Timer.");

        if (pollingTimer != null) {
            // Messages already posted to message_handler are not removed here. One more
            // sendRequest can still run after the timer is killed.
            pollingTimer.cancel();
            pollingTimer.purge();
            pollingTimer = null;
        }
    }

}
