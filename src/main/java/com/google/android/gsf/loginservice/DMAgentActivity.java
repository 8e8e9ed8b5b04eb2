/*
 * Error screen that sends the user to the store page for the device-management agent and reports
 * the request as done as soon as the message is shown.
 */
package com.google.android.gsf.loginservice;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gsf.login.R;

public class DMAgentActivity extends ErrorActivity {
    @Override
    protected int getContentViewId() {
        return R.layout.gls_dmagent_activity;
    }

    @Override
    protected void retry() {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.google.android.apps.enterprise.dmagent"));
        startActivity(intent);
        finish();
    }

    @Override
    protected void doErrorActivity() {
        String username = mLoginData.mUsername;
        if (mIsYoutubeRequest && username.endsWith("@youtube.com")) {
            username = username.substring(0, username.length() - 12);
        }
        mBodyText.setText(TextUtils.expandTemplate(getText(R.string.gls_dmagent_activity_message), username));
        GoogleLoginService.onIntentDone(this, mLoginData.mUsername, mRequestExtras);
    }
}
