/*
 * Fetches the account-recovery country information for one email address on a background thread
 * and hands it back as an Intent. getIntent stores the email under the EMAIL request key, and
 * onCreate reads it into mEmail. start then runs the RecoveryServerAdapter call inside a
 * CancelableCallbackThread, whose result message is obtained from mHandler. A server error becomes
 * a NETWORK_ERROR status; otherwise the detail, country list and default country are packed into
 * an Intent under the "intent" key of the message data.
 */
package com.google.android.gsf.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.google.android.gsf.loginservice.GLSUser;
import com.google.android.gsf.loginservice.RecoveryResponse;
import com.google.android.gsf.loginservice.RecoveryServerAdapter;

public class GetCountryListTask extends BackgroundTask {
    /**
     * Written in onCreate and read by the background thread that start() launches.
     */
    private String mEmail;

    public static Intent getIntent(Context context, String email) {
        Intent intent = new Intent(context, GetCountryListTask.class);
        intent.putExtra(GLSUser.RequestKey.EMAIL.getWire(), email);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read first: super.onCreate already starts the fetch, which sends it.
        mEmail = getIntent().getStringExtra(GLSUser.RequestKey.EMAIL.getWire());
        super.onCreate(savedInstanceState);
        setTitle(R.string.recovery_wait_title);
        // The wait screen offers no cancel button and shows only its title.
        mCancelButton.setVisibility(View.INVISIBLE);
        setMessage("");
    }
    
    @Override
    public void start() {
        super.start();
        if (LOCAL_LOGV) Log.v("GLSActivity", "Looking up country list...");
        final Message resultMessage = mHandler.obtainMessage(9);
        mTaskThread = new CancelableCallbackThread(resultMessage) {
            @Override
            protected void runInBackground() {
                RecoveryServerAdapter gls = new RecoveryServerAdapter(getApplicationContext());
                RecoveryResponse response = gls.getCountryInfo(mEmail, GetCountryListTask.class.getName());
                if (response.getError() != null) {
                    ensureDelay(1000);
                    GLSUser.Status.NETWORK_ERROR.toMessage(resultMessage);
                } else {
                    Intent data = new Intent();
                    // The detail is sent as its enum constant name, so receivers read a plain
                    // string under r_detail.
                    data.putExtra("r_detail", response.getDetail().name());
                    data.putExtra("r_country_list", response.getCountryList());
                    data.putExtra("r_country", response.getDefaultCountryCode());
                    resultMessage.getData().putParcelable("intent", data);
                    GLSUser.Status.SUCCESS.toMessage(resultMessage);
                    // The extra delay is skipped once the task has been cancelled.
                    if (!mIsCanceled.get()) {
                        ensureDelay(1000);
                    }
                }
            }
        };
        mTaskThread.start();
    }
}
