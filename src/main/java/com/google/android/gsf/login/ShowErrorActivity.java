package com.google.android.gsf.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.android.gsf.loginservice.ErrorActivity;
import com.google.android.gsf.loginservice.GLSUser;

/**
 * Full-screen error. Without a "title" extra it shows the flow's error: the "Error" extra if
 * present, else the session's mError, with that status's message. Retry returns RESULT_OK, "change
 * sign-in info" 5 and browser sign-in 6 (both only while signing in), Back RESULT_CANCELED.
 * With a title (createIntent) it shows that title and message; Try again then returns
 * RESULT_CANCELED and Skip RESULT_OK. Wi-Fi setup is offered for network errors or on request.
 */
public class ShowErrorActivity extends ErrorActivity implements View.OnClickListener {

    /**
     * @param extras more extras for the error screen, or null
     */
    public static Intent createIntent(Context context, String title, String message,
            boolean offerWifi, Bundle extras) {
        Intent intent = new Intent(context, ShowErrorActivity.class);
        if (extras != null) intent.putExtras(extras);
        return intent.putExtra("title", title).putExtra("message", message)
                .putExtra("offerWifi", offerWifi);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.show_error_activity;
    }

    @Override
    protected boolean isDialog() {
        return false;
    }

    @Override
    protected void doErrorActivity() {
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        GLSUser.Status status = intent.hasExtra(GLSUser.ResponseKey.STATUS.getWire())
                ? GLSUser.Status.fromExtra(intent) : GLSUser.Status.fromIntent(this, intent);
        if (title != null) {
            ((TextView) findViewById(R.id.title)).setText(title);
            mBodyText.setText(intent.getStringExtra("message"));
            ((TextView) findViewById(R.id.back_button)).setText(R.string.recovery_retry_label);
            ((TextView) findViewById(R.id.retry_button)).setText(R.string.recovery_skip_label);
        } else {
            mBodyText.setText(TextUtils.expandTemplate(getText(status.resource != 0
                    ? status.resource : R.string.error_unknown),
                    TextUtils.isEmpty(mSession.mUsername) ? "" : mSession.mUsername));
        }
        // Changing the credentials or using the browser only makes sense while signing in.
        boolean signingIn = title == null && !mSession.mCreatingAccount;
        showButton(R.id.back_button, true);
        showButton(R.id.edit_button, signingIn);
        showButton(R.id.browser_button, signingIn && status == GLSUser.Status.NEEDS_BROWSER);
        showButton(R.id.wifi_button, intent.getBooleanExtra("offerWifi",
                status == GLSUser.Status.NETWORK_ERROR));
    }

    private void showButton(int id, boolean visible) {
        View button = findViewById(id);
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
        button.setOnClickListener(this);
    }

    @Override
    protected void retry() {
        setResult(RESULT_OK);
        finish();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wifi_button:
                // The screen stays, so the user can retry once connected.
                startActivity(new Intent(this, SetupWirelessActivity.class));
                return;
            case R.id.edit_button:
                setResult(5);
                break;
            case R.id.browser_button:
                setResult(6);
                break;
            default:
                setResult(RESULT_CANCELED);
        }
        finish();
    }
}
