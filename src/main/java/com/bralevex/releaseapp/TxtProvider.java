/*
 * Serves files from the app's cache directory, read-only, by the URI's last path segment, and
 * guesses their MIME type from the extension. Query, insert, update and delete do nothing and
 * return null or 0.
 */
package com.bralevex.releaseapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class TxtProvider extends ContentProvider {
    public static final String AUTH = "com.bralevex.releaseapp.txt";

    @Override
    public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }

    @Override
    public Uri insert(Uri uri, ContentValues v) { return null; }

    @Override
    public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

    @Override
    public int delete(Uri uri, String s, String[] a) { return 0; }

    @Override
    public String getType(Uri uri) {
        // A null uri gives an empty name, and a null segment becomes "null"; both fall through to
        // text/plain.
        String nm = uri == null ? "" : String.valueOf(uri.getLastPathSegment());
        String nmLow = nm.toLowerCase();
        if (nmLow.endsWith(".png")) return "image/png";
        if (nmLow.endsWith(".jpg") || nmLow.endsWith(".jpeg")) return "image/jpeg";
        return "text/plain";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String nm = uri.getLastPathSegment();
        // Rejects separators and ".." so the resolved file cannot leave the cache directory.
        if (nm == null || nm.contains("/") || nm.contains("..")) throw new FileNotFoundException("坏名字：" + uri);
        File f = new File(getContext().getCacheDir(), nm);
        // Missing files and directories both fail here.
        if (!f.isFile()) throw new FileNotFoundException("没有这个文件：" + nm);
        // The requested mode is ignored; the file is always opened read-only.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
