/*
 * Shows the captcha image held in the shared login data and collects the user's answer. The OK
 * button or the Enter key sends the answer back through authenticate(). doCaptchaActivity redraws
 * the image and clears the answer field each time it is called.
 */
package com.google.android.gsf.loginservice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gsf.login.R;

/**
 * Activity that displays the captcha challenge and prompts for an answer.
 */
public class CaptchaActivity extends BaseActivity {
    private ImageView mImageView;
    private EditText mAnswer;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.gls_captcha_activity);

        final Window window = getWindow();
        window.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                android.R.drawable.ic_dialog_alert);


        mImageView = (ImageView)findViewById(R.id.captcha_imageview);

        mAnswer = (EditText)findViewById(R.id.captcha_response);
        mAnswer.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the ACTION_DOWN of Enter submits, so a single key press does not submit
                // twice on down and up.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    submit();
                    return true;
                }
                return false;
            }
        });

        Button okButton = (Button) findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submit();
            }
        });

        doCaptchaActivity();
    }

    private void submit() {
        mLoginData.mCaptchaAnswer = mAnswer.getText().toString();
        // The image bytes are cleared once an answer is taken. A new challenge therefore shows
        // only if fresh captcha data arrives.
        mLoginData.mCaptchaData = null;
        authenticate();
    }

    @Override
    protected void doCaptchaActivity() {
        // If there is no login data or no image bytes, the old image is kept, but the field is
        // still cleared and focused.
        if (mLoginData != null && mLoginData.mCaptchaData != null) {
            Bitmap img = BitmapFactory.decodeByteArray(mLoginData.mCaptchaData, 0,
                    mLoginData.mCaptchaData.length);
            mImageView.setImageBitmap(img);
        }
        mAnswer.setText("");
        mAnswer.requestFocus();
    }
}
