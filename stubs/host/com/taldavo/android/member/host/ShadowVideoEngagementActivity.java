// Stand-in for the video client's native libraries (libVidyoClientApp, libndkVideoClient) as the older VideoEngagementActivity drives them: a Robolectric shadow that answers its own native methods.
package com.taldavo.android.member.host;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.taldavo.android.member.activity.engagement.VideoEngagementActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the video client that VideoEngagementActivity drives through its own native methods.
 * Shadowing the class makes Robolectric instrument it, so its System.loadLibrary calls do nothing.
 * <p>
 * Construct starts the client; Login signs the user in and reports it through the activity's
 * vidyoSignedInCallback, Logout through vidyoSignedOutCallback. LeaveConference, which the
 * activity calls while it is in a conference, ends it through vidyoConferenceEnded. Callbacks are
 * posted on the main looper, as the client posts its events to the main thread. The other natives
 * do nothing.
 */
@Implements(VideoEngagementActivity.class)
public class ShadowVideoEngagementActivity extends ShadowActivity {

    private static boolean constructed;
    private static String signedInUser;

    @RealObject
    private VideoEngagementActivity realActivity;

    @Resetter
    public static synchronized void reset() {
        constructed = false;
        signedInUser = null;
    }

    /** Whether the client has been started (and not disposed). */
    public static synchronized boolean isConstructed() {
        return constructed;
    }

    /** The user signed in to the video client, or null. */
    public static synchronized String getSignedInUser() {
        return signedInUser;
    }

    @Implementation
    protected long Construct(String certsdir, String logFileDirectory, String tempdir, Activity listener) {
        synchronized (ShadowVideoEngagementActivity.class) {
            constructed = true;
        }
        return 1;
    }

    @Implementation
    protected void Dispose() {
        synchronized (ShadowVideoEngagementActivity.class) {
            constructed = false;
            signedInUser = null;
        }
    }

    @Implementation
    protected void Login(String host, String user, String password) {
        synchronized (ShadowVideoEngagementActivity.class) {
            if (constructed && user != null && !user.isEmpty()) {
                signedInUser = user;
                post(realActivity, "vidyoSignedInCallback");
            }
        }
    }

    @Implementation
    protected void Logout(Activity parent) {
        synchronized (ShadowVideoEngagementActivity.class) {
            signedInUser = null;
            post(realActivity, "vidyoSignedOutCallback");
        }
    }

    @Implementation
    protected void LeaveConference(Activity parent) {
        synchronized (ShadowVideoEngagementActivity.class) {
            if (signedInUser != null) {
                post(realActivity, "vidyoConferenceEnded");
            }
        }
    }

    @Implementation
    protected void StartConferenceMedia() {
    }

    @Implementation
    protected void SetPreviewModeON(boolean enabled) {
    }

    @Implementation
    protected void SetCameraDevice(int id) {
    }

    @Implementation
    protected void MuteCamera(boolean mute) {
    }

    @Implementation
    protected void SetEchoCancellation(boolean isEcho) {
    }

    @Implementation
    protected void SetLimitedBandwidth(boolean limited) {
    }

    @Implementation
    protected void HideToolBar(boolean visible) {
    }

    @Implementation
    protected void SetOrientation(int orientation) {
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
    protected void TouchEvent(int x, int y, int type, int timeDelta) {
    }

    /** Calls the activity's own (private) callback on the main looper. */
    private static void post(final VideoEngagementActivity activity, final String callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ReflectionHelpers.callInstanceMethod(activity, callback);
            }
        });
    }
}
