/*
 * Lets the user capture a photo with a camera fragment or pick an image from the gallery. It
 * returns the chosen image's URI to the caller once the image's size passes the configured
 * attachment limit. Capture runs through the current AWCameraFragment, which calls back
 * onPictureSaved. That callback posts messages to a static PhotoHandler, which swaps the buttons
 * and shows the decoded preview on the handler's thread. Gallery picks are only recorded in
 * onActivityResult and are checked later in onPostResume. Before each new capture, retake, camera
 * switch or back press, cleanup deletes the current fragment's previous photo file.
 */
package com.taldavo.android.member.activity.photo;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.application.MyApplication;
import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.fragment.AWCameraFragment;
import com.taldavo.android.member.util.CustomAlertDialogFragment;
import com.taldavo.android.member.util.LogUtil;

import java.io.File;

public class TakePhotoActivity extends BaseApplicationFragmentActivity
        implements AWCameraFragment.OnPictureReadyListener {

    private static final String LOG_TAG = TakePhotoActivity.class.getName();

    FrameLayout cameraView;

    /** Whether the device has more than one camera, so the user can switch between them. */
    private boolean hasTwoCameras = Camera.getNumberOfCameras() > 1;
    /**
     * Created lazily by switchCameras and reused on later switches; the fragment made in onCreate
     * is held only in current, so the first switch always creates a new fragment.
     */
    private AWCameraFragment std;
    private AWCameraFragment ffc;
    /**
     * The fragment shown in the preview container; every capture, photo-path lookup and cleanup
     * goes through it.
     */
    private AWCameraFragment current;

    ImageButton btnSwitchCamera;
    Button btnChoosePic;
    Button btnRetakePic;
    Button takeAPicture;
    Button usePic;

    ImageView imagePreview;

    private static MyApplication app;

    /**
     * Static, so app and photo_handler are shared by all instances; onDestroy clears them only
     * while the handler still belongs to the instance being destroyed.
     */
    private static Handler photo_handler;

    private static final Integer REQ_CODE_PICK_IMAGE = 1101;

    /**
     * Set only by onActivityResult on RESULT_OK and reset in every onPostResume, so each pick is
     * processed once.
     */
    private Integer activityResult;
    private Intent activityResultData;
    private static final String MAX_SIZE_ERROR_DIALOG = "maxSizeError";

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
            this.getSupportActionBar().setHomeButtonEnabled(true);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        this.setContentView(R.layout.take_photo);
        final Application application = this.getApplication();
        if (application instanceof MyApplication) {
            app = (MyApplication) application;
        } else {
            app = null;
        }

        // The handler is created on the thread running onCreate, so messages posted from
        // onPictureSaved are handled there; it is also registered on the application object.
        photo_handler = new PhotoHandler(this);
        app.setHandler(photo_handler);

        current = AWCameraFragment.newInstance(hasTwoCameras);
        btnRetakePic = (Button) findViewById(R.id.btn_retake_pic);
        usePic = (Button) findViewById(R.id.btn_use_pic);
        takeAPicture = (Button) findViewById(R.id.btn_take_pic);
        btnChoosePic = (Button) findViewById(R.id.btn_choose_pic);
        btnSwitchCamera = (ImageButton) findViewById(R.id.btn_switch_camera);
        imagePreview = (ImageView) findViewById(R.id.preview_image);
        cameraView = (FrameLayout) findViewById(R.id.preview);

        btnRetakePic.setVisibility(View.GONE);
        btnRetakePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                TakePhotoActivity.this.restartPreview();
            }
        });

        takeAPicture.setVisibility(View.VISIBLE);
        takeAPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // If starting the capture throws, the activity gives up and returns
                // RESULT_CANCELED to its caller.
                try {
                    TakePhotoActivity.this.takePicture();
                } catch (final Exception e) {
                    e.printStackTrace();
                    TakePhotoActivity.this.setResult(RESULT_CANCELED);
                    TakePhotoActivity.this.finish();
                }
            }
        });

        usePic.setVisibility(View.GONE);
        usePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // File.length() returns 0 for a missing file, which checkFileSize accepts; when
                // the size is over the limit, the dialog is shown and the activity stays open.
                final long imageSize = current.getPhotoPath().length();
                final boolean size_verified = checkFileSize(imageSize);

                if (size_verified) {
                    final Intent intent = new Intent();
                    final Uri imageUri = Uri.fromFile(current.getPhotoPath());
                    intent.setData(imageUri);
                    TakePhotoActivity.this.setResult(RESULT_OK, intent);
                    TakePhotoActivity.this.finish();
                }
            }
        });

        btnChoosePic.setVisibility(View.VISIBLE);
        btnChoosePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                final Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                photoPickerIntent.setType("image/*");
                TakePhotoActivity.this.startActivityForResult(photoPickerIntent, TakePhotoActivity.REQ_CODE_PICK_IMAGE);
            }
        });

        btnSwitchCamera.setVisibility(!hasTwoCameras ? View.GONE : View.VISIBLE);
        btnSwitchCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                TakePhotoActivity.this.switchCameras();
            }
        });
        // replace rather than add, so later switches swap the fragment inside the same container.
        getSupportFragmentManager().beginTransaction().replace(R.id.preview, current).commit();
    }

    @Override
    protected void onDestroy() {
        // Drop the shared handler only if it still belongs to this instance.
        if (photo_handler instanceof PhotoHandler && ((PhotoHandler) photo_handler).activity == this) {
            // Clearing pending messages keeps a late capture callback from reaching this destroyed
            // activity through the handler's reference to it.
            photo_handler.removeCallbacksAndMessages(null);
            if (app != null) {
                app.setHandler(null);
            }
            photo_handler = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Routes the up button through onBackPressed so the last photo file is deleted before
            // leaving.
            this.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Deletes the current photo, then picks the other lens based on which one the current fragment
     * uses, restores the live preview and capture buttons, and swaps the fragment in.
     */
    private void switchCameras() {
        this.cleanup();
        if (current.useFrontFacingCamera()) {
            if (std == null) {
                std = AWCameraFragment.newInstance(false);
            }
            Log.d(LOG_TAG, "switched to standard camera");
            current = std;
        } else {
            if (ffc == null) {
                ffc = AWCameraFragment.newInstance(true);
            }
            Log.d(LOG_TAG, "switched to front-facing camera");
            current = ffc;
        }
        cameraView.setVisibility(View.VISIBLE);
        imagePreview.setVisibility(View.GONE);
        this.resetButtons();
        getSupportFragmentManager().beginTransaction().replace(R.id.preview, current).commit();
    }

    /**
     * Unlike switchCameras, keeps the same fragment and asks it to restart its preview after
     * deleting the saved photo.
     */
    private void restartPreview() {
        this.cleanup();

        cameraView.setVisibility(View.VISIBLE);
        imagePreview.setVisibility(View.GONE);

        current.restartPreview();
        this.resetButtons();
    }

    private void resetButtons() {
        btnRetakePic.setVisibility(View.GONE);
        usePic.setVisibility(View.GONE);
        takeAPicture.setVisibility(View.VISIBLE);
        btnChoosePic.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        this.cleanup();
        super.onBackPressed();
    }

    /**
     * The result of delete is ignored, so a file that cannot be removed stays on disk.
     */
    private void cleanup() {
        // clean up any old files
        if (null != current) {
            final File lastpic = current.getPhotoPath();
            if (lastpic.exists()) {
                lastpic.delete();
            }
        }
    }

    /**
     * The capture button stays disabled until useSavedPicture re-enables it, so a second capture
     * cannot start while the first is being saved.
     */
    private void takePicture() {
        Log.d(LOG_TAG, "taking picture, previewing");
        this.cleanup();

        // take the picture
        current.takePicture();

        takeAPicture.setEnabled(false);
    }

    /**
     * Hides the live camera view and decodes the captured bytes at full resolution (inSampleSize
     * 1) into the preview image; the purgeable and shareable flags are deprecated, hence the
     * suppression.
     */
    @SuppressWarnings("deprecation")
    public void showPreview(final byte[] imageToShow) {
        cameraView.setVisibility(View.GONE);

        // set picture in imageview and display it
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPurgeable = true;
        opts.inInputShareable = true;
        opts.inMutable = false;
        opts.inSampleSize = 1;
        imagePreview.setImageBitmap(BitmapFactory.decodeByteArray(imageToShow, 0, imageToShow.length, opts));

        imagePreview.setVisibility(View.VISIBLE);

    }

    /**
     * Posts message 20 first, which PhotoHandler maps to useSavedPicture, and then, only in
     * single-shot mode with data, message 21 carrying the bytes for showPreview; the handler
     * processes them in that order.
     */
    @Override
    public void onPictureSaved(final boolean singleShotMode, final byte[] image) {
        photo_handler.sendEmptyMessage(20);
        if (singleShotMode && image != null) {
            final Message msg = new Message();
            msg.what = 21;
            msg.obj = image;
            photo_handler.sendMessage(msg);
        }
    }

    /**
     * Reached through handler message 20: it toasts the saved file's name, shows retake and use,
     * re-enables but hides the capture button, and hides the gallery button.
     */
    public void useSavedPicture() {
        // notify the user the image has been saved.
        final Uri imageUri = Uri.fromFile(current.getPhotoPath());
        final String successMsg = getString(R.string.take_photo_saved, imageUri.getLastPathSegment());
        final Toast toast = Toast.makeText(this, successMsg, Toast.LENGTH_LONG);
        toast.show();

        btnRetakePic.setVisibility(View.VISIBLE);
        usePic.setVisibility(View.VISIBLE);
        takeAPicture.setEnabled(true);
        takeAPicture.setVisibility(View.GONE);

        btnChoosePic.setVisibility(View.GONE);
    }

    /**
     * Handles the gallery result here rather than in onActivityResult, so the size check and any
     * over-limit dialog run once the activity has resumed. The size is read from the
     * OpenableColumns.SIZE column of the first row the resolver returns.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        LogUtil.d(LOG_TAG, "onPostResume called");

        // Integer.equals is false for null, so nothing runs before a pick has been recorded.
        if (REQ_CODE_PICK_IMAGE.equals(activityResult)) {
            final Uri imageUri = activityResultData.getData();

            //GET FILE SIZE
            final Cursor returnCursor =
                    getContentResolver().query(imageUri, null, null, null, null);
            final int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
            returnCursor.moveToFirst();

            final long imageSize = returnCursor.getLong(sizeIndex);
            returnCursor.close();

            final boolean size_verified = checkFileSize(imageSize);

            if (size_verified) {
                setResult(RESULT_OK, activityResultData);
                finish();
            }

        }

        activityResult = 0;
        activityResultData = null;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any successful result is recorded with its request code; a cancelled result leaves the
        // fields as the last onPostResume reset them.
        if (resultCode == RESULT_OK) {
            LogUtil.d(LOG_TAG, "on activity result called");
            activityResult = requestCode;
            activityResultData = data;
        }
    }

    /**
     * Returns true when the size is within the installation's attachment limit, which is given in
     * KB; a null or zero limit means no limit. Example: a 2048 KB limit is 2,097,152 bytes, so a
     * 3,000,000-byte file fails and the dialog reports 2097152 / 1048576 = 2 MB, truncated by
     * integer division.
     */
    private boolean checkFileSize(final long fileSize) {
        boolean fits = false;
        long attachmentMaxSize = 0;

        final MemberAppData memberAppData = MemberAppData.getInstance();
        final Integer attachmentMaxSizeKB =
                memberAppData.getInstallationConfiguration().getAttachmentMaxSize();

        if (attachmentMaxSizeKB != null) {
            attachmentMaxSize = attachmentMaxSizeKB * 1024;
        }

        if ((attachmentMaxSize != 0) && (fileSize > attachmentMaxSize)) {
            final long attachmentMaxSizeMb = attachmentMaxSize / (long) 1048576;
            final String errorMessage =
                    getString(R.string.attachment_max_size_exceeded, attachmentMaxSizeMb);
            CustomAlertDialogFragment.showSimpleDialog(this, MAX_SIZE_ERROR_DIALOG,
                    errorMessage);
        } else {
            fits = true;
        }
        return fits;
    }

    /**
     * Keeps a fixed reference to its activity and ignores messages once that activity is
     * finishing, for example after use was tapped.
     */
    private static final class PhotoHandler extends Handler {

        final TakePhotoActivity activity;

        public PhotoHandler(final TakePhotoActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(final Message msg) {

            if (!activity.isFinishing()) {

                if (msg.what == 20) {
                    activity.useSavedPicture();
                }

                if (msg.what == 21) {
                    activity.showPreview((byte[]) msg.obj);
                }

            }

        }
    }

}
