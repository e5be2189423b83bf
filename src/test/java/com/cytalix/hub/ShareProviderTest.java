/*
 * Checks the content provider for the files authority, which serves files from cache/shared by
 * name. Tests read a file's bytes, read the name and size columns from query, resolve MIME types
 * by extension and check which names and operations are refused. Only the application context's
 * resolver is used, with no activity.
 */
package com.cytalix.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J15: files in cache/shared served to other apps as content://com.cytalix.hub.files/NAME. */
@RunWith(RobolectricTestRunner.class)
public class ShareProviderTest {
    private static final String BASE = "content://com.cytalix.hub.files";
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Test public void servesSharedFileWithNameAndSize() throws Exception {
        File shared = new File(context.getCacheDir(), "shared");
        // mkdirs returns true only when it creates the directory, so the test expects cache/shared
        // not to exist yet.
        assertTrue(shared.mkdirs());
        Files.writeString(new File(shared, "informe.txt").toPath(), "hola");
        Uri uri = Uri.parse(BASE + "/informe.txt");
        try (InputStream in = resolver.openInputStream(uri)) { assertEquals("hola", new String(in.readAllBytes())); }
        try (Cursor row = resolver.query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("informe.txt", row.getString(row.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            // SIZE is the file's length in bytes: "hola" is 4.
            assertEquals(4, row.getLong(row.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }

    @Test public void typesByExtensionAndRefusedNames() {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        // The extension is matched regardless of case: "Photo.JPG" uses the mapping registered for
        // "jpg".
        assertEquals("image/jpeg", resolver.getType(Uri.parse(BASE + "/Photo.JPG")));
        // A name with no extension falls back to application/octet-stream.
        assertEquals("application/octet-stream", resolver.getType(Uri.parse(BASE + "/LEEME")));
        // A parent reference, an encoded space in the name and an empty path must each throw
        // FileNotFoundException rather than open a file.
        for (String name : new String[]{"/..", "/mi%20foto.jpg", ""})
            assertThrows(name, FileNotFoundException.class, () -> resolver.openInputStream(Uri.parse(BASE + name)));
        // The provider is read-only: insert throws UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(Uri.parse(BASE + "/a.txt"), new ContentValues()));
    }
}
