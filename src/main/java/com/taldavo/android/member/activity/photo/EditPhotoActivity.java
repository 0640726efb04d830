package com.taldavo.android.member.activity.photo;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.BaseApplicationFragmentActivity;
import com.taldavo.android.member.entities.engagement.DocumentRecord;
import com.taldavo.android.member.fragment.DeleteDocumentResponderFragment;
import com.taldavo.android.member.util.ImageUtils;
import com.taldavo.android.member.util.LogUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * <p>The Class EditPhotoActivity extends {@link com.taldavo.android.member.activity.BaseApplicationFragmentActivity}</p>
 * <p>
 * <p>
 * This activity displays a preview of a photo and lets the user delete it.
 * </p>
 */
public class EditPhotoActivity extends BaseApplicationFragmentActivity implements DeleteDocumentResponderFragment.DeleteDocumentListener {
    /**
     * Log tag for this activity.
     */
    private static final String LOG_TAG = EditPhotoActivity.class.getName();

    /**
     * The current record selected for edit (if none will be null)
     */
    private DocumentRecord photoRecord;

    /**
     * The current photo being viewed
     */
    private Uri photoUri;

    // Intent extra keys
    private static final String PHOTO_URI = "photoUri";
    /**
     * Both extras are parcelables and are read back with getParcelable in onCreate.
     */
    private static final String PHOTO_RECORD = "photoRecord";

    /**
     * Makes a new instance of EditPhotoActivity
     *
     * @param context     the context
     * @param photoUri    the photo to edit
     * @param documentRecord the record to edit
     * @return the intent
     */
    public static Intent makeIntent(Context context, Uri photoUri, DocumentRecord documentRecord) {
        // documentRecord is the record that the delete button later sends to the delete responder.
        Intent intent = new Intent(context, EditPhotoActivity.class);
        intent.putExtra(PHOTO_URI, photoUri);
        intent.putExtra(PHOTO_RECORD, documentRecord);

        return intent;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        setContentView(R.layout.edit_photo);

        // read the photo and its record from the intent extras
        Bundle mExtras = getIntent().getExtras();
        if (mExtras != null) {
            photoUri = (Uri) mExtras.getParcelable(PHOTO_URI);
            photoRecord = mExtras.getParcelable(PHOTO_RECORD);
        }

        // Get photo to edit
        if (photoUri == null) {
            // With no photo there is nothing to show, so the activity closes and none of the views
            // are set up.
            finish();
        }
        else {
            // Setup delete button
            Button btnDeletePhoto = (Button) findViewById(R.id.btn_right);
            btnDeletePhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onDeletePhotoClicked();
                }
            });

            ImageView mPhotoView = (ImageView) findViewById(R.id.photo1);

            // Display the image, setting up the correct size and orientation
            LogUtil.d(LOG_TAG, "create preview bitmap");

            int rotationDegrees = 0;

            // read the rotation stored in the EXIF data
            try {
                // getPath is used as a file path for reading EXIF. If reading fails, the error is
                // only logged and the rotation stays 0.
                String path = photoUri.getPath();
                ExifInterface exif = new ExifInterface(path);
                int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                float rotation = xexifOrientationToDegrees(exifOrientation);
                rotationDegrees += rotation;

            }
            catch (IOException e) {
                LogUtil.e(LOG_TAG, "Error checking exif", e);
            }

            // get the window size
            DisplayMetrics metrics = new DisplayMetrics();
            getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int windowHeight = metrics.heightPixels;
            int windowWidth = metrics.widthPixels;

            // cap the preview size to limit memory use
            if (windowHeight > 650) {
                windowHeight = 650;
            }

            // Example: a 1080 x 1920 display gives a 600 x 650 preview target. Smaller screens
            // keep their own size.
            if (windowWidth > 600) {
                windowWidth = 600;
            }

            try {
                LogUtil.d(LOG_TAG, "create preview bitmap");
                // Decoding runs off the UI thread. The task keeps the view only through a weak
                // reference.
                BitmapWorkerTask workerTask = new BitmapWorkerTask(mPhotoView, getContentResolver(), windowWidth, windowHeight);
                workerTask.execute(photoUri);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Starts deleting the photo document
     */
    private void onDeletePhotoClicked() {

        // A photo attached to a new message was never uploaded as a document: it is only dropped.
        if (photoRecord == null) {
            onDocumentDeleteSuccess(null);
            return;
        }

        DeleteDocumentResponderFragment deleteDocumentResponder = DeleteDocumentResponderFragment.newInstance(photoRecord);

        // Adds a headless fragment that does the deletion. The outcome comes back through
        // onDocumentDeleteSuccess or onDocumentDeleteFailure.
        getSupportFragmentManager().beginTransaction().add(deleteDocumentResponder, DeleteDocumentResponderFragment.TAG).commit();

    }

    @Override
    public void onDocumentDeleteSuccess(DocumentRecord documentRecord) {

        // Report the deleted photo to the calling activity and close.

        Intent intent = new Intent();
        // Returns the photo URI so the caller can tell which photo was removed.
        intent.setData(photoUri);
        setResult(Activity.RESULT_OK, intent);
        this.finish();
    }

    @Override
    public void onDocumentDeleteFailure(DocumentRecord documentRecord) {

        // On failure the screen stays open, so the user can try again.
        Toast.makeText(this, R.string.attachment_delete_failed, Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles getting screen orientation
     *
     * @return int value of orientation
     */
    public int getScreenOrientation() {
        // Compares the default display's width and height: equal gives 3, narrower than tall gives
        // 1, otherwise 2.
        Display getOrient = getWindowManager().getDefaultDisplay();

        int orientation;

        if (getOrient.getWidth() == getOrient.getHeight()) {
            orientation = 3;
        }
        else if (getOrient.getWidth() < getOrient.getHeight()) {
            orientation = 1;
        }
        else {
            orientation = 2;
        }

        return orientation;
    }

    /**
     * Converts an EXIF orientation value to degrees of rotation
     *
     * @param exifOrientation the EXIF orientation value
     * @return the rotation in degrees
     */
    public static float xexifOrientationToDegrees(int exifOrientation) {

        // Only the three pure rotations map to degrees. Mirrored, transposed and unknown values
        // all give 0.
        switch (exifOrientation) {

            case ExifInterface.ORIENTATION_ROTATE_90: {
                return 90f;
            }

            case ExifInterface.ORIENTATION_ROTATE_180: {
                return 180f;
            }

            case ExifInterface.ORIENTATION_ROTATE_270: {
                return 270f;
            }

            case ExifInterface.ORIENTATION_NORMAL:
            default: {
                return 0f;
            }

        }

    }

    // Task to do background photo access
    class BitmapWorkerTask extends AsyncTask<Uri, Integer, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;

        private final ContentResolver contentResolver;

        private int width = 0;
        private int height = 0;

        public BitmapWorkerTask(ImageView imageView, ContentResolver contentResolver, int width, int height) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<ImageView>(imageView);
            this.contentResolver = contentResolver;
            this.width = width;
            this.height = height;
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(Uri... imageUri) {
            Bitmap b = null;
            try {
                // Only the first URI is decoded. A missing file yields a null bitmap, which
                // onPostExecute ignores.
                b = ImageUtils.loadPreviewBitmapFromFile(imageUri[0], contentResolver, width, height, getScreenOrientation());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return b;
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Leaves the view empty if decoding failed, and does nothing if the view has already
            // been collected.
            if ((imageViewReference != null) && (bitmap != null)) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

}
