/*
 * Shows the account intro screen and turns the pressed button into a result code for the caller: 7
 * for skip, 8 for next, 9 for create, and RESULT_CANCELED for back. The layout depends on setup
 * wizard mode, while the message, title and skip button follow the account manager options held in
 * the session. Learn more opens an info screen and leaves this one open.
 */
package com.google.android.gsf.login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

public class AccountIntroUIActivity extends BaseActivity implements View.OnClickListener {

    private Button mSkipButton;
    private Button mCreateButton;
    private Button mNextButton;

    private ImageButton mLearnMoreButton;

    private TextView mCommonMessage;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        initView();
        overrideAllowBackHardkey();
    }

    @Override
    protected boolean disableBackKey() {
        return false;
    }

    private String getGmailTeaser() {
        String gmailHost = getGmailHost(getResources(), true);
        return getString(R.string.account_intro_custom_endtext, gmailHost);
    }

    private void initView() {
        // Setup wizard mode uses the full-screen layout and other callers get the dialog layout.
        // The learn more and create buttons are null-checked, so a layout may omit them, but skip
        // and next are used without a check.
        setContentView(mSession.mSetupWizard ? R.layout.account_intro_activity
                : R.layout.account_intro_dialog);

        mSkipButton = (Button) findViewById(R.id.skip_button);

        mNextButton = (Button) findViewById(R.id.next_button);
        mNextButton.setOnClickListener(this);

        mLearnMoreButton = (ImageButton) findViewById(R.id.learn_more_button);

        if (mLearnMoreButton != null) {
            mLearnMoreButton.setOnClickListener(this);
        }

        mCreateButton = (Button) findViewById(R.id.create_button);

        if (mCreateButton != null) {
            mCreateButton.setOnClickListener(this);
        }

        mTitle = (TextView) findViewById(R.id.title);

        Bundle options = mSession.mAccountManagerOptions;

        mCommonMessage = (TextView) findViewById(R.id.common_message);
        if (mCommonMessage != null) {
            // By default the Gmail teaser comes first; a custom introMessage option replaces the
            // default text, and the teaser then moves after it.
            String message = this.getGmailTeaser() + "\n\n"
                    + getString(R.string.account_intro_default_message);

            if (options.containsKey("introMessage")) {
                Log.i("GLSActivity", "AccountSetupActivity: setting custom intro message");
                message = options.getCharSequence("introMessage") + "\n\n" + getGmailTeaser();
            }
            mCommonMessage.setText(message);
        }

        boolean allowSkip = mSession.mAccountManagerOptions.getBoolean("allowSkip",
                false);

        // The required title takes precedence. The recommended title appears only when skipping is
        // allowed outside setup wizard; in every other case the layout's own title stays.
        if (options.getBoolean("customTitleGoogle", false)) {
            Log.i("GLSActivity", "AccountSetupActivity: setting Required mode");
            mTitle.setText(getString(R.string.account_intro_required_title));
        } else if (allowSkip && !mSession.mSetupWizard) {
            Log.i("GLSActivity", "AccountSetupActivity: setting Recommended mode");
            mTitle.setText(getString(R.string.account_intro_recommended_title));
        }

        // Without allowSkip the skip button is hidden and never gets a listener.
        if (allowSkip) {
            mSkipButton.setOnClickListener(this);
        } else {
            mSkipButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mSkipButton) {
            setResult(7);
        } else if (v == mNextButton) {
            setResult(8);
        } else if (v == mLearnMoreButton) {
            Intent intent = new Intent(this, LearnMoreActivity.class);
            intent.putExtra("title_id", R.string.learn_more_account_intro_title);
            intent.putExtra("msg_id", R.string.common_message);
            // Learn more returns before finish, so this screen stays open beneath
            // LearnMoreActivity.
            startActivity(intent);
            return;
        } else {
            setResult(9);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // RESULT_CANCELED is 0, which AccountIntroActivity treats as a dismissal.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
