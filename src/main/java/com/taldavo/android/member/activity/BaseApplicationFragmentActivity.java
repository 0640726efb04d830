/*
 * Base for the app's activities that locks small screens to portrait, finishes on a "kill"
 * broadcast, and forces a new login after a background timeout. onStop records the time and the
 * activity when the app leaves the foreground, but only while reauthentication is required.
 * onResume compares the elapsed time with timeout and calls handleTimeout when it has passed.
 * Every login request clears the account, starts SplashActivity and finishes the current activity.
 * lastActivity, isReauthenticationRequired and isTimeoutReached are static, so they are shared by
 * all subclasses.
 */
package com.taldavo.android.member.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.tracking.EventTrackerCollection;
import com.taldavo.android.member.util.Constants;
import com.taldavo.android.member.util.CustomIndeterminate;
import com.taldavo.android.member.util.LogUtil;

import java.util.List;

/**
 * Base activity that handles the background timeout, re-login and the kill broadcast in one place.
 *
 */
public abstract class BaseApplicationFragmentActivity extends AppCompatActivity {

    protected static final String LOG_TAG = BaseApplicationFragmentActivity.class.getName();

    /**
     * Each activity registers for this action in onCreate and unregisters in onDestroy, so one
     * broadcast finishes every live activity derived from this class.
     */
    protected static final String KILL_APP = "kill";

    /**
     * Non-null only between going to the background and the next resume; it is cleared when the
     * app returns within the timeout or when the timeout is handled.
     */
    protected static Context lastActivity = null;
    /**
     * Milliseconds, so 120000 allows two minutes in the background.
     */
    protected int timeout = 120000;
    protected long timestamp;

    /**
     * Gates both the background recording in onStop and the missing-account check in onResume.
     */
    protected static boolean isReauthenticationRequired = false;
    protected boolean isSentToBackground = false;
    protected static boolean isTimeoutReached = false;
    
    /*
     * Broadcast Receivers.
     */

    private final BroadcastReceiver mKillReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	LogUtil.d(LOG_TAG, "killing activity");
            finish();
        }
    };
    
    /*
     * Overrides.
     */

    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(LOG_TAG, "onCreate called for " + getClass().getSimpleName());

        // The mask keeps only the screen-size bits of screenLayout.
        int screenLayout = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        // smallestScreenWidthDp exists only from HONEYCOMB_MR2 (API 13), so older devices fall
        // back to the size class, and normal and large screens are locked to portrait.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            if (screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE ||
                    screenLayout == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            // Width below 600dp locks to portrait; for example a 360dp phone is locked and an
            // 800dp tablet may rotate.
            if (getResources().getConfiguration().smallestScreenWidthDp < 600) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        
        registerReceiver(mKillReceiver, new IntentFilter(KILL_APP));
        logStack();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.d(LOG_TAG, "onStop called for " + getClass().getSimpleName());
        
        // The timestamp is taken at the moment of leaving the foreground, which is what onResume
        // measures from.
        if (isReauthenticationRequired) {
        	isSentToBackground = isApplicationSentToBackground();
	        if (isSentToBackground) {
	        	LogUtil.d(LOG_TAG, "The application has been sent to the background");
	            timestamp = System.currentTimeMillis();
	
	            lastActivity = this;
	        }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(LOG_TAG, "onDestroy called for " + getClass().getSimpleName());
        unregisterReceiver(mKillReceiver);
        logStack();
    }
    
    @Override
	protected void onPause() {
		super.onPause();
		LogUtil.d(LOG_TAG, "onPause called  for " + getClass().getSimpleName());
		
		// Cancel any progress wait indicator, just in case.
		CustomIndeterminate.destroyInstance("activity onPause");
	}

	@Override
	protected void onResume() {
        super.onResume();
        LogUtil.d(LOG_TAG, "onResume called for " + getClass().getSimpleName());

        MemberAppData memAppData = MemberAppData.getInstance();

        EventTrackerCollection eventTrackers = memAppData.getEventTrackerCollection();
        if(eventTrackers != null) {
            eventTrackers.trackAppLaunchFromBase(this);
        }

        // Reset on every resume, so it reflects only this return to the foreground.
        isTimeoutReached = false;
        // Login again if reauthentication is required and the account has been cleared
        if (isReauthenticationRequired && memAppData.getAccountKey() == null) {
            requestLogin();
        } else {
            // With the app stopped at time t, a resume at t+130000 gives 130000 > 120000 and a
            // timeout, while a resume at t+90000 only clears lastActivity; exactly 120000 does not
            // time out because the check is strictly greater.
            if (isSentToBackground && lastActivity != null) {
                long currentTime = System.currentTimeMillis();
                isTimeoutReached = (currentTime - timestamp > timeout);
                if (isTimeoutReached) {
                    handleTimeout();
                } else {
                    lastActivity = null;
                }
            }
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK for a login request forces a fresh login that shows the
		// splash screen.
		if (requestCode == Constants.LOGIN_REQUEST) {
			if (resultCode != RESULT_OK) {
				requestLogin(false);
			}
		}
	}

	/*
	 * Implementation methods
	 */
	
    @SuppressWarnings("deprecation")
	private void logStack() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // At most two tasks are listed; this is used only for debug logging in onCreate and
        // onDestroy.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(2);
        LogUtil.d(LOG_TAG, "There are " + tasks.size() + " tasks");
        for (ActivityManager.RunningTaskInfo task : tasks) {
            int activities = task.numActivities;
            int activitiesRunning = task.numRunning;
            LogUtil.d(LOG_TAG, "Task with base activity " + task.baseActivity.getShortClassName() +
                    " top activity " + task.topActivity.getShortClassName() + " has " +
                    activities + " activities " + activitiesRunning + " are running");
        }
    }

    /**
     * Returns <tt>true</tt> if the screen is off or an activity
     * of another application is on top.
     * 
     * @return true if the application is in the background, otherwise false
     */
    @SuppressWarnings("deprecation")
	public boolean isApplicationSentToBackground() {
	    ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    // Only the top task is inspected; an empty list counts as foreground, a screen that is off
	    // counts as background, and otherwise the result is background when the top activity's
	    // package differs from this app's.
	    List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
	    if (!tasks.isEmpty()) {
	        ComponentName topActivity = tasks.get(0).topActivity;
	        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
	        if (!powerManager.isScreenOn()) {
	            return true;
	        } else if (powerManager.isScreenOn() && !topActivity.getPackageName().equals(getPackageName())) {
	            return true;
	        }
	    }
	    return false;
	}

    /**
     * Called when the background timeout has been reached; requests a new login.
     */
    protected void handleTimeout() {
        LogUtil.d(LOG_TAG, "in handleTimeout" + "for " + getClass().getSimpleName());
        // lastActivity is cleared first so that later resumes do not handle the same timeout
        // again.
        lastActivity = null;
        requestLogin();
    }

    /**
     * This activity requested that the user login again.
     */
    public void requestLogin() {
        // Passes true, which bypasses the splash time; onActivityResult uses false so the splash
        // screen is shown.
        requestLogin(true, null);
    }

    /**
     * This activity requested that the user login again.
     */
    public void requestLogin(boolean bypassSplashTime) {
        requestLogin(bypassSplashTime, null);
    }

    /**
     * This activity requested that the user login again.
     */
    protected void requestLogin(boolean bypassSplashTime, Bundle extras) {
        LogUtil.d(LOG_TAG, "in requestLogin " + getClass().getSimpleName());
        LogUtil.d(LOG_TAG, "Clearing MemberAppData");
        MemberAppData memAppData = MemberAppData.getInstance();
        // The account is cleared before the splash starts, so the account key is null until the
        // user logs in again.
        memAppData.clearAccount();
        Intent intentToSplash = SplashActivity.makeIntent(this, bypassSplashTime);
        // Extras are forwarded only when present and non-empty, and finish removes this activity
        // so Back cannot return to it.
        if (extras != null && !extras.isEmpty()) {
        	intentToSplash.putExtras(extras);
        }
        startActivity(intentToSplash);
        finish();
    }

}
