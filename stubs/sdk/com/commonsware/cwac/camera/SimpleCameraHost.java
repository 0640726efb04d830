// Stand-in for CWAC-Camera's SimpleCameraHost: the default host, which saves each picture as a JPEG file.
package com.commonsware.cwac.camera;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A CameraHost that uses the back camera with a full-bleed preview and saves each picture to
 * getPhotoPath(), in the public Pictures directory, named after the time it was taken.
 */
public class SimpleCameraHost implements CameraHost {

    private static final String LOG_TAG = SimpleCameraHost.class.getSimpleName();

    /**
     * The plain host needs nothing from the context.
     */
    public SimpleCameraHost(Context context) {
    }

    @Override
    public boolean useFrontFacingCamera() {
        return false;
    }

    @Override
    public boolean useSingleShotMode() {
        return false;
    }

    @Override
    public boolean useFullBleedPreview() {
        return true;
    }

    @Override
    public void onCameraFail(FailureReason reason) {
        Log.e(LOG_TAG, "Camera failure: " + reason);
    }

    /**
     * Writes the JPEG bytes to getPhotoPath(), replacing any file there.
     */
    @Override
    public void saveImage(PictureTransaction xact, byte[] image) {
        File photo = getPhotoPath();
        File directory = photo.getParentFile();
        if (directory != null) {
            directory.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(photo);
            out.write(image);
            out.getFD().sync();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Exception saving picture to " + photo, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Exception closing " + photo, e);
                }
            }
        }
    }

    /**
     * The file the next picture is saved to.
     */
    protected File getPhotoPath() {
        return new File(getPhotoDirectory(), getPhotoFilename());
    }

    /**
     * The directory pictures are saved in: the public Pictures directory.
     */
    protected File getPhotoDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    /**
     * A name made from the current time, such as Photo_20240131_093005.jpg.
     */
    protected String getPhotoFilename() {
        String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return "Photo_" + ts + ".jpg";
    }
}
