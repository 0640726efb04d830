// Stand-in for the Vidyo client's LmiVideoCapturer: there is no camera capture, it keeps whether the activity is paused.
package com.vidyo.LmiDeviceManager;

/**
 * The video client's camera capturer, told when the activity that uses the camera pauses and
 * resumes.
 */
public final class LmiVideoCapturer {

    private static boolean activityPaused;

    private LmiVideoCapturer() {
    }

    /** Releases the camera while the activity is paused. */
    public static void onActivityPause() {
        activityPaused = true;
    }

    /** Takes the camera back when the activity resumes. */
    public static void onActivityResume() {
        activityPaused = false;
    }
}
