/*
 * Shows which provider a visit is being transferred to, then runs the transfer through headless
 * responder fragments, and leaves the screen no sooner than four seconds after it first appeared.
 * For a quick transfer it creates the transfer engagement and checks its cost status, polling
 * through a CostCheckHandler while the cost is processing. It may then apply a coupon, and finally
 * either starts the engagement and opens the waiting room or cancels it. Cancellations and most
 * failures restart the intake. Each next screen is reached through queuedIntent, launched at once
 * or by the timer set in onStart. Progress is saved across recreation so a rebuilt activity
 * resumes instead of repeating requests.
 */
package com.taldavo.android.member.activity.engagement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.AnalyticsData;
import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.billing.Coupon;
import com.taldavo.android.member.entities.billing.EligibilityExceptionType;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementCostInfo;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.fragment.CancelEDICheckResponderFragment;
import com.taldavo.android.member.fragment.CancelEngagementResponderFragment;
import com.taldavo.android.member.fragment.CheckEngagementCostResponderFragment;
import com.taldavo.android.member.fragment.CouponResponderFragment;
import com.taldavo.android.member.fragment.CreateTransferVidyoEngagementFragment;
import com.taldavo.android.member.fragment.StartVidyoEngagementResponderFragment;
import com.taldavo.android.member.restws.RestClientErrorReason;
import com.taldavo.android.member.tracking.EventTrackerCollection;
import com.taldavo.android.member.util.CostCheckHandler;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>
 * Activity that represents a provider being transferred from one visit to another.
 * </p>
 *
 */
public class ProviderTransferredActivity extends BaseApplicationFragmentActivity
        implements CreateTransferVidyoEngagementFragment.OnTransferVidyoEngagementCreatedListener, CancelEngagementResponderFragment.OnCancelEngagementListener,
        StartVidyoEngagementResponderFragment.OnStartVidyoEngagementListener, CouponResponderFragment.OnCouponAppliedListener,
        CustomAlertDialogFragment.CustomAlertDialogListener, CostCheckHandler.CostCheckListener,
        CheckEngagementCostResponderFragment.OnEngagementCostStatusCheckListener, CancelEDICheckResponderFragment.OnCancelEDICheckListener {
    protected static final String LOG_TAG = ProviderTransferredActivity.class.getName();
    private static final String ENGAGEMENT_INFO = "engagementInfo";
    private static final String QUEUED_INTENT = "queuedIntent";
    private static final String TRANSFERRED_ENGAGEMENT = "transferredEngagement";
    /**
     * Saved-state key for whether the queued intent is handed back to the caller as a result
     * instead of being started.
     */
    private static final String LAUNCH_INTENT_FROM_PARENT = "launchIntentFromParent";

    private static final String CANCEL_ENGAGEMENT_RESPONDER_TAG = "CancelEngagementResponderTag";

    /**
     * Read from the launching EngagementInfo in onCreate; restartIntake passes these, together
     * with dependent, to the intake screen.
     */
    private Identity transferFromEngagementId;
    private Provider transferToProvider;
    /**
     * Chooses in continueTransfer between creating the transfer engagement directly and going back
     * through the intake.
     */
    private boolean quickTransfer;
    private Dependent dependent;
    /**
     * Created in onStart only when the minimum display time has not yet passed, and cancelled in
     * onStop.
     */
    private Timer timer;

    /**
     * Result of the create-transfer request, saved so that a recreated activity replays its
     * handling in onCreate instead of creating a second transfer engagement.
     */
    private EngagementInfo transferredEngagement;
    /**
     * Next screen to open; once set, the outcome is decided and only waits for the minimum time,
     * and a recreated activity sends no new request.
     */
    private Intent queuedIntent;

    // Time accounting fields
    private static final String PREVIOUS_ELAPSED_TIME = "previousElapsedTime";
    /**
     * Zero means onStart has not run yet, which getElapsedTime checks before using it.
     */
    private long initialTime; // Uptime at which the activity was last started
    private long previousElapsedTime; // Used to store elapsed time between instances
    /**
     * Set true only by restartIntake, which makes startActivityWithQueuedIntent return the intent
     * to the caller instead of starting it.
     */
    private boolean launchIntentFromParent;

    // Cost check while intake the new provider
    private CostCheckHandler costCheckHandler;

    // we don't let the screen stick around for less than 4 seconds
    private static final int MINIMUM_TRANSFER_TIME = 4 * 1000;

    private static final String ENGAGEMENT_ERROR_DIALOG_TAG = "EngagementErrorDialog";
    private static final int ENGAGEMENT_ERROR_DIALOG_ID = 1;

    /**
     * Result code sent with the queued intent when launchIntentFromParent is set, so the caller
     * can start that intent itself.
     */
    public final static int RESULT_CODE_LAUNCH_ACTIVITY = 300;

    /**
     * <p>
     * Creates an intent to launch this activity
     * </p>
     *
     * @param context the context to launch from
     * @param engagementInfo the engagement being transferred
     * @return the intent
     */
    public static Intent makeIntent(final Context context, final EngagementInfo engagementInfo) {
        final Intent intent = new Intent(context, ProviderTransferredActivity.class);
        intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
        return intent;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        setContentView(R.layout.provider_transferred);

        // Expects the extra that makeIntent puts in; the transfer-to provider read from it also
        // needs a specialty for the message below.
        final EngagementInfo engagementInfo = getIntent().getParcelableExtra(ENGAGEMENT_INFO);

        transferFromEngagementId = engagementInfo.getEngagementId();
        transferToProvider = engagementInfo.getTransferToProvider();
        dependent = engagementInfo.getDependent();
        quickTransfer = engagementInfo.isQuickTransfer();

        final Provider provider = engagementInfo.getTransferToProvider();

        final TextView message = (TextView) findViewById(R.id.provider_transferred_text);
        final String transferText = getString(R.string.provider_transferred, provider.getFullName(), provider.getSpecialty().getTitle());
        message.setText(transferText);

        // Restores progress so the branch below can tell how far the previous instance got.
        if (savedInstanceState != null) {
            transferredEngagement = savedInstanceState.getParcelable(TRANSFERRED_ENGAGEMENT);
            queuedIntent = savedInstanceState.getParcelable(QUEUED_INTENT);
            previousElapsedTime = savedInstanceState.getLong(PREVIOUS_ELAPSED_TIME);
            launchIntentFromParent = savedInstanceState.getBoolean(LAUNCH_INTENT_FROM_PARENT);
        }
        // A queued intent means the outcome was already decided, so nothing is sent and onStart's
        // timer launches it. A saved engagement means creation finished, so its result is handled
        // again. Otherwise the transfer starts from the beginning.
        if (queuedIntent == null) {
            if (transferredEngagement != null) {
                onTransferVidyoEngagementCreated(transferredEngagement);
            } else {
                continueTransfer();
            }
        }
    }

    /**
     * Creates the transfer engagement for a quick transfer, otherwise restarts the intake.
     */
    private void continueTransfer() {
        // The headless fragment reports back through onTransferVidyoEngagementCreated or
        // onTransferVidyoEngagementCreatedError.
        if (quickTransfer) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            CreateTransferVidyoEngagementFragment responder = CreateTransferVidyoEngagementFragment.newInstance(transferToProvider, transferFromEngagementId);
            ft.add(responder, "CreateTransferVidyoEngagementFragment");
            ft.commit();
        } else {
            restartIntake();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The clock restarts at each start; time from earlier starts is carried in
        // previousElapsedTime.
        initialTime = SystemClock.uptimeMillis();
        // With 1500 ms carried over and the clock just restarted, remaining is 4000 - 1500 = 2500
        // ms. If nothing is queued when the timer fires, startActivityWithQueuedIntent does
        // nothing, and a later startActivityWhenMinimumTimeIsReached launches at once because the
        // time has passed.
        long remainingTime = MINIMUM_TRANSFER_TIME - getElapsedTime();
        if (remainingTime <= 0) {
            startActivityWithQueuedIntent();
        } else {
            timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // Runs on the Timer's own thread, not the main thread.
                    startActivityWithQueuedIntent();
                }
            }, remainingTime);
        }
    }

    @Override
    protected void onStop() {
        // Cancelling stops a pending launch while the activity is not visible; the next onStart
        // schedules a new timer for whatever time remains.
        if (timer != null) {
            timer.cancel();
        }
        if (this.costCheckHandler != null) {
            this.costCheckHandler.stopPolling();
        }
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(TRANSFERRED_ENGAGEMENT, transferredEngagement);
        outState.putParcelable(QUEUED_INTENT, queuedIntent);
        // Saves elapsed time rather than initialTime, because uptime readings mean nothing to the
        // next instance; there it becomes previousElapsedTime.
        outState.putLong(PREVIOUS_ELAPSED_TIME, getElapsedTime());
        outState.putBoolean(LAUNCH_INTENT_FROM_PARENT, launchIntentFromParent);
    }

    @Override
    public void requestCostStatus(EngagementInfo engagementInfo) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Fragment to request the cost status from the server (asynchronously)
        CheckEngagementCostResponderFragment responder = CheckEngagementCostResponderFragment.newInstance(engagementInfo);
        ft.add(responder, "CheckEngagementCostResponderFragment");
        // Allows committing after state is saved, so a request made while the activity is stopping
        // does not throw.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void sendCancelCostCheck(EngagementInfo engagementInfo) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Fragment to send the cancel to the server (asynchronously)
        CancelEDICheckResponderFragment responder = CancelEDICheckResponderFragment.newInstance(engagementInfo);
        ft.add(responder, "CancelEDICheckResponderFragment");
        ft.commit();
    }

    @Override
    public void onEngagementCostStatusCheck(EngagementCostInfo engagementCostInfo) {
        // A status that arrives when no handler exists is dropped.
        if (this.costCheckHandler != null) {
            this.costCheckHandler.onEngagementCostStatusCheck(engagementCostInfo);
        }
    }

    @Override
    public void onCancelEDICheck(boolean cancelled) {
        LogUtil.i(LOG_TAG, "EDI check cancelled by member on server.");
        this.restartIntake();
    }

    @Override
    public void onCheckCostSuccess(EngagementInfo engagementInfo) {
        LogUtil.d(LOG_TAG, "handling check eligibility result");

        // Inaccurate subscriber details cancel the engagement; onCancelEngagement then restarts
        // the intake so the member can correct them.
        if (EligibilityExceptionType.INACCURATE_PRIMARY_SUBSCRIBER_INFO.toString().equals(engagementInfo.getEligRequestError()) ||
                EligibilityExceptionType.INACCURATE_DEPENDENT_SUBSCRIBER_INFO.toString().equals(engagementInfo.getEligRequestError())) {
            this.sendCancelEngagement(engagementInfo);
        } else {
            startEngagementOrCancel(engagementInfo);
        }
    }

    @Override
    public void onCheckCostFailed(CostCheckHandler.FailureReason failureReason) {
        LogUtil.w(LOG_TAG, "Cost check failed due to " + failureReason);
        this.restartIntake();
    }

    @Override
    public void onTransferVidyoEngagementCreated(final EngagementInfo engagementInfo) {
        // Stored before branching so that onSaveInstanceState keeps it whatever the branch does
        // next.
        transferredEngagement = engagementInfo;

        // test for cost calculation before allowing the member to start the appt
        if (engagementInfo.getCostCalculationStatus() != null && engagementInfo.getCostCalculationStatus().equals("FAILED")) {
            sendCancelEngagement(engagementInfo);
        } else if (engagementInfo.getCostCalculationStatus() != null && engagementInfo.getCostCalculationStatus().equals("PROCESSING")) {
            // we need to poll on this one
            if (this.costCheckHandler != null) {
                this.costCheckHandler.stopPolling();
            }
            this.costCheckHandler = new CostCheckHandler(engagementInfo, this);
            this.costCheckHandler.startPolling();
        } else if (EligibilityExceptionType.INACCURATE_PRIMARY_SUBSCRIBER_INFO.toString().equals(engagementInfo.getEligRequestError()) ||
                EligibilityExceptionType.INACCURATE_DEPENDENT_SUBSCRIBER_INFO.toString().equals(engagementInfo.getEligRequestError())) {
            this.sendCancelEngagement(engagementInfo);
        } else {
            startEngagementOrCancel(engagementInfo);
        }
    }

    /**
     * Starts an engagement or cancels it.
     *
     * @param engagementInfo the given EngagementInfo
     */
    private void startEngagementOrCancel(EngagementInfo engagementInfo) {
        // Decides the last step: apply the coupon, start the engagement, or cancel it so that
        // onCancelEngagement restarts the intake.
        String couponCode = engagementInfo.getCouponCode();
        if (engagementInfo.isQuickTransfer() && !Utils.isBlank(couponCode)) {
            applyCoupon(engagementInfo, couponCode);
        } else if ((engagementInfo.isQuickTransfer() && !engagementInfo.isTransferCostChanged()) || (engagementInfo.isZeroCostEngagement() && !engagementInfo.isResidencyCheckRequired())) {
            sendStartEngagament(engagementInfo);
        } else {
            sendCancelEngagement(engagementInfo);
        }
    }

    private void applyCoupon(EngagementInfo engagementInfo, String couponCode) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The result comes back through onCouponApplied.
        CouponResponderFragment responder = CouponResponderFragment.newInstance(engagementInfo, couponCode, false);
        ft.add(responder, "CouponResponderFragment");
        ft.commit();
    }

    @Override
    public void onCouponApplied(EngagementInfo updatedEngagement, Coupon couponInfo) {
        // Once a coupon has been applied, the zero-cost shortcut is not used: only an unchanged
        // quick transfer starts.
        if (updatedEngagement.isQuickTransfer() && !updatedEngagement.isTransferCostChanged()) {
            sendStartEngagament(updatedEngagement);
        } else {
            sendCancelEngagement(updatedEngagement);
        }
    }

    private void sendStartEngagament(EngagementInfo engagementInfo) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        final StartVidyoEngagementResponderFragment responder =
                StartVidyoEngagementResponderFragment.newInstance(engagementInfo, false);
        ft.add(responder, "StartVidyoEngagementResponderFragment");
        // Allows committing after state is saved, since this can follow an asynchronous result
        // that arrives late.
        ft.commitAllowingStateLoss();
    }

    private void sendCancelEngagement(EngagementInfo engagementInfo) {
        LogUtil.d(LOG_TAG, "Engagement was canceled before provider connected.");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Fragment to send the cancel to the server (asynchronously)
        CancelEngagementResponderFragment responder = CancelEngagementResponderFragment.newInstance(engagementInfo);
        // The cancel result arrives in onCancelEngagement, which always restarts the intake.
        ft.add(responder, CANCEL_ENGAGEMENT_RESPONDER_TAG);
        ft.commit();
    }

    /**
     * Restarts the intake process at beginning.
     */
    private void restartIntake() {
        // Rebuilds the intake from the saved provider, source engagement and dependent, so the
        // member goes through it again for the new provider.
        final Intent intent = StartVisitActivity.makeIntent(this, transferToProvider, transferFromEngagementId, dependent);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The intake intent goes back to the caller with RESULT_CODE_LAUNCH_ACTIVITY instead of
        // being started here.
        launchIntentFromParent = true;
        startActivityWhenMinimumTimeIsReached(intent);
    }

    @Override
    public void onTransferVidyoEngagementCreatedError(EngagementInfo engagementInfo, RestClientErrorReason reason) {
        // An offline provider leads to the visit-ended screen; every other error restarts the
        // intake.
        if (reason == RestClientErrorReason.PROVIDER_OFFLINE) {
            gotoProviderDeclinedActivity(engagementInfo);
        } else {
            restartIntake();
        }
    }

    /**
     * Navigates to the provider declined page.
     *
     * @param engagementInfo the engagement info
     */
    private void gotoProviderDeclinedActivity(final EngagementInfo engagementInfo) {
        final Intent intent = new Intent(this, VisitEndedActivity.class);
        intent.putExtra("engagementInfo", engagementInfo);
        startActivityWhenMinimumTimeIsReached(intent);
    }

    @Override
    public void onCancelEngagement(boolean cancelRequested) {
        // restart the process
        restartIntake();
    }

    @Override
    public void onStartVidyoEngagement(EngagementInfo startedEngagementInfo, AnalyticsData engagementAnalyticsData) {
        // notify our event listeners..
        final MemberAppData memberAppData = MemberAppData.getInstance();
        final EventTrackerCollection eventTrackers = memberAppData.getEventTrackerCollection();
        // Tracking is skipped when no trackers exist or no engagement came back, but the waiting
        // room still opens.
        if (eventTrackers != null && startedEngagementInfo != null) {
            eventTrackers.trackVisit(startedEngagementInfo, engagementAnalyticsData);
        }

        // launch the waiting room
        final Intent intent = WaitingRoomActivity.makeIntent(this, startedEngagementInfo, false);
        startActivityWhenMinimumTimeIsReached(intent);
    }

    @Override
    public void onStartVidyoEngagementError(EngagementInfo engagementInfo, @NonNull RestClientErrorReason errorReason) {
        String messageText;
        // The error decides the message: provider availability errors name the provider, expiry
        // and invalid disposition have their own texts, and anything else gets a generic network
        // message.
        switch (errorReason) {
            case MATCHMAKER_NO_TICKET_AVAILABLE:
            case PROVIDER_BUSY:
            case PROVIDER_NOT_AVAILABLE:
            case PROVIDER_NOT_LICENSED_FOR_MEMBER_STATE:
            case WAITING_ROOM_ACCESS_DENIED:
            case PROVIDER_OFFLINE:
                // Show the provider not available alert...
                final Provider p = engagementInfo.getProvider();
                messageText = getString(R.string.provider_not_available, p.getFullName());
                break;
            case ENG_EXPIRED:
                messageText = getString(R.string.appointment_error_expired);
                break;
            case ENG_INVALID_DISPOSITION:
                // Includes the support phone number from the installation configuration in the
                // message.
                final String phoneNumber = MemberAppData.getInstance().getInstallationConfiguration().getCsrPhoneNumber();
                messageText = getString(R.string.appointment_error_invalid, phoneNumber);
                break;
            default:
                // any other error gets a generic network error message
                messageText = Utils.formatMessage(this, getString(R.string.error_network_other), getString(R.string.app_name));
                break;
        }

        final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        // Removes a dialog already shown with this tag, so a repeated error replaces it instead of
        // stacking.
        final FragmentTransaction ft = getFragmentTransaction(ENGAGEMENT_ERROR_DIALOG_TAG);
        params.buildOneButtonDialog(Utils.fromHtml(messageText), R.string.misc_ok, false);
        final CustomAlertDialogFragment dialogFragment = CustomAlertDialogFragment.newInstance(ENGAGEMENT_ERROR_DIALOG_ID, params);
        dialogFragment.setListener(this);
        dialogFragment.show(ft, ENGAGEMENT_ERROR_DIALOG_TAG);

    }

    @Override
    public void onPositiveClick(int dialogId) {
        // OK closes the activity without launching any queued intent.
        if (dialogId == ENGAGEMENT_ERROR_DIALOG_ID) {
            finish();
        }
    }

    @Override
    public void onNegativeClick(int dialogId) {
        // DO NOTHING
    }

    private void startActivityWhenMinimumTimeIsReached(Intent intent) {
        // Replaces any earlier queued intent, so the latest outcome wins.
        queuedIntent = intent;
        long remainingTime = MINIMUM_TRANSFER_TIME - getElapsedTime();
        // When time remains, the launch is left to the timer set in onStart, which picks up this
        // field when it fires.
        if (remainingTime <= 0) {
            startActivityWithQueuedIntent();
        }
    }

    private void startActivityWithQueuedIntent() {
        if (queuedIntent != null) {
            // Only the intake restart sets this flag, so only that intent is returned as a result.
            if (launchIntentFromParent) {
                setResult(RESULT_CODE_LAUNCH_ACTIVITY, queuedIntent);
            } else {
                startActivity(queuedIntent);
            }
            // Finishing right after the launch keeps this screen out of the back stack.
            finish();
        }
    }

    private long getElapsedTime() {
        long elapsedTime;
        // Before the first onStart, only time carried over from a previous instance counts.
        if (initialTime == 0) {
            LogUtil.w(LOG_TAG, "Trying to get elapsed time before initial time is set");
            elapsedTime = previousElapsedTime;
        } else {
            // With 1500 ms carried over, started at uptime 10000 and now at 11000, elapsed is 1500
            // + 11000 - 10000 = 2500 ms.
            elapsedTime = previousElapsedTime + SystemClock.uptimeMillis() - initialTime;
        }
        return elapsedTime;
    }

    private FragmentTransaction getFragmentTransaction(String tagToRemove) {
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(tagToRemove);
        if (prev != null) {
            ft.remove(prev);
        }
        // Adds the dialog transaction to the back stack, so Back pops the dialog.
        ft.addToBackStack(null);
        return ft;
    }
}
