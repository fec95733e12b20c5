/*
 * Captures the application context in a static field when Android creates the provider, so static
 * helpers such as KBDownload, Metrics and ReaderException can reach resources without being given
 * a context; its data operations return null or 0.
 */
package com.talbemex.dms.internal;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Declared in the manifest, so that Android creates it before the application starts;
 * it keeps the application context for the SDK's classes.
 */
public class SdkInitProvider extends ContentProvider {
    /**
     * Null until onCreate has run; volatile so other threads see it once set.
     */
    private static volatile Context sAppContext;

    public static Context getAppContext() {
        return sAppContext;
    }

    @Override
    public boolean onCreate() {
        // The application context rather than the provider's own, so it stays valid for the whole
        // process.
        sAppContext = getContext().getApplicationContext();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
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
