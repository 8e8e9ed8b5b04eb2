/*
 * Runs the account-creation task with reactivation text. A reply with code 4 becomes a finish that
 * passes the login data and two messages to CloseAndLaunchActivity, and any other reply is handled
 * as CreateAccountTask handles it.
 */
package com.google.android.gsf.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;

import com.google.android.gsf.loginservice.GLSUser;

public class ReactivateAccountTask extends CreateAccountTask {
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setSimpleMessage(R.string.reactivating_account);
    }

    @Override
    public void start() {
        super.start();
    }

    @Override
    public void onReplySuccess(GLSUser.Status status, Message message) {
        // 4: the account was reactivated
        if (message.what == 4) {
            Intent intent = new Intent();
            intent.putExtra("primaryMessage", getString(R.string.your_account_was_reactivated));
            intent.putExtra("optionalMessage", getString(R.string.close_keyboard_message));
            // loginData is passed on from the reply's Bundle as a Parcelable without being read
            // here.
            intent.putExtra("loginData", (Parcelable)
                    message.getData().getParcelable("loginData"));
            intent.setClass(this, CloseAndLaunchActivity.class);
            requestFinish(RESULT_OK, intent, true);
        } else {
            super.onReplySuccess(status, message);
        }
    }
}
