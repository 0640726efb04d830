// Stand-in for the video client's native libraries (libVidyoClientApp, libndkVideoClient): a Robolectric shadow of MyApplication that answers its native methods.
package com.taldavo.android.member.host;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.taldavo.android.member.application.MyApplication;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays the video client that MyApplication drives through its native methods. Shadowing the
 * class makes Robolectric instrument it, so its System.loadLibrary calls do nothing.
 * <p>
 * The client is one per process, as the native library is. Construct succeeds; Login signs the
 * user in and reports it through the application's loginSuccessfulCallback. As with the real
 * portal, the client enters a conference when the portal joins it to a room: the portal side (the
 * backend stand-in or a test) calls {@link #startConference(String[], String[])} with the room's
 * participants, and the client reports callStartedCallback and then participantsChangedCallback.
 * LeaveConference ends the conference through callEndedCallback, and the portal hears that the
 * user left (Logout leaves it too). The microphone, speaker and camera keep their mute state. Every callback is posted on the main looper, as the client posts
 * its events to the main thread. The other natives do nothing and return neutral values.
 */
@Implements(MyApplication.class)
public class ShadowMyApplication extends ShadowApplication {

    private static final String[] NONE = new String[0];

    static {
        // The device's network is in place before the application's onCreate (the Facebook SDK's first requests).
        try {
            HostNetwork.install();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The application object that started the client, which receives the callbacks. */
    private static MyApplication application;
    private static boolean constructed;
    private static String signedInUser;
    private static boolean conferenceActive;
    private static String[] participantIds = NONE;
    private static String[] participantNames = NONE;
    private static boolean microphoneMuted;
    private static boolean speakerMuted;
    private static boolean cameraMuted;
    private static boolean participantDockShown;
    private static int[] alarms = new int[0];
    /** The portal, told the user's name when the signed-in user leaves its conference. */
    private static java.util.function.Consumer<String> portal;

    @RealObject
    private MyApplication realApplication;

    @Resetter
    public static synchronized void reset() {
        application = null;
        constructed = false;
        signedInUser = null;
        conferenceActive = false;
        participantIds = NONE;
        participantNames = NONE;
        microphoneMuted = false;
        speakerMuted = false;
        cameraMuted = false;
        participantDockShown = false;
        alarms = new int[0];
    }

    // region portal side

    /**
     * The user signed in to the video client, or null. The portal reports this user as online.
     */
    public static synchronized String getSignedInUser() {
        return signedInUser;
    }

    /**
     * The portal that the client tells, with the user's name, when the user leaves its conference.
     */
    public static synchronized void setPortal(java.util.function.Consumer<String> leftConference) {
        portal = leftConference;
    }

    /**
     * Whether the client is in a conference.
     */
    public static synchronized boolean isConferenceActive() {
        return conferenceActive;
    }

    /**
     * The portal has joined the signed-in client to a room: the client enters the conference and
     * reports callStartedCallback, then participantsChangedCallback.
     *
     * @param entityIds the entity ids of everyone in the conference, this client included
     * @param names the display names, in the same order
     * @throws IllegalStateException when no user is signed in
     */
    public static synchronized void startConference(String[] entityIds, String[] names) {
        if (signedInUser == null) {
            throw new IllegalStateException("no user is signed in to the video client");
        }
        conferenceActive = true;
        participantIds = entityIds.clone();
        participantNames = names.clone();
        final MyApplication app = application;
        post(new Runnable() {
            @Override
            public void run() {
                app.callStartedCallback();
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                app.participantsChangedCallback();
            }
        });
    }

    /**
     * Someone joined or left the conference: the client reports participantsChangedCallback.
     *
     * @param entityIds the entity ids of everyone now in the conference, this client included
     * @param names the display names, in the same order
     */
    public static synchronized void changeParticipants(String[] entityIds, String[] names) {
        if (!conferenceActive) {
            return;
        }
        participantIds = entityIds.clone();
        participantNames = names.clone();
        final MyApplication app = application;
        post(new Runnable() {
            @Override
            public void run() {
                app.participantsChangedCallback();
            }
        });
    }

    /**
     * The conference ended on the portal's side: the client reports callEndedCallback.
     */
    public static synchronized void endConference() {
        if (conferenceActive) {
            leave(application);
        }
    }

    /**
     * The client measures the connection: the level (0 none, 1 yellow, 2 red) of each alarm type, by type.
     */
    public static synchronized void setAlarms(int... levels) {
        alarms = levels.clone();
    }

    // endregion

    // region natives

    /**
     * Starts the client. It needs nothing from the directories or the certificate file.
     */
    @Implementation
    protected boolean Construct(String resourceId, String androidLogsDirectory, String androidInternalDirectory, Activity act) {
        synchronized (ShadowMyApplication.class) {
            application = realApplication;
            constructed = true;
        }
        return true;
    }

    /**
     * Stops the client: it signs out and leaves any conference without callbacks.
     */
    @Implementation
    protected void Dispose() {
        synchronized (ShadowMyApplication.class) {
            constructed = false;
            signedInUser = null;
            conferenceActive = false;
            participantIds = NONE;
            participantNames = NONE;
        }
    }

    /**
     * Signs the user in to the portal. Callers pass the portal host, the user name and the
     * password; the portal checks the password when it joins the user to a room. Success is
     * reported through loginSuccessfulCallback, failure (no Construct, or no user name) through
     * loginFailedCallback.
     */
    @Implementation
    protected void Login(String portalHost, final String userName, String password) {
        final MyApplication app = realApplication;
        synchronized (ShadowMyApplication.class) {
            if (constructed && userName != null && !userName.isEmpty()) {
                signedInUser = userName;
                post(new Runnable() {
                    @Override
                    public void run() {
                        app.loginSuccessfulCallback();
                    }
                });
            } else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        app.loginFailedCallback();
                    }
                });
            }
        }
    }

    /**
     * Signs out, leaving any conference first; reports logoutSuccessfulCallback.
     */
    @Implementation
    protected void Logout() {
        final MyApplication app = realApplication;
        synchronized (ShadowMyApplication.class) {
            if (conferenceActive) {
                leave(app);
            }
            signedInUser = null;
            post(new Runnable() {
                @Override
                public void run() {
                    app.logoutSuccessfulCallback();
                }
            });
        }
    }

    @Implementation
    protected void LeaveConference() {
        synchronized (ShadowMyApplication.class) {
            if (conferenceActive) {
                leave(realApplication);
            }
        }
    }

    /**
     * The media of the conference start with it; there is nothing more to start.
     */
    @Implementation
    protected void StartConferenceMedia() {
    }

    @Implementation
    protected void MuteCamera(boolean value) {
        synchronized (ShadowMyApplication.class) {
            cameraMuted = value;
        }
    }

    @Implementation
    protected void MuteMicrophone(boolean value) {
        synchronized (ShadowMyApplication.class) {
            microphoneMuted = value;
        }
    }

    @Implementation
    protected void ToggleCamera() {
        synchronized (ShadowMyApplication.class) {
            cameraMuted = !cameraMuted;
            postUpdateButtonBar(realApplication);
        }
    }

    @Implementation
    protected void ToggleMicrophone() {
        synchronized (ShadowMyApplication.class) {
            microphoneMuted = !microphoneMuted;
            postUpdateButtonBar(realApplication);
        }
    }

    @Implementation
    protected void ToggleSpeaker() {
        synchronized (ShadowMyApplication.class) {
            speakerMuted = !speakerMuted;
            postUpdateButtonBar(realApplication);
        }
    }

    @Implementation
    protected void ToggleParticipantDock() {
        synchronized (ShadowMyApplication.class) {
            participantDockShown = !participantDockShown;
            postUpdateButtonBar(realApplication);
        }
    }

    @Implementation
    protected boolean IsMicrophoneMuted() {
        synchronized (ShadowMyApplication.class) {
            return microphoneMuted;
        }
    }

    @Implementation
    protected boolean IsCameraMuted() {
        synchronized (ShadowMyApplication.class) {
            return cameraMuted;
        }
    }

    @Implementation
    protected boolean IsSpeakerMuted() {
        synchronized (ShadowMyApplication.class) {
            return speakerMuted;
        }
    }

    @Implementation
    protected int GetParticipantCount() {
        synchronized (ShadowMyApplication.class) {
            return participantIds.length;
        }
    }

    @Implementation
    protected String[] GetParticipantEntityIds() {
        synchronized (ShadowMyApplication.class) {
            return participantIds.clone();
        }
    }

    @Implementation
    protected String[] GetParticipantNames() {
        synchronized (ShadowMyApplication.class) {
            return participantNames.clone();
        }
    }

    /**
     * The dock holds the other participants of the conference.
     */
    @Implementation
    protected int GetDockCount() {
        synchronized (ShadowMyApplication.class) {
            return Math.max(0, participantIds.length - 1);
        }
    }

    /**
     * The alarms measured, none until {@link #setAlarms(int...)}.
     */
    @Implementation
    protected int[] GetAlarms() {
        synchronized (ShadowMyApplication.class) {
            return alarms.clone();
        }
    }

    @Implementation
    protected void SetCameraDevice(int device) {
    }

    @Implementation
    protected void SetParticipantLimits(int limit) {
    }

    @Implementation
    protected void SetPreviewModeON(boolean on) {
    }

    @Implementation
    protected void SetAllowLetterBoxVideoScaling(boolean allow) {
    }

    @Implementation
    protected void SetEchoCancellation(boolean value) {
    }

    @Implementation
    protected void EnableAllVideoStreams() {
    }

    @Implementation
    protected void DisableAllVideoStreams() {
    }

    @Implementation
    protected void SetLimitedBandwidth(boolean limit) {
    }

    @Implementation
    protected void SetSelfViewLoopbackPolicy(int mode) {
    }

    @Implementation
    protected void SetSpeakerVolume(int volume) {
    }

    @Implementation
    protected int SendVideoFrame(byte[] buf, String mode, int index, int width, int height, boolean shouldFlip) {
        return 0;
    }

    @Implementation
    protected int SendAudioFrame(byte[] buf, int sampleRate, int numChannels, int frameSize, int offset) {
        return 0;
    }

    @Implementation
    protected int GetAudioFrame(byte[] buf, int sampleRate, int numChannels, int frameSize, int offset) {
        return 0;
    }

    @Implementation
    protected void Render() {
    }

    @Implementation
    protected void Resize(int width, int height) {
    }

    @Implementation
    protected void RenderRelease() {
    }

    @Implementation
    protected void TouchEvent(int x, int y, int type, int modifiers) {
    }

    @Implementation
    protected void SetOrientation(int orientation) {
    }

    @Implementation
    protected void HideToolBar(boolean show) {
    }

    // endregion

    /**
     * Leaves the conference, tells the portal and reports callEndedCallback.
     */
    private static void leave(final MyApplication app) {
        if (portal != null) {
            portal.accept(signedInUser);
        }
        conferenceActive = false;
        participantIds = NONE;
        participantNames = NONE;
        post(new Runnable() {
            @Override
            public void run() {
                app.callEndedCallback();
            }
        });
    }

    private static void postUpdateButtonBar(final MyApplication app) {
        post(new Runnable() {
            @Override
            public void run() {
                app.updateButtonBarCallback();
            }
        });
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
