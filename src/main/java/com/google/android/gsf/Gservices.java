package com.google.android.gsf;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

/**
 * Reads the server-pushed settings store through the ContentResolver: one row with the columns
 * key and value per key; a missing row, a null value or no store at all gives the default.
 */
public class Gservices {
    public static final Uri CONTENT_URI = Uri.parse("content://com.google.android.gsf.gservices");

    public static String getString(ContentResolver cr, String key) {
        return getString(cr, key, null);
    }

    public static String getString(ContentResolver cr, String key, String defValue) {
        Cursor c=cr.query(CONTENT_URI, null, null, new String[] { key }, null);
        if (c == null) return defValue;
        try {
            String value=c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow("value")) : null;
            return value != null ? value : defValue;
        } finally {
            c.close();
        }
    }

    /**
     * A value that is not a decimal long also gives the default.
     */
    public static long getLong(ContentResolver cr, String key, long defValue) {
        String value=getString(cr, key, null);
        try {
            return value != null ? Long.parseLong(value) : defValue;
        } catch (NumberFormatException e) {
            return defValue;
        }
    }
}
