/*
 * Runs the final sign-in step of an account flow on a background thread and records its outcome in
 * handler message 1. start() first ends the activity when the username being added already matches
 * a "com.google" account. Otherwise it takes one of three paths: confirm a password, update an
 * existing account, or add a new one with a request token or with a password and optional captcha.
 * After a successful add it waits up to two minutes for a market-offer check on another thread.
 * The cancel button can cut that wait short through the shared lock, condition and time value.
 */
package com.google.android.gsf.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.google.android.gsf.loginservice.GLSUser;
import com.google.android.gsf.loginservice.GLSUser.Status;
import com.google.android.gsf.loginservice.GoogleLoginService;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LoginActivityTask extends BackgroundTask implements View.OnClickListener {

    // Handle waiting for market check on separate thread.
    final Lock mPostAddLock = new ReentrantLock();
    final Condition mPostAddCond = mPostAddLock.newCondition();
    /**
     * Holds -1 while the market check is pending; any value of 0 or more ends the wait. The cancel
     * button stores 0, and the check thread stores its elapsed milliseconds.
     */
    final AtomicLong mPostAddTime = new AtomicLong(-1);

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setMessage(R.string.plus_name_check_text);
        setTitle(R.string.login_activity_task_title);
    }

    /**
     * While the task is still cancelable, the cancel button cancels it. Once the add attempt has
     * begun, mCancelable is false, so a click only ends the market wait early.
     */
    @Override
    public void onClick(View view) {
        if (view == mCancelButton) {
            if (mCancelable) {
                onCancel();
            } else {
                // Disable the button after the first click.
                mCancelButton.setEnabled(false);
                // Stop waiting for market.
                mPostAddLock.lock();
                try {
                    // Storing 0 makes the waiter's `< 0` test fail. Signalling under the lock
                    // means the waiter cannot miss the wake-up between its check and its await.
                    mPostAddTime.set(0);
                    mPostAddCond.signalAll();
                } finally {
                    mPostAddLock.unlock();
                }
            }
        }
    }

    @Override
    public void start() {
        super.start();
        // Through the isEmpty check below, the duplicate check runs only when adding without a
        // request token. The setup wizard treats a matching account as success; elsewhere the
        // activity finishes with code 4 and EXISTING_USERNAME.
        if (mSession.mAccessToken == null || mSession.mUsername == null) {
            if (mAddAccount) {
                String username = mSession.mUsername;
                if (!TextUtils.isEmpty(username)) {
                    for (Account acct : AccountManager.get(this).getAccountsByType("com.google")) {
                        if (acct.name.equals(username)) {
                            // existing account
                            if (isSetupWizard()) {
                                setResult(RESULT_OK);
                                finish();
                                return;
                            }
                            setResult(4,
                                createErrorIntent(Status.EXISTING_USERNAME));
                            finish();
                            return;
                        }
                    }
                }
            }
        }
        // The background work writes its status and the "intent" parcelable into this message's
        // data.
        final Message resultMessage = mHandler.obtainMessage(1);
        mTaskThread =  new CancelableCallbackThread(resultMessage) {
            @Override
            protected void runInBackground() {
                // The password comes from user data under its wire key and may be null.
                String password = (String)getUserData().get(BackendStub.Key.PASSWORD.getWire());
                if (mConfirmCredentials) {
                    confirmCredentials(resultMessage, password);
                    return;
                }
                if (!mAddAccount) {
                    updateAccount(resultMessage, password);
                    return;
                }

                Intent res;
                if (mSession.mAccessToken != null) {
                    mGlsUser = GLSUser.get(LoginActivityTask.this, null);
                    res  = mGlsUser.addWithRequestToken(mSession, mSession.mAccessToken,
                            isSetupWizard());
                } else {
                    // With no token and no password, the status is bad authentication; onError
                    // turns that into result code 4.
                    if (password == null) {
                        Status.BAD_AUTHENTICATION.toMessage(resultMessage);
                        return;
                    }
                    String captchaToken = mSession.mCaptchaToken;
                    String captchaAnswer = mSession.mCaptchaAnswer;
                    GLSUser glsUser = GLSUser.get(LoginActivityTask.this, mSession.mUsername);
                    glsUser.setPassword(password);
                    if (captchaAnswer != null) {
                        glsUser.setCaptcha(captchaToken, captchaAnswer);
                    }
                    res = glsUser.addAccount(mSession, false, false, mSession.mSetupWizard,
                        null);
                }
                // Cancel and back are disabled from here on, because the account add has already
                // been attempted.
                mCancelable = false;
                mAllowBackHardKey = false;
                resultMessage.getData().putParcelable("intent", res);
                // An auth token in the result counts as a successful add and triggers the market
                // check.
                if (res.getStringExtra(AccountManager.KEY_AUTHTOKEN) != null) {
                    // Market check :-/
                    new Thread(new Runnable() { public void run() {
                        Long time0 = SystemClock.elapsedRealtime();
                        if (getMarket().allowCreditCard(mSession)) {
                            getMarket().setOffersValues(mSession);
                        }
                        Long time1 = SystemClock.elapsedRealtime();
                        mPostAddLock.lock();
                        try {
                            // For example, a check that took 350 ms stores 350, which releases the
                            // waiter.
                            mPostAddTime.set(time1 - time0);
                            mPostAddCond.signalAll();
                        } finally {
                            mPostAddLock.unlock();
                        }
                    }}).start();
                    mPostAddLock.lock();
                    try {
                        final long postAddTimeoutMs = 120000;
                        // The remaining wait is recomputed on every pass, so early or spurious
                        // wake-ups never stretch the total past 120000 ms. For example, waking
                        // after 30000 ms with the value still -1 leaves 90000 ms to wait. On
                        // timeout the value stays -1, and the log shows -1.
                        long deadlineMs = postAddTimeoutMs + SystemClock.elapsedRealtime();
                        while (mPostAddTime.get() < 0) {
                            long waitMs = deadlineMs - SystemClock.elapsedRealtime();
                            if (waitMs <= 0) break;
                            mPostAddCond.await(waitMs, TimeUnit.MILLISECONDS);
                        }
                    } catch (InterruptedException ignore) {
                        // Restores the interrupt flag so the thread's owner can still see the
                        // interruption.
                        Thread.currentThread().interrupt();
                    } finally {
                        mPostAddLock.unlock();
                    }
                    if (Log.isLoggable("GLSUser", Log.VERBOSE)) {
                        Log.v("GLSUser", "Market check " + mPostAddTime.get()
                                + "\n  showOffer " + mSession.mShowOffer
                                + "\n  offerIntent " + mSession.mOfferIntent
                                + "\n  offerMessageHtml " + mSession.mOfferMessageHtml);
                    }
                    // Success is reported even when the market check timed out.
                    Status.SUCCESS.toMessage(resultMessage);
                } else {
                    // The failure status is derived from the returned intent.
                    Status.fromIntent(LoginActivityTask.this, res).toMessage(resultMessage);
                    resultMessage.getData().putParcelable("intent", res);
                }
                if (!mIsCanceled.get()) ensureDelay(1000);
            }
        };
        mTaskThread.start();
    }

    /**
     * Refreshes an existing account with the request token, or with the password plus any captcha.
     * Both paths use mGlsUser, which only the add path in start() assigns.
     */
    private void updateAccount(Message resultMessage, String password) {
        Intent res = null;
        if (mSession.mAccessToken != null) {
            res = mGlsUser.updateWithRequestToken(mSession, mSession.mAccessToken,
                    mSession.mUsername);
        } else {
            String captchaAnswer = mSession.mCaptchaAnswer;
            String captchaToken = mSession.mCaptchaToken;
            // The captcha is set whenever a token exists, even if the answer is null.
            if (captchaToken != null) mGlsUser.setCaptcha(captchaToken, captchaAnswer);
            if (password != null) {
                mGlsUser.setPassword(password);
                res = mGlsUser.updateWithPassword(mSession);
            }
        }

        // Replaces the result with a fresh auth token for the calling UID in two cases: when no
        // update ran, or when the update's result carried a token.
        if (res == null || mGlsUser.getToken(res) != null) {
            res = mGlsUser.getAuthtoken(mService, mSession.mCallingUID, mSession);
        }
        resultMessage.getData().putParcelable("intent", res);
        Status.fromIntent(this, res).toMessage(resultMessage);
    }

    /**
     * Checks the password online and reduces the outcome to two statuses. Any non-success status
     * is reported as BAD_AUTHENTICATION, and the boolean result is stored under two keys.
     */
    public void confirmCredentials(Message resultMessage, String password) {
        Status st = GoogleLoginService.onlineConfirmPassword(
                this, mSession.mUsername, password, mSession);
        Intent res = new Intent();
        res.putExtra(AccountManager.KEY_ACCOUNT_NAME, mSession.mUsername);
        res.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
        res.putExtra(AccountManager.KEY_BOOLEAN_RESULT, st == Status.SUCCESS);
        res.putExtra("confirmResult", (st == Status.SUCCESS));
        resultMessage.getData().putParcelable("intent", res);
        if (st == Status.SUCCESS) {
            Status.SUCCESS.toMessage(resultMessage);
        } else {
            Status.BAD_AUTHENTICATION.toMessage(resultMessage);
        }
    }

    /**
     * A bad-authentication error finishes the activity with result code 4 and the result intent.
     * All other statuses go to the superclass.
     */
    @Override
    protected void onError(Status st, Intent res) {
        if (st == Status.BAD_AUTHENTICATION) {
            setResult(4, res);
            finish();
        } else {
            super.onError(st, res);
        }
    }
}
