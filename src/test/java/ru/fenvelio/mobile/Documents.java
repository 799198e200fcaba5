package ru.fenvelio.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

/** The phone's document provider in the tests: content://documents/<name> are files in the cache. */
public class Documents extends ContentProvider {
    static final String AUTHORITY = "documents";

    /**
     * Overwrites any file of the same name. The name goes into the uri unencoded, so a name with a
     * slash would not map back to the same file.
     */
    static Uri put(android.content.Context context, String name, byte[] bytes) throws Exception {
        Files.write(file(context, name).toPath(), bytes);
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    static File file(android.content.Context context, String name) {
        File folder = new File(context.getCacheDir(), "documents");
        // Called on every lookup so the folder exists before any write; its result is ignored
        // because it is false when the folder is already there.
        folder.mkdirs();
        return new File(folder, name);
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File file = file(getContext(), uri.getLastPathSegment());
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // A missing file gives an empty cursor rather than null, so a caller finds no first row.
        if (file.isFile()) cursor.addRow(new Object[] {file.getName(), file.length()});
        return cursor;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns the caller's mode string, such as "w" for a download target, into open
        // flags.
        return ParcelFileDescriptor.open(file(getContext(), uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri uri) { return "application/octet-stream"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
