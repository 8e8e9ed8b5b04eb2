package com.google.android.gsf.login;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Profile;
import android.provider.ContactsContract.RawContacts;

import java.io.ByteArrayOutputStream;

/**
 * Writes the user's name (and photo) into the device's local "Me" profile contact.
 */
public class ProfileHelper {

    /**
     * Updates the local profile raw contact, creating it if there is none. A null photo leaves
     * the profile photo as it is.
     */
    public static void updateMeContactWith(String first, String last, Bitmap photo,
            ContentResolver cr) {
        long rawContactId = -1;
        Cursor c = cr.query(Profile.CONTENT_RAW_CONTACTS_URI, new String[] {RawContacts._ID},
                RawContacts.ACCOUNT_TYPE + " IS NULL", null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    rawContactId = c.getLong(0);
                }
            } finally {
                c.close();
            }
        }
        if (rawContactId < 0) {
            Uri uri = cr.insert(Profile.CONTENT_RAW_CONTACTS_URI, new ContentValues());
            if (uri == null) {
                return;
            }
            rawContactId = ContentUris.parseId(uri);
        }
        ContentValues name = new ContentValues();
        name.put(StructuredName.GIVEN_NAME, first);
        name.put(StructuredName.FAMILY_NAME, last);
        writeData(cr, rawContactId, StructuredName.CONTENT_ITEM_TYPE, name);
        if (photo != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
            ContentValues values = new ContentValues();
            values.put(Photo.PHOTO, out.toByteArray());
            writeData(cr, rawContactId, Photo.CONTENT_ITEM_TYPE, values);
        }
    }

    /**
     * Updates the raw contact's data row of mimeType, or inserts one if it has none. The update
     * goes through the profile's data URI, which reaches the profile's own store.
     */
    private static void writeData(ContentResolver cr, long rawContactId, String mimeType,
            ContentValues values) {
        Uri profileData = Uri.withAppendedPath(Profile.CONTENT_URI,
                RawContacts.Data.CONTENT_DIRECTORY);
        String[] args = {String.valueOf(rawContactId), mimeType};
        if (cr.update(profileData, values,
                Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?", args) == 0) {
            values.put(Data.RAW_CONTACT_ID, rawContactId);
            values.put(Data.MIMETYPE, mimeType);
            cr.insert(Data.CONTENT_URI, values);
        }
    }
}
