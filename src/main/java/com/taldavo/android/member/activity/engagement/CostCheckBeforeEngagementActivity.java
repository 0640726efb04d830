/*
 * Shows a progress screen while the engagement cost is checked, then returns the updated
 * EngagementInfo to the caller. onCreate adds CostCheckBeforeEngagementFragment with the intent
 * extras as its arguments. The fragment owns a CostCheckHandler that polls only while the fragment
 * is started. Requests and cancels go out as headless responder fragments. Status replies arrive
 * at this activity as a listener and are forwarded through the fragment to the handler. On success
 * the activity waits until at least minTimeDelay has passed since initialTime, then finishes with
 * RESULT_OK. initialTime and engagementInfo survive recreation through the saved state.
 */
package com.taldavo.android.member.activity.engagement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.TrackingFragment;
import com.taldavo.android.member.activity.providers.ShowPracticeProvidersActivity;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.installations.InstallationConfiguration;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementCostInfo;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.fragment.CancelEDICheckResponderFragment;
import com.taldavo.android.member.fragment.CheckEngagementCostResponderFragment;
import com.taldavo.android.member.util.CostCheckHandler;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;

import java.lang.ref.WeakReference;

public class CostCheckBeforeEngagementActivity extends BaseApplicationFragmentActivity implements CancelEDICheckResponderFragment.OnCancelEDICheckListener,
        CheckEngagementCostResponderFragment.OnEngagementCostStatusCheckListener {

    /** constant representing handler message for showing status after min time */
    public static final int MESSAGE_MIN_HOLD_OVER = 0;

    /**
     * constant representing minimum time to show status dialog for sake of
     * smooth user experience. value is in milliseconds (should be 2-3 seconds)
     */
    private static final long minTimeDelay = 3000;

    /**
     * One key is shared by the launch intent extra, the fragment arguments, the saved instance
     * state and the result intent, so the caller reads the result under the same key it launched
     * with.
     */
    private static final String ENGAGEMENT_INFO = "engagementInfo";
    /**
     * Saved-state key for initialTime, so the minimum display window keeps counting from the first
     * creation across recreation.
     */
    public static final String INITIAL_TIME = "InitialTime";

    /**
     * Created anew in each onCreate; its pending message is removed in onDestroy.
     */
    CostCheckDelayHandler mCostCheckDelayHandler;
    protected static final String LOG_TAG = CostCheckBeforeEngagementActivity.class.getName();
    private static final String ENGAGEMENT_ERROR_DIALOG_TAG = "EngagementErrorDialog";
    /**
     * Stays null until a cost check succeeds. A non-null value restored from saved state means
     * success already arrived, and the delayed finish is scheduled again.
     */
    private EngagementInfo engagementInfo;

    /**
     * Uptime in milliseconds when the activity was first created. It is restored rather than reset
     * on recreation, so rotating the screen does not restart the 3000 ms window.
     */
    private long initialTime;

    /**
     * Holds the activity only through a WeakReference, so a delayed message still queued does not
     * keep a destroyed activity in memory. It is built in onCreate, so it runs on that thread's
     * looper.
     */
    private static class CostCheckDelayHandler extends Handler {

        private WeakReference<CostCheckBeforeEngagementActivity> mActivity;

        /**
         * Instantiates a new custom handler for waiting up to the minimum time
         * to complete requesting the engagement cost status.
         * @param activity the activity
         */
        public CostCheckDelayHandler(CostCheckBeforeEngagementActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has already been collected, the message is dropped without any
            // effect.
            CostCheckBeforeEngagementActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                case MESSAGE_MIN_HOLD_OVER:
                    activity.showCostStatus();
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Show cost status.
     */
    public void showCostStatus() {
        // The caller gets RESULT_OK with the latest EngagementInfo under ENGAGEMENT_INFO; the
        // failure paths set RESULT_CANCELED instead.
        Intent intent = new Intent();
        intent.putExtra(ENGAGEMENT_INFO, engagementInfo);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Fragment calls this method when the cost check is successful.
     * @param engagementInfo the updated EngagementInfo containing the copay information
     */
    public void checkCostSuccess(EngagementInfo engagementInfo) {
        this.engagementInfo = engagementInfo;
        // (re)schedule showing the cost status once the minimum display time
        // has passed.
        if (mCostCheckDelayHandler != null) {
            // Removing any queued message first means repeated success callbacks leave only one
            // pending finish.
            mCostCheckDelayHandler.removeMessages(MESSAGE_MIN_HOLD_OVER);
            mCostCheckDelayHandler.sendEmptyMessageDelayed(MESSAGE_MIN_HOLD_OVER, getRemainingTime());
        }
    }

    /**
     * Creates an intent for this activity with the given EngagementInfo
     * @param context the context
     * @param info the EngagementInfo
     * @return the intent
     */
    public static Intent makeIntent(Context context, EngagementInfo info) {
        // These extras become the fragment's arguments in onCreate, which is where the fragment
        // reads ENGAGEMENT_INFO from.
        Intent intent = new Intent(context, CostCheckBeforeEngagementActivity.class);
        intent.putExtra(ENGAGEMENT_INFO, info);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }
        mCostCheckDelayHandler = new CostCheckDelayHandler(this);

        Intent intent = getIntent();
        // The fragment is added only on first creation, because on recreation the FragmentManager
        // restores it and adding it again would make a second one.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment fragment = new CostCheckBeforeEngagementFragment();
            fragment.setArguments(intent.getExtras());
            ft.add(android.R.id.content, fragment);
            ft.commit();

            // Start of the minimum display window that getRemainingTime measures against.
            initialTime = SystemClock.uptimeMillis();
        } else {
            initialTime = savedInstanceState.getLong(INITIAL_TIME);
            engagementInfo = savedInstanceState.getParcelable(ENGAGEMENT_INFO);
            // The message queued before recreation was removed in onDestroy, so an
            // already-received result is scheduled again for whatever time is left, which may be
            // zero.
            if (engagementInfo != null && mCostCheckDelayHandler != null) {
                mCostCheckDelayHandler.sendEmptyMessageDelayed(MESSAGE_MIN_HOLD_OVER, getRemainingTime());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Both values are read back in onCreate when savedInstanceState is non-null.
            outState.putLong(INITIAL_TIME, initialTime);
            outState.putParcelable(ENGAGEMENT_INFO, engagementInfo);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "costCheckBeforeEngagementActivity onDestroy");
        if (mCostCheckDelayHandler != null) {
            // This keeps showCostStatus from running on a destroyed activity. A recreated instance
            // schedules it again from saved state.
            mCostCheckDelayHandler.removeMessages(MESSAGE_MIN_HOLD_OVER);
        }
        super.onDestroy();
    }

    /**
     * Returns how long to wait before finishing, never below zero. Example: initialTime 10000 and
     * now 11200 give elapsed 1200 and remaining 1800. At now 14500 the remaining is -1500, clamped
     * to 0, so the message is handled on the next loop pass.
     */
    public long getRemainingTime() {

        long currentTime = SystemClock.uptimeMillis();
        long elapsedTime = currentTime - initialTime;
        long remainingTime = minTimeDelay - elapsedTime;

        if (remainingTime < 0) {
            remainingTime = 0;
        }
        return remainingTime;
    }

    @Override
    public void onEngagementCostStatusCheck(EngagementCostInfo engagementCostInfo) {

        // The fragment lives at android.R.id.content. If it is not found, the status reply is
        // dropped.
        CostCheckBeforeEngagementFragment costCheckFragment = (CostCheckBeforeEngagementFragment) getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        if (costCheckFragment != null) {
            costCheckFragment.onEngagementCostStatusCheck(engagementCostInfo);
        }
    }

    /**
     * Links the CostCheckHandler to this screen. It turns the handler's callbacks into
     * responder-fragment transactions, reports success to the activity and handles failure
     * dialogs.
     */
    public static class CostCheckBeforeEngagementFragment extends TrackingFragment implements CostCheckHandler.CostCheckListener {
        public CostCheckBeforeEngagementFragment() {
        }

        private CostCheckHandler costCheckHandler;
        private EngagementInfo engagementInfo;

        /**
         * Packs the info under the same ENGAGEMENT_INFO key that onCreate reads from the
         * arguments.
         */
        public static CostCheckBeforeEngagementFragment newInstance(EngagementInfo engagementInfo) {
            CostCheckBeforeEngagementFragment fragment = new CostCheckBeforeEngagementFragment();
            Bundle args = new Bundle();
            args.putParcelable(ENGAGEMENT_INFO, engagementInfo);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The arguments must hold ENGAGEMENT_INFO, because onCreateView dereferences
            // engagementInfo without a null check.
            engagementInfo = (EngagementInfo) getArguments().getParcelable(ENGAGEMENT_INFO);
            // One handler per fragment instance, with this fragment as its listener for requests,
            // cancels and results.
            costCheckHandler = new CostCheckHandler(engagementInfo, this);
        }

        @Override
        public void onStart() {
            super.onStart();
            // Polling runs only between onStart and onStop, so it pauses while the screen is
            // hidden and resumes when it returns.
            costCheckHandler.startPolling();
        }

        @Override
        public void onStop() {
            costCheckHandler.stopPolling();
            super.onStop();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.edi_check_fragment, container, false);
            TextView ediCheckTextView = (TextView) v.findViewById(R.id.ediCheckLabel);

            // Quick transfers show the provider's name. Otherwise the label depends on whether the
            // check is for a dependent.
            if (engagementInfo.isQuickTransfer()) {
                Provider provider = engagementInfo.getProvider();
                ediCheckTextView.setText(getString(R.string.provider_now_transferring, provider.getFirstName(), provider.getLastName()));
            } else {
                if (engagementInfo.getDependentId() != null) {
                    ediCheckTextView.setText(R.string.retrieving_costs_dependent_message);
                } else {
                    ediCheckTextView.setText(R.string.retrieving_costs_message);
                }
            }

            ProgressBar pb = (ProgressBar) v.findViewById(R.id.progressBar1);
            pb.setIndeterminate(true);
            final Button btnCancel = (Button) v.findViewById(R.id.btnEdiCheckCancel);

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Disabling the button first stops repeated taps from sending more than one
                    // cancel.
                    btnCancel.setEnabled(false);
                    costCheckHandler.cancelCostCheck();
                }
            });
            return v;
        }

        /**
         * Called by the activity when a responder reports status; the handler decides between
         * success, failure and another poll.
         */
        public void onEngagementCostStatusCheck(EngagementCostInfo engagementCostInfo) {
            costCheckHandler.onEngagementCostStatusCheck(engagementCostInfo);
        }

        @Override
        public void requestCostStatus(EngagementInfo engagementInfo) {
            FragmentActivity activity = getActivity();

            if (activity == null) {
                LogUtil.w(LOG_TAG, "Trying to request cost status but parent activity is null");
            } else {
                FragmentManager fm = activity.getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                // Each request adds a new headless responder fragment under the same tag.
                CheckEngagementCostResponderFragment responder = CheckEngagementCostResponderFragment.newInstance(engagementInfo);

                ft.add(responder, "CheckEngagementCostResponderFragment");
                // commitAllowingStateLoss lets a poll that fires after the state was saved go
                // ahead without an IllegalStateException, at the cost of that transaction possibly
                // not being restored.
                ft.commitAllowingStateLoss();
            }
        }

        @Override
        public void sendCancelCostCheck(EngagementInfo engagementInfo) {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                LogUtil.w(LOG_TAG, "Trying to cancel cost check but parent activity is null");
            } else {
                FragmentManager fm = activity.getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                CancelEDICheckResponderFragment responder = CancelEDICheckResponderFragment.newInstance(engagementInfo);

                ft.add(responder, "CancelEDICheckResponderFragment");
                // Unlike requestCostStatus, this uses plain commit, which throws if called after
                // the activity state has been saved.
                ft.commit();
            }
        }

        @Override
        public void onCheckCostSuccess(EngagementInfo engagementInfo) {
            // Keeps the fragment's copy current before the activity schedules its finish.
            this.engagementInfo = engagementInfo;
            // The cast requires that this fragment is hosted by CostCheckBeforeEngagementActivity.
            CostCheckBeforeEngagementActivity activity = (CostCheckBeforeEngagementActivity) getActivity();
            if (activity != null) {
                activity.checkCostSuccess(engagementInfo);
            }

        }

        @Override
        public void onCheckCostFailed(CostCheckHandler.FailureReason failureReason) {
            final FragmentActivity activity = getActivity();
            if (activity == null) {
                LogUtil.w(LOG_TAG, "Cost check failed and the parent activity is not available");
            } else {
                // CALCULATION_FAILED shows an error dialog and finishes on its positive button.
                // PRACTICE_NOT_AVAILABLE sends the member to the practice list. UNKNOWN finishes
                // at once. The first and third set RESULT_CANCELED.
                switch (failureReason) {
                    case CALCULATION_FAILED:
                        // The result is set before the dialog, so whenever the dialog finishes the
                        // activity the caller sees RESULT_CANCELED.
                        activity.setResult(RESULT_CANCELED);
                        showCostErrorDialog(activity);
                        break;
                    case PRACTICE_NOT_AVAILABLE:
                        LogUtil.w(LOG_TAG, "Selected practice is no longer available.  Returning to practices list, refreshed");
                        CustomAlertDialogFragment.showSimpleDialog(activity, "practiceNotAvailable", R.string.edi_practice_not_available,
                                new CustomAlertDialogFragment.CustomAlertDialogListener() {
                                    @Override
                                    public void onPositiveClick(int id) {
                                        Intent intent = ShowPracticeProvidersActivity.makeIntent(activity, null);
                                        // FLAG_ACTIVITY_CLEAR_TOP brings an existing
                                        // ShowPracticeProvidersActivity forward and closes the
                                        // activities above it, including this one, which also
                                        // finishes itself.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        activity.startActivity(intent);
                                        activity.finish();
                                    }

                                    @Override
                                    public void onNegativeClick(int id) {
                                        // no-op
                                    }
                                });
                        break;
                    case UNKNOWN:
                        activity.setResult(RESULT_CANCELED);
                        activity.finish();
                        break;
                }
            }
        }

        /**
         * Builds the error text with the CSR phone number from the installation configuration;
         * only the positive button finishes the activity.
         */
        private void showCostErrorDialog(@NonNull final FragmentActivity activity) {
            InstallationConfiguration installationConfiguration =
                    MemberAppData.getInstance().getInstallationConfiguration();

            final String csrPhoneNumber = installationConfiguration.getCsrPhoneNumber();
            final String messageText = getString(R.string.retrieving_costs_error, csrPhoneNumber);
            final CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
                @Override
                public void onPositiveClick(int id) {
                    activity.finish();
                }

                @Override
                public void onNegativeClick(int id) {
                    // NO-OP
                }
            };
            CustomAlertDialogFragment.showSimpleDialog(activity, ENGAGEMENT_ERROR_DIALOG_TAG, messageText, listener);
        }
    }

    @Override
    public void onCancelEDICheck(boolean isCancelSuccess) {
        // Logs the cancel whatever isCancelSuccess is. It neither sets a result nor finishes the
        // activity.
        LogUtil.i(LOG_TAG, "EDI check cancelled by member on server.");
    }
}
