/*
 * Runs account creation off the UI thread as a cancelable task and reports the outcome through
 * handler message code 4. start() obtains the message first, and the background thread fills it
 * in. The thread asks the backend to create the account for mSession and treats an existing Gmail
 * account as success. On success, and only if the market allows a credit card for the session, it
 * also fills in the offer values.
 */
package com.google.android.gsf.login;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.google.android.gsf.loginservice.GLSUser;

public class CreateAccountTask extends BackgroundTask implements View.OnClickListener {
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setTitle(R.string.creating_account_title);
        setMessage(R.string.communicating_message);
    }

    @Override
    public void start() {
        super.start();
        if (LOCAL_LOGV) Log.v("GLSActivity", "Creating account...");
        // The message is obtained on the calling thread before the background thread exists, so
        // the thread only has to write the status into it.
        final Message resultMessage = mHandler.obtainMessage(4);

        mTaskThread = new CancelableCallbackThread(resultMessage) {
            @Override
            protected void runInBackground() {
                GLSUser.Status result =
                        mBackendStub.createAccountSync(CreateAccountTask.this, mSession);

                // An already existing Gmail account counts as success.
                if(result == GLSUser.Status.ALREADY_HAS_GMAIL) {
                    result = GLSUser.Status.SUCCESS;
                }

                // A null status leaves resultMessage as it was obtained, with no status written
                // into it.
                if (result != null) {
                    result.toMessage(resultMessage);
                }
                // The delay is skipped once the task is canceled, so a canceled task does not wait
                // the extra 1000 ms.
                if (!mIsCanceled.get()) ensureDelay(1000);

                // Set the offers values when a credit card is allowed for this session.
                if (result == GLSUser.Status.SUCCESS &&
                    getMarket().allowCreditCard(mSession)) {
                    getMarket().setOffersValues(mSession);
                }
            }
        };

        mTaskThread.start();
    }
}
