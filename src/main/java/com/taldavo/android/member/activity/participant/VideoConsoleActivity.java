package com.taldavo.android.member.activity.participant;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.taldavo.android.member.entities.VidyoInfo;
import com.taldavo.android.member.entities.participant.VideoParticipant;
import com.taldavo.android.member.entities.vidyoEngagement.VidyoResponse;
import com.taldavo.android.member.fragment.GetVideoParticipantPollingResponderFragment;
import com.taldavo.android.member.fragment.PutVideoParticipantResponderFragment;
import com.taldavo.android.member.fragment.VidyoJoinConferenceResponderFragment;
import com.taldavo.android.member.fragment.VidyoMyAccountResponderFragment;
import com.taldavo.android.member.restws.RestClientError;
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

/**
 * Activity for console for video engagement
 */
public class VideoConsoleActivity extends BaseApplicationFragmentActivity implements LmiDeviceManagerView.Callback,
  SensorEventListener, GetVideoParticipantPollingResponderFragment.OnVideoParticipantPollingListener,
  PutVideoParticipantResponderFragment.OnVideoParticipantUpdatedListener,
  VidyoMyAccountResponderFragment.OnVidyoMyAccountUpdatedListener,
  VidyoJoinConferenceResponderFragment.OnVidyoJoinConferenceUpdatedListener {

  protected static final String LOG_TAG = VideoConsoleActivity.class.getName();

  private static final String GET_VIDEO_PARTICIPANT_POLLING_RESPONDER_TAG =
    "GetVideoParticipantPollingResponder";

  private static final String PUT_VIDEO_PARTICIPANT_RESPONDER_TAG =
    "PutVideoParticipantResponder";

  private static final String VIDYO_MY_ACCOUNT_RESPONDER_TAG =
    "VidyoMyAccountResponderTag";

  private static final String VIDYO_JOIN_CONFERENCE_RESPONDER_TAG =
    "VidyoJoinConferenceResponderTag";

  private static final String VIDEO_PARTICIPANT = "videoParticipant";

  private static final String MEMBER_STATUS_ONLINE = "Online";

  private static final int vidyoLoginAttempts = 5;
  private static final int vidyoRetryAttempts = 5;

  // for rotation of the view on change of the device position
  final int ORIENTATION_UP = 0;
  final int ORIENTATION_DOWN = 1;
  final int ORIENTATION_LEFT = 2;
  final int ORIENTATION_RIGHT = 3;

  private boolean sensorListenerStarted = false;
  private boolean audioReceiverRegistered = false;
  private boolean blockingCallReceiverRegistered = false;
  private boolean participantConnectTimeoutHandlerRegistered = false;

  private LmiDeviceManagerView bcView;
  private SensorManager sensorManager;
  private AudioManager audioManager;
  private boolean loginStatus = false;
  private boolean loggingInToVidyo = false;
  private boolean visitStarted = false;
  private boolean conferenceActive = false;
  private boolean joiningConference = false;
  private boolean participantHasConnected = false;
  private boolean participantConnected = false;
  private boolean exitConference = false;
  private int exitMessage = R.string.video_conference_ended_message;

  private int vidyoRetryCount;
  private int vidyoLoginCount;
  private boolean refreshVideo = false;

  private VidyoResponse vidyoResponse;
  private VidyoInfo vidyoInfo;

  private String memberEntityId;

  private static Handler timeoutHandler;
  private int currentRotation;

  Button exitBtn; // the exit visit button
  View refreshVideoBtn; // the button that allows the member to refresh the video
  ImageView micToggleBtn; // the button that allows the member to mute their mic
  ImageView speakerToggleBtn; // the button that allows the member to toggle the speaker
  ImageView cameraToggleBtn; // the button that allows the member to toggle the camera on and off
  ImageView dockToggleBtn; // button that allows the user to toggle the dock on and off

  Dialog errorDialog;

  Ringtone entryAlert; // the ringtone that will play alerting the member that a visitor has entered
  Vibrator entryVibrator; // the vibrator that will alert the member that a visitor has entered
  private static final long ENTRY_VIBRATE_LENGTH = 300;
  
  static Handler message_handler;
  static MyApplication app;

  private String videoInviteId;

  private boolean engagementEnding = false;

  // handler for sent messages
  private static final class MessageHandler extends Handler {

    VideoConsoleActivity activity;

    public MessageHandler(VideoConsoleActivity activity) {
      this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {

      // After finish() the static handler can still deliver messages from the video library.
      // Dropping them keeps callbacks from touching a closing activity.
      if (activity.isFinishing()) {
        // activity is finishing - don't process any messages
        return;
      }

      // 11 and 12 both only refresh the button bar. Codes not listed are ignored.
      switch (msg.what) {
        case 4:
          activity.sendParticipantConnected();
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
        case 14:
          activity.vidyoLoginFailed();
          break;
        case 15:
          activity.vidyoForcedLogout();
          break;
        case 16:
          activity.participantsChanged();
          break;
        default:
          break;
      }

    }

  }

  public VideoConsoleActivity() {

    super();

    audioReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // A headset plug or unplug always unmutes the mic, then routes audio to the speakerphone
        // only when no headset is present.
        if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
          audioManager.setMicrophoneMute(false);
          // In ACTION_HEADSET_PLUG, a "state" of 0 means unplugged. A missing extra defaults to 0
          // and is treated the same way.
          int state = intent.getIntExtra("state", 0);
          if (state == 0) {
            // headset removed - route audio to the speakerphone
            audioManager.setSpeakerphoneOn(true);
          } else {
            audioManager.setSpeakerphoneOn(false);
          }
        }
      }
    };

  }

  /**
   * Make an intent
   *
   * @param context the Context
   * @return the Intent
   */
  public static Intent makeIntent(Context context, VideoParticipant videoParticipant) {
    Intent intent = new Intent(context, VideoConsoleActivity.class);
    intent.putExtra(VIDEO_PARTICIPANT, videoParticipant);
    return intent;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    LogUtil.i(LOG_TAG, "VideoVisit Created");

    this.setContentView(R.layout.video_conference_console);

    // The intent must carry a VideoParticipant from makeIntent. It and its VidyoInfo are used here
    // without null checks.
    VideoParticipant videoParticiapnt = (VideoParticipant) getIntent().getParcelableExtra(VIDEO_PARTICIPANT);

    // get the video invite ID to poll for
    videoInviteId = videoParticiapnt.getId().getEncryptedId();

    vidyoInfo = videoParticiapnt.getVidyoInfo();

    memberEntityId = vidyoInfo.getVidyoRoomId();

    LogUtil.d(LOG_TAG, "vidyoInfo memberEntityId=" + memberEntityId);

    Application object = getApplication();
    if (object instanceof MyApplication) {
      app = (MyApplication) object;
    } else {
      app = null;
    }

    // On recreation the fragment manager restores the tagged polling fragment itself. Adding it
    // again would start a second poller.
    if (savedInstanceState == null) {

      FragmentManager fm = getSupportFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();

      // kick off polling for video participant
      GetVideoParticipantPollingResponderFragment responder = GetVideoParticipantPollingResponderFragment.newInstance(videoInviteId);
      ft.add(responder, GET_VIDEO_PARTICIPANT_POLLING_RESPONDER_TAG);

      ft.commit();

    }

    message_handler = new MessageHandler(this);

    // The application posts Vidyo events through this handler, and they arrive in MessageHandler
    // on the main thread.
    app.setHandler(message_handler);

    // get the current rotation of the device
    Display display = getWindowManager().getDefaultDisplay();
    currentRotation = display.getRotation();

    entryAlert = buildRingtone();
    entryVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

    setupVideo();

  }

  @Override
  protected void onPause() {

    LogUtil.d(LOG_TAG, "onPause called");

    super.onPause();

    if (bcView != null) {
      bcView.onPause();
    }

    LmiVideoCapturer.onActivityPause();

    // Streams stop while the activity is not in the foreground, and onResume turns them back on
    // for an active conference.
    app.DisableAllVideoStreams();

    LogUtil.d(LOG_TAG, "onPause End");

  }

  @Override
  public void onResume() {

    LogUtil.d(LOG_TAG, "onResume called");

    super.onResume();

    // sensor manager so we know how to rotate the screen
    sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
    Sensor gSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    // Registration is recorded so onStop unregisters only a listener that was actually registered.
    // A device without an accelerometer yields false.
    if (!this.sensorListenerStarted) {
      this.sensorListenerStarted = sensorManager.registerListener(this, gSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    // audio receiver so we can tell when the headset is plugged in or removed
    audioReceiverRegistered = true;
    registerReceiver(audioReceiver, new IntentFilter(
      android.content.Intent.ACTION_HEADSET_PLUG));
    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

    // register for blocking out incoming phone calls and ignore them
    if (!blockingCallReceiverRegistered) {
      registerReceiver(blockingCallReceiver, new IntentFilter(
        TelephonyManager.ACTION_PHONE_STATE_CHANGED));
      blockingCallReceiverRegistered = true;
    }

    // onPause disabled all video streams, so an active conference has to re-enable them and resume
    // the view. Otherwise the visit is started here.
    if (conferenceActive) {
      LogUtil.d(LOG_TAG, "refreshing video from background mode");
      // resuming from background, need to re-enable the video streams
      app.EnableAllVideoStreams();

      bcView.onResume();

      // refresh video if appropriate
      refreshVideo(false);

    } else {
      startVisit();
    }

  }

  @Override
  public void onStart() {
    super.onStart();
    // Notifications are held back only while the console is visible. onStop turns them back on.
    app.setSuppressNotifications(true);
  }

  @Override
  public void onStop() {
    super.onStop();

    LogUtil.d(LOG_TAG, "onStop called");

    if (sensorListenerStarted) {
      sensorManager.unregisterListener(this);
      sensorListenerStarted = false;
    }

    if (audioReceiverRegistered) {
      unregisterReceiver(audioReceiver);
      audioReceiverRegistered = false;
      // Restores normal audio mode, which setupAudioForVisit switched to in-communication. The
      // manager is dropped, and setupAudioForVisit fetches it again if null.
      audioManager.setMode(AudioManager.MODE_NORMAL);
      audioManager = null;
    }
    
    app.setSuppressNotifications(false);
  }

  @Override
  protected void onDestroy() {

    // Device state and the call receiver are released before the video library is uninitialized.
    stopDevices();
    app.uninitializeVideo();

    super.onDestroy();

  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean flag;

    // The first back press is not passed to the base class, so back does not close the visit.
    // Leaving goes through the exit button and its confirmation.
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

      LogUtil.d(LOG_TAG, "onKeyDown Called");

      flag = false;
    } else {
      flag = super.onKeyDown(keyCode, event);
    }

    return flag;
  }

  /**
   * Cleanly close the visit
   */
  private void stopDevices() {

    LogUtil.i(LOG_TAG, "Stopping devices");

    loginStatus = false;

    // The call receiver stays registered from the first onResume until destroy, so calls are
    // handled even while the activity is stopped.
    if (blockingCallReceiverRegistered) {
      unregisterReceiver(blockingCallReceiver);
      blockingCallReceiverRegistered = false;
    }

  }

  /**
   * Builds and returns a ringtone using the default notification sound
   */
  @SuppressLint("NewApi")
  private Ringtone buildRingtone() {
    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
    // getRingtone can return null when no sound is available. startVisit checks for this before
    // playing.
    if (r != null) {
      // From Lollipop the ringtone uses alarm audio attributes. Older releases use the alarm
      // stream directly.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        r.setAudioAttributes(
          new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build());
      } else {
        r.setStreamType(AudioManager.STREAM_ALARM);
      }
    }

    return r;

  }

  /**
   * Refresh the video stream if problems were occurring
   */
  private void refreshVideo(boolean updateMessage) {
    LogUtil.d(LOG_TAG, "Refresh Video button pushed");

    TextView engagementMessageText = (TextView) findViewById(R.id.visit_message_text);
    if (engagementMessageText != null && updateMessage) {
      engagementMessageText.setText(R.string.video_conference_refresh_video_loading);
    }

    View engagementMessage = findViewById(R.id.visit_message_content);
    if (engagementMessage != null) {
      engagementMessage.setVisibility(View.VISIBLE);
    }

    // Clearing the account info and retry count makes the login callback start a full new join
    // sequence with a fresh set of retries.
    vidyoResponse = null;
    vidyoRetryCount = 0; // re-sync our retry count

    // Disabled until the join succeeds or conferenceError re-enables it, so a second refresh can't
    // start while one is running.
    refreshVideoBtn.setEnabled(false);
    refreshVideo = true;
    joiningConference = false;

    // Leave and log out before logging in again, so the new login starts from a clean Vidyo
    // session.
    if (conferenceActive) {
      app.LeaveConference();
    }

    if (loginStatus) {
      app.Logout();
    }

    app.Login(vidyoInfo.getVidyoHost(),
      vidyoInfo.getVidyoUsername(),
      vidyoInfo.getVidyoPassword());
  }

  /**
   * Kick off the setup of video configuration
   */
  private void setupVideo() {

    LogUtil.d(LOG_TAG, "setting up video");

    bcView = new LmiDeviceManagerView(this, this);

    String caFileName = writeCaCertificates();

    // initialize Vidyo Video Services
    app.initializeVideo(caFileName, this);

  }

  /**
   * Write the CA certificates to internal memory so the Vidyo library can use them
   *
   * @return the path of the CA certificate file
   */
  private String writeCaCertificates() {

    // Stays null if any step fails, and initializeVideo is then given null.
    String caFilePath = null;

    // Get the CA certificate resource file that will be used for SSL verification
    InputStream caCertStream = null;
    FileOutputStream caCertFile = null;

    try {

      caCertStream = this.getResources().openRawResource(R.raw.ca_certificates);

      // Determine the path of where to write the certificate file
      File caCertDirectory;

      try {

        String pathDir = Utils.getAndroidInternalMemDir(this);
        caCertDirectory = new File(pathDir);

      } catch (Exception e) {

        LogUtil.e(LOG_TAG, "Something went wrong getting the pathDir");
        return caFilePath;

      }

      // Write out the file
      File caFile = new File(caCertDirectory, "ca-certificates.crt");

      caCertFile = new FileOutputStream(caFile);

      byte[] buf = new byte[1024];

      int len;

      // Copies in 1 KB chunks until read returns -1 at the end of the stream.
      while ((len = caCertStream.read(buf)) != -1) {

        caCertFile.write(buf, 0, len);

      }

      caCertStream.close();
      caCertStream = null;

      caCertFile.close();
      caCertFile = null;
      caFilePath = caFile.getPath();

    } catch (Exception e) {

      LogUtil.e(LOG_TAG, "Could not write the CA certificate file: " + e.getMessage());

    } finally {

      Utils.closeQuietly(caCertStream);
      Utils.closeQuietly(caCertFile);

    }

    return caFilePath;

  }

  /**
   * Start the video visit
   */
  private void startVisit() {
    LogUtil.d(LOG_TAG, "starting visit");

    FrameLayout layout = (FrameLayout) findViewById(R.id.video_conference_content);
    // Index 0 places the video view beneath the other children of the layout.
    if (bcView.getParent() == null) {
      layout.addView(bcView, 0);
    }

    timeoutHandler = new Handler();

    exitBtn = (Button) findViewById(R.id.button_exit);
    exitBtn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        LogUtil.d(LOG_TAG, "clicked exit button");
        exitVisit();
      }
    });

    refreshVideoBtn = findViewById(R.id.button_refresh_video);
    refreshVideoBtn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {

        LogUtil.d(LOG_TAG, "clicked refresh button");
        refreshVideo(true);

      }
    });

    dockToggleBtn = (ImageView) findViewById(R.id.button_toggle_dock);
    dockToggleBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        LogUtil.d(LOG_TAG, "clicked toggle dock");
        app.ToggleParticipantDock();
      }
    });

    micToggleBtn = (ImageView) findViewById(R.id.button_toggle_mic);
    micToggleBtn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        LogUtil.d(LOG_TAG, "clicked toggle mic");
        micToggleBtn.setEnabled(false);
        app.ToggleMicrophone();
      }
    });

    speakerToggleBtn = (ImageView) findViewById(R.id.button_toggle_speaker);
    speakerToggleBtn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        LogUtil.d(LOG_TAG, "clicked toggle speaker");
        speakerToggleBtn.setEnabled(false);
        app.ToggleSpeaker();
      }
    });

    cameraToggleBtn = (ImageView) findViewById(R.id.button_toggle_camera);
    cameraToggleBtn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        LogUtil.d(LOG_TAG, "clicked toggle camera");
        cameraToggleBtn.setEnabled(false);
        app.ToggleCamera();
      }
    });

    // set up audio - the user can change this manually down the line
    setupAudioForVisit();

    if (entryAlert != null) {
      entryAlert.play();
    }

    if (entryVibrator != null) {
      entryVibrator.vibrate(ENTRY_VIBRATE_LENGTH);
    }

    sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
    Sensor gSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    if (!this.sensorListenerStarted) {
      this.sensorListenerStarted = sensorManager.registerListener(this, gSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    // Login is requested only once per activity. Bandwidth is limited when not on Wi-Fi.
    if (!loginStatus) {

      if (!Utils.isWifiConnected(this)) {
        LogUtil.d(LOG_TAG, "Setting Limited Bandwidth");
        app.SetLimitedBandwidth(true);
      } else {
        LogUtil.d(LOG_TAG, "Setting Vidyo Config to BEST_QUALITY");
        app.SetLimitedBandwidth(false);
      }

      app.HideToolBar(true);

      // log in to Vidyo
      app.Login(vidyoInfo.getVidyoHost(),
        vidyoInfo.getVidyoUsername(),
        vidyoInfo.getVidyoPassword());

      loginStatus = true;

    }

    visitStarted = true;
  }

  /**
   * Exit the visit after displaying a confirmation dialog
   */
  private void exitVisit() {
    LogUtil.d(LOG_TAG, "clicked exitVisit button, showing dialog");

    final String FRAGMENT_TAG = "exit_visit";

    CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
    params.buildTwoButtonDialog(getString(R.string.video_conference_leave_confirm), R.string.video_conference_leave, R.string.misc_cancel, false);

    CustomAlertDialogFragment.CustomAlertDialogListener listener = new CustomAlertDialogFragment.CustomAlertDialogListener() {
      @Override
      public void onPositiveClick(int id) {
        LogUtil.d(LOG_TAG, "clicked exit from exitvisit dialog - exiting");
        exitNow();
      }

      @Override
      public void onNegativeClick(int id) {
        LogUtil.d(LOG_TAG, "clicked cancel from exitvisit dialog - not exiting");
      }
    };

    CustomAlertDialogFragment.showDialog(this, FRAGMENT_TAG, params, listener);

  }

  /**
   * Exit the visit now
   */
  private void exitNow() {

    LogUtil.d(LOG_TAG, "ending now!");

    // Set before Logout so participant events fired by the logout are ignored.
    exitConference = true;
    app.Logout();

    gotoConferenceEnded(R.string.video_conference_left_message);

  }

  /**
   * Called continuously by Vidyo to rebuild and display the screen
   */
  @Override
  public void LmiDeviceManagerViewRender() {

    app.Render();

  }

  /**
   * Called when the view for Vidyo is resized
   */
  @Override
  public void LmiDeviceManagerViewResize(int width, int height) {

    app.Resize(width, height);

  }

  /**
   * Called when the Vidyo view is released
   */
  @Override
  public void LmiDeviceManagerViewRenderRelease() {

    app.RenderRelease();
    resizeVideo();

  }

  /**
   * Called when a touch event is intercepted by Vidyo
   */
  @Override
  public void LmiDeviceManagerViewTouchEvent(int id, int type, int x,
                                             int y) {

    app.TouchEvent(id, type, x, y);

  }

  /**
   * Sensor manager detected a change in position
   */
  @Override
  public void onSensorChanged(SensorEvent event) {

    Display display = getWindowManager().getDefaultDisplay();
    int rotation = display.getRotation();

    // The sensor only serves as a trigger. The display rotation decides, and Vidyo is told only
    // when it differs from the last value sent.
    if (rotation != currentRotation) {
      // rotate the screen
      rotateScreen(rotation);
    }

  }

  /**
   * Sensor accuracy changed event
   */
  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {

    // Ignore

  }

  /**
   * Based on the rotation direction, send this position to Vidyo so it knows
   * which direction to display
   *
   * @param rotation the display rotation
   */
  private void rotateScreen(int rotation) {
    switch (rotation) {
      // orientation to up
      case Surface.ROTATION_0:
        LogUtil.d(LOG_TAG, "Set orientation to up");
        app.SetOrientation(ORIENTATION_UP);
        break;
      // ROTATION_90 maps to RIGHT and ROTATION_270 to LEFT. Values outside the four cases send
      // nothing but are still recorded.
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
    }
    currentRotation = rotation;
  }

  /**
   * Update the button bar to indicate if output/input devices are available
   */
  private void updateButtonBar() {

    // Re-enables the toggles that their click handlers disabled while a change was pending.
    micToggleBtn.setEnabled(true);
    if (app.IsMicrophoneMuted()) {
      micToggleBtn.setImageResource(R.drawable.ic_engagement_mic_muted);
    } else {
      micToggleBtn.setImageResource(R.drawable.ic_engagement_mic_default);
    }

    speakerToggleBtn.setEnabled(true);
    if (app.IsSpeakerMuted()) {
      speakerToggleBtn.setImageResource(R.drawable.ic_engagement_speakers_muted);
    } else {
      speakerToggleBtn.setImageResource(R.drawable.ic_engagement_speakers_default);
    }

    cameraToggleBtn.setEnabled(true);
    if (app.IsCameraMuted()) {
      cameraToggleBtn.setImageResource(R.drawable.ic_engagement_camera_muted);
    } else {
      cameraToggleBtn.setImageResource(R.drawable.ic_engagement_camera_default);
    }

    // The dock can be toggled only when it has at least one entry.
    int count = app.GetDockCount();
    if (count > 0) {
      dockToggleBtn.setImageResource(R.drawable.ic_engagement_dock_default);
      dockToggleBtn.setEnabled(true);
    } else {
      dockToggleBtn.setImageResource(R.drawable.ic_engagement_dock_muted);
      dockToggleBtn.setEnabled(false);
    }

  }

  /**
   * Called by background thread when participants change
   */
  private void participantsChanged() {

    // Once the member has chosen to leave or the visit has ended, later participant events must
    // not redraw the disconnected UI.
    if (exitConference) {
      return;
    }

    int participantCount = app.GetParticipantCount();
    LogUtil.d(LOG_TAG, "Participant Changed count=" + participantCount);

    String[] participantIds = app.GetParticipantEntityIds();
    boolean memberInConference = false;
    for (String entityId : participantIds) {
      if (entityId.equals(memberEntityId)) {
        LogUtil.d(LOG_TAG, "Member in conference=" + memberEntityId);
        memberInConference = true;
        break;
      }
    }

    // Three is the participant limit set in conferenceStarted. Fewer than three, or no entry
    // matching memberEntityId, counts as the member being gone.
    if ((participantCount < 3) || (!memberInConference)) {

      // participantConnected makes each branch act only on a change of state, so repeated
      // participant events don't toggle the devices back and forth.
      if (participantConnected) {

        // member disconnected either by connection or forced logout
        refreshVideoBtn.setEnabled(false);

        // The Toggle calls flip the current state, so each is guarded by a check of that state to
        // land on muted no matter where it started.
        if (!app.IsMicrophoneMuted()) {
          app.ToggleMicrophone();
        }
        if (!app.IsSpeakerMuted()) {
          app.ToggleSpeaker();
        }
        app.MuteCamera(true);
        participantConnected = false;

        TextView engagementMessageText = (TextView) findViewById(R.id.visit_message_text);
        if (engagementMessageText != null) {
          engagementMessageText.setText(R.string.video_conference_video_disconnected);
          engagementMessageText.setVisibility(View.VISIBLE);
        }

        setVisibility(R.id.visit_message_content, View.VISIBLE);
        setVisibility(R.id.engagement_control_bar, View.INVISIBLE);

      }

    } else {

      if (!participantConnected) {
        refreshVideoBtn.setEnabled(true);

        // Same pattern in reverse: toggle only what is muted, so the mic and speaker end up
        // unmuted.
        if (app.IsMicrophoneMuted()) {
          app.ToggleMicrophone();
        }
        if (app.IsSpeakerMuted()) {
          app.ToggleSpeaker();
        }
        app.MuteCamera(false);

        participantConnected = true;

        setVisibility(R.id.visit_message_content, View.GONE);
        setVisibility(R.id.engagement_control_bar, View.VISIBLE);
      }

    }

    updateButtonBar();

  }

  /**
   * Called when the patient polling fragment is done and a new video participant object is
   * available
   */
  @Override
  public void onVideoParticipantPollingUpdated(VideoParticipant videoParticipant) {

    Long timeRemaining = videoParticipant.getRemainingMins();
    boolean hidePatientTimer = videoParticipant.isHidePatientTimer();

    TextView timeLeft = (TextView) findViewById(R.id.engagement_time_left);

    if ((!hidePatientTimer) && (timeRemaining != null)) {

      timeLeft.setVisibility(View.VISIBLE);

      // timeRemaining unboxes here and is known non-null. A value of 1 gets the singular string,
      // any other count the formatted plural.
      if (timeRemaining != 1) {
        timeLeft.setText(Utils.formatMessage(this, getString(R.string.console_time_left), timeRemaining));
      } else {
        timeLeft.setText(R.string.console_time_left_1);
      }
    } else {
      timeLeft.setVisibility(View.INVISIBLE);
    }

    if (conferenceActive) {
      // member is in video conference so update the button bar
      updateButtonBar();
    }

    // Ended and Cancelled both close the visit with exitMessage.
    if (VideoParticipant.ConferenceStatus.Ended == videoParticipant.getConferenceStatus() ||
      VideoParticipant.ConferenceStatus.Cancelled == videoParticipant.getConferenceStatus()) {

      exitConference = true;
      app.Logout();

      gotoConferenceEnded(exitMessage);

    }

  }

  /**
   * Called when the put video participant call is successful
   */
  @Override
  public void onVideoParticipantUpdated(VideoParticipant videoParticipant) {

    participantHasConnected = true;

  }

  @Override
  public void onVideoParticipantUpdatedError(RestClientError error) {

    participantHasConnected = false;

  }

  /**
   * Login to Vidyo using the parameters provided
   */
  private void loginToVidyo() {

    // Guards against a second login request while one is pending. vidyoLoginSuccess,
    // vidyoLoginFailed and vidyoForcedLogout clear the flag.
    if (!loggingInToVidyo) {

      vidyoResponse = null;

      loggingInToVidyo = true;

      LogUtil.d(LOG_TAG, "Requesting Login to vidyo");

      app.Login(vidyoInfo.getVidyoHost(),
        vidyoInfo.getVidyoUsername(),
        vidyoInfo.getVidyoPassword());

    } else {
      LogUtil.d(LOG_TAG, "Login to vidyo already requested");
    }

  }

  /**
   * Login was successful.
   */
  private void vidyoLoginSuccess() {

    LogUtil.d(LOG_TAG, "Vidyo Login Success");

    loggingInToVidyo = false;
    vidyoLoginCount = 0;

    joinConference();

  }

  /**
   * Login to Vidyo failed
   */
  private void vidyoLoginFailed() {

    // TODO: Update display to show problem

    LogUtil.d(LOG_TAG, "Vidyo Login Failed");

    loggingInToVidyo = false;
    // Failed logins count toward vidyoLoginAttempts, which joinConference checks before going on.
    vidyoLoginCount++;

    joinConference();

  }

  /**
   * The member was logged out of Vidyo by the system
   */
  private void vidyoForcedLogout() {

    LogUtil.d(LOG_TAG, "Forced Logout from Vidyo");

    loggingInToVidyo = false;
    // A forced logout cancels any refresh in progress, so the resulting conference end does not
    // rejoin.
    refreshVideo = false;

  }

  /**
   * Vidyo join conference operation succeeded
   */
  @Override
  public void onVidyoJoinConferenceUpdated() {

    LogUtil.d(LOG_TAG, "onVidyoJoinConferenceUpdated");

    conferenceActive = true;
    refreshVideo = false;

    refreshVideoBtn.setEnabled(true);

    vidyoResponse = null;
    vidyoRetryCount = 0;
    joiningConference = false;

    findViewById(R.id.visit_message_content).setVisibility(View.GONE);

    // participantConnected is only false here on the first successful join. A rejoin after a
    // refresh leaves it true, so the connected notice (message 4) goes out once per visit.
    if (!participantConnected) {
      // Only send the message to BFRT if we have not already been in a call (else this is a reconnect)
      message_handler.sendEmptyMessage(4);
    }
    participantConnected = true;

  }

  /**
   * Vidyo join conference operation failed - count the attempt and try joining again
   *
   * @param statusCode the status code of the failed request
   * @param resultData the response of the failed request
   */
  @Override
  public void onVidyoJoinConferenceError(int statusCode, String resultData) {

    LogUtil.d(LOG_TAG, "onVidyoJoinConferenceError called");
    LogUtil.e(LOG_TAG, "Soap response = " + resultData);

    LogUtil.e(LOG_TAG, "Attempting to join room with eid: " + vidyoInfo.getVidyoRoomId() + " failed with status code " + statusCode);

    joiningConference = false;

    vidyoRetryCount++;

    // Posting to the handler rather than calling joinConference directly lets the retry run on a
    // later pass of the message loop, after this callback returns.
    message_handler.sendEmptyMessage(7);

  }

  private void joinConference() {

    // Each failure adds one before coming back here, and the test is strictly greater than. With a
    // limit of 5, counts 0 to 5 still go ahead, so six tries run before the sixth failure (count
    // 6) posts message 10, which runs conferenceError.
    if ((vidyoRetryCount > vidyoRetryAttempts) ||
      (vidyoLoginCount > vidyoLoginAttempts)) {
      // Too many retries or too many login attempts

      loggingInToVidyo = false;

      message_handler.sendEmptyMessage(10);
      return;
    }

    // Join sequence: fetch account info, log in if the member is not Online, then join the room.
    // Each step's callback comes back here, so vidyoResponse must be cleared to force a fresh
    // account fetch.
    if ((vidyoResponse == null) || (vidyoResponse.getRequestEid() == null)) {
      // fetch the account info first
      getVidyoAccountInfo();
    } else {

      if (!MEMBER_STATUS_ONLINE.equals(vidyoResponse.getMemberStatus())) {
        // login to vidyo and let the callbacks handle it

        LogUtil.e(LOG_TAG, "memberStatus is not set to Online - loginToVidyo to vidyo");

        loginToVidyo();

      } else {

        LogUtil.e(LOG_TAG, "Attempt " + vidyoRetryCount + " of " + vidyoRetryAttempts);

        joinRoom();

      }
    }
  }


  private void getVidyoAccountInfo() {

    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();

    VidyoMyAccountResponderFragment responder = VidyoMyAccountResponderFragment.newInstance(vidyoInfo);
    ft.add(responder, VIDYO_MY_ACCOUNT_RESPONDER_TAG);

    // This runs from asynchronous callbacks that can arrive after onSaveInstanceState. There,
    // commit() would throw IllegalStateException, so the loss-allowing commit is used instead.
    ft.commitAllowingStateLoss();

  }

  /**
   * Vidyo account info received - continue joining the conference
   */
  @Override
  public void onVidyoMyAccountUpdated(VidyoResponse vidyoResponse) {

    LogUtil.d(LOG_TAG, "onVidyoMyAccountUpdated called" +
      " - member status=" + vidyoResponse.getMemberStatus());
    this.vidyoResponse = vidyoResponse;
    joinConference();

  }

  @Override
  public void onVidyoMyAccountError() {

    LogUtil.d(LOG_TAG, "onVidyoMyAccountError called");

    vidyoRetryCount++;

    vidyoResponse = null;

    joinConference();

  }

  /**
   * Join the Vidyo room specified by the visit if not already joined
   */
  private void joinRoom() {

    // Prevents adding a second join fragment while one is still pending. The flag is cleared when
    // the join succeeds, errors, is refreshed, or a conference error occurs.
    if (!joiningConference) {

      joiningConference = true;

      LogUtil.d(LOG_TAG, "Attempting to join room with id: " + vidyoInfo.getVidyoRoomId());

      // Create the frag and join the room

      FragmentManager fm = getSupportFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();

      VidyoJoinConferenceResponderFragment responder = VidyoJoinConferenceResponderFragment.newInstance(vidyoInfo, vidyoInfo.getVidyoRoomId());
      ft.add(responder, VIDYO_JOIN_CONFERENCE_RESPONDER_TAG);

      ft.commitAllowingStateLoss();

    } else {
      LogUtil.d(LOG_TAG, "Already attempting to join room with id: " + vidyoInfo.getVidyoRoomId());
    }

  }

  /**
   * Send a request to let BFRT know the participant has connected.
   */
  private void sendParticipantConnected() {

    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    PutVideoParticipantResponderFragment fragment = PutVideoParticipantResponderFragment.newInstance(videoInviteId);
    ft.add(fragment, PUT_VIDEO_PARTICIPANT_RESPONDER_TAG);
    ft.commitAllowingStateLoss();

  }

  /**
   * The conference has ended. Rejoin if refreshing, otherwise go to the conference ended screen if exiting
   */
  private void conferenceEnded() {
    // A refresh leaves the conference on purpose, so its end triggers a rejoin. Without a refresh,
    // only an exit the member asked for moves to the ended screen; other ends are left to
    // participantsChanged and polling.
    if (refreshVideo) {
      // Trying to refresh - attempt to join the visit again
      joinConference();
    } else {
      if (exitConference) {
        app.Logout();
        gotoConferenceEnded(exitMessage);
      }
    }
  }

  private void gotoConferenceEnded(int messageResource) {

    LogUtil.d(LOG_TAG, "conference ended");

    // Cleared before finish so later callbacks don't treat the conference as active.
    conferenceActive = false;

    Intent intent = VideoConferenceEndedActivity.makeIntent(this, messageResource);
    startActivity(intent);
    finish();

  }

  private void conferenceError() {

    LogUtil.e(LOG_TAG, "conference error");

    vidyoResponse = null;
    vidyoRetryCount = 0; // re-sync our retry count
    refreshVideo = false;

    refreshVideoBtn.setEnabled(true);
    vidyoRetryCount = 0;
    joiningConference = false;

    // The flag keeps repeated errors from stacking several timeout posts. conferenceStarted clears
    // it and cancels the pending post.
    if (!participantConnectTimeoutHandlerRegistered) {

      // 1000 * 30 ms = 30 seconds before the connect-failed text is shown.
      timeoutHandler.postDelayed(participantConnectTimeoutRunnable, 1000 * 30);
      participantConnectTimeoutHandlerRegistered = true;

    }

    TextView engagementMessageText = (TextView) findViewById(R.id.visit_message_text);
    if (engagementMessageText != null) {
      engagementMessageText.setText(R.string.refresh_video_or_end);
    }

    View engagementMessage = findViewById(R.id.visit_message_content);
    if (engagementMessage != null) {
      engagementMessage.setVisibility(View.VISIBLE);
      engagementMessage.bringToFront();
    }

    setVisibility(R.id.engagement_control_bar, View.INVISIBLE);

  }

  private final Runnable participantConnectTimeoutRunnable = new Runnable() {

    @Override
    public void run() {

      // unable to connect - show error to the user
      LogUtil.d(LOG_TAG, "The participant connect timer has timeout out.");

      // The timer may fire after a successful reconnect. In that case nothing is shown.
      if (!conferenceActive) {

        setVisibility(R.id.engagement_error_text, View.VISIBLE);
        setVisibility(R.id.engagement_cancel_text, View.VISIBLE);

        TextView engagementMessageText = (TextView) findViewById(R.id.visit_message_text);
        if (engagementMessageText != null) {
          // participantHasConnected is set by a successful PUT of the participant, so it separates
          // a failed reconnect from a first connect that never succeeded.
          if (participantHasConnected) {
            engagementMessageText.setText(R.string.video_member_reconnect_failed_info);
          } else {
            engagementMessageText.setText(R.string.video_member_connect_failed_info);
          }
        }

      }

    }
  };

  private void conferenceStarted() {

    LogUtil.d(LOG_TAG, "Call started received!");

    // Reset the audio state
    if (conferenceActive) {
      // this means we are reconnecting - reset the audio state
      LogUtil.d(LOG_TAG, "Resetting audio state");
      setupAudioForVisit();
    }

    // Matches the threshold of 3 used by participantsChanged.
    app.SetParticipantLimits(3);

    app.StartConferenceMedia();

    // Turn off preview mode and set the camera
    app.SetPreviewModeON(false);
    app.SetAllowLetterBoxVideoScaling(false);
    app.SetCameraDevice(1);
    app.MuteCamera(false);

    // Re-sends the current view size and rotation so the new media matches the screen.
    resizeVideo();

    conferenceActive = true;

    // The connect timeout is no longer needed once media has started.
    if (participantConnectTimeoutHandlerRegistered) {
      timeoutHandler.removeCallbacks(participantConnectTimeoutRunnable);
    }

    participantConnectTimeoutHandlerRegistered = false;

    setVisibility(R.id.visit_message_content, View.GONE);
    setVisibility(R.id.engagement_control_bar, View.VISIBLE);

  }

  private void resizeVideo() {

    LogUtil.d(LOG_TAG, "resizeVideo");

    if (bcView != null) {
      int width = bcView.getWidth();
      int height = bcView.getHeight();
      LmiDeviceManagerViewResize(width, height);
    }

    WindowManager wm = getWindowManager();
    if (wm != null) {
      Display display = wm.getDefaultDisplay();
      if (display != null) {
        int rotation = display.getRotation();
        rotateScreen(rotation);
      }
    }

  }

  // set up the audio manager for vidyo
  private void setupAudioForVisit() {

    LogUtil.d(LOG_TAG, "set up audio for visit");

    // Hardware volume keys then adjust the call stream. setStreamVolume raises it to its maximum,
    // and flags 0 show no volume UI.
    setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

    if (audioManager == null) {
      audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVolume, 0);

  }

  /**
   * Sets the specified view's visibility.  If the view is not found, do nothing.
   *
   * @param viewId     The id of the view
   * @param visibility The desired visibility
   */
  private void setVisibility(int viewId, int visibility) {
    View view = findViewById(viewId);
    if (view != null) {
      view.setVisibility(visibility);
    }
  }

  private final BroadcastReceiver audioReceiver;
  private BroadcastReceiver blockingCallReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {

      try {
        // On ringing, reflection reaches the telephony service's getITelephony and then endCall to
        // end the incoming call. Any failure, including a missing method, lack of permission or a
        // null state extra, is caught and only logged.
        if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
          String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
          if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {

            String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

            LogUtil.d(LOG_TAG, "Incoming Phone Call Ignored: " + incomingNumber);

            TelephonyManager telephonyService = (TelephonyManager) context
              .getSystemService(Context.TELEPHONY_SERVICE);

            Class<?> telephonyClass = Class.forName(telephonyService.getClass().getName());
            // Get the getITelephony() method
            Method telephonyMethod = telephonyClass.getDeclaredMethod("getITelephony");
            // Ignore that the method is supposed to be private
            telephonyMethod.setAccessible(true);
            // Invoke getITelephony() to get the ITelephony interface
            Object telephonyInterface = telephonyMethod.invoke(telephonyService);

            // Get the endCall method from ITelephony
            telephonyClass = Class.forName(telephonyInterface.getClass().getName());
            telephonyMethod = telephonyClass.getDeclaredMethod("endCall");
            // Invoke endCall()
            telephonyMethod.invoke(telephonyInterface);

          }
        }

      } catch (Exception e) {
        LogUtil.d(LOG_TAG, "An error occurred: " + e.getMessage());
      }

    }
  };

}
