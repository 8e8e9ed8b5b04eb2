package com.google.android.gsf.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

public class ReactivateAccountActivity extends BaseActivity {
    private View mNextButton;
    private View mBackButton;
    private TextView mTitle;
    private TextView mMessageLabel;
    private String mOldUsername;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.reactivate_account_activity);
        initViews();
    }

    protected void initViews() {
        // Replace the device name in the title
        mTitle = (TextView) findViewById(R.id.reactivate_title);
        mTitle.setText(getStringWithDeviceName(R.string.welcome_message));

        mNextButton = findViewById(R.id.next_button);
        setDefaultButton(mNextButton, true);

        mBackButton = findViewById(R.id.back_button);
        setBackButton(mBackButton);

        // Fill the old username into the message template
        CharSequence msg = getText(R.string.reactivate_account_message);
        mOldUsername = (String) mUserData.get(BackendStub.Key.OLD_USERNAME.getWire());
        // Another app names the old account with the starting intent (authAccount).
        if (mOldUsername == null) {
            mOldUsername = mSession.mUsername;
        }
        msg = TextUtils.expandTemplate( msg, mOldUsername);
        // And initialize the MessageLabel TextView
        mMessageLabel = (TextView) findViewById(R.id.reactivate_message);
        mMessageLabel.setText(msg);
    }

    @Override
    public void start() {
        super.start();

        // The following Activities pick up the username from here; the create request sends the
        // session's.
        mUserData.put(BackendStub.Key.USERNAME.getWire(), mOldUsername);
        mSession.mUsername = mOldUsername;

        startActivity(new Intent(this, ReactivateAccountTask.class));
    }
}
