package com.google.android.gsf.login;

import android.os.Bundle;
import android.os.Message;

import com.google.android.gsf.loginservice.GLSUser;

/**
 * Creates the profile of the signed-in account from the names and gender in the user data.
 * RESULT_OK means it was created; otherwise the result is 4 and the session error holds the
 * reason, shown by the error screen the caller starts next.
 */
public class ProfileTask extends BackgroundTask {
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setTitle(R.string.profile_task_title);
        setMessage(R.string.communicating_message);
    }

    @Override
    public void start() {
        super.start();
        final Message resultMessage = mHandler.obtainMessage(1025);
        mTaskThread = new CancelableCallbackThread(resultMessage) {
            @Override
            protected void runInBackground() {
                GLSUser.Status status = GLSUser.Status.fromJSON(mGlsUser.createProfile(mSession));
                // A failure without a message of its own is reported as a profile error.
                if (status != GLSUser.Status.SUCCESS && status.resource == 0) {
                    status = GLSUser.Status.GPLUS_PROFILE_ERROR;
                }
                status.toMessage(resultMessage);
                if (!mIsCanceled.get()) ensureDelay(1000);
            }
        };
        mTaskThread.start();
    }
}
