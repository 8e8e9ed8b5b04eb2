package com.google.android.gsf.login;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.google.android.gsf.loginservice.GLSUser;

/**
 * The new account's password, typed twice. Next refuses a mismatch, then has the server rate the
 * password off the UI thread. A password the server names a problem with (the "detail" of the
 * rating) or that it can't rate is refused with the reason on the field; otherwise it stays in the
 * session user data under "password", where account creation reads it, and the screen returns
 * RESULT_OK. Back returns RESULT_CANCELED.
 */
public class ChoosePasswordActivity extends BaseActivity {
    private EditText mPasswordEdit;
    private EditText mConfirmEdit;
    private View mNextButton;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.choose_password_activity);
        mPasswordEdit = (EditText) findViewById(R.id.password_edit);
        mPasswordEdit.addTextChangedListener(this);
        mConfirmEdit = (EditText) findViewById(R.id.password_confirm_edit);
        mConfirmEdit.addTextChangedListener(this);
        mNextButton = findViewById(R.id.next_button);
        setDefaultButton(mNextButton, true);
        setDefaultButton(mConfirmEdit, false);
        setBackButton(findViewById(R.id.back_button));
        updateWidgetState();
    }

    @Override
    public void start() {
        super.start();
        String password = mPasswordEdit.getText().toString();
        if (!password.equals(mConfirmEdit.getText().toString())) {
            mConfirmEdit.setError(getText(R.string.password_mismatch));
            return;
        }
        getUserData().put(BackendStub.Key.PASSWORD.getWire(), password);
        // A rating keeps an earlier detail unless cleared, since empty values don't overwrite.
        getUserData().remove(BackendStub.Key.DETAIL.getWire());
        mNextButton.setEnabled(false);
        new RatePasswordTask().execute();
    }

    private class RatePasswordTask extends AsyncTask<Void, Void, GLSUser.Status> {
        @Override
        protected GLSUser.Status doInBackground(Void... unused) {
            return mBackendStub.ratePasswordSync(ChoosePasswordActivity.this, mSession, null);
        }

        @Override
        protected void onPostExecute(GLSUser.Status status) {
            String detail = (String) getUserData().get(BackendStub.Key.DETAIL.getWire());
            if (status == GLSUser.Status.SUCCESS && TextUtils.isEmpty(detail)) {
                setResult(RESULT_OK);
                finish();
                return;
            }
            // A rated but refused password is too weak; BackendStub.Detail holds username hints.
            int reason = status == GLSUser.Status.SUCCESS ? R.string.error_bad_password
                    : status.resource != 0 ? status.resource : R.string.error_unknown;
            mPasswordEdit.setError(getText(reason));
            updateWidgetState();
        }
    }

    @Override
    public void updateWidgetState() {
        super.updateWidgetState();
        mNextButton.setEnabled(mPasswordEdit.length() > 0 && mConfirmEdit.length() > 0);
    }
}
