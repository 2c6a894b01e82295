// Stand-in for Firebase (com.google.firebase.provider.FirebaseInitProvider): the manifest provider that sets up the
// default FirebaseApp when the process starts.
package com.google.firebase.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import com.google.firebase.FirebaseApp;

public class FirebaseInitProvider extends ContentProvider {
    /**
     * Unlike Firebase's provider, this stub does not override attachInfo, so it skips the manifest
     * authority check.
     */
    @Override public boolean onCreate() {
        FirebaseApp.initializeApp(getContext());
        return false;
    }

    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
}
