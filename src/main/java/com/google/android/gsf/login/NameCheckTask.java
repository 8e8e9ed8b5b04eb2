package com.google.android.gsf.login;

import android.os.Bundle;
import android.os.Message;

import com.google.android.gsf.loginservice.GLSUser;

/**
 * Asks the server whether the first and last name in the user data are acceptable for a
 * profile. RESULT_OK means they are; otherwise the result is 4 and the session error holds the
 * GPLUS_* status that BadNameActivity explains.
 */
public class NameCheckTask extends BackgroundTask {
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setTitle(R.string.name_check_title);
        setMessage(R.string.plus_name_check_text);
    }

    @Override
    public void start() {
        super.start();
        final Message resultMessage = mHandler.obtainMessage(1030);
        mTaskThread = new CancelableCallbackThread(resultMessage) {
            @Override
            protected void runInBackground() {
                GLSUser.getGLSContext(NameCheckTask.this).checkRealName(mSession)
                        .toMessage(resultMessage);
                if (!mIsCanceled.get()) ensureDelay(1000);
            }
        };
        mTaskThread.start();
    }
}
