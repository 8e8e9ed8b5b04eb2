/*
 * Lets the user pick a new username. The field is prefilled from the session with any "@host" part
 * removed, filtered for allowed characters, and checked when focus leaves and again on Next. The
 * input filter's callbacks set mUsernameError, which updateWidgetState reads to disable Next and
 * onFocusChange reads to show an error. start() stores the validated name in mSession.mUsername
 * and finishes with RESULT_OK. If validation fails, it leaves the activity open with an error on
 * the field.
 */
package com.google.android.gsf.login;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The user chooses a new username for their account.
 */
public class UsernameActivity extends BaseActivity
            implements View.OnFocusChangeListener {

    private View mNextButton;
    private View mBackButton;
    private EditText mUsernameEdit;

    /**
     * Holds the result of the most recent filter pass: onStart clears it, and any rejected
     * character sets it.
     */
    private boolean mUsernameError;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.create_account_activity);

        initViews();
        populateFields();
        updateWidgetState();
    }

    private void initViews() {
        mUsernameEdit = (EditText) findViewById(R.id.username_edit);
        mUsernameEdit.addTextChangedListener(this);
        mUsernameEdit.setOnFocusChangeListener(this);
        // Installed before populateFields runs, so the prefilled text also passes through this
        // filter and can set mUsernameError.
        mUsernameEdit.setFilters(new InputFilter[] {
                new LoginFilter.UsernameFilterGMail(true) {
                    @Override
                    public void onStart() {
                        mUsernameError = false;
                    }
                    @Override
                    public void onInvalidCharacter(char c) {
                        mUsernameError = true;
                    }
                }
        });

        mNextButton = findViewById(R.id.next_button);
        setDefaultButton(mNextButton, true);

        mBackButton = findViewById(R.id.back_button);
        setBackButton(mBackButton);

        // Display the mail host next to the edit text
        final TextView gmailHostname =
            (TextView) findViewById(R.id.gmail_host_name);
        if (gmailHostname != null) {
            gmailHostname.setText(getGmailHost(getResources(), false));
        }
    }

    private void populateFields() {
        String username = mSession.mUsername;
        if (!TextUtils.isEmpty(username)) {
            // For example, "name@host" becomes "name", and a value with no '@' is kept whole.
            int pos = username.indexOf('@');
            if (pos != -1) {
                username = username.substring(0, pos);
            }
        }
        mUsernameEdit.setText(username);
    }

    @Override
    public void start() {
        super.start();
        final String username = mUsernameEdit.getText().toString();

        // An empty name is only logged here; validateUsername still decides whether to go on.
        if (TextUtils.isEmpty(username)) {
            Log.e("GLSActivity", "username was empty in CreateAccountActivity");
        }

        final String validatedUsername = validateUsername(username);

        // A null result means the name is rejected. The field gets an error and the activity stays
        // open without setting a result.
        if (validatedUsername != null) {
            mSession.mUsername = validatedUsername;
        } else {
            Log.e("GLSActivity", "Can't create a valid email from '" + username + "'");
            mUsernameEdit.setError(getString(R.string.invalid_username));
            return;
        }

        setResult(RESULT_OK);
        finish();
    }

    public void onFocusChange(View v, boolean hasFocus) {
        // Checks run in priority order: a bad character first, then a blank field, then a failed
        // validation. No branch here clears an error that is already shown.
        if (v == mUsernameEdit && !hasFocus) {
            String username = mUsernameEdit.getText().toString();
            if (mUsernameError) {
                mUsernameEdit.setError(getText(R.string.invalid_login_character));
            } else if (TextUtils.isEmpty(username)) {
                mUsernameEdit.setError(getText(R.string.field_cant_be_blank));
            } else if (validateUsername(username) == null) {
                mUsernameEdit.setError(getText(R.string.invalid_username));
            }
        }
    }

    @Override
    public void updateWidgetState() {
        super.updateWidgetState();
        CharSequence username = mUsernameEdit.getText();
        // Only a non-empty field with no bad character enables Next; full validation is left to
        // start(). Focusability follows the same flag, so a disabled Next cannot take focus.
        final boolean enableNext = !TextUtils.isEmpty(username)
                && !mUsernameError;

        mNextButton.setEnabled(enableNext);
        mNextButton.setFocusable(enableNext);
    }
}
