// Stand-in for CWAC-Camera's CameraView: a plain view in place of the camera preview; a picture is a small real JPEG.
package com.commonsware.cwac.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A camera preview. There is no camera: the view is a plain grey area while the preview runs,
 * and each picture is a small JPEG drawn here and handed to the host's saveImage on the main
 * thread. With a single-shot host the preview stops after a picture until restartPreview.
 */
public class CameraView extends View {

    /** Size of the pictures in pixels. */
    private static final int PICTURE_WIDTH = 320;
    private static final int PICTURE_HEIGHT = 240;

    /** JPEG quality of the pictures. */
    private static final int JPEG_QUALITY = 90;

    /** The sensor of a back camera is mounted turned by 90 degrees, a front one by 270. */
    private static final int BACK_SENSOR_ORIENTATION = 90;
    private static final int FRONT_SENSOR_ORIENTATION = 270;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CameraHost host;
    private boolean inPreview;
    private boolean recording;
    private boolean landscapeLocked;
    private boolean faceDetection;
    private String flashMode = Camera.Parameters.FLASH_MODE_OFF;

    public CameraView(Context context) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
    }

    public void setHost(CameraHost host) {
        this.host = host;
    }

    /**
     * Starts the preview.
     */
    public void onResume() {
        inPreview = true;
        setBackgroundColor(Color.GRAY);
    }

    /**
     * Stops the preview.
     */
    public void onPause() {
        inPreview = false;
        setBackgroundColor(Color.DKGRAY);
    }

    /**
     * Takes a picture for the host.
     */
    public void takePicture(boolean needBitmap, boolean needByteArray) {
        PictureTransaction xact = new PictureTransaction(host);
        xact.needByteArray = needByteArray;
        takePicture(xact);
    }

    /**
     * Takes a picture and hands its JPEG bytes to the transaction's host, on the main thread
     * after the current message.
     *
     * @throws IllegalStateException when the preview is not running
     */
    public void takePicture(final PictureTransaction xact) {
        if (!inPreview) {
            throw new IllegalStateException("Preview mode must have started before you can take a picture");
        }
        if (xact.host.useSingleShotMode()) {
            inPreview = false;
        }
        final byte[] jpeg = xact.needByteArray ? makeJpeg(xact.host.useFrontFacingCamera()) : null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                xact.host.saveImage(xact, jpeg);
            }
        });
    }

    /**
     * A small JPEG: a light field with a dark band, mirrored for the front-facing camera.
     */
    private static byte[] makeJpeg(boolean frontFacing) {
        Bitmap bitmap = Bitmap.createBitmap(PICTURE_WIDTH, PICTURE_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(200, 210, 220));
        Paint band = new Paint();
        band.setColor(Color.rgb(60, 70, 90));
        int left = frontFacing ? PICTURE_WIDTH * 2 / 3 : 0;
        canvas.drawRect(left, 0, left + PICTURE_WIDTH / 3, PICTURE_HEIGHT, band);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Marks the view as recording; the plain camera records no video.
     */
    public void record() throws Exception {
        if (!inPreview) {
            throw new IllegalStateException("Preview mode must have started before you can record");
        }
        recording = true;
    }

    public void stopRecording() throws IOException {
        recording = false;
    }

    /**
     * The rotation of the preview against the display, in degrees, as the camera's sensor
     * orientation and the display's rotation give it.
     */
    public int getDisplayOrientation() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        if (host != null && host.useFrontFacingCamera()) {
            return (360 - (FRONT_SENSOR_ORIENTATION + degrees) % 360) % 360;
        }
        return (BACK_SENSOR_ORIENTATION - degrees + 360) % 360;
    }

    public void lockToLandscape(boolean enable) {
        landscapeLocked = enable;
    }

    /**
     * The plain camera has a fixed focus, so there is no auto focus to run.
     */
    public void autoFocus() {
    }

    public void cancelAutoFocus() {
    }

    public boolean isAutoFocusAvailable() {
        return false;
    }

    /**
     * Starts the preview again, after a single-shot picture.
     */
    public void restartPreview() {
        inPreview = true;
    }

    public String getFlashMode() {
        return flashMode;
    }

    public void setFlashMode(String mode) {
        flashMode = mode;
    }

    /**
     * A zoom request; the plain camera has no zoom, see doesZoomReallyWork.
     */
    public ZoomTransaction zoomTo(int level) {
        return new ZoomTransaction(level);
    }

    public boolean doesZoomReallyWork() {
        return false;
    }

    public void startFaceDetection() {
        faceDetection = true;
    }

    public void stopFaceDetection() {
        faceDetection = false;
    }
}
