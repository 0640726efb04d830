/*
 * Runs a member's video visit from the waiting room through a Vidyo conference to the screen that
 * follows it. A timer posts GET_ENGAGEMENT_STATUS to MessageHandler every 30 seconds, and each
 * post adds a status responder fragment whose result comes back through onEngagementStatus, which
 * drives the rest. When Vidyo info first arrives, startEngagement logs in through the native
 * client; the sign-in callback posts JOIN_CONFERENCE, and joinConference fetches account info and
 * then joins the room through responder fragments. Native callbacks and timer ticks are all
 * funnelled through message_handler, so the many boolean flags are read and written on the main
 * thread. The end reason on engagementInfo decides whether the visit goes to wrap-up, transfer,
 * provider-gone or simply finishes.
 */
package com.taldavo.android.member.activity.engagement;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.activity.SplashActivity;
import com.taldavo.android.member.amwell.R;
import com.taldavo.android.member.entities.EngagementStatus;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.VidyoInfo;
import com.taldavo.android.member.entities.engagement.WrapUp;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.providers.Provider;
import com.taldavo.android.member.entities.vidyoEngagement.EngagementInfo;
import com.taldavo.android.member.entities.vidyoEngagement.VidyoResponse;
import com.taldavo.android.member.fragment.CancelEngagementResponderFragment;
import com.taldavo.android.member.fragment.DeclineEndEngagementResponderFragment;
import com.taldavo.android.member.fragment.EndEngagementResponderFragment;
import com.taldavo.android.member.fragment.EngagementStatusResponderFragment;
import com.taldavo.android.member.fragment.ExtendEngagementResponderFragment;
import com.taldavo.android.member.fragment.GetAccountInfoResponderFragment;
import com.taldavo.android.member.fragment.MemberConnectedResponderFragment;
import com.taldavo.android.member.fragment.VidyoEngagementFailureResponderFragment;
import com.taldavo.android.member.fragment.VidyoJoinConferenceResponderFragment;
import com.taldavo.android.member.fragment.VidyoMyAccountResponderFragment;
import com.taldavo.android.member.fragment.WrapUpInfoResponderFragment;
import com.taldavo.android.member.tracking.EventTrackerCollection;
import com.taldavo.android.member.util.CustomAlertDialogBuilder;
import com.taldavo.android.member.util.LogUtil;
import com.taldavo.android.member.util.Utils;
import com.vidyo.LmiDeviceManager.LmiDeviceManagerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * VideoEngagementActivity.
 * Runs the video engagement with the provider: waiting room, Vidyo conference and end of the engagement.
 *
 */
public class VideoEngagementActivity extends BaseApplicationFragmentActivity implements EngagementStatusResponderFragment.OnEngagementStatusListener,
        GetAccountInfoResponderFragment.OnAccountInfoRetrievedListener,
        MemberConnectedResponderFragment.OnMemberConnectedListener,
        EndEngagementResponderFragment.OnEndEngagementListener,
        CancelEngagementResponderFragment.OnCancelEngagementListener,
        WrapUpInfoResponderFragment.OnWrapUpInfoUpdatedListener,
        VidyoEngagementFailureResponderFragment.OnVidyoEngagementFailureCompleteListener,
        VidyoMyAccountResponderFragment.OnVidyoMyAccountUpdatedListener,
        ExtendEngagementResponderFragment.OnExtendEngagementListener,
        VidyoJoinConferenceResponderFragment.OnVidyoJoinConferenceUpdatedListener,
        LmiDeviceManagerView.Callback,
        SensorEventListener {

    protected static final String LOG_TAG = VideoEngagementActivity.class.getName();

    static {
        // Both native libraries load once, when the class is first initialized, so they are
        // present before setupVideo calls the native Construct; if either library is missing,
        // class loading fails before onCreate runs.
        System.loadLibrary("VidyoClientApp");
        System.loadLibrary("ndkVideoClient");
    }

    /**
     * Codes for message_handler; MessageHandler.handleMessage has a case only for
     * GET_ENGAGEMENT_STATUS through CONFERENCE_ERROR, and any other what value falls to its empty
     * default.
     */
    public static final int MSG_BOX = 0x0001;
    public static final int CALL_RECEIVED = 0x0002;
    public static final int GET_ENGAGEMENT_STATUS = 0x0003;
    public static final int MEMBER_CONNECTED = 0x0004;
    public static final int END_ENGAGEMENT = 0x0005;
    public static final int JOIN_CONFERENCE = 0x0006;
    public static final int CONFERENCE_ENDED = 0x0007;
    public static final int CONFERENCE_ERROR = 0x0008;

    /**
     * Period of the status timer in milliseconds; the first poll has a delay of 0, so polls run at
     * 0 s, 30 s, 60 s and so on.
     */
    private final long statusUpdateInterval = 30000;

    /**
     * Fragment tags for the headless responder fragments; each request adds a new fragment under
     * its tag.
     */
    private final String VIDYO_MY_ACCOUNT_RESPONDER_TAG = "VidyoMyAccountResponderTag";
    private final String VIDYO_JOIN_CONFERENCE_RESPONDER_TAG = "VidyoJoinConferenceResponderTag";
    private final String MEMBER_CONNECTED_RESPONDER_TAG = "MemberConnectedResponderTag";
    private final String END_ENGAGEMENT_RESPONDER_TAG = "EndEngagementResponderTag";
    private final String CANCEL_ENGAGEMENT_RESPONDER_TAG = "CancelEngagementResponderTag";
    private final String WRAPUP_INFO_RESPONDER_TAG = "WrapupInfoResponderTag";
    private final String EXTEND_ENGAGEMENT_RESPONDER_TAG = "ExtendEngagementResponderTag";
    private final String DECLINE_END_ENGAGEMENT_RESPONDER_TAG = "DeclineEndEngagementResponderTag";

    /**
     * Compared with vidyoResponse.getMemberStatus() through MEMBER_STATUS_ONLINE.equals, so a null
     * member status counts as not online rather than throwing.
     */
    private final String MEMBER_STATUS_ONLINE = "Online";

    private final int landscapeOffset = 70;
    private final int portraitOffset = 70;

    final float degreePerRadian = 57.29578f;
    /**
     * Orientation codes that rotateScreen passes to the native SetOrientation, chosen from the
     * display's Surface rotation.
     */
    final int ORIENTATION_UP = 0;
    final int ORIENTATION_DOWN = 1;
    final int ORIENTATION_LEFT = 2;
    final int ORIENTATION_RIGHT = 3;

    /**
     * Vibration length in milliseconds, used once when the provider's Vidyo info arrives.
     */
    final long ENTRY_VIBRATE_LENGTH = 300;

    /**
     * Created in onCreate on the main thread, so messages posted from the Timer thread or from
     * native callbacks run their work on the UI thread.
     */
    Handler message_handler;
    /**
     * Drives status polling; killEngagmentTimer cancels it and sets it to null once the engagement
     * is finishing.
     */
    Timer engagementTimer;
    VideoView videoview;
    Button endBtn;
    Button refreshVideoBtn;
    Ringtone entryAlert;
    Vibrator entryVibrator;
    Dialog errorDialog;    // used to check that we don't stack error dialogs

    private VidyoResponse vidyoResponse;
    private VidyoInfo vidyoInfo;
    private EngagementInfo engagementInfo;
    private SensorManager sensorManager;
    private AudioManager audioManager;
    /**
     * Native rendering view; it is built in setupVideo with this activity as its callback and
     * moved into the video layout by switchToVideoView.
     */
    private LmiDeviceManagerView bcView;
    private TelephonyManager telephonyManager;

    private boolean sensorListenerStarted = false;      // keep track of whether we should worry about unregistering the listener
    private boolean telephonyListenerStarted = false;    // keep track of whether we should worry about unregistering the listener
    private boolean audioReceiverRegistered = false;    // keep track of whether we have registered the audio receiver
    private boolean blockingCallReceiverRegistered = false;    // keep track of whether we have registered the phone call receiver
    private boolean timeoutHandlerRegistered = false; // flag for handler

    /**
     * Failed join attempts so far; joinConference stops retrying once this reaches
     * vidyoRetryAttempts, and refreshVideo and a successful join reset it to 0.
     */
    private int vidyoRetryCount;
    private int vidyoRetryAttempts = 5;
    /**
     * Status polls seen while a refresh waits for the old conference to end; once the count
     * exceeds refreshVideoAttempts, the conference is treated as inactive.
     */
    private int refreshVideoCount;
    private int refreshVideoAttempts = 3;

    /**
     * Last display rotation applied, so onSensorChanged acts only when the rotation differs from
     * it.
     */
    private int currentRotation;

    /**
     * Set once Login has been issued, so a later startEngagement doesn't log in twice; stopDevices
     * clears it.
     */
    private boolean loginStatus = false;
    /**
     * Set when Vidyo info first arrives; until then an end reason routes to provider-gone, and
     * touches on the video view reset the cancel button.
     */
    private boolean engagementStarted = false;
    /**
     * True while the Vidyo call is up; set by callStartedCallback and the join-success callback,
     * and cleared by conferenceEnded or after too many refresh polls.
     */
    private boolean conferenceActive = false;
    /**
     * Blocks a second join request while one is in flight; cleared on join success or join error.
     */
    private boolean joiningConference = false;
    /**
     * Ensures the member-connected notice is sent once, on the first successful join.
     */
    private boolean memberConnected = false;
    private boolean engagementComplete = false;
    /**
     * First tap on the cancel button sets this and changes its label; a second tap while it is set
     * sends the cancel.
     */
    private boolean confirmCancel = false;
    /**
     * Stops the paid-extension offer from being shown again on later polls.
     */
    private boolean extensionAlertShown = false;
    /**
     * True while the extension dialog awaits an answer; it suppresses the near-end alert until
     * onExtendEngagement clears it.
     */
    private boolean extensionAlertVisible = false;
    /**
     * Keeps the near-end alert to one showing; accepting an extension clears it so the alert can
     * appear again.
     */
    private boolean endNearAlertShown = false;
    /**
     * Non-null while the provider's end request is on screen, so each poll doesn't stack another;
     * its dismiss listener sets it back to null.
     */
    private Dialog providerRequestEndDialog = null;
    /**
     * Set on the first successful join; the connection timeout only shows its dialog while this is
     * still false.
     */
    private boolean joinedRoom = false;
    /**
     * True from a refresh request until the next successful join; while set, status polls wait for
     * the conference to end and then rejoin.
     */
    private boolean refreshVideo = false;

    /**
     * Created in switchToVideoView; timeoutHandlerRegistered tells stopDevices whether it holds a
     * pending callback.
     */
    Handler timeoutHandler;

    /**
     * Posted 120 seconds after the switch to the video layout; if the room was joined by then the
     * run does nothing, otherwise the member sees the connection-failed dialog.
     */
    private Runnable engagementTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            LogUtil.d(LOG_TAG, "The engagement timer has timeout out.");
            if (!joinedRoom)
                engagementTimeoutDialog();
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The engagement comes from the "engagementInfo" intent extra; visit tracking runs only
        // when both it and the tracker collection are present.
        super.onCreate(savedInstanceState);
        LogUtil.i("VideoEngagementActivity", "VideoEngagement Created");
        setContentView(R.layout.video_enagement);
        engagementInfo = getIntent().getParcelableExtra("engagementInfo");

        MemberAppData memberAppData = MemberAppData.getInstance();
        EventTrackerCollection eventTrackers = memberAppData.getEventTrackerCollection();
        if (eventTrackers != null && engagementInfo != null) {
            eventTrackers.trackVisit(engagementInfo, null);
        }

        // Audio is set up before the waiting-room video is prepared, so playback starts at the
        // chosen stream and volume.
        setupAudioForWaitingRoomVideo();
        setupWaitingRoomVideo();

        // The cancel button needs two taps: confirmCancelButton arms on the first and sends the
        // cancel on the second.
        final Button btnEnd = (Button) findViewById(R.id.button_cancel);
        btnEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmCancelButton();
            }
        });

        // Tapping anywhere else on the waiting layout disarms the cancel confirmation and restores
        // the button label.
        View view = findViewById(R.id.engagement_layout);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmCancel = false;
                btnEnd.setText(R.string.misc_cancel);
            }
        });

        //get initial orientation
        Display display = getWindowManager().getDefaultDisplay();
        // Seeding the rotation here means the first sensor event triggers rotateScreen only if the
        // screen has turned since launch.
        currentRotation = display.getRotation();

        message_handler = new MessageHandler(this);

        // The default notification sound is played on the alarm stream when the provider joins;
        // entryAlert stays null when no ringtone is available, and later uses check for that.
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        entryAlert = RingtoneManager.getRingtone(getApplicationContext(), notification);
        if (entryAlert != null)
            entryAlert.setStreamType(AudioManager.STREAM_ALARM);

        entryVibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

        // Informational dialog shown on every launch; its OK button has no listener and only
        // closes it.
        CustomAlertDialogBuilder builder = CustomAlertDialogBuilder.createBuilder(this);
        builder.setTitle(null)
                .setMessage(getString(R.string.video_issue_request))
                .setPositiveButton(R.string.misc_ok, null)
                .setCancelable(true)
                .show();

        // The native client is constructed before the timer starts, so the first status poll,
        // which can lead to Login, finds it ready.
        setupVideo();
        //the timer requests the engagement status periodically, starting immediately
        startEngagmentTimer();


    }


    @Override
    protected void onPause() {
        LogUtil.d(LOG_TAG, "onPause called");
        super.onPause();
    }

    @Override
    public void onResume() {
        LogUtil.d(LOG_TAG, "onResume called");
        super.onResume();
        // Runs only while the base class's timeout has not been reached; an active conference is
        // refreshed because video may have stalled while in the background.
        if (!isTimeoutReached) {
            if (conferenceActive) {
                LogUtil.d(LOG_TAG, "refreshing video from background mode");
                refreshVideo();
            }
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            Sensor gSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (!sensorListenerStarted) {
                // The flag takes registerListener's result, so a failed registration is retried on
                // the next resume and onStop only unregisters what was registered.
                sensorListenerStarted = sensorManager.registerListener(this, gSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }

            // The headset receiver is registered on each resume and unregistered in onStop, so the
            // pair stays balanced across visits to the background.
            audioReceiverRegistered = true;
            registerReceiver(audioReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
            audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

            // The call receiver is registered once and stays registered through onStop; only
            // stopDevices removes it.
            if (!blockingCallReceiverRegistered) {
                registerReceiver(blockingCallReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
                blockingCallReceiverRegistered = true;
            }
        }
    }

    @Override
    public void onStop() {
        // Only the sensor listener and headset receiver stop here; the call receiver and the
        // status timer keep running while the activity is stopped.
        super.onStop();
        LogUtil.d(LOG_TAG, "onStop called");
        if (sensorListenerStarted) {
            sensorManager.unregisterListener(this);
            sensorListenerStarted = false;
        }

        if (audioReceiverRegistered) {
            unregisterReceiver(audioReceiver);
            audioReceiverRegistered = false;
        }

    }

    /**
     * Called before the activity is destroyed
     */
    @Override
    protected void onDestroy() {
        // Devices and the timer stop before the native Dispose, so no poll or timeout callback
        // reaches the native client after it is torn down.
        stopDevices();
        killEngagmentTimer();
        Dispose();
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false without calling super for the first back press means the activity does
        // not handle back, so the member can't leave the visit this way; repeats and other keys go
        // to super.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            LogUtil.d(LOG_TAG, "onKeyDown Called");
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only logs; nothing in the layout or video is reset on a configuration change.
        super.onConfigurationChanged(newConfig);
        LogUtil.d(LOG_TAG, "Configuration changed being handled.");
    }

    /**
     * Called when our accelerometer detects movement
     * check if we need to update the video orientation
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        // The accelerometer serves only as a trigger; the rotation is read from the display, and
        // rotateScreen runs only when it differs from currentRotation.
        Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();

        if (rotation != currentRotation)
            rotateScreen(rotation);
    }

    /**
     * Handles the timeout of the activity
     */
    @Override
    protected void handleTimeout() {
        LogUtil.d(LOG_TAG, "grace period has been reached, ending engagement");
        // The end request goes out before the splash screen is launched and this activity
        // finishes, so the server is told even though no wrap-up follows.
        sendEndEngagement();
        lastActivity = new Activity();

        // Launch the splash screen
        final Intent intent = SplashActivity.makeIntent(this, true);
        startActivity(intent);
        finish();
    }

    /**
     * Writes the CA certificates to a file and
     * returns the path to that file
     *
     * @return The path of the CA Certificates
     */
    private String writeCaCertificates() {
        // Returns null if the directory lookup fails or if anything in the copy throws, since the
        // outer catch swallows it; setupVideo passes that null on to Construct.
        String path = null;
        File caCertDirectory;

        try {

            try {
                String pathDir = Utils.getAndroidInternalMemDir(this);
                caCertDirectory = new File(pathDir);
            } catch (Exception e1) {
                LogUtil.e(LOG_TAG, "Something went wrong getting the pathDir");
                return null;
            }

            // The copy goes to a fixed file name in the internal directory, so each call
            // overwrites the previous copy. Both streams are closed even when the copy fails.
            File caFile = new File(caCertDirectory, "ca-certificates.crt");
            InputStream caCertStream = getResources().openRawResource(R.raw.ca_certificates);
            FileOutputStream caCertFile = null;
            try {
                caCertFile = new FileOutputStream(caFile);

                // Copies in 1 KB chunks until read returns -1; for example, a 2,500-byte resource
                // takes writes of 1024, 1024 and 452 bytes.
                byte[] buf = new byte[1024];
                int len;
                while ((len = caCertStream.read(buf)) != -1) {
                    caCertFile.write(buf, 0, len);
                }
            } finally {
                caCertStream.close();
                if (caCertFile != null) {
                    caCertFile.close();
                }
            }
            // The path is set only after the copy completes without an exception, so a partial
            // copy returns null.
            path = caFile.getPath();
        } catch (Exception e) {

        }

        return path;
    }

    private void setupWaitingRoomVideo() {
        // Any failure to load the clip hides the video view and falls back to the spinner
        // animation.
        videoview = (VideoView) findViewById(R.id.video_view);
        try {
            Uri video = Uri.parse("android.resource://" + getPackageName() + "/2131034113");
            videoview.setVideoURI(video);
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, "Cannot play the video");
            videoview.setVisibility(View.GONE);
            playSpinner();
        }
        // Draws the video surface above the window; the error and completion listeners turn this
        // off before hiding the view.
        videoview.setZOrderOnTop(true);
        videoview.requestFocus();

        // Playback begins only once the media is prepared, not when the URI is set.
        videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                videoview.start();
            }
        });

        // Returning true marks the error as handled, so VideoView shows no error dialog of its own
        // and the completion listener is not called.
        videoview.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

                videoview.setZOrderOnTop(false);
                videoview.stopPlayback();
                videoview.setVisibility(View.GONE);
                playSpinner();
                return true;
            }
        });

        // The clip plays once; when it ends, the spinner takes its place.
        videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer arg0) {
                LogUtil.d(LOG_TAG, "Video has completed");
                videoview.setZOrderOnTop(false);
                videoview.stopPlayback();
                videoview.setVisibility(View.GONE);

                playSpinner();

            }

        });
    }

    /**
     * request the engagement status.
     */
    private void requestEngagmentStatus() {
        // Skipped once the activity is finishing; commitAllowingStateLoss lets a timer tick that
        // arrives after state was saved still add the responder.
        if (!isFinishing()) {
            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            final EngagementStatusResponderFragment responder = EngagementStatusResponderFragment.newInstance(engagementInfo, null);
            ft.add(responder, "EngagementStatusResponderFragment");
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Launches the spinner animation and
     * clears the video view
     */
    private void playSpinner() {
        // Swaps the video layout for the spinner and clears videoview, so
        // onVidyoJoinConferenceUpdated skips stopping a clip that is already gone.
        RelativeLayout videoLayout = (RelativeLayout) findViewById(R.id.video_layout);
        RelativeLayout spinnerLayout = (RelativeLayout) findViewById(R.id.spinner_layout);
        videoLayout.setVisibility(View.GONE);
        spinnerLayout.setVisibility(View.VISIBLE);

        videoview = null;
        System.gc();
    }

    /**
     * The retry loop across callbacks: with no eid, account info is fetched and
     * onVidyoMyAccountUpdated calls back here; with an eid and status "Online" the room is joined;
     * if the status is not online, the attempt is counted and Login runs again, leading back
     * through vidyoSignedInCallback. Failures from the account, join and conference callbacks also
     * add to the count, so at the fifth (counts 0 to 4 allowed) the loop stops and
     * CONFERENCE_ERROR is posted.
     */
    private void joinConference() {
        //Set a counter to try the connection to the conference 5 times
        if (vidyoRetryCount < vidyoRetryAttempts) {
            LogUtil.e(LOG_TAG, "Attempt " + vidyoRetryCount + " of " + vidyoRetryAttempts);
            //On the first try we should not have the request eid yet
            if (vidyoResponse == null || vidyoResponse.getRequestEid() == null)
                getVidyoAccountInfo();
            else {
                //make sure we have a valid room id
                if (vidyoResponse.getRequestEid() != null && MEMBER_STATUS_ONLINE.equals(vidyoResponse.getMemberStatus())) {
                    joinRoom();
                } else if (!MEMBER_STATUS_ONLINE.equals(vidyoResponse.getMemberStatus())) {
                    LogUtil.e(LOG_TAG, "memberStatus is not set to Online");

                    vidyoRetryCount++;
                    Login(vidyoInfo.getVidyoHost(), vidyoInfo.getVidyoUsername(), vidyoInfo.getVidyoPassword());

                } else {
                    LogUtil.e(LOG_TAG, "Retrying attempt " + vidyoRetryCount + " of " + vidyoRetryAttempts + " : Failed to get eid");

                    vidyoRetryCount++;
                    joinConference();
                }
            }
        } else {
            message_handler.sendEmptyMessage(CONFERENCE_ERROR);
        }
    }

    /**
     * Callback for when the conference ends
     * Ends the engagement if the member ended it,
     * otherwise requests the engagement status
     */
    private void conferenceEnded() {
        // The end reason set by endNow decides the next step: a member-ended call sends the end
        // request, and any other ending polls the status, which is where a pending refresh
        // rejoins.
        conferenceActive = false;
        if (engagementInfo.getEndReason() == EngagementInfo.EndReason.MEMBER_END) {
            sendEndEngagement();
        } else {
            requestEngagmentStatus();
        }
    }

    /**
     * Callback for when the conference error occurs
     * Shows an error dialog unless one is already showing
     */
    private void conferenceError() {
        LogUtil.e(LOG_TAG, "conference error");
        // A new dialog opens only if the previous one is gone; the dialog has no action, so the
        // engagement keeps running behind it.
        if (errorDialog != null && errorDialog.isShowing()) {
            LogUtil.d(LOG_TAG, "error dialog already showing");
        } else {
            //show an alert dialog
            LogUtil.d(LOG_TAG, "showing error dialog");

            final CustomAlertDialogBuilder builder = CustomAlertDialogBuilder.createBuilder(this);
            // The network error text is formatted with the app name as its argument.
            final String messageText = MessageFormat.format(getResources().getString(R.string.error_network_other), getResources().getString(R.string.app_name));

            builder.setTitle(R.string.error_general_title)
                    .setMessage(messageText)
                    .setCancelable(false)
                    .setPositiveButton(R.string.misc_ok, null);
            errorDialog = builder.show();
        }
    }

    private void signedOut() {
        LogUtil.d(LOG_TAG, "signed out");
    }

    private void startEngagmentTimer() {
        // The TimerTask runs on the Timer's own thread, so it only posts a message, and the UI and
        // fragment work happens in the handler.
        engagementTimer = new Timer();
        engagementTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                message_handler.sendEmptyMessage(GET_ENGAGEMENT_STATUS);
            }
        }, 0, statusUpdateInterval);

    }

    private void killEngagmentTimer() {
        // Cancel, purge and null make repeated calls harmless, and the many routes that end the
        // engagement all call this first.
        if (engagementTimer != null) {
            engagementTimer.cancel();
            engagementTimer.purge();
            engagementTimer = null;
        }
    }

    private void getWrapUpInfo() {
        // Polling stops before the wrap-up request so a late status response can't trigger another
        // navigation; the result arrives in onWrapUpInfoUpdated.
        killEngagmentTimer();
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        final WrapUpInfoResponderFragment wrapupFragment = WrapUpInfoResponderFragment.newInstance(engagementInfo);
        ft.add(wrapupFragment, WRAPUP_INFO_RESPONDER_TAG);
        ft.commitAllowingStateLoss();
    }

    private void gotoWrapup() {
        // Stops polling and asks for the member's account; onAccountInfoRetrieved then opens
        // WrapUpActivity with it.
        killEngagmentTimer();

        LogUtil.d(LOG_TAG, "Go to wrapup activity.");

        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        final GetAccountInfoResponderFragment responder = GetAccountInfoResponderFragment.newInstance(engagementInfo.getAccountKey());
        ft.add(responder, "GetAccountInfoResponderFragment");
        ft.commit();
    }

    private void finishVideoEngagement() {
        LogUtil.d(LOG_TAG, "finishVideoEngagement.");

        killEngagmentTimer();
        finish();
    }

    private void gotoProviderGone() {
        // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing instance of the target
        // before it is shown; this one finishes either way.
        killEngagmentTimer();
        final Intent intent = ProviderDeclinedActivity.makeIntent(this, engagementInfo);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void gotoProviderTransferred() {
        killEngagmentTimer();
        final Intent intent = ProviderTransferredActivity.makeIntent(this, engagementInfo);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Updates the waiting room messages and animation according to the queue position
     */

    private void updateWaitingRoomMessages(final EngagementStatus status) {
        // Runs on every successful poll but only changes the screen when the queue position is
        // known. For example, 0 ahead shows the contacting message and the connecting animation, 1
        // uses the singular waiting text, and 3 uses the plural text with 3 as its first argument.
        if (status.getPatientsAheadOfYou() != null) {
            final Provider p = engagementInfo.getProvider();
            final TextView message = (TextView) findViewById(R.id.message);
            final TextView justRelax = (TextView) findViewById(R.id.just_relax);
            final TextView feeMsg = (TextView) findViewById(R.id.provider_with_fee);
            final ImageView waitingRoomAnimation = (ImageView) findViewById(R.id.waiting_room_spinner);

            // Build the provider name so that it can be included in the format below
            final String providerName = p.getFirstName() + " " + p.getLastName() + ", " + p.getSpecialty();

            final int waitingRoomAnimationId;
            if (status.getPatientsAheadOfYou() == 0) {
                // 0 in queue
                message.setText(MessageFormat.format(getString(R.string.contacting_provider), providerName));
                justRelax.setText(MessageFormat.format(getString(R.string.be_patient), p.getFirstName()));
                waitingRoomAnimationId = R.drawable.connecting_next_animation;
            } else {
                // 1 or more we're not first
                if (status.getPatientsAheadOfYou() == 1) {
                    // 1 in queue
                    message.setText(MessageFormat.format(getString(R.string.contact_provider_waiting_one), status.getPatientsAheadOfYou(), providerName));
                } else {
                    // more than 1 in queue
                    message.setText(MessageFormat.format(getString(R.string.contact_provider_waiting_many), status.getPatientsAheadOfYou(), providerName));
                }
                justRelax.setText(getString(R.string.be_patient2));
                waitingRoomAnimationId = R.drawable.connecting_waiting_animation;
            }
            // The cast requires the drawable to be an animation list; the animation restarts with
            // each poll.
            waitingRoomAnimation.setBackgroundResource(waitingRoomAnimationId);
            final AnimationDrawable animation = (AnimationDrawable) waitingRoomAnimation.getBackground();
            animation.start();

            // The fee line is made visible for engagements that cost something and is never hidden
            // again here.
            if (!engagementInfo.isZeroCostEngagement()) {
                feeMsg.setVisibility(View.VISIBLE);
            }
            message.setVisibility(View.VISIBLE);
            justRelax.setVisibility(View.VISIBLE);
        }
    }

    private void setupVideo() {
        // The view is built with this activity as its callback, so rendering and camera frames
        // route through the LmiDeviceManager methods below; a failed directory lookup passes null
        // to Construct.
        bcView = new LmiDeviceManagerView(this, this);
        String caFileName = writeCaCertificates();
        String pathDir = null;
        try {
            pathDir = Utils.getAndroidInternalMemDir(this);
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, "Something went wrong with pathDir");
        }

        String logDir = null;
        try {
            logDir = Utils.getAndroidCacheDir(this);
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, "Something went wrong with logDir");
        }

        Construct(caFileName, logDir, pathDir, this);
    }

    private void startEngagement(VidyoInfo vidyoInfo) {

        // Runs once, on the first poll carrying Vidyo info: the layout switches, voice audio is
        // set, and the alert and vibration tell the member the provider is ready.
        switchToVideoView();

        setupAudioForEngagement();

        if (entryAlert != null)
            entryAlert.play();

        if (entryVibrator != null)
            entryVibrator.vibrate(ENTRY_VIBRATE_LENGTH);

        //register the sensor listener
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor gSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (!sensorListenerStarted) {
            sensorListenerStarted = sensorManager.registerListener(this, gSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }


        // Stored before Login because joinConference and the account responder read these
        // credentials later.
        this.vidyoInfo = vidyoInfo;

        //login
        if (!loginStatus) {
            // Bandwidth is limited only when Wi-Fi is not connected; the setting is applied before
            // Login.
            if (!Utils.isWifiConnected(this)) {
                LogUtil.d(LOG_TAG, "Setting Limited Bandwidth");
                SetLimitedBandwidth(true);
            }

            HideToolBar(false);
            SetEchoCancellation(true);
            Login(vidyoInfo.getVidyoHost(), vidyoInfo.getVidyoUsername(), vidyoInfo.getVidyoPassword());
            loginStatus = true;
        }

        // Setting this prevents onEngagementStatus from calling startEngagement again when later
        // polls still carry Vidyo info.
        engagementStarted = true;
    }

    private void switchToWaitingRoom() {
        LogUtil.d(LOG_TAG, "Added to waiting room");
        TextView message = (TextView) findViewById(R.id.just_relax);

        // Only the reassurance line changes; the queue message and animation are left to
        // updateWaitingRoomMessages.
        message.setText(String.format(getString(R.string.be_there_shortly)));
    }

    private void switchToVideoView() {
        //animate to the next view
        ViewFlipper vf = (ViewFlipper) findViewById(R.id.ViewFlipper01);
        // Flips the ViewFlipper to its next child, which holds the engagement layout.
        vf.showNext();

        //set the video view on the new layout
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.engagement_layout);
        RelativeLayout layout2 = (RelativeLayout) findViewById(R.id.engagement_layout2);

        // Clearing the first layout drops the waiting-room views; adding bcView at index 0 draws
        // it beneath the second layout's other children, such as the end and refresh buttons.
        layout.removeAllViews();
        layout2.addView(bcView, 0);


        // Sets up a 2 minute timeout timer so
        // if the video does not connect
        // in that time we can handle it
        timeoutHandler = new Handler();

        LogUtil.d(LOG_TAG, "The engagement timer has started");

        // 120000 ms is two minutes; the flag lets stopDevices remove the callback if the activity
        // ends first.
        timeoutHandler.postDelayed(engagementTimeoutRunnable, 120000);
        timeoutHandlerRegistered = true;

        endBtn = (Button) findViewById(R.id.button_end);
        endBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endEngagement();
            }
        });

        refreshVideoBtn = (Button) findViewById(R.id.button_refresh_video);
        refreshVideoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshVideo();
            }
        });
    }

    private void engagementTimeoutDialog() {

        // Any open provider end request is dismissed first so the two dialogs don't stack.
        if (providerRequestEndDialog != null)
            providerRequestEndDialog.dismiss();

        CustomAlertDialogBuilder builder = CustomAlertDialogBuilder.createBuilder(this);
        // Pressing OK reports the failure through a responder whose callbacks both finish this
        // activity; cancelling the dialog reports nothing.
        builder.setTitle(R.string.video_connect_failed)
                .setMessage(R.string.video_connect_failed_info)
                .setCancelable(true)
                .setPositiveButton(R.string.misc_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final FragmentManager fm = getSupportFragmentManager();
                        final FragmentTransaction ft = fm.beginTransaction();
                        final VidyoEngagementFailureResponderFragment responder = VidyoEngagementFailureResponderFragment.newInstance(engagementInfo, null);
                        ft.add(responder, "VidyoEngagementFailureResponderFragment");
                        ft.commitAllowingStateLoss();
                    }
                });
        builder.show();
    }

    private void confirmCancelButton() {
        Button btnEnd = (Button) findViewById(R.id.button_cancel);

        // Example: the first tap sets confirmCancel and shows the confirm label; a second tap,
        // with no touch elsewhere in between, sends the cancel and disables the button so it can't
        // be sent twice.
        if (confirmCancel) {
            sendCancelEngagement();
            btnEnd.setEnabled(false);
        } else {
            confirmCancel = true;
            btnEnd.setText(R.string.confirm_cancel);
        }
    }

    private void cancelConfirmCancelButton() {
        // Does nothing unless armed; besides the label, it resets the button width to 110 pixels
        // through its layout params.
        if (confirmCancel) {
            confirmCancel = false;
            //they did not hit the button we will pull it back out
            Button btnEnd = (Button) findViewById(R.id.button_cancel);
            btnEnd.setText(R.string.misc_cancel);
            ViewGroup.LayoutParams params = btnEnd.getLayoutParams();
            params.width = 110;
            btnEnd.setLayoutParams(params);
        }
    }

    private void endNow() {
        Button btnEnd = (Button) findViewById(R.id.button_cancel);
        if (btnEnd != null)
            btnEnd.setEnabled(false);
        // The reason is set before leaving, so the ended-conference callback chain sees MEMBER_END
        // and calls sendEndEngagement; without a live conference the request goes out directly.
        engagementInfo.setEndReason(EngagementInfo.EndReason.MEMBER_END);
        if (conferenceActive)
            LeaveConference(this);
        else
            sendEndEngagement();
    }

    /**
     * End the video engagement
     * after the user confirms in a dialog
     */
    private void endEngagement() {
        final CustomAlertDialogBuilder builder = CustomAlertDialogBuilder.createBuilder(this);
        // The Cancel button only closes the dialog; the end button calls endNow.
        builder.setTitle(R.string.console_endConversation)
                .setMessage(R.string.console_end_engagement_message)
                .setCancelable(true);

        builder.setNegativeButton(R.string.misc_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.setPositiveButton(R.string.console_end, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                endNow();
            }
        });

        builder.show();
    }

    private void refreshVideo() {
        LogUtil.d(LOG_TAG, "Refresh Video button pushed");
        ((TextView) findViewById(R.id.engagement_message_text)).setText(R.string.refresh_video_loading);
        final View engagementMessageContent = findViewById(R.id.engagement_message_content);
        engagementMessageContent.setVisibility(View.VISIBLE);

        //reset our local flags
        vidyoRetryCount = 0;
        refreshVideoBtn.setEnabled(false);
        refreshVideo = true;
        refreshVideoCount = 0;

        //signout of room and reconnect if joined
        if (conferenceActive)
            LeaveConference(this);//joinConference() is called from the callback for the engagement status on server
    }

    /**
     * Show an alert to the user informing them that
     * the engagement is nearly over
     */
    private void showEndAlert() {
        // Marking the alert as shown stops later polls that still carry the end-alert flag from
        // showing it again.
        final CustomAlertDialogBuilder builder = CustomAlertDialogBuilder.createBuilder(this);
        builder.setMessage(R.string.console_the_end_is_near_message)
                .setCancelable(true)
                .setPositiveButton(R.string.misc_ok, null);

        builder.show();
        endNearAlertShown = true;
    }

    /**
     * stopDevices() resets the login state, cancels the connection
     * timeout and unregisters the phone call receiver
     */
    private void stopDevices() {
        LogUtil.i(LOG_TAG, "Stopping devices");
        // Clearing loginStatus means a later startEngagement would log in again; both removals are
        // guarded by their flags, so calls from onEndEngagement and then onDestroy are harmless.
        loginStatus = false;

        if (timeoutHandlerRegistered)
            timeoutHandler.removeCallbacks(engagementTimeoutRunnable);

        if (blockingCallReceiverRegistered) {
            unregisterReceiver(blockingCallReceiver);
            blockingCallReceiverRegistered = false;
        }
    }

    private void rotateScreen(int rotation) {

        // Maps the display rotation to the native orientation: 0 to up, 90 to right, 180 to down
        // and 270 to left; any other value changes nothing but is still stored.
        switch (rotation) {
            case Surface.ROTATION_0:
                SetOrientation(ORIENTATION_UP);
                break;
            case Surface.ROTATION_90:
                SetOrientation(ORIENTATION_RIGHT);
                break;
            case Surface.ROTATION_180:
                SetOrientation(ORIENTATION_DOWN);
                break;
            case Surface.ROTATION_270:
                SetOrientation(ORIENTATION_LEFT);
                break;
        }

        //store the new rotation
        currentRotation = rotation;
    }

    /**
     * Hides or displays the time remaining and sets the time remaining text
     */
    private void updateTimeRemaining(final EngagementStatus status) {
        // Example: 5 minutes left shows the formatted text with 5, exactly 1 uses the singular
        // string, and a hidden timer or a null value makes the view INVISIBLE, which keeps its
        // space in the layout.
        final Integer timeRemaining = status.getRemainingMins();
        final boolean hidePatientTimer = status.isHidePatientTimer();

        final TextView timeLeft = (TextView) findViewById(R.id.engagement_time_left);
        if (!hidePatientTimer && timeRemaining != null) {
            timeLeft.setVisibility(View.VISIBLE);
            if (timeRemaining != 1)
                timeLeft.setText(MessageFormat.format(getString(R.string.console_time_left), timeRemaining));
            else
                timeLeft.setText(R.string.console_time_left_1);
        } else {
            timeLeft.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Provider has suggested we end the engagement
     */
    private void showEndRequest() {
        // The decline is sent from the cancel listener; the dismiss listener clears
        // providerRequestEndDialog so a later poll that still suggests ending can show the request
        // again.
        final CustomAlertDialogBuilder builder = CustomAlertDialogBuilder.createBuilder(this);

        String providerName = engagementInfo.getProvider().fullName();
        builder.setMessage(getString(R.string.console_suggestEnd, providerName))
                .setCancelable(true)
                .setNegativeButton(R.string.console_suggestEnd_no, null)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onDeclineEndConversation();
                    }
                })
                .setPositiveButton(R.string.console_suggestEnd_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        endNow();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        providerRequestEndDialog = null;
                    }
                });

        providerRequestEndDialog = builder.show();
    }

    /**
     * The user has declined to end the conversation
     */
    private void onDeclineEndConversation() {
        // Reports the decline through a responder; no callback for its result is handled here.
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();

        // Send call to decline end conversation
        LogUtil.d(LOG_TAG, "User rejected request to end conversation");

        final DeclineEndEngagementResponderFragment responder = DeclineEndEngagementResponderFragment.newInstance(engagementInfo);
        ft.add(responder, DECLINE_END_ENGAGEMENT_RESPONDER_TAG);
        ft.commit();
    }

    /**
     * Show the paid extension alert
     * extensionCopay: paid copay for the extension
     * extensionTime: length of the extension
     */
    private void showExtensionAlert(final String extensionCopay, final int extensionTime) {
        // Yes accepts the extension and cancelling declines it; both go through extensionConfirm,
        // and the two flags stop reshowing and hold back the near-end alert.
        final CustomAlertDialogBuilder builder = CustomAlertDialogBuilder.createBuilder(this);

        String providerName = engagementInfo.getProvider().fullName();

        // Present dialog
        builder.setMessage(getString(R.string.console_extension_message, providerName, extensionCopay, extensionTime))
                .setCancelable(true)
                .setTitle(getString(R.string.console_extension_title))
                .setPositiveButton(R.string.misc_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        extensionConfirm(true);
                    }
                })
                .setNegativeButton(R.string.misc_no, null)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        extensionConfirm(false);
                    }
                });
        builder.show();
        extensionAlertShown = true;
        extensionAlertVisible = true;
    }

    /**
     * Get Vidyo Account Info
     */
    private void getVidyoAccountInfo() {
        // The result arrives in onVidyoMyAccountUpdated or onVidyoMyAccountError, both of which
        // call joinConference again.
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        final VidyoMyAccountResponderFragment responder = VidyoMyAccountResponderFragment.newInstance(vidyoInfo);
        ft.add(responder, VIDYO_MY_ACCOUNT_RESPONDER_TAG);
        ft.commitAllowingStateLoss();
    }

    /**
     * Join vidyo conference
     */
    private void joinRoom() {
        // Only one join request is in flight at a time; the guard is cleared by
        // onVidyoJoinConferenceUpdated or onVidyoJoinConferenceError.
        if (!joiningConference) {
            joiningConference = true;
            LogUtil.d(LOG_TAG, "Attempting to join room with eid: " + vidyoResponse.getRequestEid());
            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();

            final VidyoJoinConferenceResponderFragment responder = VidyoJoinConferenceResponderFragment.newInstance(vidyoInfo, vidyoResponse.getRequestEid());
            ft.add(responder, VIDYO_JOIN_CONFERENCE_RESPONDER_TAG);
            ft.commitAllowingStateLoss();
        } else {
            LogUtil.d(LOG_TAG, "Already attempting to join room with eid: " + vidyoResponse.getRequestEid());
        }
    }

    /**
     *  Set Member Connected
     */
    private void sendMemberConnected() {
        // Sent once, through message_handler, from the first successful join; the reply arrives in
        // onMemberConnectedResponse.
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        final MemberConnectedResponderFragment responder = MemberConnectedResponderFragment.newInstance(engagementInfo);
        ft.add(responder, MEMBER_CONNECTED_RESPONDER_TAG);
        ft.commitAllowingStateLoss();
    }

    /**
     * End engagement request
     */
    private void sendEndEngagement() {
        ((TextView) findViewById(R.id.engagement_message_text)).setText(R.string.ending_engagement_text);
        final View engagementMessageContent = findViewById(R.id.engagement_message_content);
        engagementMessageContent.setVisibility(View.VISIBLE);
        if (refreshVideoBtn != null)
            refreshVideoBtn.setEnabled(false);

        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        final EndEngagementResponderFragment responder = new EndEngagementResponderFragment();
        final Bundle args = new Bundle();
        args.putParcelable("engagementInfo", engagementInfo);
        responder.setArguments(args);
        ft.add(responder, END_ENGAGEMENT_RESPONDER_TAG);
        ft.commitAllowingStateLoss();
    }

    /**
     * Member session has canceled an engagement that has not started
     */
    private void sendCancelEngagement() {
        // The result arrives in onCancelEngagement, which finishes this activity.
        LogUtil.d(LOG_TAG, "Engagement was canceled before provider connected.");
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        final CancelEngagementResponderFragment responder = CancelEngagementResponderFragment.newInstance(engagementInfo);
        ft.add(responder, CANCEL_ENGAGEMENT_RESPONDER_TAG);
        ft.commit();
    }

    private void extensionConfirm(boolean confirm) {
        // Sends the member's answer; the server's acknowledgement comes back through
        // onExtendEngagement.
        LogUtil.d(LOG_TAG, "User has replied " + (confirm ? "Yes" : "No") + " to extension");
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        final ExtendEngagementResponderFragment responder = ExtendEngagementResponderFragment.newInstance(engagementInfo, confirm);
        ft.add(responder, EXTEND_ENGAGEMENT_RESPONDER_TAG);
        ft.commit();
    }

    @Override
    public void onExtendEngagement(final boolean extended) {
        // Clearing the visible flag lets the near-end alert show again; an accepted extension also
        // clears endNearAlertShown so the alert can repeat for the added time.
        extensionAlertVisible = false;

        if (extended) {
            // Show the end alert later on...
            endNearAlertShown = false;
        }
        LogUtil.d(LOG_TAG, "Application acknowledged paid extension response: " + Boolean.toString(extended) + ".");
    }

    @Override
    public void onVidyoMyAccountUpdated(final VidyoResponse vidyoResponse) {
        LogUtil.d(LOG_TAG, "onVidyoMyAccountUpdated called");
        // With the response stored, the next joinConference pass takes the eid branch instead of
        // fetching again.
        this.vidyoResponse = vidyoResponse;
        joinConference();
    }

    @Override
    public void onVidyoMyAccountError() {
        LogUtil.d(LOG_TAG, "onVidyoMyAccountError called");
        // A failed lookup counts as one attempt, so five failures in a row end in
        // CONFERENCE_ERROR.
        vidyoRetryCount++;
        joinConference();
    }

    @Override
    public void onVidyoJoinConferenceUpdated() {
        // A successful join ends the refresh, resets retries, cancels the two-minute timeout and
        // stops the waiting-room clip if it is still playing.
        joinedRoom = true;
        //we are supposed to be in the room now
        conferenceActive = true;
        refreshVideo = false;
        refreshVideoBtn.setEnabled(true);

        //reset the counters and flags
        vidyoRetryCount = 0;
        joiningConference = false;

        LogUtil.d(LOG_TAG, "The engagement timer has been stopped.");

        //stop the timeout timer
        timeoutHandler.removeCallbacks(engagementTimeoutRunnable);
        timeoutHandlerRegistered = false;

        //stop the waiting room video if it is still playing
        if (videoview != null && videoview.isPlaying()) {
            videoview.stopPlayback();
            videoview.setVisibility(View.GONE);
            videoview = null;
        }

        final View engagementMessageContent = findViewById(R.id.engagement_message_content);
        engagementMessageContent.setVisibility(View.GONE);

        // Notify the server that the member is connected, only the first time we reach the video phase
        if (!memberConnected)
            message_handler.sendEmptyMessage(MEMBER_CONNECTED);

    }

    @Override
    public void onVidyoJoinConferenceError(final int statusCode, final String resultData) {
        LogUtil.d(LOG_TAG, "onVidyoJoinConferenceError called");
        LogUtil.e(LOG_TAG, "Soap response = " + resultData);
        LogUtil.e(LOG_TAG, "Attempting to join room with eid: " + vidyoResponse.getRequestEid() + " failed with status code " + statusCode);
        // The guard is cleared before retrying, so the retried joinRoom is not refused as already
        // in progress.
        joiningConference = false;
        vidyoRetryCount++;
        joinConference();
    }

    @Override
    public void onVidyoEngagementFailureComplete() {
        //return to the main activity
        finish();
    }

    @Override
    public void onVidyoEngagementFailureError() {
        finish();
    }

    @Override
    public void onAccountInfoRetrieved(final Member memberInfo) {
        // CLEAR_TOP removes activities above an existing WrapUpActivity; the member and engagement
        // go as extras.
        final Intent intent = new Intent(this, WrapUpActivity.class);
        intent.putExtra("engagementInfo", engagementInfo);
        intent.putExtra("member", memberInfo);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onWrapUpInfoUpdated(final WrapUp wrapup) {
        final Intent intent;
        // Launch the user to the appropriate activity
        if (engagementInfo.getEndReason() == EngagementInfo.EndReason.MEMBER_END) {
            intent = WrapUpActivity.makeIntent(this, engagementInfo, wrapup);
        } else {
            intent = EndConversationActivity.makeIntent(this, engagementInfo, wrapup);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onEngagementStatus(final EngagementStatus status) {
        // A failed poll only shows the error dialog; polling continues, so the next tick tries
        // again.
        if (!status.isSuccessful()) {
            LogUtil.w(LOG_TAG, "Engagement status update failed.");
            // getting engagement details failed
            conferenceError();
        } else {
            final View engagementMessageContent = findViewById(R.id.engagement_message_content);
            engagementMessageContent.setVisibility(View.GONE);
            LogUtil.d(LOG_TAG, "Engagement started: " + engagementStarted);

            // Check if the engagement has finished
            if (status.isEngagementFinished()) {
                // Once finished, polling stops and the server's reason string maps,
                // case-insensitively, to an EndReason; an unknown string is logged and treated as
                // PROVIDER_DECLINE.
                killEngagmentTimer();
                engagementComplete = true;
                LogUtil.d(LOG_TAG, "End Reason: " + status.getEndReason());
                // Set the specified end reason
                if (status.getEndReason().equalsIgnoreCase("provider_decline")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.PROVIDER_DECLINE);
                } else if (status.getEndReason().equalsIgnoreCase("provider_decline_and_transfer")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.PROVIDER_DECLINE_AND_TRANSFER);
                    engagementInfo.setTransferToProvider(status.getTransferToProvider());
                } else if (status.getEndReason().equalsIgnoreCase("assistant_decline")) {
                    engagementInfo.setEndReason(EngagementInfo.EndReason.ASSISTANT_DECLINE);
                } else if (status.getEndReason().equalsIgnoreCase("assistant_decline_and_transfer")) {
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
                } else {
                    LogUtil.w(LOG_TAG, "Unexpected end reason: " + status.getEndReason());
                    engagementInfo.setEndReason(EngagementInfo.EndReason.PROVIDER_DECLINE);
                }

                // Set the declined comments
                if (status.getDeclinedComments() != null) {
                    engagementInfo.setDeclinedComments(status.getDeclinedComments());
                }

                // Transfers are routed first; otherwise an engagement that never got Vidyo info
                // always goes to provider-gone, whatever its reason.
                if (engagementInfo.getEndReason() == EngagementInfo.EndReason.PROVIDER_DECLINE_AND_TRANSFER || engagementInfo.getEndReason() == EngagementInfo.EndReason.ASSISTANT_DECLINE_AND_TRANSFER) {
                    // Provider transferred the conversation.
                    gotoProviderTransferred();
                } else {
                    // Special case: the engagement never started, so the provider is gone
                    if (!engagementStarted) {
                        gotoProviderGone();
                    } else if (engagementInfo.getEndReason() == EngagementInfo.EndReason.MEMBER_END) {
                        getWrapUpInfo();
                    } else if (engagementInfo.getEndReason() == EngagementInfo.EndReason.MEMBER_CANCEL) {
                        finishVideoEngagement();
                    } else if (engagementInfo.getEndReason() == EngagementInfo.EndReason.ENGAGEMENT_EXPIRED || engagementInfo.getEndReason() == EngagementInfo.EndReason.PROVIDER_END) {
                        getWrapUpInfo();
                    } else {
                        gotoProviderGone();
                    }
                }
            } else {
                // Example refresh while the old conference lingers: polls count 1, 2, 3 and 4, the
                // fourth exceeds 3 and forces conferenceActive false, and the following poll calls
                // joinConference.
                if (refreshVideo) {
                    if (conferenceActive) {
                        refreshVideoCount++;
                        LogUtil.d(LOG_TAG, "waiting for conference to end on refresh: Refresh attempt " + refreshVideoCount + " of " + refreshVideoAttempts);
                        if (refreshVideoCount > refreshVideoAttempts)
                            conferenceActive = false;
                    } else {
                        LogUtil.d(LOG_TAG, "refresh - joining conference");
                        joinConference();
                    }
                } else if (joinedRoom) {
                    // After a successful join, a conference that is not active shows the message
                    // offering to refresh or end.
                    if (!conferenceActive) {
                        LogUtil.d(LOG_TAG, "we did join a room but conference is not currently active");
                        ((TextView) findViewById(R.id.engagement_message_text)).setText(R.string.refresh_video_or_end);
                        engagementMessageContent.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Check if added to the waiting room
            if (status.isAddedToWaiting()) {
                LogUtil.d(LOG_TAG, "Got added to the waiting room.");
                switchToWaitingRoom();
            }

            // Engagement info
            if (status.getVidyoInfo() != null) {
                LogUtil.i(LOG_TAG, "Vidyo info received.");
                if (!engagementStarted) {
                    // We have not started the conversation yet
                    startEngagement(status.getVidyoInfo());
                }
            }

            // Check paid extension
            if (status.isPaidExtensionOffered() && !extensionAlertShown) {
                showExtensionAlert(status.getExtensionCopay(), status.getExtensionTime());
            } else if (status.isProviderSuggestEnd() && providerRequestEndDialog == null) {
                showEndRequest();
            } else if (status.isEndAlert() && !extensionAlertVisible && !endNearAlertShown) {
                showEndAlert();
            }

            // The refresh button is re-enabled on each poll once joined, unless a refresh is still
            // in progress.
            if (!refreshVideo && joinedRoom) {
                refreshVideoBtn.setEnabled(true);
            }
            // Time and waiting-room texts are updated on every successful poll, after any
            // navigation above.
            updateTimeRemaining(status);
            updateWaitingRoomMessages(status);
        }
    }

    @Override
    public void onEndEngagement(final boolean ended) {
        // End of engagement confirmed
        LogUtil.i(LOG_TAG, "Engagement ended on server.");
        ((TextView) findViewById(R.id.engagement_message_text)).setText(R.string.ending_engagement_text);
        findViewById(R.id.engagement_message_content).setVisibility(View.VISIBLE);
        // Logs out of the native client and stops devices before routing, with the same reason
        // routing as a finished status, apart from transfers and the not-started case.
        Logout(this);
        stopDevices();
        if (engagementInfo.getEndReason() == EngagementInfo.EndReason.MEMBER_END) {
            getWrapUpInfo();
        } else if (engagementInfo.getEndReason() == EngagementInfo.EndReason.MEMBER_CANCEL) {
            finishVideoEngagement();
        } else if (engagementInfo.getEndReason() == EngagementInfo.EndReason.ENGAGEMENT_EXPIRED || engagementInfo.getEndReason() == EngagementInfo.EndReason.PROVIDER_END) {
            getWrapUpInfo();
        } else {
            gotoProviderGone();
        }
    }

    @Override
    public void onMemberConnectedResponse() {
        LogUtil.d(LOG_TAG, "Application acknowledged that we are connected.  Converstaion should be starting up.");
        //now that we are joined we need to secondarily check the orientation and readjust if needed
        rotateScreen(currentRotation);
        endBtn.setEnabled(true);
        refreshVideoBtn.setEnabled(true);
        memberConnected = true;
    }

    @Override
    public void onCancelEngagement(boolean canceled) {
        // A confirmed cancel finishes the activity, which stops the timer.
        LogUtil.i(LOG_TAG, "Engagement canceled by member on server.");
        finishVideoEngagement();
    }

    /**
     * Every message is ignored once the activity is finishing, so timer ticks and native callbacks
     * that arrive after finish() do nothing.
     */
    private static final class MessageHandler extends Handler {

        VideoEngagementActivity activity;

        public MessageHandler(final VideoEngagementActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(final Message msg) {
            if (!activity.isFinishing()) {
                switch (msg.what) {
                    case GET_ENGAGEMENT_STATUS:
                        activity.requestEngagmentStatus();
                        break;
                    case MEMBER_CONNECTED:
                        activity.sendMemberConnected();
                        break;
                    case END_ENGAGEMENT:
                        activity.sendEndEngagement();
                        break;
                    case JOIN_CONFERENCE:
                        activity.joinConference();
                        break;
                    case CONFERENCE_ENDED:
                        activity.conferenceEnded();
                        break;
                    case CONFERENCE_ERROR:
                        activity.conferenceError();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void vidyoSignedInCallback() {
        LogUtil.d(LOG_TAG, "Signed into Vidyo Portal.");
        // Clearing the response makes joinConference fetch fresh account info after each sign-in,
        // including the re-login done when the member is not online.
        vidyoResponse = null;
        message_handler.sendEmptyMessage(JOIN_CONFERENCE);
    }

    private void vidyoSignedOutCallback() {
        LogUtil.d(LOG_TAG, "Signing out of Vidyo Portal.");
    }

    private void callStartedCallback() {
        LogUtil.d(LOG_TAG, "Call started received!");

        //if we have a Vidyo connection already set the audio
        if (conferenceActive) {
            //need to reset the audio mode
            LogUtil.d(LOG_TAG, "Resetting audio state");
            setupAudioForEngagement();
        }

        StartConferenceMedia();

        SetPreviewModeON(true);

        SetCameraDevice(1);

        MuteCamera(false);

        conferenceActive = true;
    }

    private void vidyoConferenceEnded() {
        LogUtil.d(LOG_TAG, "Vidyo conference ended.");
        // Posted through the handler, so conferenceEnded runs on the UI thread.
        message_handler.sendEmptyMessage(CONFERENCE_ENDED);
    }

    private void vidyoConferenceError() {
        LogUtil.d(LOG_TAG, "Vidyo conference error.");
        // A conference error counts as a failed attempt and retries the join, within the same
        // five-attempt limit.
        vidyoRetryCount++;
        message_handler.sendEmptyMessage(JOIN_CONFERENCE);
    }

    private void cameraSwitchCallback(String camera) {
        LogUtil.d(LOG_TAG, "Switch camera: " + camera);
    }

    private void resizeVideo() {
        // Passes the full display size to the same resize path the view uses.
        Display display = getWindowManager().getDefaultDisplay();
        LmiDeviceManagerViewResize(display.getWidth(), display.getHeight());
    }

    /**
     * Native entry points from the libraries loaded in the static block; here setupVideo calls
     * Construct before any other and onDestroy calls Dispose last.
     */
    public native long Construct(String certsdir, String LogFileDirectory, String tempdir, Activity listener);

    public native void LeaveConference(Activity parent);

    public native void EnableAllVideoStreams();

    public native void DisableAllVideoStreams();

    public native void SetCameraDevice(int ID);

    public native void SetPreviewModeON(boolean enabled);

    public native void SetEchoCancellation(boolean isEcho);

    public native void SetOrientation(int orientation);

    public native void MuteCamera(boolean mute);

    public native void Login(String host, String user, String password);

    public native void Logout(Activity parent);

    public native void AutoStartCamera(boolean start);

    public native void AutoStartMicrophone(boolean start);

    public native void AutoStartSpeaker(boolean start);

    public native void StartConferenceMedia();

    public native void SetSpeakerVolume(int volume);

    public native int SendVideoFrame(byte[] videoFrame, String fourCCType, int width, int height, int orientation, boolean mirror);

    public native int SendAudioFrame(byte[] audioFrame, int numSamples, int sampleRate, int numChannels, int bitsPerSample);

    public native int GetAudioFrame(byte[] audioFrame, int numSamples, int sampleRate, int numChannels, int bitsPerSample);

    public native void Resize(int width, int height);

    public native void Render();

    public native void RenderRelease();

    public native void HideToolBar(boolean visible);

    public native void SetLimitedBandwidth(boolean visible);

    public native void Dispose();

    public native void TouchEvent(int x, int y, int type, int timeDelta);

    /**
     * Calls the native Render method to draw the video
     */
    @Override
    public void LmiDeviceManagerViewRender() {
        // Each render callback from the view is forwarded unchanged to native code.
        Render();
    }

    /**
     * Calls the native Resize method to resize the buffer
     */
    @Override
    public void LmiDeviceManagerViewResize(int width, int height) {
        Resize(width, height);
    }

    /**
     * Calls the native RenderRelease method to clean up tasks
     * when the surface is released
     */
    @Override
    public void LmiDeviceManagerViewRenderRelease() {
        RenderRelease();
    }

    /**
     * Passes the touch event on to
     * the native TouchEvent method
     */
    @Override
    public void LmiDeviceManagerViewTouchEvent(int x, int y, int type, int timeDelta) {
        //Ensure that the cancel button is reset if the user touches anywhere
        if (!engagementStarted)
            cancelConfirmCancelButton();

        //Now let the touch event continue
        TouchEvent(x, y, type, timeDelta);

    }

    /**
     * Sends the current video frame to
     * the native method SendVideoFrame()
     */
    public int LmiDeviceManagerCameraNewFrame(byte[] videoFrame, String fourcc, int width, int height, int orientation, boolean mirror) {
        // Camera frames from the view are handed to native code, and its int result is returned to
        // the caller.
        return SendVideoFrame(videoFrame, fourcc, width, height, orientation, mirror);
    }

    /**
     * Calls the native SendAudioFrame method to send the
     * audio frame
     */
    public int LmiDeviceManagerMicNewFrame(byte[] audioFrame, int numSamples, int sampleRate, int numChannels, int bitsPerSample) {
        // Microphone frames pass straight through to native code.
        return SendAudioFrame(audioFrame, numSamples, sampleRate, numChannels, bitsPerSample);
    }

    /**
     * Calls the native GetAudioFrame method to fetch the
     * speaker audio frame
     */
    public int LmiDeviceManagerSpeakerNewFrame(byte[] audioFrame, int numSamples, int sampleRate, int numChannels, int bitsPerSample) {
        // Fills the speaker buffer from native code; the caller plays what is written there.
        return GetAudioFrame(audioFrame, numSamples, sampleRate, numChannels, bitsPerSample);
    }

    /**
     * Sets up the audio for the waiting room video:
     * speaker at half media volume in normal mode,
     * otherwise in-call mode without speakerphone
     */
    private void setupAudioForWaitingRoomVideo() {

        // The volume keys control the media stream while the waiting-room clip plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        if (audioManager == null)
            audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // The mode is read once; in normal mode the media volume is set to half its maximum, for
        // example 15 gives 7 by integer division, and the speaker is on, while any other mode
        // keeps in-call routing with the speaker off.
        int mode = audioManager.getMode();

        if (mode == AudioManager.MODE_NORMAL) {

            if (mode == AudioManager.MODE_NORMAL) {
                //halve the volume and set it to the media stream
                int currentVolume = (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2);
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setSpeakerphoneOn(true);
            }

        } else {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMicrophoneMute(false);
        }


    }

    /**
     * Sets up the speaker and microphone mute
     * according to the current state of the mode
     */
    private void setupAudioForEngagement() {
        // During the call the volume keys control the voice stream, which is raised to its maximum
        // in normal mode.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        if (audioManager == null)
            audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        int mode = audioManager.getMode();

        if (mode == AudioManager.MODE_NORMAL) {
            //set the voice stream to its maximum volume
            int currentVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, currentVolume, 0);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
        } else {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMicrophoneMute(false);
        }
    }

    /**
     * Listener to listen for headset plugged or unplugged
     */
    private BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "state" extra is 0 when a headset is unplugged: output then goes to the speaker,
            // at half media volume before the engagement (15 gives 7) or full voice volume during
            // it; a plugged headset switches to in-call mode with the speaker off.
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", 0);
                if (state == 0) {
                    if (!engagementStarted) {
                        //halve the volume and set it to the media stream
                        int currentVolume = (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                    } else {
                        int currentVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, currentVolume, 0);
                    }

                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setSpeakerphoneOn(true);
                } else {
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                    audioManager.setSpeakerphoneOn(false);
                    audioManager.setMicrophoneMute(false);
                }
            }
        }
    };

    /**
     * Listener to listen for incoming phone calls
     * If the phone is ringing, the call is ended
     */
    private BroadcastReceiver blockingCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // On a ringing state, the hidden telephony interface is reached through reflection
                // and its endCall is invoked; any exception, such as a missing method, is only
                // logged.
                if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
                    String extra_state = intent.getStringExtra("state");
                    if (extra_state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {

                        String phoneNumber = intent.getStringExtra("incoming_number");
                        LogUtil.d(LOG_TAG, "Incoming Phone Call Ignored: " + phoneNumber);

                        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        Class<?> telephonyManagerClass = Class.forName(telephonyManager.getClass().getName());
                        Method getITelephonyMethod = telephonyManagerClass.getDeclaredMethod("getITelephony");
                        getITelephonyMethod.setAccessible(true);
                        Object telephony_interface = getITelephonyMethod.invoke(telephonyManager);
                        Class<?> telephony_interface_class = Class.forName(telephony_interface.getClass().getName());
                        Method endcall = telephony_interface_class.getDeclaredMethod("endCall");
                        endcall.invoke(telephony_interface);
                    }
                }
            } catch (Exception e) {
                LogUtil.d(LOG_TAG, "An error occurred: " + e.getMessage());
            }
        }
    };

}
