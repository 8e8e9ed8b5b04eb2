/*
 * Holds an account name with either a credentials string or an intent, filled through the setters
 * and carried across a binder call. writeToParcel writes account, string and intent in that order,
 * and CREATOR reads them back in the same order, so a field added on one side must be added at the
 * same place on the other.
 */
package com.google.android.gsf;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result of IGoogleLoginService.blockingGetCredentials: the account with either its token or the
 * intent that lets the user resolve the failure.
 */
public class GoogleLoginCredentialsResult implements Parcelable {
    private String mAccount;
    private String mCredentialsString;
    private Intent mCredentialsIntent;

    public GoogleLoginCredentialsResult() {}

    public void setAccount(String account) {
        mAccount=account;
    }

    public void setCredentialsString(String credentialsString) {
        mCredentialsString=credentialsString;
    }

    public void setCredentialsIntent(Intent credentialsIntent) {
        mCredentialsIntent=credentialsIntent;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mAccount);
        out.writeString(mCredentialsString);
        // writeTypedObject writes a presence marker before the intent, so a null intent comes back
        // as null from readTypedObject.
        out.writeTypedObject(mCredentialsIntent, flags);
    }

    public static final Parcelable.Creator<GoogleLoginCredentialsResult> CREATOR =
            new Parcelable.Creator<GoogleLoginCredentialsResult>() {
        public GoogleLoginCredentialsResult createFromParcel(Parcel in) {
            GoogleLoginCredentialsResult result=new GoogleLoginCredentialsResult();
            // The Creator is nested, so it can set the private fields directly rather than through
            // the setters.
            result.mAccount=in.readString();
            result.mCredentialsString=in.readString();
            result.mCredentialsIntent=in.readTypedObject(Intent.CREATOR);
            return result;
        }

        public GoogleLoginCredentialsResult[] newArray(int size) {
            return new GoogleLoginCredentialsResult[size];
        }
    };
}
