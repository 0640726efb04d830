/*
 * Runs one video visit from start to end. It logs in to the video service, fetches account info,
 * joins the room and watches who is in the conference until the server reports the engagement
 * finished, then opens the wrap-up, visit-ended or transfer screen. Work is driven by numbered
 * messages on a static Handler that is also given to the application object, so the 5-second
 * status timer and other senders all reach handleMessage on the UI thread. Server calls go through
 * headless responder fragments added by tag, and their listener callbacks come back into this
 * activity. Two 30-second runnables on timeoutHandler show failure text for the member and for the
 * provider, and flags record whether each one is posted. Retry counters and a failure-reason
 * string are reported by the video metrics update sent as message 19.
 */
package com.taldavo.android.member.activity.engagement;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.application.MyApplication;
import com.taldavo.android.member.entities.EngagementStatus;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.VidyoInfo;
import com.taldavo.android.member.entities.engagement.WrapUp;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.entities.vidyoEngagement.VidyoResponse;
import com.taldavo.android.member.fragment.EndEngagementResponderFragment;
import com.taldavo.android.member.fragment.EngagementStatusResponderFragment;
import com.taldavo.android.member.fragment.ExtendEngagementResponderFragment;
import com.taldavo.android.member.fragment.InviteGuestToEngagementResponderFragment;
import com.taldavo.android.member.fragment.MemberConnectedResponderFragment;
import com.taldavo.android.member.fragment.VideoMetricsResponderFragment;
import com.taldavo.android.member.fragment.VidyoEngagementFailureResponderFragment;
import com.taldavo.android.member.fragment.VidyoJoinConferenceResponderFragment;
import com.taldavo.android.member.fragment.VidyoMyAccountResponderFragment;
import com.taldavo.android.member.fragment.WrapUpInfoResponderFragment;
import com.taldavo.android.member.tracking.EventTracker;
import com.taldavo.android.member.tracking.EventTrackerCollection;
import com.taldavo.android.member.util.CustomAlertDialogBuilderParams;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.vidyo.LmiDeviceManager.LmiDeviceManagerView;
import com.vidyo.LmiDeviceManager.LmiVideoCapturer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The main video engagement activity.
 * 
 */
public class VideoConsoleActivity extends BaseApplicationFragmentActivity implements
EngagementStatusResponderFragment.OnEngagementStatusListener,
MemberConnectedResponderFragment.OnMemberConnectedListener,
EndEngagementResponderFragment.OnEndEngagementListener,
WrapUpInfoResponderFragment.OnWrapUpInfoUpdatedListener,
VidyoEngagementFailureResponderFragment.OnVidyoEngagementFailureCompleteListener,
VidyoMyAccountResponderFragment.OnVidyoMyAccountUpdatedListener,
ExtendEngagementResponderFragment.OnExtendEngagementListener,
InviteGuestToEngagementResponderFragment.OnGuestInvitedToEngagementListener,
VidyoJoinConferenceResponderFragment.OnVidyoJoinConferenceUpdatedListener,
LmiDeviceManagerView.Callback,
SensorEventListener {

    private static final String LOG_TAG = VideoConsoleActivity.class.getName();

    /**
     * Static, so it is shared by every instance of this activity; onCreate replaces it and passes
     * it to the application through setHandler, and every numbered message in this class goes
     * through it to MessageHandler.
     */
    private static Handler messageHandler;
    /**
     * Created in setupView and used only to post and remove the two 30-second connect timeout
     * runnables; the paired *HandlerRegistered flags record whether each runnable is pending.
     */
    private static Handler timeoutHandler;
    /**
     * Assigned in onCreate, and set to a MyApplication only when the application object is one;
     * every video call (login, join, mute, render, orientation) is made through it.
     */
    private static MyApplication app;

    /**
     * Intent extra key read back in onCreate; sendEndEngagement also uses it as the argument key
     * for the end-engagement responder.
     */
    private static final String EXTRA_ENGAGEMENT_INFO = "engagementInfo";
    private static final String EXTRA_VIDYO_INFO = "vidyoInfo";
    /**
     * Fragment tag of the extension dialog, which is shown through CustomAlertDialogFragment.
     */
    private static final String EXTENSION_ALERT_DIALOG = "extensionAlert";
    /**
     * Tags under which the headless responder fragments are added to the support FragmentManager;
     * only the metrics responder tag is looked up again to remove the previous fragment.
     */
    private static final String WRAPUP_INFO_RESPONDER_TAG = "WrapupInfoResponderTag";
    private static final String MEMBER_CONNECTED_RESPONDER_TAG = "MemberConnectedResponderTag";
    private static final String END_ENGAGEMENT_RESPONDER_TAG = "EndEngagementResponderTag";
    private static final String VIDEO_METRICS_RESPONDER_TAG = "VideoMetricsResponderTag";
    private static final String VIDYO_MY_ACCOUNT_RESPONDER_TAG = "VidyoMyAccountResponderTag";
    private static final String VIDYO_JOIN_CONFERENCE_RESPONDER_TAG = "VidyoJoinConferenceResponderTag";
    private static final String EXTEND_ENGAGEMENT_RESPONDER_TAG = "ExtendEngagementResponderTag";
    /**
     * Compared with VidyoResponse.getMemberStatus() in joinConference; any other value, including
     * null, sends the flow to loginToVidyo instead of joinRoom.
     */
    private static final String MEMBER_STATUS_ONLINE = "Online";
    /**
     * Vibration length in milliseconds, used once when the engagement starts.
     */
    private static final long ENTRY_VIBRATE_LENGTH = 300;

    /**
     * Orientation codes passed to app.SetOrientation; rotateScreen maps ROTATION_90 to RIGHT and
     * ROTATION_270 to LEFT, so these codes don't follow the Surface rotation order.
     */
    private static final int ORIENTATION_UP = 0;
    private static final int ORIENTATION_DOWN = 1;
    private static final int ORIENTATION_LEFT = 2;
    private static final int ORIENTATION_RIGHT = 3;

    /**
     * Status ticks allowed while a refresh waits for the old conference to end; the check is
     * "count > 3", so the fourth tick with the conference still active declares an error, about 20
     * seconds at the 5-second interval.
     */
    private static final int refreshVideoAttempts = 3;
    /**
     * Compared with ">" in joinConference, so login gives up when vidyoLoginCount reaches 6 and
     * joining gives up when vidyoRetryCount reaches 6.
     */
    private static final int vidyoLoginAttempts  = 5;
    private static final int vidyoRetryAttempts = 5;
    /**
     * Period of the engagement status timer; each tick sends message 3, which requests the
     * engagement status.
     */
    private static final long statusUpdateInterval = 5 * 1000L; // 5 seconds
    /**
     * Request code for the provider-transferred screen; onActivityResult finishes this activity
     * when that screen returns.
     */
    private static final int REQUEST_CODE_TRANSFER = 200;

    /**
     * Both are read from the launching intent in onCreate; engagementInfo is then updated with the
     * end reason and transfer details reported by the server.
     */
    private EngagementInfo engagementInfo;
    private VidyoInfo vidyoInfo;

    /**
     * Fetched in onResume or setupAudioForEngagement; onStop uses it to restore MODE_NORMAL and
     * then sets it to null, so each resume fetches it again.
     */
    private AudioManager audioManager;
    private SensorManager sensorManager;
    /**
     * Registration flags; each is checked before the matching unregister or removeCallbacks so a
     * listener, receiver or runnable is not released twice.
     */
    private boolean sensorListenerStarted = false;
    private boolean audioReceiverRegistered = false;
    private boolean blockingCallReceiverRegistered = false;
    private boolean memberConnectTimeoutHandlerRegistered = false;
    private boolean providerConnectTimeoutHandlerRegistered = false;
    /**
     * Last rotation pushed to the video engine; onSensorChanged compares against it so
     * SetOrientation is called only when the display rotation really changes.
     */
    private int currentRotation;
    /**
     * Starts true, so setupAudioForEngagement turns the speakerphone on until a headset-plug
     * broadcast reports a plugged-in headset.
     */
    private boolean isHeadsetUnplugged = true;
    /**
     * Makes automaticRefreshCount count each outage once: the first automatic refresh or
     * conference error clears it, and only conferenceStarted sets it back. For example, an error
     * followed by an automatic refresh before reconnecting adds 1, not 2.
     */
    private boolean automaticRefreshIncrement = true;

    /**
     * Last stage reached or failed ("init", "login", "account Info", "join", "member
     * disconnected", "provider disconnected", ...); cleared to "" when the conference starts or
     * the provider joins, and reported in metrics and in the failure call. sendVidyoFailure turns
     * null into "member not connected".
     */
    private String vidyoFailureReason;
    /**
     * Raised by an account-info error, by every join response and by every join error; reset when
     * a conference starts, errors or is refreshed.
     */
    private int vidyoRetryCount;
    /**
     * Both counters are reported only through sendUpdatedVideoMetrics.
     */
    private int manualRefreshCount;
    private int automaticRefreshCount;
    /**
     * Consecutive login failures; reset by a successful login and by conferenceError.
     */
    private int vidyoLoginCount;
    /**
     * Status ticks spent waiting for the conference to end during a refresh; compared against
     * refreshVideoAttempts.
     */
    private int refreshVideoCount;

    /**
     * -1 means not yet set. setupView fills it from the configured maximum minus invites already
     * sent, updateInvites overwrites it with the server value, onGuestInvited decrements it, and 0
     * makes the invite button show the limit dialog.
     */
    private int invitesLeft = -1;

    /**
     * True after a successful login and false again in stopDevices; startEngagement starts a login
     * only while it is false.
     */
    private boolean vidyoLoginStatus = false;
    /**
     * In-progress guards: loginToVidyo, getVidyoAccountInfo and joinRoom each do nothing while
     * their flag is set, and their result callbacks clear it.
     */
    private boolean loggingInToVidyo = false;
    /**
     * Reported in metrics; set by the first successful login and never cleared here.
     */
    private boolean memberLoggedIn = false;
    /**
     * True between conferenceStarted and the next conference end, error or forced logout; it
     * decides whether a refresh must leave a live conference first.
     */
    private boolean conferenceActive = false;
    private boolean joiningConference = false;
    /**
     * Latched once the server acknowledges the member connection; it picks the "reconnect" or
     * "connect" failure text, and whether conferenceStarted sends message 4 or the metrics message
     * 19.
     */
    private boolean memberHasConnected = false;
    /**
     * providerHasConnected latches the first time the provider is seen, while providerConnected
     * follows whether the provider is present right now; participantsChanged uses the first to
     * pick the join branch and the second to spot leaves and rejoins.
     */
    private boolean providerHasConnected = false;
    private boolean providerConnected = false;
    /**
     * Set by the provider timeout runnable and cleared when the provider is seen again;
     * onEngagementStatus uses it to show "reconnect failed" rather than "reconnecting".
     */
    private boolean providerTimedout = false;
    /**
     * extensionAlertShown limits the extension offer to once per activity; extensionAlertVisible
     * holds back the end-near alert while that dialog is open; endNearAlertShown is cleared after
     * an accepted extension so the end-near alert can show again.
     */
    private boolean extensionAlertShown = false;
    private boolean extensionAlertVisible = false;
    private boolean endNearAlertShown = false;
    /**
     * Latched by the first conferenceStarted; together with conferenceActive it lets a status tick
     * notice that a joined conference has silently dropped.
     */
    private boolean joinedRoom = false;
    /**
     * While set, status ticks drive the rejoin (wait for the old conference to end, then
     * joinConference) and refreshVideo ignores further requests; cleared when a conference starts
     * or the provider is seen.
     */
    private boolean refreshingVideo = false;
    private boolean requestingVidyoAccountInfo = false;
    /**
     * Set by endNow so that participant changes caused by leaving the conference are ignored and
     * no automatic refresh starts.
     */
    private boolean engagementEnding = false;
    /**
     * Set once the server reports the engagement finished; after that most paths stop overwriting
     * vidyoFailureReason.
     */
    private boolean engagementFinished = false;

    /**
     * Background Timer created by startEngagementTimer; its task only posts message 3, because it
     * runs off the UI thread.
     */
    private Timer engagementTimer;
    private Ringtone entryAlert;
    private Vibrator entryVibrator;

    /**
     * The member's own room id from vidyoInfo; it is excluded when matching the provider among the
     * participant entity ids.
     */
    private String memberEntityId;
    /**
     * Found by name in participantsChanged; null until then, and while null the provider is
     * assumed present whenever more than one participant is in the conference.
     */
    private String providerEntityId;

    // the vidyo render view
    private LmiDeviceManagerView bcView;

    /**
     * Account info from the responder; null means it must be fetched again. loginToVidyo,
     * refreshVideo, conferenceError and both error callbacks clear it, which sends the next
     * joinConference back to getVidyoAccountInfo.
     */
    private VidyoResponse vidyoResponse;

    /**
     * Reported in metrics; set only by endNow.
     */
    private boolean memberRequestedEnd;

    private ImageView dockToggleBtn;
    private ImageView micToggleBtn;
    private ImageView speakerToggleBtn;
    private ImageView cameraToggleBtn;
    private View refreshVideoBtn;
    private Button endBtn;
    private View inviteGuestBtn;
    private ImageView videoAlarmImage;
    private View videoAlarmSpacing;

    /**
     * Member connect timeout, posted for 30 seconds at view setup, on a conference error and on a
     * refresh, and removed by conferenceStarted. If no conference is active when it fires, it
     * shows the error and cancel text with a connect or reconnect message.
     */
    private final Runnable memberConnectTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            LogUtil.d(LOG_TAG, "The engagement timer has timeout out.");
            // If we are already connected don't bother showing an error
            if (!conferenceActive) {
                setVisibility(R.id.engagement_error_text, View.VISIBLE);
                setVisibility(R.id.engagement_cancel_text, View.VISIBLE);

                // If both the member and provider timers have expired
                // dont show the 'This is against your copay' message
                if ((!memberHasConnected || !providerHasConnected) &&
                        !engagementInfo.isZeroCostEngagement()) {
                    // Reached only when at least one side has never connected and the engagement
                    // is not zero cost; once both member and provider have connected, the
                    // no-charge line stays hidden.
                    setVisibility(R.id.engagement_cancel_no_charge_text, View.VISIBLE);
                }
                TextView engagementMessageText =
                        (TextView) findViewById(R.id.engagement_message_text);
                if (engagementMessageText != null) {
                    // Which message shows depends on whether the server has ever acknowledged the
                    // member as connected, not on the current conference state.
                    if (memberHasConnected) {
                        engagementMessageText.setText(R.string.video_member_reconnect_failed_info);
                    } else {
                        engagementMessageText.setText(R.string.video_member_connect_failed_info);
                    }
                }
            }
        }
    };

    /**
     * Provider connect timeout, posted when a conference starts without the provider or when the
     * provider leaves, and removed when the provider appears. It sets providerTimedout, records
     * the failure reason unless the engagement is finished, and reports metrics through message
     * 19.
     */
    private final Runnable providerConnectTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            LogUtil.d(LOG_TAG, "The provider timer has timeout out.");
            // If we are already connected don't bother showing an error
            if (!providerConnected) {
                setVisibility(R.id.engagement_error_text, View.VISIBLE);
                setVisibility(R.id.engagement_cancel_text, View.VISIBLE);

                // If both the member and provider timers have expired
                // dont show the 'This is against your copay' message
                if ((!memberHasConnected || !providerHasConnected) &&
                        !engagementInfo.isZeroCostEngagement()) {
                    setVisibility(R.id.engagement_cancel_no_charge_text, View.VISIBLE);
                }
                final Provider provider = engagementInfo.getProvider();
                final String providerName =
                        provider.getFirstName() + " " + provider.getLastName();
                final TextView engagementMessageText =
                        (TextView) findViewById(R.id.engagement_message_text);


                // Lets the next status tick keep showing the "reconnect failed" text instead of
                // replacing it with "reconnecting".
                providerTimedout = true;

                if (engagementMessageText != null) {
                    // The first-join and rejoin cases differ in both the stored failure reason and
                    // the text shown; the provider name is inserted with Utils.formatMessage.
                    if (providerHasConnected) {
                        if (!engagementFinished) {
                            vidyoFailureReason = "provider disconnected";
                        }
                        engagementMessageText.setText(Utils.formatMessage(VideoConsoleActivity.this,
                                getString(R.string.video_provider_reconnect_failed_info),
                                providerName));
                    } else {
                        if (!engagementFinished) {
                            vidyoFailureReason = "provider not connected";
                        }
                        engagementMessageText.setText(Utils.formatMessage(VideoConsoleActivity.this,
                                getString(R.string.video_provider_connect_failed_info),
                                providerName));
                    }
                }
                // send updated video metrics
                messageHandler.sendEmptyMessage(19);
            }
        }
    };

    // Listen for changes in headset state
    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        // Registered in every onResume and removed in onStop. The "state" extra is 0 when the
        // headset is unplugged, which routes audio to the speakerphone; any other value routes it
        // away from the speaker. The microphone is unmuted at the system level on every plug
        // event.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // Keep microphone volume unchanged
                audioManager.setMicrophoneMute(false);

                // A missing extra reads as 0 and is handled like an unplug.
                int state = intent.getIntExtra("state", 0);
                if (state == 0) {
                    //Headset disconnected
                    isHeadsetUnplugged = true;
                    audioManager.setSpeakerphoneOn(true);
                } else {
                    // Headset Connected
                    isHeadsetUnplugged = false;
                    audioManager.setSpeakerphoneOn(false);
                }

            }
        }
    };

    /**
     * Registered in onResume and unregistered only in stopDevices, which runs from onDestroy. On a
     * ringing phone state it reaches the telephony interface's getITelephony and endCall methods
     * by reflection to end the incoming call. Any exception, including a missing state extra or a
     * missing method, is only logged.
     */
    private final BroadcastReceiver blockingCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {

                // Only ACTION_PHONE_STATE_CHANGED broadcasts are acted on; of those, only the
                // ringing state leads to a call being ended.
                if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                    String extraState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

                    // Phone is ringing, end the incoming call
                    if(extraState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                        String callingNumber = intent.getStringExtra(
                                TelephonyManager.EXTRA_INCOMING_NUMBER);
                        LogUtil.d(LOG_TAG, "Incoming Phone Call Ignored: " + callingNumber);
                        // end the call through the hidden ITelephony interface
                        TelephonyManager telephonyManager =
                                ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
                        // Each method is looked up on the runtime class of the object in hand, and
                        // setAccessible is needed because getITelephony is not public.
                        Class<?> classTelephony =
                                Class.forName(telephonyManager.getClass().getName());
                        Method methodGetITelephony =
                                classTelephony.getDeclaredMethod("getITelephony");
                        methodGetITelephony.setAccessible(true);
                        Object telephonyInterface =
                                methodGetITelephony.invoke(telephonyManager);
                        Class<?> telephonyInterfaceClass =
                                Class.forName(telephonyInterface.getClass().getName());
                        Method methodEndCall =
                                telephonyInterfaceClass.getDeclaredMethod("endCall");
                        methodEndCall.invoke(telephonyInterface);
                    }
                }
            } catch(Exception ex) {
                LogUtil.d(LOG_TAG, "An error occurred: " + ex.getMessage());
            }
        }
    };

    /**
     * Constructs the Intent used to launch this activity.
     * @param context A valid context.
     * @param engagementInfo The current engagement.
     * @param vidyoInfo The Vidyo connection info.
     * @return The Intent.
     */
    public static Intent makeIntent(final Context context, final EngagementInfo engagementInfo, final VidyoInfo vidyoInfo) {
        // The extras are read back with getParcelableExtra in onCreate under the same keys.
        final Intent intent = new Intent(context, VideoConsoleActivity.class);
        intent.putExtra(EXTRA_ENGAGEMENT_INFO, engagementInfo);
        intent.putExtra(EXTRA_VIDYO_INFO, vidyoInfo);
        return intent;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Order matters: the handler must exist before setupVideo, which may post message 10, and
        // setupVideo must create bcView before setupView adds it to the layout. Message 10 is
        // queued, so conferenceError runs only after onCreate returns and setupView has created
        // timeoutHandler.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_console);

        final Application application = getApplication();
        if (application instanceof MyApplication) {
            app = (MyApplication) application;
        } else {
            app = null;
        }

        // A new handler per instance; passing it to the application makes it the target for the
        // numbered messages handled in MessageHandler.
        messageHandler = new MessageHandler(this);
        // set handler being used
        app.setHandler(messageHandler);

        // get what we were passed
        final Intent intent = getIntent();
        engagementInfo = intent.getParcelableExtra(EXTRA_ENGAGEMENT_INFO);
        vidyoInfo = intent.getParcelableExtra(EXTRA_VIDYO_INFO);
        // The member's own room id, used later to keep the member out of the provider match.
        memberEntityId = vidyoInfo.getVidyoRoomId();
        LogUtil.d(LOG_TAG, "vidyoInfo memberEntityId=" + memberEntityId);

        final Display display = getWindowManager().getDefaultDisplay();
        // Seeds currentRotation so that onSensorChanged does not push an orientation until the
        // display actually turns.
        currentRotation = display.getRotation();

        // set up entry alert
        entryAlert = buildRingtone();

        entryVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        setupVideo();
        setupView();

        // set up in-communication audio - normal mode is restored in onStop
        setupAudioForEngagement();
        startEngagement();
    }

    @SuppressLint("NewApi")
    private Ringtone buildRingtone() {
        // Uses the default notification sound but plays it on the alarm usage, on API 21 and later
        // through AudioAttributes and on older versions through the alarm stream type.
        // RingtoneManager may return null, so startEngagement checks before playing.
        final Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        final Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);

        if ( ringtone != null ) {
            if (Build.VERSION.SDK_INT >= 21) {
                ringtone.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            } else {
                ringtone.setStreamType(AudioManager.STREAM_ALARM);
            }
        }
        return ringtone;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */

    @Override
    protected void onPause() {
        // Pauses the render view and the camera capturer and turns off every video stream while
        // the screen is hidden; onResume reverses this unless the inherited timeout flag is set.
        LogUtil.d(LOG_TAG, "onPause called");
        super.onPause();

        if(bcView != null) {
            bcView.onPause();
        }

        LmiVideoCapturer.onActivityPause();
        app.DisableAllVideoStreams();

        LogUtil.d(LOG_TAG, "onPause End");
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */

    @Override
    public void onResume() {
        LogUtil.d(LOG_TAG, "onResume called");
        super.onResume();

        // When the inherited isTimeoutReached flag is set, nothing is resumed, registered or
        // refreshed here.
        if (!isTimeoutReached) {
            app.EnableAllVideoStreams();
            LmiVideoCapturer.onActivityResume( );
            // Clears the join guard, so that a join request left pending while paused does not
            // block the next joinRoom.
            joiningConference = false;

            if(bcView != null) {
                bcView.onResume();
            }

            // If the conference was already active when we paused, we needed
            // to refresh the video
            if (conferenceActive) {
                LogUtil.d(LOG_TAG, "refreshing video from background mode");
                refreshVideo(true, true);
            }

            // Listen for changes in orientation
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            Sensor gSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // On the first resume startEngagement has already registered the accelerometer, so
            // this guard stops a second registration; after onStop unregisters it, the next resume
            // registers it again.
            if (!sensorListenerStarted) {
                sensorListenerStarted = sensorManager.registerListener(this, gSensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
            }
            // Monitor the headset
            audioReceiverRegistered = true;
            this.registerReceiver(audioReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
            // Fetched again here because onStop sets audioManager to null after restoring the
            // normal audio mode.
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

            // Receiver to ignore any phone call that comes in if we are connected to a Vidyo Call
            if(!blockingCallReceiverRegistered) {
                this.registerReceiver(blockingCallReceiver,
                        new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
                blockingCallReceiverRegistered = true;
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart() {
        // Notifications are suppressed only while this activity is started; onStop turns them back
        // on.
        super.onStart();
        app.setSuppressNotifications(true);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.FragmentActivity#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();
        LogUtil.d(LOG_TAG, "onStop called");

        // Undoes the listener and receiver set up in onResume and returns audio to MODE_NORMAL.
        // The call-blocking receiver is left registered and is removed in onDestroy.
        if (sensorListenerStarted) {
            sensorManager.unregisterListener(this);
            sensorListenerStarted = false;
        }
        // Ignore any unplugged headset broadcasts once this
        // activity is stopped
        if (audioReceiverRegistered) {
            this.unregisterReceiver(audioReceiver);
            audioReceiverRegistered = false;

            // restore the normal audio mode
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager = null;
        }

        app.setSuppressNotifications(false);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // Clears the pending timeouts and the call receiver, stops the status timer and then shuts
        // down the video engine before the superclass teardown.
        stopDevices();
        killEngagementTimer();
        app.uninitializeVideo();
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        final boolean retCode;

        // A first back press returns false without reaching the superclass, so the default back
        // handling does not leave the visit; repeated events and every other key take the default
        // path.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            LogUtil.d(LOG_TAG, "onKeyDown Called");
            retCode = false;
        } else {
            retCode = super.onKeyDown(keyCode, event);
        }

        return retCode;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */

    @Override
    public void onConfigurationChanged( final Configuration newConfig ) {
        super.onConfigurationChanged(newConfig);
        // Only the soft keyboard is hidden; video orientation follows the sensor through
        // onSensorChanged rather than this callback.
        Utils.hideKeyboard(this, null);
        LogUtil.d(LOG_TAG, "Configuration changed being handled.");
    }

    /**
     * Handle rotation of the screen.
     */
    @Override
    public void onSensorChanged(final SensorEvent event) {
        // The accelerometer is used only as a frequent trigger to poll the display rotation; the
        // engine is told only when the rotation differs from currentRotation.
        final Display display = getWindowManager().getDefaultDisplay();
        final int rotation = display.getRotation();

        if (rotation != currentRotation) {
            rotateScreen(rotation);
        }
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
    }

    /**
     * End the engagement due to grace period expiring.
     */
    @Override
    protected void handleTimeout() {
        // Runs when the inherited grace period expires: it tells the server the engagement is
        // over, sets the inherited lastActivity to a new Activity and calls requestLogin.
        LogUtil.d(LOG_TAG, "grace period has been reached, ending engagement");
        sendEndEngagement();

        lastActivity = new Activity();
        requestLogin();
    }


    /**
     * Copies the raw CA certificate resource into the app's internal directory as
     * ca-certificates.crt and returns its path. It returns null if the directory lookup fails or
     * any exception happens while copying, and setupVideo passes that null straight to
     * initializeVideo.
     */
    private String writeCaCertificates() {
        String caFilePath = null;
        try {
            File caCertDirectory;
            try {
                final String pathDir = Utils.getAndroidInternalMemDir(this);
                caCertDirectory = new File(pathDir);
            } catch (Exception e) {
                LogUtil.e(LOG_TAG, "Something went wrong getting the pathDir");
                return caFilePath;
            }

            File caFile = new File(caCertDirectory, "ca-certificates.crt");
            // Both streams are closed even when the copy fails.
            InputStream caCertStream = this.getResources().openRawResource(R.raw.ca_certificates);
            FileOutputStream caCertOutput = null;
            try {
                caCertOutput = new FileOutputStream(caFile);

                // Copies in 1 KB chunks until read returns -1 at the end of the resource.
                byte[] buf = new byte[1024];
                int len;
                while ((len = caCertStream.read(buf)) != -1) {
                    caCertOutput.write(buf, 0, len);
                }
            } finally {
                caCertStream.close();
                if (caCertOutput != null) {
                    caCertOutput.close();
                }
            }
            // Set only after the copy loop finishes, so a failure part way through leaves the
            // returned path null.
            caFilePath = caFile.getPath();
        } catch (Exception e) {
        }
        return caFilePath;
    }

    /**
     * Request Engagement status.
     */
    private void requestEngagementStatus() {
        // Called on every status tick (message 3). Online, it removes any no-connection dialog and
        // any earlier status responder, then adds a fresh responder whose result arrives in
        // onEngagementStatus. Offline, it shows the no-connection dialog once and treats the
        // conference as failed.
        if (!isFinishing()) {
            // check if the device is connected to the network
            if (Utils.isInternetConnected(this) ) {
                // get the support manager and transaction for the fragment
                final FragmentManager fm = getSupportFragmentManager();
                final FragmentTransaction ft = fm.beginTransaction();

                // remove the no connection dialog
                Fragment dialog = fm.findFragmentByTag("noConnectionDialog");
                if (dialog != null) {
                    ft.remove(dialog);
                }

                // remove the engagement status responder
                Fragment responder = fm.findFragmentByTag("EngagementStatusResponderFragment");
                if (responder != null) {
                    ft.remove(responder);
                }

                // create and add a new responder fragment
                EngagementStatusResponderFragment newResponder =
                        EngagementStatusResponderFragment.newInstance(engagementInfo, null);
                ft.add(newResponder, "EngagementStatusResponderFragment");
                // commitAllowingStateLoss lets the timer-driven request go through even after the
                // activity state has been saved.
                ft.commitAllowingStateLoss();

            } else {
                // check to see if the alert is already showing
                Fragment dialog = getSupportFragmentManager().findFragmentByTag("noConnectionDialog");
                // The dialog is shown only when no visible one with that tag exists, so repeated
                // offline ticks don't stack dialogs.
                if ((dialog == null) || (!dialog.isVisible())) {
                    // if it's not, show it now
                    CustomAlertDialogFragment.showSimpleDialog(
                            this,
                            "noConnectionDialog",
                            MessageFormat.format(getString(R.string.error_no_connection),
                                    getString(R.string.app_name)));
                }
                // declare the conference in error
                conferenceError();
            }
        }
    }

    /**
     * Central retry ladder. After a finished engagement it only records the reason. Past the
     * limits it shows the failure text and posts message 10. Otherwise it fetches account info
     * when none is held, logs in when the member is not "Online", or joins the room. For example,
     * after a successful login vidyoResponse is null, so this fetches account info, whose callback
     * comes back here and reaches joinRoom.
     */
    private void joinConference() {

        if (engagementFinished) {
            LogUtil.d(LOG_TAG, "Join conference while engagementFinished - setvidyoFailureReason to member disconnected");
            vidyoFailureReason = "member disconnected";
        } else if ((vidyoRetryCount > vidyoRetryAttempts) || (vidyoLoginCount > vidyoLoginAttempts)) {
            // Reached when either counter exceeds its limit of 5, for example on the sixth failed
            // login; loggingInToVidyo is cleared so a later retry can log in again.
            LogUtil.e(LOG_TAG, "Exceeded retry attempts - unable to login or join conference");

            setVisibility(R.id.engagement_error_text, View.VISIBLE);
            setVisibility(R.id.engagement_cancel_text, View.VISIBLE);
            loggingInToVidyo = false;

            // If both the member and provider timers have expired
            // dont show the 'This is against your copay' message
            if ((!memberHasConnected || !providerHasConnected) && !engagementInfo.isZeroCostEngagement()) {
                setVisibility(R.id.engagement_cancel_no_charge_text, View.VISIBLE);
            }
            TextView engagementMessageText =
                    (TextView) findViewById(R.id.engagement_message_text);
            if (engagementMessageText != null) {
                if (memberHasConnected) {
                    engagementMessageText.setText(R.string.video_member_reconnect_failed_info);
                } else {
                    engagementMessageText.setText(R.string.video_member_connect_failed_info);
                }
                // The message is made visible here because this path can run before any other code
                // has shown it; message 10 then resets the counters and starts the member timeout.
                engagementMessageText.setVisibility(View.VISIBLE);
            }
            // declare the conference in error
            messageHandler.sendEmptyMessage(10);
        } else {
            LogUtil.e(LOG_TAG, "Attempt " + vidyoRetryCount + " of " + vidyoRetryAttempts);
            // A response without a request id counts as no response, so account info is fetched
            // again.
            if (vidyoResponse == null || vidyoResponse.getRequestEid() == null) {
                getVidyoAccountInfo();
            } else if (!MEMBER_STATUS_ONLINE.equals(vidyoResponse.getMemberStatus())) {
                LogUtil.e(LOG_TAG, "memberStatus is not set to Online - loginToVidyo to vidyo");
                loginToVidyo();
            } else {
                joinRoom();
            }
        }
    }

    /**
     * A conference has just ended, we should now get the status from the server.
     */
    private void conferenceEnded() {

        // Clears the live-conference flags and asks for the status at once; if the engagement is
        // not finished and a refresh is under way, that status reply calls joinConference.
        conferenceActive = false;
        providerConnected = false;
        final TextView engagementMessageText = (TextView) findViewById(R.id.engagement_message_text);
        if (engagementMessageText != null) {
            engagementMessageText.setText(R.string.refresh_video_or_end);
        }

        // Check to see if the engagement is over
        requestEngagementStatus();
    }

    /**
     * Conference had an error.
     */
    private void conferenceError() {

        // Resets the connection state and counters. Setting refreshingVideo makes the following
        // status ticks call joinConference, since no conference is active. The conference is left
        // and the member timeout posted only when no member timeout is already pending, which
        // keeps repeated errors from stacking runnables.
        LogUtil.e(LOG_TAG, "conference error");

        loggingInToVidyo = false;
        conferenceActive = false;
        providerConnected = false;
        refreshingVideo = true;
        // Counts the outage once; a later automatic refresh before a successful reconnect won't
        // count it again.
        if (automaticRefreshIncrement) {
            automaticRefreshCount++;
            automaticRefreshIncrement = false;
        }
        vidyoResponse = null;
        vidyoRetryCount = 0;
        vidyoLoginCount = 0;

        // A finished engagement keeps whatever reason it ended with.
        if (!engagementFinished) {
            LogUtil.d(LOG_TAG, "Conference error - setVidyoFailureReason to member disconnected");
            vidyoFailureReason = "member disconnected";
        }
        if (!memberConnectTimeoutHandlerRegistered) {
            app.LeaveConference();

            timeoutHandler.postDelayed(memberConnectTimeoutRunnable, 30000L);
            memberConnectTimeoutHandlerRegistered = true;
            // When the member had connected before, the error lines are hidden and the
            // refresh-or-end message is brought to the front; otherwise the control bar is still
            // hidden but the message is left as it was.
            if (memberHasConnected) {
                setVisibility(R.id.engagement_error_text, View.INVISIBLE);
                setVisibility(R.id.engagement_cancel_text, View.INVISIBLE);
                setVisibility(R.id.engagement_cancel_no_charge_text, View.INVISIBLE);
                final TextView engagementMessageText =
                        (TextView) findViewById(R.id.engagement_message_text);
                if (engagementMessageText != null) {
                    engagementMessageText.setText(R.string.refresh_video_or_end);
                }
                final View engagementMessage = findViewById(R.id.engagement_message);
                if (engagementMessage != null) {
                    engagementMessage.setVisibility(View.VISIBLE);
                    engagementMessage.bringToFront();
                }
            }
            setVisibility(R.id.engagement_control_bar, View.INVISIBLE);

        }
    }

    /**
     * Conference successfully started.
     */
    private void conferenceStarted() {
        // Runs when the engine reports the call started. It configures media, keeps the member
        // muted until the provider is present, clears retry state and the member timeout, and then
        // either starts the provider timeout or shows the controls.
        LogUtil.d(LOG_TAG, "Call started received!");
        if (joinedRoom) {
            LogUtil.d(LOG_TAG, "Resetting audio state");
            // On a rejoin the in-communication audio mode and volume are set again, because a
            // conference error or refresh may have left them changed.
            setupAudioForEngagement();
        }

        // There can be a max of three participants
        app.SetParticipantLimits(3);
        // Media starts with the front-facing self view off, camera device 1 selected and
        // microphone and camera muted; participantsChanged unmutes both once the provider is seen.
        app.StartConferenceMedia();

        app.SetPreviewModeON(false);
        app.SetAllowLetterBoxVideoScaling(false);
        // Select the camera device used on startup.
        app.SetCameraDevice(1);

        // We are still waiting for the provider to join.
        // Initially mute ourselves until the provider has joined.
        app.MuteMicrophone(true);
        app.MuteCamera(true);

        // Pushes the current view size and display rotation to the engine so that the new call
        // renders at the right size and orientation.
        resizeVideo();


        // The conference is active
        conferenceActive = true;
        joinedRoom = true;

        // Reset the retry count so if we disconnect again
        // the user get the max amount of retrys
        vidyoRetryCount = 0;
        joiningConference = false;
        automaticRefreshIncrement = true;

        LogUtil.d(LOG_TAG, "The member connect timer has been stopped.");
        // The member side is now connected, so its failure runnable must not fire; the flag is
        // cleared so conferenceError may post it again later.
        timeoutHandler.removeCallbacks(memberConnectTimeoutRunnable);
        memberConnectTimeoutHandlerRegistered = false;
        refreshingVideo = false;
        // If the provider has not joined yet, start waiting for them
        if (!providerConnected) {
            // participantsChanged removes this runnable when the provider appears; otherwise after
            // 30 seconds the provider-failed message is shown.
            LogUtil.d(LOG_TAG, "Waiting for provider - set timeoutHandler");
            timeoutHandler.postDelayed(providerConnectTimeoutRunnable, 30000L);
            providerConnectTimeoutHandlerRegistered = true;
        } else {
            // The provider was already marked present, so the waiting message is hidden and the
            // controls are shown at once.
            refreshVideoBtn.setEnabled(true);
            inviteGuestBtn.setEnabled(true);
            setVisibility(R.id.engagement_message, View.GONE);
            setVisibility(R.id.engagement_control_bar, View.VISIBLE);
        }
        // A started conference clears the failure reason; the first start notifies the server
        // through message 4, and every later start sends metrics through message 19.
        vidyoFailureReason = "";
        if (!memberHasConnected) {
            // notify the server that the member connected
            messageHandler.sendEmptyMessage(4);
        } else {
            // send updated video metrics
            messageHandler.sendEmptyMessage(19);
        }
    }


    /**
     * We've just logged into Vidyo.
     */
    private void vidyoLoginSuccess() {
        // Login succeeded: it clears the login count and continues the ladder, which now fetches
        // account info because loginToVidyo cleared vidyoResponse.
        LogUtil.d(LOG_TAG, "Vidyo Login Success");

        loggingInToVidyo = false;
        vidyoLoginStatus = true;
        vidyoLoginCount = 0;
        memberLoggedIn = true;

        // The login was successful. Try to join the room
        joinConference();
    }


    /**
     * We've failed to log into vidyo.
     */
    private void vidyoLoginFailed() {
        LogUtil.d(LOG_TAG, "Vidyo Login Failed");

        loggingInToVidyo = false;
        // Each failure raises the count before retrying through joinConference, so the sixth
        // consecutive failure (count 6 > 5) shows the failure text instead of logging in again.
        vidyoLoginCount++;

        // The login failed. Retry to get the Vidyo Info and login again.
        joinConference();
    }

    /**
     * We're being forced to log out of vidyo.
     */
    private void vidyoForcedLogout() {
        // Only the flags change here; if a room had been joined, the next status tick sees an
        // inactive conference and starts an automatic refresh.
        LogUtil.d(LOG_TAG, "Forced Logout from Vidyo");
        loggingInToVidyo = false;
        conferenceActive = false;
    }

    /**
     * Refresh Video, resets the connection.
     * @param updateMessage Whether to show the loading message.
     * @param automatic Whether the refresh was triggered automatically rather than by the user.
     */
    private void refreshVideo(final boolean updateMessage, final boolean automatic) {
        // Ignored while a refresh is already under way. It counts and reports the refresh, resets
        // the connection state, posts the member timeout and leaves the live conference. Later
        // status ticks wait for the conference to end (up to four ticks) and then call
        // joinConference.
        if (!refreshingVideo) {
            if (automatic) {
                if (automaticRefreshIncrement) {
                    automaticRefreshCount++;
                    automaticRefreshIncrement = false;
                }
                LogUtil.d(LOG_TAG, "Automatic refreshing Video - count=" + automaticRefreshCount);
                messageHandler.sendEmptyMessage(19);
            } else {
                manualRefreshCount++;
                LogUtil.d(LOG_TAG, "Manual refreshing Video - count=" + manualRefreshCount);
                messageHandler.sendEmptyMessage(19);
            }
            final TextView engagementMessageText =
                    (TextView) findViewById(R.id.engagement_message_text);

            // Only a refresh that asks to update the message shows the loading text and hides the
            // error lines; the status-driven refresh for a dropped conference passes false.
            if ((updateMessage) && (engagementMessageText != null)) {
                engagementMessageText.setText(R.string.refresh_video_loading);
                setVisibility(R.id.engagement_error_text, View.INVISIBLE);
                setVisibility(R.id.engagement_cancel_text, View.INVISIBLE);
                setVisibility(R.id.engagement_cancel_no_charge_text, View.INVISIBLE);
            }

            final View engagementMessage = findViewById(R.id.engagement_message);
            if (engagementMessage != null) {
                engagementMessage.setVisibility(View.VISIBLE);
                engagementMessage.bringToFront();
            }

            setVisibility(R.id.engagement_control_bar, View.INVISIBLE);

            // reset connection variables
            vidyoResponse = null;
            vidyoRetryCount = 0;
            refreshVideoBtn.setEnabled(false);
            refreshingVideo = true;
            // Starts the count of status ticks spent waiting for the conference to end.
            refreshVideoCount = 0;

            // Attempt to reconnect
            timeoutHandler.postDelayed(memberConnectTimeoutRunnable, 30000L);
            memberConnectTimeoutHandlerRegistered = true;
            inviteGuestBtn.setEnabled(false);
            if (conferenceActive) {
                app.LeaveConference();
            }

        }
    }

    /**
     * Show the alert that the engagement is about to end.
     */
    private void showEndAlert() {
        // Marked as shown so that later status ticks don't repeat it; onExtendEngagement clears
        // the mark after an accepted extension.
        CustomAlertDialogFragment.showSimpleDialog(this, "end_times", R.string.console_the_end_is_near_message);
        endNearAlertShown = true;
    }

    /**
     * Stop all of the audio and video devices.
     */
    private void stopDevices() {
        // Clears the login flag, removes the pending timeout runnables and unregisters the
        // call-blocking receiver. Sensor and headset cleanup is left to onStop.
        LogUtil.i(LOG_TAG, "Stopping devices");

        vidyoLoginStatus = false;

        if (memberConnectTimeoutHandlerRegistered) {
            timeoutHandler.removeCallbacks(memberConnectTimeoutRunnable);
            memberConnectTimeoutHandlerRegistered = false;
        }
        if (providerConnectTimeoutHandlerRegistered) {
            timeoutHandler.removeCallbacks(providerConnectTimeoutRunnable);
            providerConnectTimeoutHandlerRegistered = false;
        }
        if(blockingCallReceiverRegistered) {
            this.unregisterReceiver(blockingCallReceiver);
            blockingCallReceiverRegistered = false;
        }
    }


    /**
     * Rotate the screen.
     * @param rotation The rotation.
     */
    private void rotateScreen(final int rotation) {

        // Maps display rotation to engine orientation: 0 to up, 90 to right, 180 to down, 270 to
        // left. Any other value is stored without telling the engine.
        switch (rotation) {
            case Surface.ROTATION_0:
                LogUtil.d(LOG_TAG, "Set orientation to up");
                app.SetOrientation(ORIENTATION_UP);
                break;
            case Surface.ROTATION_90:
                LogUtil.d(LOG_TAG, "Set orientation to right");
                app.SetOrientation(ORIENTATION_RIGHT);
                break;
            case Surface.ROTATION_180:
                LogUtil.d(LOG_TAG, "Set orientation to down");
                app.SetOrientation(ORIENTATION_DOWN);
                break;
            case Surface.ROTATION_270:
                LogUtil.d(LOG_TAG, "Set orientation to left");
                app.SetOrientation(ORIENTATION_LEFT);
                break;
            default:
                break;
        }
        currentRotation = rotation;
    }

    /**
     * Update the state of the buttons.
     */
    private void updateButtonBar() {

        // Set mic button state.
        micToggleBtn.setEnabled(true);
        if (app.IsMicrophoneMuted()) {
            micToggleBtn.setImageResource(R.drawable.ic_engagement_mic_muted);
        } else {
            micToggleBtn.setImageResource(R.drawable.ic_engagement_mic_default);
        }

        // Set speaker button state.
        speakerToggleBtn.setEnabled(true);
        if (app.IsSpeakerMuted()) {
            speakerToggleBtn.setImageResource(R.drawable.ic_engagement_speakers_muted);
        } else {
            speakerToggleBtn.setImageResource(R.drawable.ic_engagement_speakers_default);
        }

        // Set camera button state.
        cameraToggleBtn.setEnabled(true);
        if (app.IsCameraMuted()) {
            cameraToggleBtn.setImageResource(R.drawable.ic_engagement_camera_muted);
        } else {
            cameraToggleBtn.setImageResource(R.drawable.ic_engagement_camera_default);
        }

        // Set dock button state.
        final int count = app.GetDockCount();
        // The dock button works only while the engine reports at least one docked participant.
        if (count > 0) {
            dockToggleBtn.setImageResource(R.drawable.ic_engagement_dock_default);
            dockToggleBtn.setEnabled(true);
        } else {
            dockToggleBtn.setImageResource(R.drawable.ic_engagement_dock_muted);
            dockToggleBtn.setEnabled(false);
        }

        // Set the alarm image only
        boolean showVidyoAlarms = getResources().getBoolean(R.bool.show_vidyo_alarms);
        // Takes the highest level among the monitored alarm types, and an index past the end of
        // the engine's array counts as -1. For example, types [0, 3] with alarms [1, 0] give
        // levels 1 and -1, so the maximum is 1 and the yellow image shows. Level 2 is red, and
        // anything else shows green.
        final int[] monitorVidyoAlarms = getResources().getIntArray(R.array.monitor_vidyo_alarms);
        if (monitorVidyoAlarms.length > 0) {
            int[] alarms = app.GetAlarms();
            int maxAlarmLevel = -1;
            for (int alarmType : monitorVidyoAlarms) {
                int alarm = -1;
                if (alarmType < alarms.length) {
                    alarm = alarms[alarmType];
                }
                maxAlarmLevel = Math.max(maxAlarmLevel, alarm);
                if (alarm > 0) {
                    LogUtil.d(LOG_TAG, "Alarm type = " + alarmType + " level=" + alarm);
                }
            }
            LogUtil.d(LOG_TAG, "Max Alarm level=" + maxAlarmLevel);

            // When the resource flag is off, the levels are only logged and the image's visibility
            // is left untouched.
            if (showVidyoAlarms) {
                videoAlarmImage.setVisibility(View.VISIBLE);
                videoAlarmSpacing.setVisibility(View.VISIBLE);
                if (maxAlarmLevel == 2) {
                    videoAlarmImage.setImageResource(R.drawable.ic_alarm_red);
                } else if (maxAlarmLevel == 1) {
                    videoAlarmImage.setImageResource(R.drawable.ic_alarm_yellow);
                } else {
                    videoAlarmImage.setImageResource(R.drawable.ic_alarm_green);
                }
            }
        }
    }

    /**
     * Determine what has happened as a result of a participant change event.
     */
    private void participantsChanged() {
        // if we are ending the engagement , ignore participant changes
        if(engagementEnding) {
            // Leaving the conference during an ending engagement raises participant events that
            // must not start timeouts or change controls.
            return;
        }

        // This could be a participant leaving or entering the conference.
        // If the provider has already joined and he left, then hide the video window,
        // disable “Refresh Video” button and begin to count down.
        final int participantCount = app.GetParticipantCount();

        // Before the provider has ever joined, any count above one is taken as the provider
        // arriving. After that, presence is judged by the provider's entity id when it is known,
        // or otherwise by the count.
        LogUtil.d(LOG_TAG, "Participant Changed count=" + participantCount);
        // Retrieve a list of current participants
        final String[] participantIds = app.GetParticipantEntityIds();
        final String[] participantNames = app.GetParticipantNames();
        String providerFirstName = null;
        String providerLastName = null;
        if (engagementInfo != null && engagementInfo.getProvider() !=null) {
            providerFirstName = engagementInfo.getProvider().getFirstName();
            providerLastName = engagementInfo.getProvider().getLastName();
        }
        LogUtil.d(LOG_TAG, "Participant Ids=" + Arrays.toString(participantIds));

        if (!providerHasConnected) {
            // Don't enable the refresh video button or count down until provider has joined.
            if (participantCount > 1) {
                // First arrival of the provider: the provider timeout is removed, the waiting
                // message is hidden and the controls are shown.
                LogUtil.d(LOG_TAG, "The provider connect timer has been stopped.");
                if (providerConnectTimeoutHandlerRegistered) {
                    timeoutHandler.removeCallbacks(providerConnectTimeoutRunnable);
                    providerConnectTimeoutHandlerRegistered = false;
                }
                final TextView engagementMessageText =
                        (TextView) findViewById(R.id.engagement_message_text);
                if (engagementMessageText != null) {
                    engagementMessageText.setText("");
                }
                setVisibility(R.id.engagement_message, View.GONE);
                setVisibility(R.id.engagement_control_bar, View.VISIBLE);

                // The provider is the first participant whose name starts with the provider's
                // first name, ends with the last name and is not the member's own id. For example,
                // "Ann Lee" matches first name "Ann" and last name "Lee". If nobody matches,
                // providerEntityId stays null and the count fallback is used later.
                for (int i = 0; i < participantNames.length; i++) {
                    if (participantNames[i].startsWith(providerFirstName)
                            && participantNames[i].endsWith(providerLastName)
                            && !participantIds[i].equals(memberEntityId)) {
                        providerEntityId = participantIds[i];
                        LogUtil.d(LOG_TAG, "Provider Entity Id=" + providerEntityId);
                        break;
                    }
                }

                final TextView engagementErrorText =
                        (TextView) findViewById(R.id.engagement_error_text);
                // From now on the error text says to wait or end, and the cancel text asks to end
                // the engagement instead of cancelling it, because a visit that has started is
                // ended rather than cancelled.
                engagementErrorText.setText(R.string.video_error_wait_or_end);
                final TextView engagementCancelText =
                        (TextView) findViewById(R.id.engagement_cancel_text);

                engagementCancelText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmEndEngagement();
                    }
                });
                engagementCancelText.setText(R.string.video_error_end_visit);
                refreshingVideo = false;
                refreshVideoBtn.setEnabled(true);
                inviteGuestBtn.setEnabled(true);

                // Latched and never cleared, so later participant events take the leave/rejoin
                // branch below.
                providerHasConnected = true;

                providerConnected = true;
                providerTimedout = false;
                vidyoFailureReason = "";
                // Undoes the mute set in conferenceStarted now that the provider is present, then
                // reports the cleared reason through metrics.
                app.MuteMicrophone(false);
                app.MuteCamera(false);
                LogUtil.d(LOG_TAG, "Cleared vidyo failure reason - provider joined");
                messageHandler.sendEmptyMessage(19);
            }
        } else {
            if (participantCount > 0) {

                // We need to determine if our provider is still in the conference or if someone else joined
                boolean providerInConference = false;
                // With a known provider id, presence means that id is in the current participant
                // list; a guest joining does not count as the provider.
                if (providerEntityId != null) {
                    for (String participantId : participantIds) {
                        if (participantId.equals(providerEntityId)) {
                            LogUtil.d(LOG_TAG, "Provider in conference=" + providerEntityId);
                            providerInConference = true;
                            break;
                        }
                    }
                } else {
                    // Without a matched id, more than one participant is taken to include the
                    // provider, and a lone participant means the provider is gone.
                    if (participantCount > 1) {
                        // if more than one participant, lets assume there could be the provider
                        providerInConference = true;
                    } else {
                        providerInConference = false;
                    }
                    if (providerInConference) {
                        LogUtil.d(LOG_TAG, "Provider in conference (more than 2 in conference)");
                    }
                }
                // If the provider was previously connected but now has exited the room
                if (providerConnected && !providerInConference) {
                    // The provider left: the 30-second provider timeout restarts, the controls are
                    // disabled and the member is muted again until the provider returns.
                    LogUtil.d(LOG_TAG, "Provider no longer in conference");

                    // Reset the provider connect timeout
                    timeoutHandler.postDelayed(providerConnectTimeoutRunnable, 30000L);
                    providerConnectTimeoutHandlerRegistered = true;
                    refreshVideoBtn.setEnabled(false);
                    inviteGuestBtn.setEnabled(false);
                    providerConnected = false;
                    providerTimedout = false;
                    setVisibility(R.id.engagement_error_text, View.INVISIBLE);
                    setVisibility(R.id.engagement_cancel_text, View.INVISIBLE);
                    setVisibility(R.id.engagement_cancel_no_charge_text, View.INVISIBLE);
                    setVisibility(R.id.engagement_control_bar, View.INVISIBLE);
                    app.MuteMicrophone(true);
                    app.MuteCamera(true);
                    if (!engagementFinished) {
                        LogUtil.d(LOG_TAG, "Provider disconnected");
                        vidyoFailureReason = "provider disconnected";
                        messageHandler.sendEmptyMessage(19);
                    }

                    // If the provider was not previously connected but now has resumed been
                    // connected
                } else if (!providerConnected && providerInConference) {
                    // The provider came back: the pending provider timeout is removed, controls
                    // return and the member is unmuted.
                    LogUtil.d(LOG_TAG, "Provider rejoined conference");
                    if (providerConnectTimeoutHandlerRegistered) {
                        timeoutHandler.removeCallbacks(providerConnectTimeoutRunnable);
                        providerConnectTimeoutHandlerRegistered = false;
                    }
                    refreshingVideo = false;
                    refreshVideoBtn.setEnabled(true);
                    inviteGuestBtn.setEnabled(true);
                    providerConnected = true;
                    providerTimedout = false;
                    setVisibility(R.id.engagement_message, View.GONE);
                    setVisibility(R.id.engagement_control_bar, View.VISIBLE);

                    final TextView engagementMessageText =
                            (TextView) findViewById(R.id.engagement_message_text);
                    if (engagementMessageText != null) {
                        engagementMessageText.setText("");
                    }
                    app.MuteMicrophone(false);
                    app.MuteCamera(false);
                    if (!engagementFinished) {
                        LogUtil.d(LOG_TAG, "Cleared vidyo failure reason - provider rejoined");
                        vidyoFailureReason = "";
                        messageHandler.sendEmptyMessage(19);
                    }
                }
            }
        }

        // Update button bar to reflect state.
        updateButtonBar();
    }

    /**
     * A network interface change is handled like any other conference error, which leads to a
     * rejoin on the next status ticks.
     */
    private void networkInterfaceChanged() {
        conferenceError();
    }

    private void updateTimeRemaining(final EngagementStatus status) {

        // The remaining time is shown only when the server doesn't hide the timer, sends a value
        // and the provider has joined. Exactly 1 minute uses the singular string; any other value,
        // including 0, uses the formatted plural string.
        final Integer timeRemaining = status.getRemainingMins();
        final boolean hidePatientTimer = status.isHidePatientTimer();
        final TextView timeLeft = (TextView) findViewById(R.id.engagement_time_left);
        if (timeLeft != null) {
            if (!hidePatientTimer && timeRemaining != null && providerHasConnected ) {
                timeLeft.setVisibility(View.VISIBLE);
                if (timeRemaining != 1) {
                    timeLeft.setText(Utils.formatMessage(this, getString(R.string.console_time_left), timeRemaining));
                } else {
                    timeLeft.setText(R.string.console_time_left_1);
                }
            } else {
                timeLeft.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void showExplainAlarmsDialog() {
        // Opened by tapping the alarm image; the dialog is shown under its own TAG.
        ExplainAlarmsDialogFragment fragment = ExplainAlarmsDialogFragment.newInstance();
        fragment.show(getSupportFragmentManager(), ExplainAlarmsDialogFragment.TAG);
    }

    /**
     * Shows the 'do you want to extend' alert.
     * @param extensionCopay The copay to extend the engagement.
     * @param extensionTime The time to extend the engagement.
     */
    private void showExtensionAlert(final String extensionCopay, final int extensionTime) {

        // The provider name, extension copay and extension time fill the message. Either answer
        // goes to extensionConfirm, and extensionAlertShown stops the offer from being shown again
        // in this activity.
        final String providerName = engagementInfo.getProvider().fullName();
        final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.buildTwoButtonDialog(getString(R.string.console_extension_message, providerName, extensionCopay, extensionTime), R.string.misc_yes, R.string.misc_no, true);

        final CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
            @Override
            public void onPositiveClick(final int id) {
                extensionConfirm(true);
            }
            @Override
            public void onNegativeClick(final int id) {
                extensionConfirm(false);
            }
        };

        CustomAlertDialogFragment.showDialog(this, EXTENSION_ALERT_DIALOG, params, listener);

        extensionAlertShown = true;
        extensionAlertVisible = true;

    }

    private void inviteGuest() {

        // The dialog receives the current engagement; a successful invite comes back through
        // onGuestInvited.
        final FragmentManager fm = getSupportFragmentManager();

        InviteGuestDialogFragment
                .newInstance(engagementInfo)
                .show(fm, "InviteGuestDialogFragment");
    }


    @Override
    public void onGuestInvited(final String email) {

        // The local count is decremented at once; a later status tick may overwrite it with the
        // server value in updateInvites.
        invitesLeft--;
        inviteGuestBtn.setEnabled(true);
        LogUtil.d(LOG_TAG, "invited " + email + " to engagement. " + invitesLeft + " invites left");
    }

    private void updateInvites(final EngagementStatus status) {
        // When multiple participants are not enabled, invitesLeft keeps its current value because
        // the invite button is hidden anyway.
        final boolean moreThanOneInvitePermitted = MemberAppData.getInstance().getInstallationConfiguration().isEnableMultipleVideoParticipants();

        if (moreThanOneInvitePermitted) {
            invitesLeft = status.getVideoInvitesLeft();
        }
    }

    /**
     * Get the Vidyo Account info.
     */
    private void getVidyoAccountInfo() {
        // Only one account request runs at a time; onVidyoMyAccountUpdated and
        // onVidyoMyAccountError both clear the flag. The reason is set to "account Info" so that a
        // failure at this stage is reported as such.
        if (!requestingVidyoAccountInfo) {
            requestingVidyoAccountInfo = true;
            LogUtil.d(LOG_TAG, "Requesting vidyo account info");
            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            final VidyoMyAccountResponderFragment responder =
                    VidyoMyAccountResponderFragment.newInstance(vidyoInfo);
            ft.add(responder, VIDYO_MY_ACCOUNT_RESPONDER_TAG);
            ft.commitAllowingStateLoss();
            if (!engagementFinished) {
                vidyoFailureReason ="account Info";
            }
        } else {
            LogUtil.w(LOG_TAG, "Request for vidyo account info in progress");
        }
    }

    /**
     * Attempt to join the room.
     */
    private void joinRoom() {
        // Requires a vidyoResponse with a request id, which joinConference checks before calling.
        // The guard is cleared by the join response, the join error, onResume and
        // conferenceStarted.
        if (!joiningConference) {
            joiningConference = true;

            LogUtil.d(LOG_TAG, "Attempting to join room with eid: " + vidyoResponse.getRequestEid());

            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            final VidyoJoinConferenceResponderFragment responder =
                    VidyoJoinConferenceResponderFragment.newInstance(vidyoInfo, vidyoResponse.getRequestEid());
            ft.add(responder, VIDYO_JOIN_CONFERENCE_RESPONDER_TAG);
            ft.commitAllowingStateLoss();
            if (!engagementFinished) {
                vidyoFailureReason ="join";
            }
        } else {
            LogUtil.d(LOG_TAG, "Already attempting to join room with eid: " + vidyoResponse.getRequestEid());
        }
    }

    /**
     * Tell the server the member has connected.
     */
    private void sendMemberConnected() {
        // Records the visit start with the event trackers when both exist, then tells the server;
        // onMemberConnectedResponse handles the reply.
        final MemberAppData memberAppData = MemberAppData.getInstance();
        final EventTrackerCollection eventTrackers = memberAppData.getEventTrackerCollection();
        if (eventTrackers != null) {
            if (engagementInfo != null) {
                eventTrackers.trackVisitStarted(engagementInfo);
            }
        }

        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        final MemberConnectedResponderFragment responder =
                MemberConnectedResponderFragment.newInstance(engagementInfo);
        ft.add(responder, MEMBER_CONNECTED_RESPONDER_TAG);
        ft.commitAllowingStateLoss();

    }

    /**
     * End the engagement.
     */
    private void endNow() {

        // disable cancel button so it cannot be readded during the wrapup process
        final Button btnEnd = (Button) findViewById(R.id.button_cancel);
        if (btnEnd != null) {
            btnEnd.setEnabled(false);
        }

        engagementInfo.setEndReason(EngagementInfo.EndReason.MEMBER_END);

        sendEndEngagement();
        memberRequestedEnd = true;
        engagementEnding = true;
        messageHandler.sendEmptyMessage(19);

        // If we are currently in a conversation, end it.
        if (conferenceActive) {
            app.LeaveConference();
        }
    }

    /**
     * End the engagement.
     */
    private void sendEndEngagement() {
        // Show the ending message and notify the server.
        // Regardless of the result of this call, we will eventually exit the activity
        // so we don't care about the result.
        setVisibility(R.id.engagement_error_text, View.INVISIBLE);
        setVisibility(R.id.engagement_cancel_text, View.INVISIBLE);
        setVisibility(R.id.engagement_cancel_no_charge_text, View.INVISIBLE);
        final View engagementMessage = findViewById(R.id.engagement_message);
        final TextView engagementMessageText =
                (TextView) findViewById(R.id.engagement_message_text);
        if (engagementMessageText != null) {
            engagementMessageText.setText(R.string.ending_engagement_text);
        }
        if (engagementMessage != null) {
            engagementMessage.setVisibility(View.VISIBLE);
            engagementMessage.bringToFront();
        }
        setVisibility(R.id.engagement_control_bar, View.INVISIBLE);
        // The buttons are checked for null because this method can also run from handleTimeout and
        // from message 5.
        if (refreshVideoBtn != null) {
            refreshVideoBtn.setEnabled(false);
        }
        if (inviteGuestBtn != null) {
            inviteGuestBtn.setEnabled(false);
        }

        // Notify the server that the engagement is over
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        final EndEngagementResponderFragment responder =
                new EndEngagementResponderFragment();

        final Bundle args = new Bundle();
        args.putParcelable(EXTRA_ENGAGEMENT_INFO, engagementInfo);
        responder.setArguments(args);

        ft.add(responder, END_ENGAGEMENT_RESPONDER_TAG);
        ft.commitAllowingStateLoss();

    }

    /**
     * Confirm the extension of the engagement.
     * @param confirm Whether or not the extension should be confirmed.
     */
    private void extensionConfirm(final boolean confirm) {
        // Sends the member's yes or no to the server through a responder; onExtendEngagement
        // clears the visible flag either way.
        LogUtil.d(LOG_TAG, "User has replied " + (confirm ? "Yes" : "No")
                + " to extension");

        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        final ExtendEngagementResponderFragment responder =
                ExtendEngagementResponderFragment.newInstance(engagementInfo, confirm);
        ft.add(responder, EXTEND_ENGAGEMENT_RESPONDER_TAG);
        ft.commit();
    }

    @Override
    public void onExtendEngagement(final boolean extended) {
        // Only an accepted extension re-arms the end-near alert, so it can warn again before the
        // new end time.
        extensionAlertVisible = false;
        if (extended) {
            endNearAlertShown = false;
        }
        LogUtil.d(LOG_TAG, "Application acknowledged paid extension response: " + Boolean.toString(extended) + ".");
    }

    /**
     * Attempts to start the engagement.
     */
    private void startEngagement() {
        // Start a timer for updating the status
        startEngagementTimer(statusUpdateInterval);

        // play a short sound for engagement start
        if ( entryAlert != null ) {
            entryAlert.play();
        }

        // Vibrate the device also
        if (entryVibrator != null) {
            entryVibrator.vibrate(ENTRY_VIBRATE_LENGTH);
        }

        // Listen for changes in orientation
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor gSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Registered here directly; onResume sees sensorListenerStarted and skips its own
        // registration.
        sensorListenerStarted = sensorManager.registerListener(this, gSensor,
                SensorManager.SENSOR_DELAY_NORMAL);

        if (!vidyoLoginStatus) {
            // Limited bandwidth is used whenever Wi-Fi is not connected.
            if (!Utils.isWifiConnected(this)) {
                LogUtil.d(LOG_TAG, "Setting Limited Bandwidth");
                app.SetLimitedBandwidth(true);
            } else {
                LogUtil.d(LOG_TAG, "Setting Vidyo Config to BEST_QUALITY");
                app.SetLimitedBandwidth(false);
            }
            app.HideToolBar(true);
            // This sets the self view loopback so it displays as a mirror image
            app.SetSelfViewLoopbackPolicy(1);
            // The login result comes back as message 6 or 14, which continue the ladder through
            // joinConference.
            loginToVidyo();
        }
    }

    private void setupView() {
        final FrameLayout consoleLayout = (FrameLayout) findViewById(R.id.engagement_console);
        if (consoleLayout != null) {
            // The render view is added at index 0 so the message, alarm and control views in the
            // layout are drawn over the video.
            consoleLayout.addView(bcView, 0);
        }

        // Set message for member to find provider
        final View engagementMessage = findViewById(R.id.engagement_message);
        final Provider provider = engagementInfo.getProvider();
        final String providerName = provider.getFirstName() + " " + provider.getLastName();
        final TextView engagementMessageText =
                (TextView) findViewById(R.id.engagement_message_text);
        if (engagementMessageText != null) {
            engagementMessageText.setText(Utils.formatMessage(this,
                    getString(R.string.conversation_waiting_for_provider), providerName));
        }
        if (engagementMessage != null) {
            engagementMessage.setVisibility(View.VISIBLE);
            engagementMessage.bringToFront();
        }

        setVisibility(R.id.engagement_control_bar, View.INVISIBLE);
        // Created here, before any runnable is posted; the member timeout starts now, so a member
        // who hasn't joined a conference within 30 seconds sees the failure text.
        timeoutHandler = new Handler();
        LogUtil.d(LOG_TAG, "The engagement timer has started");
        timeoutHandler.postDelayed(memberConnectTimeoutRunnable, 30000L);
        memberConnectTimeoutHandlerRegistered = true;

        endBtn = (Button) findViewById(R.id.button_end);
        endBtn.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmEndEngagement();
            }
        });
        endBtn.setEnabled(true);

        refreshVideoBtn = findViewById(R.id.button_refresh_video);
        refreshVideoBtn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshVideo(true, false);
            }
        });
        // Refresh stays disabled until the provider is present or a status tick finds the member
        // in a room with the provider connected.
        refreshVideoBtn.setEnabled(false);

        inviteGuestBtn = findViewById(R.id.button_invite_guest);
        final boolean moreThanOneInvitePermitted = MemberAppData.getInstance().getInstallationConfiguration().isEnableMultipleVideoParticipants();

        if (moreThanOneInvitePermitted) {
            inviteGuestBtn.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no invites left the button shows the limit dialog instead of the invite
                    // dialog.
                    if (invitesLeft == 0) {
                        showMaxInvitesReachedDialog();
                    } else {
                        inviteGuest();
                    }
                }
            });
            // Seeds the count before server data arrives, for example 3 allowed minus 1 email
            // already sent gives 2. The button is disabled until the provider is present.
            if (invitesLeft == -1) {
                int maxInvites = MemberAppData.getInstance().getInstallationConfiguration().getMaxVideoInvites();
                invitesLeft = maxInvites - (engagementInfo.getInviteEmails() != null ? engagementInfo.getInviteEmails().size() : 0); // Initialize the invites left before data has loaded from the server.
                inviteGuestBtn.setEnabled(false);
            }
        } else {
            inviteGuestBtn.setVisibility(View.GONE);
        }

        videoAlarmImage = (ImageView) findViewById(R.id.video_alarm);
        videoAlarmSpacing = findViewById(R.id.video_alarm_spacer);

        videoAlarmImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtil.d(LOG_TAG, "clicked video alarm image");
                showExplainAlarmsDialog();
            }
        });

        dockToggleBtn = (ImageView) findViewById(R.id.button_toggle_dock);
        dockToggleBtn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.d(LOG_TAG, "clicked toggle dock");
                app.ToggleParticipantDock();
            }
        });


        micToggleBtn = (ImageView) findViewById(R.id.button_toggle_mic);
        micToggleBtn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.d(LOG_TAG, "clicked toggle mic");
                // Each toggle disables its own button until updateButtonBar re-enables it with the
                // engine's new state, which stops repeated taps while the change is pending.
                micToggleBtn.setEnabled(false);
                app.ToggleMicrophone();
            }
        });

        speakerToggleBtn = (ImageView) findViewById(R.id.button_toggle_speaker);
        speakerToggleBtn.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LogUtil.d(LOG_TAG, "clicked toggle speaker");
                speakerToggleBtn.setEnabled(false);
                app.ToggleSpeaker();
            }
        });

        cameraToggleBtn = (ImageView) findViewById(R.id.button_toggle_camera);
        cameraToggleBtn.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LogUtil.d(LOG_TAG, "clicked toggle camera");
                cameraToggleBtn.setEnabled(false);
                app.ToggleCamera();
            }
        });

        // At first the error cancel text cancels the engagement; participantsChanged later points
        // it to the end confirmation once the provider has joined.
        final View errorCancelView = findViewById(R.id.engagement_cancel_text);
        errorCancelView.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LogUtil.d(LOG_TAG, "clicked cancel text");
                confirmCancelEngagement();
            }
        });
    }

    private void showMaxInvitesReachedDialog() {
        // The configured maximum fills the limit message.
        int max = MemberAppData.getInstance().getInstallationConfiguration().getMaxVideoInvites();

        CharSequence prompt = getString(R.string.get_started_invite_guest_limit_reached, max);
        CustomAlertDialogFragment.showSimpleDialog(VideoConsoleActivity.this, "maxInvitesReachedDialogTag", prompt);
    }

    /**
     * Sets the console to report an engagement failure.
     */
    private void sendVidyoFailure() {
        // Reports the failure with the last recorded reason, defaulting to "member not connected"
        // when none was set, and sends metrics first. Both responder callbacks finish the
        // activity, whether the call succeeded or failed.
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();

        if (vidyoFailureReason == null) {
            vidyoFailureReason = "member not connected";
        }

        messageHandler.sendEmptyMessage(19);

        LogUtil.d(LOG_TAG, "Cancelling engagement because of vidyo failure reason=" + vidyoFailureReason);

        final VidyoEngagementFailureResponderFragment responder =
                VidyoEngagementFailureResponderFragment.newInstance(engagementInfo, vidyoFailureReason);
        ft.add(responder, "VidyoEngagementFailureResponderFragment");
        ft.commit();

    }

    /**
     * Set up for engagement.
     */
    private void setupVideo() {

        // Draw view and initialize Vidyo
        bcView = new LmiDeviceManagerView(this, this);
        String caFileName = writeCaCertificates();
        if (!app.initializeVideo(caFileName, this)) {
            LogUtil.e(LOG_TAG, "failed to initializeVideo. set vidyoFailureReason to init");
            vidyoFailureReason ="init";
            // declare the conference in error
            messageHandler.sendEmptyMessage(10);
        }
    }

    /**
     * Confirm from the member that he/she wants to end the engagement.
     */
    private void confirmEndEngagement () {

        // Only the positive button acts; it calls endNow. Cancel just closes the dialog.
        final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();

        params.buildTwoButtonDialog(getString(R.string.console_end_engagement_message), R.string.console_end, R.string.misc_cancel, false);

        final CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
            @Override
            public void onPositiveClick(final int id) {
                endNow();
            }
            @Override
            public void onNegativeClick(final int id) {

            }
        };

        CustomAlertDialogFragment.showDialog(this,
                "end_engagement", params, listener);
    }

    /**
     * Confirm from the member that he/she wants to cancel the engagement.
     */
    private void confirmCancelEngagement () {

        // Only the positive button acts; it reports the failure through sendVidyoFailure, which
        // ends with finish() once the server replies.
        final CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();

        params.buildTwoButtonDialog(getString(R.string.console_cancel_engagement_message), R.string.misc_yes, R.string.misc_no, false);

        final CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
            @Override
            public void onPositiveClick(final int id) {
                sendVidyoFailure();
            }

            @Override
            public void onNegativeClick(final int id) {

            }
        };

        CustomAlertDialogFragment.showDialog(this,
                "cancel_engagement", params, listener);
    }

    /**
     * Attempt to log into vidyo.
     */
    private void loginToVidyo() {
        // Ignored while a login is pending. Clearing vidyoResponse makes the next joinConference
        // after login fetch fresh account info. The reason "login" is set even after the
        // engagement has finished.
        if (!loggingInToVidyo) {
            // clear any previous account response
            vidyoResponse = null;
            loggingInToVidyo = true;
            LogUtil.d(LOG_TAG, "Requesting Login to vidyo");
            app.Login(vidyoInfo.getVidyoHost(), vidyoInfo.getVidyoUsername(), vidyoInfo.getVidyoPassword());
            vidyoFailureReason ="login";
        } else {
            LogUtil.d(LOG_TAG, "Login to vidyo already requested");
        }
    }

    /**
     * Starts the recurring timer used to update the status of the engagement.
     * @param frequency The frequency (ms) to run the timer.
     */
    private void startEngagementTimer(final long frequency) {
        // Start a timer for updating the status
        engagementTimer = new Timer();
        // The first tick runs at once (delay 0) and then every frequency ms. The task runs on the
        // Timer thread, so it only posts message 3 for the UI thread.
        engagementTimer.scheduleAtFixedRate(new TimerTask () {
            @Override
            public void run() {
                // request the engagement status
                messageHandler.sendEmptyMessage(3);
            }
        }, 0, frequency);
    }

    /**
     * Stops the recurring timer that was used to update the status of the engagement.
     */
    private void killEngagementTimer() {
        // Can be called more than once; after the first call the timer is null and later calls do
        // nothing.
        if (engagementTimer != null) {
            engagementTimer.cancel();
            engagementTimer.purge();
            engagementTimer = null;
        }
    }

    /**
     * Retrieves the 'wrap up' information.
     */
    private void getWrapUpInfo() {

        // Polling stops because the engagement is over; the responder's reply arrives in
        // onWrapUpInfoUpdated, which picks the next screen.
        killEngagementTimer();
        messageHandler.sendEmptyMessage(19);

        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        final WrapUpInfoResponderFragment wrapupFragment =
                WrapUpInfoResponderFragment.newInstance(engagementInfo);
        ft.add(wrapupFragment, WRAPUP_INFO_RESPONDER_TAG);
        ft.commitAllowingStateLoss();
    }


    /**
     * Go to the 'visit ended' screen.
     */
    private void gotoVisitEnded() {
        // Opens the visit-ended screen over a cleared back stack and finishes this activity.
        killEngagementTimer();
        final Intent intent = VisitEndedActivity.makeIntent(this, engagementInfo);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Go to the 'provider transferred' screen.
     */
    private void gotoProviderTransferred() {
        // sending quick transfer analytics
        final MemberAppData memAppData = MemberAppData.getInstance();
        // Records the decline-and-transfer event only when trackers and engagement info both
        // exist.
        EventTracker eventTracker = memAppData.getEventTrackerCollection();
        if (eventTracker != null && engagementInfo != null) {
            eventTracker.trackDeclineAndTransfer();
        }

        killEngagementTimer();

        messageHandler.sendEmptyMessage(19);
        // Started for a result, so onActivityResult can finish this activity once the transfer
        // screen returns.
        final Intent intent = ProviderTransferredActivity.makeIntent(this, engagementInfo);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Because the user may request an engagement on the provider transfer screen we launch
        // the view with startActivityForResult and finish this view when it returns
        startActivityForResult(intent, REQUEST_CODE_TRANSFER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        // Any return from the transfer screen finishes this activity; a 300 result with data also
        // launches the returned intent first.
        if (requestCode == REQUEST_CODE_TRANSFER) {
            // 300: the transfer screen asked to show the queue
            if (resultCode == 300 && result != null) {
                final Intent queueIntent = result;
                startActivity(queueIntent);
            }
            // finish once the transfer screen returns
            finish();
        }
    }

    /**
     * Respond to the OnWrapUpInfoUpdatedListener call fired by the WrapUpInfoResponderFragment.
     */
    @Override
    public void onWrapUpInfoUpdated(final WrapUp wrapup) {
        // Records the finished visit when a wrap-up was returned. A member-ended engagement goes
        // to the wrap-up screen and any other reason to the end-conversation screen, both over a
        // cleared back stack.
        final MemberAppData memberAppData = MemberAppData.getInstance();
        final EventTrackerCollection eventTrackers = memberAppData.getEventTrackerCollection();
        if (eventTrackers != null) {
            if (wrapup != null) {
                eventTrackers.trackVisitDone(engagementInfo, wrapup);
            }
        }

        // Start the wrap up activity
        final Intent intent;
        if(engagementInfo != null && engagementInfo.getEndReason() == EngagementInfo.EndReason.MEMBER_END) {
            intent = WrapUpActivity.makeIntent(this, engagementInfo, wrapup);
        } else {
            intent = EndConversationActivity.makeIntent(this, engagementInfo, wrapup);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onEngagementStatus(final EngagementStatus status) {

        // Handles each status reply. A finished engagement maps the server's end reason and routes
        // to the next screen. Otherwise the tick drives the reconnect logic, alerts, button state,
        // time left and invite count. A failed status only logs and waits for the next tick.
        if (!status.isSuccessful()) {
            LogUtil.w(LOG_TAG, "Engagement status update failed.");
        } else {
            LogUtil.d(LOG_TAG, "Engagement status returned successfully");

            // The server reports the engagement as finished
            if (status.isEngagementFinished()) {
                LogUtil.d(LOG_TAG, "Engagement has finished");
                // Polling stops at once so that no further ticks re-enter this branch.
                engagementFinished = true;

                // Stop the timer used to retrieve status
                killEngagementTimer();

                LogUtil.d(LOG_TAG, "End Reason: " + status.getEndReason());

                // Matched without case. Transfer reasons also copy the transfer target, and the
                // provider version also copies quick-transfer eligibility. Any unknown reason is
                // treated as PROVIDER_DECLINE.
                if (status.getEndReason().equalsIgnoreCase("provider_decline")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.PROVIDER_DECLINE);
                } else if (status.getEndReason().equalsIgnoreCase("provider_decline_and_transfer")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.PROVIDER_DECLINE_AND_TRANSFER);
                    engagementInfo.setTransferToProvider(status.getTransferToProvider());
                    engagementInfo.setQuickTransfer(status.isEligibleForQuickTransfer());
                } else if (status.getEndReason().equalsIgnoreCase("assistant_decline")){
                    engagementInfo.setEndReason(EngagementInfo.EndReason.ASSISTANT_DECLINE);
                } else if (status.getEndReason().equalsIgnoreCase("assistant_decline_and_transfer")){
                    engagementInfo.setEndReason(EngagementInfo.EndReason.ASSISTANT_DECLINE_AND_TRANSFER);
                    engagementInfo.setTransferToProvider(status.getTransferToProvider());
                } else if (status.getEndReason().equalsIgnoreCase("provider_logout")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.PROVIDER_LOGOUT);
                } else if (status.getEndReason().equalsIgnoreCase("provider_disconnect")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.PROVIDER_DISCONNECT);
                } else if (status.getEndReason().equalsIgnoreCase("provider_bail")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.PROVIDER_BAIL);
                } else if (status.getEndReason().equalsIgnoreCase("member_end")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.MEMBER_END);
                } else if (status.getEndReason().equalsIgnoreCase("member_cancel")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.MEMBER_CANCEL);
                } else if (status.getEndReason().equalsIgnoreCase("provider_end")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.PROVIDER_END);
                } else if (status.getEndReason().equalsIgnoreCase("waiting_room_expired")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.WAITING_ROOM_EXPIRED);
                } else if (status.getEndReason().equalsIgnoreCase("engagement_expired")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.ENGAGEMENT_EXPIRED);
                } else if (status.getEndReason().equalsIgnoreCase("member_disconnect_pre_threshold")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.MEMBER_DISCONNECT_PRE_THRESHOLD);
                } else if (status.getEndReason().equalsIgnoreCase("member_disconnect_post_threshold")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.MEMBER_DISCONNECT_POST_THRESHOLD);
                } else if (status.getEndReason().equalsIgnoreCase("member_forced_disconnect")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.MEMBER_FORCED_DISCONNECT);
                } else {
                    LogUtil.w(LOG_TAG, "Unexpected end reason: " + status.getEndReason());
                    engagementInfo.setEndReason(EngagementInfo.EndReason.PROVIDER_DECLINE);
                }

                if (status.getDeclinedComments() != null) {
                    engagementInfo.setDeclinedComments(status.getDeclinedComments());
                }

                // check for provider transfers
                if ( (engagementInfo.getEndReason() == EngagementInfo.EndReason.PROVIDER_DECLINE_AND_TRANSFER) ||
                     (engagementInfo.getEndReason() == EngagementInfo.EndReason.ASSISTANT_DECLINE_AND_TRANSFER)) {

                    gotoProviderTransferred();

                    // engagement ended without transfer
                } else {
                    // Only these four reasons lead to the wrap-up request; disconnects before the
                    // threshold, declines, cancels, logouts and expiry of the waiting room all go
                    // to the visit-ended screen.
                    if (engagementInfo.getEndReason() == EngagementInfo.EndReason.MEMBER_END
                            || engagementInfo.getEndReason() == EngagementInfo.EndReason.MEMBER_DISCONNECT_POST_THRESHOLD
                            || engagementInfo.getEndReason() == EngagementInfo.EndReason.ENGAGEMENT_EXPIRED
                            || engagementInfo.getEndReason() == EngagementInfo.EndReason.PROVIDER_END) {
                        // Let the user write their wrap up information if they didn't get disconnected
                        getWrapUpInfo();
                    } else {
                        // Let the user know the engagement ended and just return to the queue
                        // don't offer to write wrapup information
                        gotoVisitEnded();
                    }
                }
            } else {
                // If we are refreshing the video wait for the conference to end as a result of
                // the request to refresh video / get a new token.
                if (refreshingVideo) {
                    // During a refresh, each tick with the old conference still active counts
                    // toward the limit; once it has ended, the tick calls joinConference. For
                    // example, the fourth active tick (count 4 > 3) posts message 10 and restarts
                    // the count.
                    if (conferenceActive) {
                        refreshVideoCount++;
                        LogUtil.d(LOG_TAG, "waiting for conference to end on refresh: Refresh attempt " + refreshVideoCount + " of " + refreshVideoAttempts);
                        if (refreshVideoCount > refreshVideoAttempts) {
                            // declare the conference in error
                            messageHandler.sendEmptyMessage(10);
                            refreshVideoCount = 0;
                        }
                    } else {
                        LogUtil.d(LOG_TAG, "refresh - joining conference");
                        joinConference();
                    }
                    // If the engagement is not over then we ensure that the member is still
                    // connected to Vidyo. If they are not then reconnect and rejoin the room.
                } else if (joinedRoom  && !conferenceActive && !engagementEnding) {
                    // A room was joined but the conference dropped without a refresh or an ending,
                    // so an automatic refresh starts without changing the message.
                    LogUtil.w(LOG_TAG, "we did join a room but conference is not currently active");
                    vidyoFailureReason = "member disconnected";
                    refreshVideo(false, true);
                } else if (joinedRoom && conferenceActive && providerHasConnected && !providerConnected) {
                    // The provider joined once but is gone now: the message says the provider is
                    // reconnecting, or that reconnecting failed once the provider timeout has
                    // fired.
                    final View engagementMessage = findViewById(R.id.engagement_message);
                    final Provider provider = engagementInfo.getProvider();
                    final String providerName = provider.getFirstName() + " " + provider.getLastName();
                    final TextView engagementMessageText =
                            (TextView) findViewById(R.id.engagement_message_text);

                    vidyoFailureReason ="provider disconnected";
                    if (engagementMessageText != null) {
                        engagementMessageText.setText(Utils.formatMessage(this,
                                getString(R.string.video_provider_reconnect),
                                providerName));
                        if (providerTimedout) {
                            engagementMessageText.setText(Utils.formatMessage(this,
                                    getString(R.string.video_provider_reconnect_failed_info),
                                    providerName));
                        } else {
                            engagementMessageText.setText(Utils.formatMessage(this,
                                    getString(R.string.video_provider_reconnect),
                                    providerName));
                        }
                    }
                    if (engagementMessage != null) {
                        engagementMessage.setVisibility(View.VISIBLE);
                        engagementMessage.bringToFront();
                    }
                }
            }

            // The extension offer is made once. Otherwise the end-near alert shows only when no
            // extension dialog is open, it hasn't been shown yet and the provider has joined.
            if (status.isPaidExtensionOffered() && !extensionAlertShown) {
                showExtensionAlert(status.getExtensionCopay(), status.getExtensionTime());
            } else if (status.isEndAlert() && !extensionAlertVisible && !endNearAlertShown
                    && providerHasConnected) {
                showEndAlert();
            }

            // Re-enables refresh and invite on each tick while in a room with the provider present
            // and no refresh under way.
            if (!refreshingVideo && joinedRoom && providerConnected) {
                refreshVideoBtn.setEnabled(true);
                inviteGuestBtn.setEnabled(true);
            }

            updateTimeRemaining(status);

            // Button and invite state are read only while a conference is active.
            if (conferenceActive) {
                updateButtonBar();
                updateInvites(status);
            }


        }
    }

    /**
     * Respond to the OnEndEngagementListener call fired by the EndEngagementResponderFragment.
     */
    @Override
    public void onEndEngagement(final boolean ended)  {
        // The server reply value is not used; the status request that follows finds the engagement
        // finished and routes to the next screen.
        LogUtil.i(LOG_TAG, "Engagement ended on server.");

        // Whatever the server replied, request the engagement status so the engagement ends.
        messageHandler.sendEmptyMessage(3);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMemberConnectedResponse() {
        LogUtil.d(LOG_TAG, "Application acknowledged that we are connected.  Conversation should be starting up.");

        // Make sure the screen is oriented correctly
        final Display display = getWindowManager().getDefaultDisplay();
        // Applies the current display rotation to the engine, which also stores it in
        // currentRotation, then latches memberHasConnected so later conference starts send metrics
        // instead of message 4.
        final int currentRotation = display.getRotation();
        rotateScreen(currentRotation);
        memberHasConnected = true;
        messageHandler.sendEmptyMessage(19);
    }

    /**
     * Set up the Video once a call starts.
     */
    private void resizeVideo() {
        // Pushes the render view's current size to the engine, then the display rotation; both are
        // needed for the video to render at the right size and orientation.
        LogUtil.d(LOG_TAG, "resizeVideo");
        // This code is required to call the vidyo specific resize method - to force the then app to render the display
        if (bcView != null) {
            int width = bcView.getWidth();
            int height = bcView.getHeight();
            LmiDeviceManagerViewResize(width, height);
        }

        // This code is necessary to force the video to rotate properly
        final WindowManager wm = getWindowManager();
        if (wm != null) {
            final Display display = wm.getDefaultDisplay();
            if (display != null) {
                final int rotation = display.getRotation();
                rotateScreen(rotation);
            }
        }
    }

    // region LmiDeviceManagerView

    @Override
    public void LmiDeviceManagerViewRender() {
        // Callbacks from the render view, passed straight to the engine through the application.
        app.Render();
    }

    @Override
    public void LmiDeviceManagerViewResize(final int width, final int height) {
        app.Resize(width, height);
    }

    @Override
    public void LmiDeviceManagerViewRenderRelease() {
        // After the engine releases its render surface, size and orientation are pushed again.
        app.RenderRelease();
        resizeVideo();
    }

    @Override
    public void LmiDeviceManagerViewTouchEvent(final int eventId, final int action, final int x, final int y) {
        app.TouchEvent(eventId, action, x, y);
    }
    // endregion


    /**
     * Set up the initial audio settings for engagement
     */
    private void setupAudioForEngagement() {

        // volume keys control the voice call stream
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        // switch to in-communication audio mode
        // hang onto reference to restore the normal mode in onStop()
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        }
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        // set initial voice call volume to max to avoid a second key-press
        final int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, 0);
        // Set the proper Audio Stream mode for the current configuration
        if (isHeadsetUnplugged) {
            LogUtil.d(LOG_TAG, "Headset unplugged for Stream, set Speaker phone ON in AudioEngagement");
            audioManager.setSpeakerphoneOn(true);
        }
    }

    // region Message Handler
    private static final class MessageHandler extends Handler {
        /**
         * Static nested class holding the activity, so each numbered message calls the matching
         * method on the UI thread. Nothing runs once the activity is finishing. Messages 11 and 12
         * both refresh the button bar, and codes with no case are ignored.
         */
        final VideoConsoleActivity activity;

        /**
         * Instantiates a new message handler.
         */
        public MessageHandler(final VideoConsoleActivity activity) {
            this.activity = activity;
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        @Override
        public void handleMessage(final Message msg) {

            if (!activity.isFinishing()) {
                switch (msg.what) {
                    case 3:
                        activity.requestEngagementStatus();
                        break;
                    case 4:
                        activity.sendMemberConnected();
                        break;
                    case 5:
                        activity.sendEndEngagement();
                        break;
                    case 6:
                        activity.vidyoLoginSuccess();
                        break;
                    case 7:
                        activity.joinConference();
                        break;
                    case 8:
                        activity.conferenceStarted();
                        break;
                    case 9:
                        activity.conferenceEnded();
                        break;
                    case 10:
                        activity.conferenceError();
                        break;
                    case 11:
                        activity.updateButtonBar();
                        break;
                    case 12:
                        activity.updateButtonBar();
                        break;
                    case 13:
                        activity.refreshVideo(true, true);
                        break;
                    case 14:
                        activity.vidyoLoginFailed();
                        break;
                    case 15:
                        activity.vidyoForcedLogout();
                        break;
                    case 16:
                        activity.participantsChanged();
                        break;
                    case 17:
                        activity.confirmCancelEngagement();
                        break;
                    case 18:
                        activity.confirmEndEngagement();
                        break;
                    case 19:
                        activity.sendUpdatedVideoMetrics();
                        break;
                    case 22:
                        activity.networkInterfaceChanged();
                        break;
                    default:
                        break;
                }
            }
        }
    }
    // endregion

    private void setVisibility(int resourceId, int visibility) {
        // Does nothing when the layout has no view with that id.
        View theView = findViewById(resourceId);
        if (theView != null) {
            theView.setVisibility(visibility);
        }
    }

    /**
     * Update the member metrics
     */
    public void sendUpdatedVideoMetrics() {

        // Sends a snapshot of the connection flags, refresh counters and failure reason. The
        // dependent's account id is used when the engagement is for a dependent, and otherwise the
        // member's own id.
        LogUtil.d(LOG_TAG, "Sending the updated Video metrics for engagament id" + engagementInfo.getEngagementId().getEncryptedId() +
                " vidyo failure reason=" + vidyoFailureReason);

        final MemberAppData memAppData = MemberAppData.getInstance();
        String accountId;
        if (engagementInfo.getDependentId() != null) {
            accountId = engagementInfo.getDependentId().getEncryptedId();
        } else {
            accountId = memAppData.getMemberInfo().getId().getEncryptedId();
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Any earlier metrics responder is removed in the same transaction, so only the latest
        // snapshot's fragment stays attached.
        Fragment oldFragment = fm.findFragmentByTag(VIDEO_METRICS_RESPONDER_TAG);
        if (oldFragment != null) {
            ft.remove(oldFragment);
        }
        VideoMetricsResponderFragment fragment =
                VideoMetricsResponderFragment.newInstance(engagementInfo, accountId,
                        memberHasConnected, memberLoggedIn, memberRequestedEnd,
                        vidyoFailureReason, manualRefreshCount, automaticRefreshCount);
        ft.add(fragment, VIDEO_METRICS_RESPONDER_TAG);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onVidyoMyAccountError() {
        // Clears the request guard and raises the retry count but does not retry here; a later
        // joinConference, for example from a status tick while refreshingVideo is set, tries again
        // and gives up once the count passes 5.
        LogUtil.d(LOG_TAG, "onVidyoMyAccountError called");
        requestingVidyoAccountInfo = false;
        vidyoResponse = null;
        vidyoRetryCount++;
    }

    @Override
    public void onVidyoMyAccountUpdated(final VidyoResponse vidyoResponse) {
        LogUtil.d(LOG_TAG, "onVidyoMyAccountUpdated called");
        // Stores the response and continues the ladder, which logs in when the member status is
        // not "Online" or else joins the room.
        requestingVidyoAccountInfo = false;
        this.vidyoResponse = vidyoResponse;
        joinConference();
    }

    @Override
    public void onVidyoJoinConferenceUpdated() {
        LogUtil.d(LOG_TAG, "onVidyoJoinConferenceUpdated");
        // Every join response counts as a retry; only conferenceStarted resets the count, so joins
        // that never lead to a started call run into the limit.
        joiningConference = false;
        vidyoRetryCount++;
    }

    @Override
    public void onVidyoJoinConferenceError(final int statusCode, final String resultData) {
        // Logs the failed request id before clearing the response, marks the provider absent,
        // records the join failure unless finished, and retries at once; joinConference then
        // fetches account info again or gives up past the limit.
        LogUtil.d(LOG_TAG, "onVidyoJoinConferenceError called");
        LogUtil.e(LOG_TAG, "Soap response = " + resultData);
        LogUtil.e(LOG_TAG, "Attempting to join room with eid: " + vidyoResponse.getRequestEid() +
                " failed with status code " + statusCode);
        joiningConference = false;
        providerConnected = false;
        vidyoResponse = null;
        vidyoRetryCount++;
        if (!engagementFinished) {
            vidyoFailureReason ="join";
            messageHandler.sendEmptyMessage(19);
        }

        // Retry to get the Vidyo Info and rejoin the conference.
        joinConference();
    }

    @Override
    public void onVidyoEngagementFailureComplete() {
        // Both outcomes of the failure report close the activity.
        LogUtil.d(LOG_TAG, "onVidyoEngagementFailureComplete");
        finish();
    }

    @Override
    public void onVidyoEngagementFailureError() {
        LogUtil.d(LOG_TAG, "onVidyoEngagementFailureError");
        finish();
    }

}
