/*
 * Host part standing in for the device's gallery (the media store's pictures): a content provider under the
 * "media" authority that serves the pictures put in it, with the display name, size and file path a picker's
 * content Uri has. Host.pickPicture puts a picture here and hands its Uri to the screen that asked for one.
 */
package com.taldavo.android.member.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class HostGallery extends ContentProvider {

    private final List<File> pictures = new ArrayList<>();

    /** Puts a picture file in the gallery (once: the same file keeps its content Uri) and gives its content Uri. */
    public Uri add(File picture) {
        if (!pictures.contains(picture)) {
            pictures.add(picture);
        }
        return Uri.parse("content://media/external/images/media/" + (pictures.indexOf(picture) + 1));
    }

    private File picture(Uri uri) {
        return pictures.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File picture = picture(uri);
        String[] columns = projection != null ? projection
                : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.DATA};
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                row[i] = picture.getName();
            } else if (OpenableColumns.SIZE.equals(columns[i])) {
                row[i] = picture.length();
            } else if (MediaStore.MediaColumns.DATA.equals(columns[i])) {
                row[i] = picture.getPath();
            }
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return URLConnection.guessContentTypeFromName(picture(uri).getName());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(picture(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("the gallery is read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the gallery is read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the gallery is read only");
    }
}
