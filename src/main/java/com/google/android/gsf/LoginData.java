/*
 * Carries one sign-in request and its outcome between screens as a Parcelable. writeToParcel
 * writes the nine fields in declaration order, and createFromParcel reads them back in that same
 * order, so a new field must go at the same position on both sides. The status travels as its enum
 * name, and a null status survives the round trip.
 */
package com.google.android.gsf;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One sign-in request and its outcome, as the older login screens and the browser sign-in pass it
 * around (intent extra "loginData").
 */
public class LoginData implements Parcelable {
    /**
     * The constant names themselves are written to the parcel, so renaming a constant makes
     * valueOf throw IllegalArgumentException on parcels that hold the old name.
     */
    public enum Status {
        SUCCESS, BAD_REQUEST, LOGIN_FAIL, MISSING_APPS, BAD_USERNAME, NO_GMAIL,
        OAUTH_MIGRATION_REQUIRED, CAPTCHA, NETWORK_ERROR, SERVER_ERROR
    }

    public String mUsername;
    public String mPassword;
    public String mEncryptedPassword;
    public String mService;
    public String mOAuthAccessToken;
    public String mCaptchaAnswer;
    public byte[] mCaptchaData;
    public int mFlags;
    /**
     * Null until a sign-in has been tried.
     */
    public Status mStatus;

    public LoginData() {}

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mUsername);
        out.writeString(mPassword);
        out.writeString(mEncryptedPassword);
        out.writeString(mService);
        out.writeString(mOAuthAccessToken);
        out.writeString(mCaptchaAnswer);
        // writeByteArray records a null array as its own marker, and createByteArray turns that
        // marker back into null rather than an empty array.
        out.writeByteArray(mCaptchaData);
        out.writeInt(mFlags);
        // A null status is written as a null string, and the reader maps that null back to a null
        // status.
        out.writeString(mStatus == null ? null : mStatus.name());
    }

    public static final Parcelable.Creator<LoginData> CREATOR = new Parcelable.Creator<LoginData>() {
        public LoginData createFromParcel(Parcel in) {
            LoginData data=new LoginData();
            data.mUsername=in.readString();
            data.mPassword=in.readString();
            data.mEncryptedPassword=in.readString();
            data.mService=in.readString();
            data.mOAuthAccessToken=in.readString();
            data.mCaptchaAnswer=in.readString();
            data.mCaptchaData=in.createByteArray();
            data.mFlags=in.readInt();
            String status=in.readString();
            // Status.valueOf needs an exact constant name; a name with no matching constant throws
            // IllegalArgumentException, and the parcel is not read.
            data.mStatus=status == null ? null : Status.valueOf(status);
            return data;
        }

        public LoginData[] newArray(int size) {
            return new LoginData[size];
        }
    };
}
