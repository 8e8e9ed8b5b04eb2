/*
 * Background step that asks the backend for an OAuth request token: onCreate sets the progress
 * text, start reads the token type and dispatches the request, and the reply callbacks either
 * finish with RESULT_OK or show an error and finish.
 */
package com.google.android.gsf.login;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.google.android.gsf.loginservice.GLSUser;

/**
 * Requests an OAuth request token from the backend.
 */
public class GetOAuthTokenTask extends BackgroundTask implements View.OnClickListener {
    private int mRequestedTokenType;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setSimpleMessage(R.string.now_verifying_domain);
        setVerboseMessage(R.string.communicating_message);
    }

    @Override
    public void start() {
        super.start();
        // Defaults to 0 when the launching intent carries no tokenType extra.
        mRequestedTokenType = getIntent().getIntExtra("tokenType", 0);
        dispatchAction(Action.GET_OAUTH_REQUEST_TOKEN);
    }

    @Override
    protected void onReplySuccess(GLSUser.Status status, Message msg) {
        requestFinish(RESULT_OK, null, true);
    }

    @Override
    public void onReplyServerMessage(GLSUser.Status status, Message msg) {
        // A BAD_USERNAME status is shown as the unmanaged-domain text, and every other status uses
        // the generic reply message.
        String userMsg = (status == GLSUser.Status.BAD_USERNAME)
                ? getString(R.string.enterprise_unmanaged_domain)
                : getReplyMessage(status);
        showErrorAndFinish(
                getString(R.string.submission_title),
                userMsg);
    }
}
