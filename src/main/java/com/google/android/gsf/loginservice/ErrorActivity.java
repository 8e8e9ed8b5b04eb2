/*
 * Base error screen: it shows a message naming the user and a Retry button. Subclasses change the
 * layout through getContentViewId, the window style through isDialog, and the button's action
 * through retry. onCreate builds the window and then calls doErrorActivity to fill in the text.
 */
package com.google.android.gsf.loginservice;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gsf.login.R;

/**
 * An activity that displays an error message and a 'Retry' button.
 */
public class ErrorActivity extends BaseActivity {
    protected TextView mBodyText;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        final Window window = getWindow();
        // In dialog style the window gets an alert icon; otherwise it is shown full screen. The
        // icon feature is requested before setContentView is called.
        if (isDialog()) {
            requestWindowFeature(Window.FEATURE_LEFT_ICON);
            window.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                    android.R.drawable.ic_dialog_alert);
        } else {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(getContentViewId());

        mBodyText = (TextView) findViewById(R.id.body_text);
        Button retryButton = (Button) findViewById(R.id.retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                retry();
            }
        });

        doErrorActivity();
    }

    protected int getContentViewId() {
        return R.layout.gls_error_activity;
    }

    /**
     * Called if the user clicks 'Retry'.
     */
    protected void retry() {
        authenticate();
    }

    protected boolean isDialog() {
        return true;
    }

    @Override
    protected void doErrorActivity() {
        // Show a proper error message
        String username = mLoginData.mUsername;
        if (mIsYoutubeRequest && username.endsWith("@youtube.com")) {
            username = username.substring(0, username.length() - 12);
        }
        mBodyText.setText(TextUtils.expandTemplate(getText(R.string.gls_error_activity_message), username));
    }
}
