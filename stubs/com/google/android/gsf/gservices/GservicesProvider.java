// Stand-in for the server-pushed settings store (authority com.google.android.gsf.gservices) that
// com.google.android.gsf.Gservices reads; the start and the tests write its values.
package com.google.android.gsf.gservices;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * One table of key/value rows. query takes the wanted keys as selection arguments (all rows when
 * there are none) and returns (key, value) rows for those present; insert and update set the row
 * of ContentValues "key" to "value"; delete removes the keys given as selection arguments (all
 * when there are none). After a write, observers of the URI are notified and the settings-changed
 * broadcast goes out, as when the server pushes new settings.
 */
public class GservicesProvider extends ContentProvider {
    private final Map<String, String> mValues=new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor=new MatrixCursor(new String[] {"key", "value"});
        if (selectionArgs == null) selectionArgs=mValues.keySet().toArray(new String[0]);
        for (String key : selectionArgs) {
            if (mValues.containsKey(key)) cursor.addRow(new Object[] {key, mValues.get(key)});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.google.gservices";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String key=values.getAsString("key");
        synchronized (this) {
            mValues.put(key, values.getAsString("value"));
        }
        changed(uri);
        return Uri.withAppendedPath(uri, key);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        insert(uri, values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int removed=0;
        synchronized (this) {
            if (selectionArgs == null) selectionArgs=mValues.keySet().toArray(new String[0]);
            for (String key : selectionArgs) {
                if (mValues.containsKey(key)) {
                    mValues.remove(key);
                    removed++;
                }
            }
        }
        if (removed > 0) changed(uri);
        return removed;
    }

    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        getContext().sendBroadcast(new Intent("com.google.gservices.intent.action.GSERVICES_CHANGED"));
    }
}
