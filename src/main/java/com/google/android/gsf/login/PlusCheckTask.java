package com.google.android.gsf.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.google.android.gsf.loginservice.GLSUser;

/**
 * Asks the server, with the signed-in account, whether it may create a profile; the reply sets
 * mSession.mAllowGooglePlus. RESULT_OK when the account could be checked; otherwise result 4 with
 * the sign-in error intent, which the caller launches to fix the credentials.
 */
public class PlusCheckTask extends BackgroundTask {
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setTitle(R.string.plus_check_title);
        setMessage(R.string.communicating_message);
    }

    @Override
    public void start() {
        super.start();
        final Message resultMessage = mHandler.obtainMessage(900);
        mTaskThread = new CancelableCallbackThread(resultMessage) {
            @Override
            protected void runInBackground() {
                Intent res = mGlsUser.checkGplus(mSession);
                resultMessage.getData().putParcelable("intent", res);
                GLSUser.Status.fromExtra(res).toMessage(resultMessage);
                if (!mIsCanceled.get()) ensureDelay(1000);
            }
        };
        mTaskThread.start();
    }
}
