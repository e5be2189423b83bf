/*
 * Exposes files in the app's cache/shared folder to other apps by URI, taking only the last path
 * segment as the file name. openFile and query resolve that name through file, which validates it.
 * getType guesses the MIME type from the extension alone. insert is refused, and delete and update
 * change nothing.
 */
package com.cytalix.hub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

public class ShareProvider extends ContentProvider {
    // Resolves the last path segment to a file directly inside cache/shared.
    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // Only letters, digits, dot, underscore and hyphen pass, so slashes and empty names are
        // rejected.
        if (name == null || !name.matches("[a-zA-Z0-9._-]+")) throw new FileNotFoundException();
        File base = new File(getContext().getCacheDir(), "shared");
        File file = new File(base, name);
        try {
            // Names like ".." pass the pattern, but cache/shared/.. canonicalizes to a file whose
            // parent is not the shared folder, so it is refused.
            if (!file.getCanonicalFile().getParentFile().equals(base.getCanonicalFile()))
                throw new FileNotFoundException();
            return file;
        } catch (IOException error) { throw new FileNotFoundException(); }
    }
    @Override public boolean onCreate() { return true; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
        throws FileNotFoundException {
        // The caller's mode string is passed through, so access follows what it requests.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }
    @Override public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        String extension = name != null && name.contains(".")
            ? name.substring(name.lastIndexOf('.') + 1) : "";
        // "Photo.JPG" becomes "jpg" and maps to image/jpeg, while no extension or an unknown one
        // yields application/octet-stream.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
        return type == null ? "application/octet-stream" : type;
    }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        try {
            File file = file(uri);
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // A valid name whose file does not exist reports length 0 instead of failing.
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        } catch (Exception error) { return null; }
    }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
