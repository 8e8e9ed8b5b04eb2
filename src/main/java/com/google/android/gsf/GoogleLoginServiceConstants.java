package com.google.android.gsf;

import android.content.Intent;

public class GoogleLoginServiceConstants {
    /**
     * Binds GoogleLoginService to its IGoogleLoginService binder (any action but the
     * authenticator one).
     */
    public static final Intent SERVICE_INTENT = new Intent("com.google.android.gsf.action.GET_GLS")
            .setPackage("com.google.android.gsf.login");
}
