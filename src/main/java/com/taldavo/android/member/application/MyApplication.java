/*
 * Application subclass that sets up app-wide state at startup and connects a native video library
 * to the UI through messages. When the class loads it loads two native libraries, which supply
 * every native method at the bottom; onCreate then initializes the shared MemberAppData singleton
 * and registers five event trackers. Device id, device token and language key are stored in the
 * private preferences file "MyPrefsFile" and copied into MemberAppData. Video use runs
 * initializeVideo, then the native calls, then uninitializeVideo. Every callback except
 * logoutSuccessfulCallback posts a Message carrying one of the what codes declared here to the
 * single static Handler hdlr.
 */
package com.taldavo.android.member.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Keep;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.tracking.AdWordsTracker;
import com.taldavo.android.member.tracking.EventTrackerCollection;
import com.taldavo.android.member.tracking.FacebookTracker;
import com.taldavo.android.member.tracking.FiksuTracker;
import com.taldavo.android.member.tracking.GoogleAnalyticsTracker;
import com.taldavo.android.member.tracking.TuneTracker;
import com.facebook.FacebookSdk;

import java.io.File;
import java.io.IOException;

public class MyApplication extends Application {
    /**
     * Log tag used by every log line in this class.
     */
    private static String TAG = "MyApplication";
    static {
        // Runs once when the class is first loaded, before any instance exists, so the native
        // methods below can be bound; if either library cannot be found, loading the class fails
        // with UnsatisfiedLinkError.
        System.loadLibrary("VidyoClientApp");
        System.loadLibrary("ndkVideoClient");
    }

    /**
     * Held only in memory and never written to preferences, so it goes back to false whenever the
     * process restarts.
     */
    private boolean suppressNotifications = false;

    /**
     * Holds the result of the last Construct call and is cleared by uninitializeVideo; it is
     * package-private, so other code in this package can read it directly.
     */
    boolean vidyoInitialized = false;

    /**
     * Values for Message.what posted to hdlr; each must stay distinct so the receiving handler can
     * tell messages apart, and only some of them are posted by the callbacks in this class.
     */
    public static final int MSG_BOX = 1;
    public static final int CALL_RECEIVED = 2;
    public static final int GET_ENGAGEMENT_STATUS = 3;
    public static final int CONNECTED = 4;
    public static final int END_ENGAGEMENT = 5;
    public static final int LOGIN_SUCCESS = 6;
    public static final int JOIN_CONFERENCE = 7;
    public static final int CONFERENCE_STARTED = 8;
    public static final int CONFERENCE_ENDED = 9;
    public static final int CONFERENCE_ERROR = 10;
    public static final int CAMERA_SWITCHED = 11;
    public static final int UPDATE_BUTTON_BAR = 12;
    public static final int REFRESH_VIDYO = 13;
    public static final int LOGIN_FAILED = 14;
    public static final int FORCED_LOGOUT = 15;
    public static final int PARTICIPANTS_CHANGED = 16;
    public static final int CONFIRM_CANCEL = 17;
    public static final int CONFIRM_END = 18;
    public static final int UPDATE_VIDEO_METRICS = 19;

    /**
     * These codes continue the same numbering, so a new code needs a value not already used above.
     */
    public static final int PICTURE_SAVED = 20;
    public static final int PICTURE_PREVIEW = 21;
    public static final int NETWORK_INTERFACE_CHANGED = 22;


    public MyApplication() {
        super();
    }

    /**
     * Writes the static field, so this handler becomes the message target for every instance, not
     * just this one.
     */
    public MyApplication(Handler handle) {
        super();
        hdlr = handle;
    }


    /**
     * MultiDex.install has to run here, before onCreate, so classes from secondary dex files can
     * be loaded by anything init touches.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        init();
    }

    /**
     * Order matters here: MemberAppData.init runs before getInstance, all five trackers are added
     * before initializeTracking so each one is included, and the Facebook SDK is initialized just
     * before that call.
     */
    protected void init() {

        MemberAppData.init();
        MemberAppData memAppData = MemberAppData.getInstance();
        EventTrackerCollection eventTrackers = memAppData.getEventTrackerCollection();
        eventTrackers.addEventTracker(new AdWordsTracker());
        eventTrackers.addEventTracker(new TuneTracker());
        eventTrackers.addEventTracker(new FacebookTracker());
        eventTrackers.addEventTracker(new FiksuTracker());
        eventTrackers.addEventTracker(new GoogleAnalyticsTracker());
        FacebookSdk.sdkInitialize(getApplicationContext());
        eventTrackers.initializeTracking(this);
    }

    /**
     * Copies the saved id into MemberAppData; when the key is missing, the default empty string is
     * stored rather than null.
     */
    public void setDeviceId() {
        SharedPreferences savedSession = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

        String savedIdentifier = savedSession.getString("my_device_id", "");
        MemberAppData.getInstance().setDeviceId(savedIdentifier);
    }

    /**
     * Same pattern as setDeviceId, reading the "my_device_token" key instead.
     */
    public void setDeviceToken() {
        SharedPreferences savedSession = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

        String savedIdentifier = savedSession.getString("my_device_token", "");
        MemberAppData.getInstance().setDeviceToken(savedIdentifier);
    }

    /**
     * commit writes synchronously and blocks until the value is stored; only then is the in-memory
     * copy in MemberAppData updated to match.
     */
    public void saveDeviceToken(String token) {
        SharedPreferences savedSession = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

        SharedPreferences.Editor editor = savedSession.edit();
        editor.putString("my_device_token", token);
        editor.commit();

        MemberAppData.getInstance().setDeviceToken(token);

    }

    /**
     * Set the language key in shared preferences and MemberAppData
     */
    public void saveLanguageKey(String key) {
        // Uses the same preferences file and the same commit-then-update order as saveDeviceToken.
        SharedPreferences savedSession = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

        SharedPreferences.Editor editor = savedSession.edit();
        editor.putString("language_key", key);
        editor.commit();

        MemberAppData.getInstance().setLanguageKey(key);
    }

    /**
     * Clears the id both in the preferences file and in memory.
     */
    public void removeDeviceId() {
        SharedPreferences savedSession = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

        SharedPreferences.Editor editor = savedSession.edit();
        editor.remove("my_device_id");
        editor.commit();

        // Memory holds null after this call, while a later setDeviceId reads the now-missing key
        // back as the empty string.
        MemberAppData.getInstance().setDeviceId(null);

    }

    /**
     * Static, so it is shared by all instances; every posting callback below uses it as the
     * target, so it has to be set through the constructor or setHandler before any callback fires.
     */
    static Handler hdlr;

    /**
     * Replaces the shared target; messages already sent stay queued on the handler they were sent
     * to.
     */
    public void setHandler(Handler handler) {
        hdlr = handler;
    }

    /**
     * Set the state of the suppress notifications boolean
     */
    public void setSuppressNotifications(boolean state) {
        suppressNotifications = state;
    }

    /**
     * Get the status of the suppress notifications boolean
     */
    public boolean isSuppressNotifications() {
        return suppressNotifications;
    }

    /**
     * Builds the two directory paths passed to Construct, each ending in "/". The internal path
     * comes from getFilesDir. The log path comes from the cache directory, or, only when that is
     * null, from a VidyoMobile folder on external storage. An IOException leaves a path null, and
     * it is passed on that way. Example: a cache dir of /data/data/app/cache gives the log path
     * /data/data/app/cache/.
     */
    public boolean initializeVideo(String ResourceID, Activity act) {
        String AndroidInternalDirectory = null;
        try {
            AndroidInternalDirectory = getAndroidInternalMemDir();
        } catch (IOException ex) {
        }
        String AndroidLogsDirectory = null;
        try {
            AndroidLogsDirectory = getAndroidCacheDir();
        } catch (IOException ex) {
        }
        if (AndroidLogsDirectory == null) {
            try {
                AndroidLogsDirectory = getAndroidSDcardMemDir();
            } catch (IOException ex) {
                AndroidLogsDirectory = null;
            }
        }
        // The result is stored in vidyoInitialized and also returned, so callers can check either
        // one.
        vidyoInitialized = Construct(ResourceID, AndroidLogsDirectory, AndroidInternalDirectory, act);
        if (!vidyoInitialized) {
            Log.e(TAG, "Vidyo library failed to initialize!");
        }

        return vidyoInitialized;
    }

    /**
     * The flag is cleared only after Dispose returns.
     */
    public void uninitializeVideo() {
        Dispose();
        vidyoInitialized = false;
    }

    /**
     * Returns the app-private files directory with "/" appended, or null (with an error logged)
     * when getFilesDir gives null.
     */
    private String getAndroidInternalMemDir() throws IOException {
        File filesDir = getFilesDir();
        String AndroidFileDirectory = null;
        if (filesDir != null) {
            AndroidFileDirectory = filesDir.toString() + "/";
            Log.d(TAG, "file directory = " + AndroidFileDirectory);
        } else {
            Log.e(TAG, "Something went wrong, filesDir is null");
        }
        return AndroidFileDirectory;
    }

    /**
     * Builds <external storage root>/VidyoMobile/, first creating the folder and any missing
     * parents.
     */
    private String getAndroidSDcardMemDir() throws IOException {
        String AndroidLogsDirectory = null;
        File SDCardRoot = Environment.getExternalStorageDirectory();
        File VidyoMobileDir = new File(SDCardRoot.getAbsolutePath() + "/VidyoMobile");
        VidyoMobileDir.mkdirs();
        AndroidLogsDirectory = VidyoMobileDir.toString() + "/";
        return AndroidLogsDirectory;
    }

    /**
     * Returns null without logging when getCacheDir gives null, and that null triggers the
     * external-storage fallback in initializeVideo.
     */
    private String getAndroidCacheDir() throws IOException {
        String AndroidLogsDirectory = null;
        File cacheDir = getCacheDir();
        if (cacheDir != null) {
            AndroidLogsDirectory = cacheDir.toString() + "/";
        }
        return AndroidLogsDirectory;
    }

    /**
     * Sends the device name as msg.obj, so the handler has to cast obj to String when what is
     * CAMERA_SWITCHED.
     */
    public void cameraSwitchCallback(String deviceName) {
        Message msg = Message.obtain();
        msg.obj = deviceName;
        msg.setTarget(hdlr);
        msg.what = CAMERA_SWITCHED;
        msg.sendToTarget();
    }

    public void updateButtonBarCallback() {
        Log.d(TAG, "Update button bar");
        Message msg = Message.obtain();
        msg.setTarget(hdlr);
        msg.what = UPDATE_BUTTON_BAR;
        msg.sendToTarget();
    }

    public void callEndedCallback() {
        Log.d(TAG, "Call ended received!");
        Message msg = Message.obtain();
        msg.setTarget(hdlr);
        msg.what = CONFERENCE_ENDED;
        msg.sendToTarget();
    }

    @Keep
    public void callStartedCallback() {
        Log.d(TAG, "Call started received!");
        Message msg = Message.obtain();
        msg.setTarget(hdlr);
        msg.what = CONFERENCE_STARTED;
        msg.sendToTarget();
    }

    @Keep
    public void loginSuccessfulCallback() {
        Log.d(TAG, "Login Successful received!");
        Message msg = Message.obtain();
        msg.setTarget(hdlr);
        msg.what = LOGIN_SUCCESS;
        msg.sendToTarget();
    }

    /**
     * Only logs; unlike the other callbacks it posts nothing to the handler.
     */
    @Keep
    public void logoutSuccessfulCallback() {
        Log.d(TAG, "Logout Successful received!");
    }

    @Keep
    public void loginFailedCallback() {
        Log.d(TAG, "Login Failed received!");

        Message msg = Message.obtain();
        msg.setTarget(hdlr);
        msg.what = LOGIN_FAILED;
        msg.sendToTarget();


    }

    @Keep
    public void forcedLogoutCallback() {
        Log.d(TAG, "forced logout received!");
        Message msg = Message.obtain();
        msg.setTarget(hdlr);
        msg.what = FORCED_LOGOUT;
        msg.sendToTarget();


    }

    @Keep
    public void participantsChangedCallback() {
        Log.d(TAG, "Participants Changed received!");
        Message msg = Message.obtain();
        msg.setTarget(hdlr);
        msg.what = PARTICIPANTS_CHANGED;
        msg.sendToTarget();
    }

    @Keep
    public void networkInterfaceChangedCallback() {
        Log.d(TAG, "Network Interface Changed received!");
        Message msg = Message.obtain();
        msg.setTarget(hdlr);
        msg.what = NETWORK_INTERFACE_CHANGED;
        msg.sendToTarget();
    }


    /**
     * Each native method binds to an implementation in the libraries loaded by the static block,
     * so names and signatures have to match those implementations exactly.
     */
    public native void MuteCamera(boolean Value);

    public native void MuteMicrophone(boolean Value);

    public native void ToggleCamera();

    public native void ToggleMicrophone();

    public native void ToggleSpeaker();

    public native void ToggleParticipantDock();

    public native void LeaveConference();

    public native void SetCameraDevice(int device);

    public native void SetParticipantLimits(int limit);

    public native void SetPreviewModeON(boolean on);

    public native void SetAllowLetterBoxVideoScaling(boolean allow);

    public native void SetEchoCancellation(boolean value);

    public native void EnableAllVideoStreams();

    public native void DisableAllVideoStreams();

    public native void SetLimitedBandwidth(boolean limit);

    public native void SetSelfViewLoopbackPolicy(int mode);

    public native void Login(String ResourceID, String Token, String PortalURI);

    public native void Logout();

    /**
     * Returns true on success; within this class it is called only by initializeVideo, which
     * stores the result.
     */
    public native boolean Construct(String ResourceID, String AndroidLogsDirectory, String AndroidInternalDirectory, Activity act);

    public native void Dispose();

    public native String[] GetParticipantNames();

    public native String[] GetParticipantEntityIds();

    public native int GetParticipantCount();

    public native int GetDockCount();

    public native int[] GetAlarms();

    public native void SetSpeakerVolume(int volume);

    public native boolean IsMicrophoneMuted();

    public native boolean IsCameraMuted();

    public native boolean IsSpeakerMuted();

    public native int SendVideoFrame(byte[] buf, String mode, int index, int width, int height, boolean shouldFlip);

    public native int SendAudioFrame(byte[] buf, int sampleRate, int numChannels, int frameSize, int offset);

    public native int GetAudioFrame(byte[] buf, int sampleRate, int numChannels, int frameSize, int offset);

    public native void Render();

    public native void Resize(int width, int height);

    public native void RenderRelease();

    public native void StartConferenceMedia();

    public native void TouchEvent(int x, int y, int type, int modifiers);

    public native void SetOrientation(int orientation);

    public native void HideToolBar(boolean show);


}
