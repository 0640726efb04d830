package com.taldavo.android.member.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.taldavo.android.member.R;
import com.commonsware.cwac.camera.CameraHost;
import com.commonsware.cwac.camera.CameraView;
import com.commonsware.cwac.camera.PictureTransaction;
import com.commonsware.cwac.camera.SimpleCameraHost;
import com.commonsware.cwac.camera.ZoomTransaction;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Hosts a camera preview and passes every saved picture to the activity, which must implement
 * OnPictureReadyListener.
 */
public class AWCameraFragment extends Fragment {

	public interface OnPictureReadyListener {

		/**
		 * Called after the host has saved the picture. imageBytes is the same array that was
		 * handed to saveImage.
		 */
		void onPictureSaved(boolean singleShotMode, byte[] imageBytes);
	}

	private static final String KEY_USE_FFC = "com.taldavo.android.camera.USE_FFC";

	private static final String LOG_TAG = AWCameraFragment.class.getName();

	/**
	 * Returns callback for handling picture.
	 * 
	 * @return listener Object that handles when the picture is ready.
	 */
	public OnPictureReadyListener getListener() {
		// The cast throws ClassCastException if the hosting activity does not implement
		// OnPictureReadyListener.
		return (OnPictureReadyListener) getActivity();
	}

    /**
     * Returns a new instance of the camera fragment, configured to use the
     * front facing camera if specified.
     * 
     * @param useFrontFacingCamera
     *            Whether to use the front facing camera
     * @return An instance of the camera fragment
     */
    public static AWCameraFragment newInstance(boolean useFrontFacingCamera) {
        AWCameraFragment frag = new AWCameraFragment();

        Bundle b = new Bundle();
        // Kept in the arguments so the choice survives fragment recreation.
        // AWCameraHost.useFrontFacingCamera reads it back.
        b.putBoolean(KEY_USE_FFC, useFrontFacingCamera);
        frag.setArguments(b);

        Log.d(LOG_TAG,
                "creating camera fragment - using front-facing = "
                        + useFrontFacingCamera);

        return frag;
    }

	private CameraView cameraView = null;
	private CameraHost host = null;
	private String filename;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
		// Set once per instance, so every picture this fragment saves gets the same name.
		filename = generateFilename();
		// Must run before onCreateView. Otherwise getCameraHost falls back to a plain
		// SimpleCameraHost, and the casts in useFrontFacingCamera and getPhotoPath throw.
		setHost(new AWCameraHost(getActivity()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		CameraView cv = new CameraView(getActivity());
		cameraView = cv;
		cv.setHost(getCameraHost());
		return cv;
	}

	@Override
	public void onResume() {
		super.onResume();
		cameraView.onResume();
	}

	@Override
	public void onPause() {
		// Recording is stopped before the view pauses. A failure to stop is only logged, so the
		// pause still completes.
		if (isRecording()) {
			try {
				stopRecording();
			} catch (IOException e) {
				Log.e(getClass().getSimpleName(),
						"Exception stopping recording in onPause()", e);
			}
		}

		cameraView.onPause();

		super.onPause();
	}

	protected void setCameraView(CameraView cv) {
		cameraView = cv;
	}

	/**
	 * Creates a plain SimpleCameraHost lazily if none is set. Callers that cast the result to
	 * AWCameraHost depend on onCreate having installed one first.
	 */
	public CameraHost getCameraHost() {
		if (host == null) {
			host = new SimpleCameraHost(getActivity());
		}

		return host;
	}

	public void setHost(CameraHost host) {
		this.host = host;
	}

	public void takePicture() {
		takePicture(false, true);
	}

	public void takePicture(boolean needBitmap, boolean needByteArray) {
		cameraView.takePicture(needBitmap, needByteArray);
	}

	public void takePicture(PictureTransaction xact) {
		cameraView.takePicture(xact);
	}

	public boolean isRecording() {
		// Only this delegate tolerates a missing view, because onPause calls it. The other
		// delegates require onCreateView to have run.
		return (cameraView == null ? false : cameraView.isRecording());
	}

	public void record() throws Exception {
		cameraView.record();
	}

	public void stopRecording() throws IOException {
		cameraView.stopRecording();
	}

	public int getDisplayOrientation() {
		return (cameraView.getDisplayOrientation());
	}

	public void lockToLandscape(boolean enable) {
		cameraView.lockToLandscape(enable);
	}

	public void autoFocus() {
		cameraView.autoFocus();
	}

	public void cancelAutoFocus() {
		cameraView.cancelAutoFocus();
	}

	/**
	 * Determine if auto focus is available on the device.
	 * 
	 * @return true if auto focus is available, false otherwise.
	 */
	public boolean isAutoFocusAvailable() {
		return cameraView.isAutoFocusAvailable();
	}

	public void restartPreview() {
		cameraView.restartPreview();
	}

	/**
	 * Returns the flash mode.
	 * 
	 * @return Flash mode set for the device.
	 */
	public String getFlashMode() {
		return cameraView.getFlashMode();
	}

	public ZoomTransaction zoomTo(int level) {
		return (cameraView.zoomTo(level));
	}

	public void startFaceDetection() {
		cameraView.startFaceDetection();
	}

	public void stopFaceDetection() {
		cameraView.stopFaceDetection();
	}

	public boolean doesZoomReallyWork() {
		return (cameraView.doesZoomReallyWork());
	}

	public void setFlashMode(String mode) {
		cameraView.setFlashMode(mode);
	}

    /**
     * Generates a filename based on date/time.
     * 
     * @return Generated photo filename.
     */
    private String generateFilename() {
        // Format is name_millis.jpg, where name is the resource text; for example, 1234567890123
        // ms gives name_1234567890123.jpg.
        return getString(R.string.take_photo_filename) + "_" + new Date().getTime()
                + ".jpg";
    }

    /**
     * Whether to use the front facing camera.
     * 
     * @return true to use the front facing camera
     */
    public boolean useFrontFacingCamera() {
        return ((AWCameraHost) getCameraHost()).useFrontFacingCamera();
    }

    /**
     * Gets the path where to store the photo.
     * 
     * @return photoPath Path where to store the photo.
     */
    public File getPhotoPath() {
        return ((AWCameraHost) getCameraHost()).getPhotoPath();
    }


	class AWCameraHost extends SimpleCameraHost {

		public AWCameraHost(Context ctxt) {
			super(ctxt);
		}

        /* (non-Javadoc)
        * @see com.commonsware.cwac.camera.SimpleCameraHost#useFrontFacingCamera()
        */
        @Override public boolean useFrontFacingCamera() {
            Bundle args = getArguments();
            // Requires the fragment to have been built through newInstance. Without arguments this
            // dereference throws NullPointerException.
            return (args.getBoolean(KEY_USE_FFC));
        }

        @Override 
        public boolean useSingleShotMode() {
            // This value is passed on to the listener in saveImage.
            return true;
        }

        @Override
        public File getPhotoPath() {
            return super.getPhotoPath();
        }

        /*
* (non-Javadoc)
*
* @see
* com.commonsware.cwac.camera.SimpleCameraHost#useFullBleedPreview()
*/
@Override
public boolean useFullBleedPreview() {
return false;
}

		@Override
		protected String getPhotoFilename() {
			return filename;
		}

		@Override
		public void onCameraFail(FailureReason reason) {
			super.onCameraFail(reason);
			Log.e(LOG_TAG, "Camera failure: " + reason.toString());
			Toast.makeText(getActivity(),
					"Sorry, but you cannot use the camera now!",
					Toast.LENGTH_LONG).show();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.commonsware.cwac.camera.SimpleCameraHost#saveImage()
		 */
		@Override
		public void saveImage(final PictureTransaction xact, final byte[] image) {

            // The superclass save runs first, so the image is written before the listener hears
            // about it.
            super.saveImage(xact, image);
            final boolean isSingleShotMode = this.useSingleShotMode();

            // Calls the activity through getListener, so the fragment must still be attached.
            getListener().onPictureSaved(isSingleShotMode, image);
		}
	}
}
