package com.google.android.gsf.loginservice;

import android.content.ContentValues;
import android.content.Context;

import com.google.android.gsf.Gservices;

/**
 * The account server can tell the device to use the googlemail.com domain; the choice is kept in
 * the settings store under "gmail_default_domain", which GoogleLoginService.getDefaultDomain reads.
 */
public class GoogleMail {
    public static void switchToGoogleMail(Context context) {
        ContentValues values=new ContentValues();
        values.put("key", "gmail_default_domain");
        values.put("value", "googlemail.com");
        context.getContentResolver().insert(Gservices.CONTENT_URI, values);
    }
}
