/*
 * Serves files from the app's cache folder by bare file name through content URIs. Every operation
 * other than opening a file returns null or 0. getUriForFile uses the authority captured when the
 * system attaches the provider, so it can build URIs only after that attach has happened.
 */
package com.selravan.game.sdk.download;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Lends a file of the cache folder to the app granted its content URI (the package installer). */
public class DownloadFileProvider extends ContentProvider {

    /**
     * The field is static so that getUriForFile needs no instance, and it stays null until
     * attachInfo runs, which is why tests call setupContentProvider.
     */
    private static String sAuthority;

    public static Uri getUriForFile(File file) {
        return new Uri.Builder().scheme("content").authority(sAuthority).appendPath(file.getName()).build();
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        sAuthority = info.authority;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(getContext().getCacheDir(), uri.getLastPathSegment());
        // The file is opened read-only whatever mode the caller asked for.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
