/*
 * Holds the sign-in flow until check-in has stored a non-empty device country, polling it through
 * a main-thread Handler. onResume runs the check once, and each failed check posts the activity
 * itself again one second later, so the poll loops only while the screen is in front. onPause
 * removes the pending post, which stops the loop until the next resume.
 */
package com.google.android.gsf.login;

import android.content.ContentResolver;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.TextView;

import com.google.android.gsf.Gservices;

/**
 * Waits until the device has checked in, that is until the "device_country" setting is known,
 * polling it every second while shown, then returns RESULT_OK. Cancel returns RESULT_CANCELED.
 */
public class WaitForDeviceCountryActivity extends BaseActivity implements Runnable {
    private final Handler mHandler = new Handler();

    /**
     * Passing null as the default and testing with isEmpty make a missing setting and an empty one
     * both count as not checked in.
     */
    public static boolean haveCheckin(ContentResolver resolver) {
        return !TextUtils.isEmpty(Gservices.getString(resolver, "device_country", null));
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.task_progress_view);
        ((TextView) findViewById(R.id.verbose_message)).setText(R.string.wait_for_checkin_message);
        setBackButton(findViewById(R.id.cancel_button));
    }

    @Override
    protected void onResume() {
        super.onResume();
        run();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHandler.removeCallbacks(this);
    }

    public void run() {
        if (haveCheckin(getContentResolver())) {
            setResult(RESULT_OK);
            finish();
        } else {
            mHandler.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
        }
    }
}
