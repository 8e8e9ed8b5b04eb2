/*
 * Asks whether to join Google+ and records the answer in the session's mUserSelectedGooglePlus.
 * Both buttons return OK, so the caller reads the choice from the session, not from the result
 * code.
 */
package com.google.android.gsf.login;

import android.os.Bundle;
import android.view.View;

public class PlusQueryActivity extends BaseActivity implements View.OnClickListener {
    View mNextButton;
    View mSkipButton;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.plus_query_activity);
        mSkipButton = findViewById(R.id.skip_button);
        mSkipButton.setOnClickListener(this);
        mNextButton = findViewById(R.id.next_button);
        mNextButton.setOnClickListener(this);

        // The flags are reset only on a fresh start, so a recreated screen leaves the session
        // values as they are.
        if (icicle == null) {
            mSession.mUserSelectedGooglePlus = false;
            mSession.mShownName = false;
        }
    }

    public void onClick(View v) {
        if (v == mNextButton) {
            mSession.mUserSelectedGooglePlus = true;
        } else if (v == mSkipButton) {
            mSession.mUserSelectedGooglePlus = false;
        }
        setResult(RESULT_OK);
        finish();
    }
}
