// Stand-in for CWAC-Camera's CameraHost: what a CameraView asks its host about, and where it hands pictures.
package com.commonsware.cwac.camera;

/**
 * The host of a CameraView: chooses the camera and the preview, and receives each picture.
 */
public interface CameraHost {

    /**
     * Why the camera could not be used.
     */
    enum FailureReason {
        NO_CAMERAS_REPORTED, UNKNOWN
    }

    /** Whether to use the front-facing camera instead of the back one. */
    boolean useFrontFacingCamera();

    /** Whether the preview stops after each picture until restartPreview. */
    boolean useSingleShotMode();

    /** Whether the preview fills the view, cropping the picture. */
    boolean useFullBleedPreview();

    /** The camera could not be opened. */
    void onCameraFail(FailureReason reason);

    /** A picture has been taken: image holds its JPEG bytes. */
    void saveImage(PictureTransaction xact, byte[] image);
}
