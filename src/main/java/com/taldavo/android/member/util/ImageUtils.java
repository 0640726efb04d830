/*
 * Image helpers for decoding a Base64-encoded image, loading a downsampled and possibly rotated
 * preview bitmap from a content Uri, and loading a remote image into an ImageView through one
 * shared Picasso instance. The preview loader reads the Uri twice, first for the dimensions only
 * and then for the pixels, and picks a power-of-two sample size between the two reads. The Picasso
 * instance is built on first use and kept in a static field.
 */
package com.taldavo.android.member.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Base64;
import android.widget.ImageView;

import com.taldavo.android.member.restws.RestHttpClient;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class ImageUtils {

    private static final String LOG_TAG = ImageUtils.class.getName();
    private static Picasso picasso;

    public static Bitmap generateDecodedImage(byte[] eImage) {
        byte[] decodedString = Base64.decode(eImage, Base64.DEFAULT);
        // Returns null when the decoded bytes are not an image BitmapFactory can read.
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        return decodedByte;
    }

    public static Bitmap loadPreviewBitmapFromFile(Uri uri, ContentResolver contentResovler, int reqWidth, int reqHeight, int currentOrientation)
            throws FileNotFoundException {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream boundsStream = contentResovler.openInputStream(uri);
        try {
            BitmapFactory.decodeStream(boundsStream, null, options);
        } finally {
            Utils.closeQuietly(boundsStream);
        }

        /* In portrait orientation, a wide image is rotated */
        boolean rotateClockwise = false;
        // Example: a 4000x3000 image with a requested 480x800 in portrait is rotated, and the
        // target becomes 800x480 so it matches the unrotated dimensions.
        if (options.outHeight < options.outWidth && currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            rotateClockwise = true;

            /* We swap these because we are going to rotate the image. */
            int temp = reqHeight;
            reqHeight = reqWidth;
            reqWidth = temp;
        }
        // Calculate inSampleSize
        int scale = 1;
        // Doubles scale while halving once more still meets both targets. For 4000x3000 with
        // target 1000x750: 2000x1500 passes (scale 2), 1000x750 passes (scale 4), 500x375 fails,
        // so the image decodes at 1000x750.
        while (options.outWidth / scale / 2 >= reqWidth &&
                options.outHeight / scale / 2 >= reqHeight) {
            scale *= 2;
        }
        options.inSampleSize = scale;
        options.inPurgeable = true;
        options.inInputShareable = true;

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // A second stream is opened because the bounds pass consumed the first one.
        InputStream fullStream = contentResovler.openInputStream(uri);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(fullStream, null, options);
        } finally {
            Utils.closeQuietly(fullStream);
        }

        if (rotateClockwise) {
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            // Rotates by 90 degrees, so the result's width and height are swapped relative to the
            // decoded bitmap.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        return bitmap;
    }

    public static void loadImageIntoImageView(String endpoint, ImageView imageView, int placeholderId) {
        LogUtil.d(LOG_TAG, "Loading image from " + endpoint + " into imageview");
        RequestCreator requestCreator = getPicasso(imageView.getContext()).load(endpoint);
        // The same resource serves as placeholder and error image; a value of 0 or less leaves
        // both unset.
        if (placeholderId > 0) {
            requestCreator.placeholder(placeholderId);
            requestCreator.error(placeholderId);
        }
        requestCreator.into(imageView);
    }

    private static Picasso getPicasso(Context context) {
        if (picasso == null) {
            // The application context is used so the cached instance does not hold on to the
            // caller's context.
            Picasso.Builder builder = new Picasso.Builder(context.getApplicationContext());
            // downloads go through the app's RestHttpClient instead of Picasso's default downloader
            builder.downloader(new OkHttpDownloader(new RestHttpClient(context.getApplicationContext())));
            builder.listener(new Picasso.Listener() {
            	@Override
                public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
                    LogUtil.e(LOG_TAG, "image load failed.  uri = " + uri + ". exception = " + exception.getMessage());
                }
            });
            picasso = builder.build();
        }
        return picasso;
    }

}
