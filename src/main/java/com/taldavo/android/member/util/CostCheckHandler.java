package com.taldavo.android.member.util;

import android.os.Handler;
import android.os.Message;

import com.taldavo.android.member.entities.vidyoEngagement.EngagementCostInfo;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Polls the EDI/cost status of a visit and reports the result to a listener
 */
public class CostCheckHandler {

    public static final String LOG_TAG = CostCheckHandler.class.getSimpleName();

    /**
     * A reason for a cost check failure
     */
    public enum FailureReason {
        /**
         * Practice was unable to be connected with for the visit
         */
        PRACTICE_NOT_AVAILABLE,
        /**
         * Server calculation failure of the visit pricing information
         */
        CALCULATION_FAILED,
        /**
         * Unknown error during calculation
         */
        UNKNOWN
    }

    /**
     * A simple callback for handling the success/failure of a cost check
     */
    public interface CostCheckListener {

        /**
         * Called to request a cost status from an Engagement
         * @param engagementInfo the engagement to request status from
         */
        void requestCostStatus(final EngagementInfo engagementInfo);

        /**
         * Called to cancel a cost check
         * @param engagementInfo which engagement to cancel the cost check on
         */
        void sendCancelCostCheck(final EngagementInfo engagementInfo);

        /**
         * Reports the result of a checked cost engagement
         *
         * @param engagementInfo
         *         the completed engagement
         */
        void onCheckCostSuccess(EngagementInfo engagementInfo);

        /**
         * Reports a failure in checking a visits cost
         */
        void onCheckCostFailed(FailureReason failureReason);
    }

    /**
     * Message requesting EDI/Cost status
     */
    public static final int GET_COST_STATUS = 0;
    /**
     * Message requesting cancellation of the cost check
     */
    public static final int CANCEL_COST_POLLING = 1;

    /**
     * Polls every 10,000 ms, with the first poll sent immediately.
     */
    final long pollingInterval = 10000L; // 10 seconds in millis

    /**
     * Messages are handled on the thread whose Looper was current when this object was built, so
     * construct it on a Looper thread.
     */
    private final Handler messageHandler;

    private Timer costPollingTimer;

    private final CostCheckListener listener;

    private final EngagementInfo engagementInfo;

    public CostCheckHandler(final EngagementInfo engagementInfo, final CostCheckListener listener) {
        this.engagementInfo = engagementInfo;
        this.listener = listener;
        // MessageHandler holds the listener weakly, but the listener field above keeps a strong
        // reference for as long as this object lives.
        this.messageHandler = new MessageHandler(listener, engagementInfo);
    }

    /**
     * Starts EDI/cost polling
     */
    public void startPolling() {
        startCostPollingTimer();
    }

    /**
     * Stops EDI/cost polling
     */
    public void stopPolling() {
        killCostPollingTimer();
    }

    /**
     * Requests cancellation of the cost check
     */
    public void cancelCostCheck() {
        // Posts through the handler, so sendCancelCostCheck runs on the handler's thread. The
        // polling timer keeps running until stopPolling is called.
        messageHandler.sendEmptyMessage(CANCEL_COST_POLLING);
    }

    /**
     * A delegated callback for when cost information is returned for an active engagement
     * @param engagementCostInfo the returned cost information
     */
    public void onEngagementCostStatusCheck(EngagementCostInfo engagementCostInfo) {

        final String costCalculationStatus = engagementCostInfo.getCostCalculationStatus();
        final Double engagementCost = engagementCostInfo.getEngagementCost();
        final boolean zeroCostEngagement = engagementCostInfo.isZeroCostEngagement();
        final boolean transferCostChanged = engagementCostInfo.isTransferCostChanged();
        final String couponCode = engagementCostInfo.getCouponCode();

        LogUtil.d(LOG_TAG, "Cost calculation status returned as '" + costCalculationStatus + "'");

        // Only FINISHED, PROCESSING and FAILED are recognized, compared case-sensitively. A null
        // or any other status stops polling and reports UNKNOWN.
        if ((costCalculationStatus != null) && (costCalculationStatus.equals("FINISHED"))) {
            // The timer is stopped before the listener is called, so a callback that starts
            // polling again is not undone.
            killCostPollingTimer();
            if (engagementCostInfo.isPracticeNotAvailable()) {
                listener.onCheckCostFailed(FailureReason.PRACTICE_NOT_AVAILABLE);
            } else {
                LogUtil.d(LOG_TAG, "Engagement cost is '" + engagementCost + "'");
                // The cost info is stored on the engagement before success is reported, so the
                // listener sees the final cost.
                engagementInfo.setEngagementCostInfo(engagementCostInfo);
                listener.onCheckCostSuccess(engagementInfo);
            }
        }
        else if ((costCalculationStatus != null) && (costCalculationStatus.equals("PROCESSING"))) {
            // timer will kick again after the next interval, we don't need to do anything else..
        } else if ((costCalculationStatus != null) && (costCalculationStatus.equals("FAILED"))) {
            killCostPollingTimer();
            listener.onCheckCostFailed(FailureReason.CALCULATION_FAILED);
        } else {
            killCostPollingTimer();
            listener.onCheckCostFailed(FailureReason.UNKNOWN);
        }

    }

    private void startCostPollingTimer() {
        // Restarting cancels the old timer, so only one timer is ever polling.
        if (costPollingTimer != null) {
            killCostPollingTimer();
        }
        LogUtil.i(LOG_TAG, "Starting the EDI Polling Timer.");
        costPollingTimer = new Timer();
        // At a fixed rate, late runs are followed by catch-up runs in quick succession.
        costPollingTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread and only posts a message. The listener is called
                // on the handler's thread.
                messageHandler.sendEmptyMessage(GET_COST_STATUS);
            }
        }, 0, pollingInterval);
    }

    private void killCostPollingTimer() {
        LogUtil.i(LOG_TAG, "Killing the EDI Polling Timer.");
        if (costPollingTimer != null) {
            costPollingTimer.cancel();
            // Drops the cancelled tasks from the timer's queue before the reference is released.
            costPollingTimer.purge();
            costPollingTimer = null;
        }
    }

    /**
     * Static so that queued messages hold no implicit reference to the outer object.
     */
    private static class MessageHandler extends Handler {

        /**
         * Weak so that pending messages do not keep the listener alive. Once it has been
         * collected, messages are ignored.
         */
        private final WeakReference<CostCheckListener> listenerReference;
        private final EngagementInfo engagementInfo;

        public MessageHandler(final CostCheckListener objectCommunicator, final EngagementInfo engagementInfo) {
            this.listenerReference = new WeakReference<>(objectCommunicator);
            this.engagementInfo = engagementInfo;
        }

        @Override
        public void handleMessage(final Message msg) {

            final CostCheckListener reference = listenerReference.get();
            switch (msg.what) {
                case GET_COST_STATUS:
                    if (reference != null) {
                        reference.requestCostStatus(engagementInfo);
                    }
                    break;
                case CANCEL_COST_POLLING:
                    if (reference != null) {
                        reference.sendCancelCostCheck(engagementInfo);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
