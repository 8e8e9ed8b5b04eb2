package com.google.android.gsf.login;

import android.os.Bundle;
import android.os.Message;

/**
 * Asks the server whether mSession.mUsername is free. RESULT_OK means it is; otherwise the
 * result is 4 and the session error holds why (the server's suggestions and detail are in the
 * user data).
 */
public class CheckAvailTask extends BackgroundTask {
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setTitle(R.string.check_avail_title);
        setMessage(R.string.communicating_message);
    }

    @Override
    public void start() {
        super.start();
        final Message resultMessage = mHandler.obtainMessage(1016);
        mTaskThread = new CancelableCallbackThread(resultMessage) {
            @Override
            protected void runInBackground() {
                mBackendStub.checkLoginNameSync(CheckAvailTask.this, mSession, resultMessage,
                        mIsCanceled).toMessage(resultMessage);
                if (!mIsCanceled.get()) ensureDelay(1000);
            }
        };
        mTaskThread.start();
    }
}
