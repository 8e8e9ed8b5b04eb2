package com.google.android.gsf.login;

import android.os.Message;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs runInBackground() on its own thread, which fills the reply message, then sends the message
 * to its target handler unless the thread was cancelled meanwhile.
 */
public abstract class CancelableCallbackThread extends Thread {

    protected final AtomicBoolean mIsCanceled = new AtomicBoolean(false);

    private final Message mCallback;

    public CancelableCallbackThread(Message callback) {
        mCallback = callback;
    }

    protected abstract void runInBackground();

    @Override
    public void run() {
        runInBackground();
        if (!mIsCanceled.get()) {
            mCallback.sendToTarget();
        }
    }

    /**
     * The reply is then dropped; runInBackground may check mIsCanceled to stop early.
     */
    public void cancel() {
        mIsCanceled.set(true);
    }
}
