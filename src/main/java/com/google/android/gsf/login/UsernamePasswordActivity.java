/*
 * Collects a username and password, either to add a new account (mAddAccount) or to re-enter only
 * the password for the session's existing user. A Gservices "preset_login" value can prefill both
 * fields. onCreate sets up the views before prefilling, and onResume restores prefill and focus
 * after a pause. Input-filter callbacks set mUsernameError and mPasswordError; onFocusChange turns
 * these into field errors and updateWidgetState turns them into the Next button's state. start()
 * copies the username (when adding) and the password into the session, then finishes with
 * RESULT_OK. The options menu offers browser sign-in, which finishes with result code 6 instead.
 */
package com.google.android.gsf.login;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gsf.Gservices;

/**
 * Activity to sign in with a username and password.
 */
public class UsernamePasswordActivity extends BaseActivity
            implements View.OnFocusChangeListener {

    protected EditText mUsernameEdit;
    protected EditText mPasswordEdit;
    private View mNextButton;
    private View mBackButton;
    private TextView mSignInAgreementLabel;
    /**
     * Set when the session already had a username, so that onResume focuses the password instead
     * of the username.
     */
    private boolean mShouldFocusToPassword;
    private boolean mUsernameError;
    private boolean mPasswordError;

    /** The value of {@link System#currentTimeMillis()} when the
     *  activity was last paused. */
    private long mLastPauseMillis;
    /**
     * Empty by default, so prefilling with no preset writes blank text rather than null.
     */
    protected String prefilledUsername = "";
    protected String prefilledPassword = "";

    private TextView mMessage;

    /**
     * Overridable layout for onCreate; a replacement layout must still contain every id that
     * initViews looks up.
     */
    protected int getContentView() {
        return R.layout.login_activity;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(getContentView());

        // initPrefill must run before maybePrefillFields, and initViews must run before it too,
        // because maybePrefillFields reads both edit fields.
        initPrefill();
        initViews();
        maybePrefillFields();
        updateWidgetState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Read by onResume to tell a brief pause from a long one.
        mLastPauseMillis = System.currentTimeMillis();
    }

    /**
     * Restores the prefilled fields and clears the error state on resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mUsernameEdit != null) {
            // Only an empty username field is refilled, so text the user typed survives the
            // resume.
            if (mUsernameEdit.getText().length() == 0) {
                mUsernameEdit.setText(prefilledUsername);
            }
            mUsernameEdit.setTextKeepState(mUsernameEdit.getText());
            updateWidgetState();
            mUsernameEdit.setError(null);

            // Restore the prefilled password only after more than a second paused
            if (System.currentTimeMillis() - mLastPauseMillis > DateUtils.SECOND_IN_MILLIS) {
                mPasswordEdit.setTextKeepState(prefilledPassword);
                if (mShouldFocusToPassword) {
                    mPasswordEdit.requestFocus();
                } else {
                    mUsernameEdit.requestFocus();
                }
            }
            if (TextUtils.isEmpty(prefilledPassword)) {
                // No prefilled password, so clear the password error state
                mPasswordError = false;
                mPasswordEdit.setError(null);
            }
        }
    }

    @Override
    protected boolean hasMenu() {
        return true;
    }

    protected void initPrefill() {
        // Expected as "username:password".
        String acct = Gservices.getString(getContentResolver(), "preset_login", null);
        if (LOCAL_LOGV) Log.i("GLSActivity", "Got prefill: " + !TextUtils.isEmpty(acct));
        if (!TextUtils.isEmpty(acct)) {
            // The limit of 2 keeps later colons in the password: "a:b:c" gives username "a" and
            // password "b:c". A value with no colon prefills only the username.
            String[] pieces = acct.split(":", 2);
            prefilledUsername = pieces[0];
            if (pieces.length == 2) {
                prefilledPassword = pieces[1];
                if (LOCAL_LOGV) Log.v("GLSActivity", "LoginActivity.initPrefill: prefilling "
                        + prefilledUsername);
            }
        }
    }

    protected void initViews() {
        mNextButton = findViewById(R.id.next_button);
        setDefaultButton(mNextButton, true);

        mBackButton = findViewById(R.id.back_button);
        setBackButton(mBackButton);

        mUsernameEdit = (EditText) findViewById(R.id.username_edit);
        mPasswordEdit = (EditText) findViewById(R.id.password_edit);

        // Outside add mode the username can't be edited and is shown from the session. The
        // login-failure message appears only when not confirming credentials.
        if (!mAddAccount) {
            if (!mConfirmCredentials) {
                mMessage = (TextView) findViewById(R.id.message);
                mMessage.setVisibility(View.VISIBLE);
                mMessage.setText(R.string.gls_login_activity_loginfail_text_pwonly);
            }

            mUsernameEdit.setVisibility(View.GONE);
            TextView userFixed = (TextView) findViewById(R.id.username_fixed);
            userFixed.setText(mSession.mUsername);
            userFixed.setVisibility(View.VISIBLE);
            mPasswordEdit.requestFocus();
        } else {
            mUsernameEdit.setFilters(new InputFilter[] {
                        new LoginFilter.UsernameFilterGeneric(true) {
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

            mUsernameEdit.setOnFocusChangeListener(this);
            mUsernameEdit.addTextChangedListener(this);

            // A known session username is prefilled, and focus moves straight to the password.
            if (mSession.mUsername != null) {
                mUsernameEdit.setText(mSession.mUsername);
                mPasswordEdit.requestFocus();
                mShouldFocusToPassword = true;
            } else {
                mUsernameEdit.requestFocus();
            }
        }

        // The password filter is installed in both modes, unlike the username filter.
        mPasswordEdit.setFilters(new InputFilter[] {
                new LoginFilter.PasswordFilterGMail(true) {
                    @Override
                    public void onStart() {
                        mPasswordError = false;
                    }

                    @Override
                    public void onInvalidCharacter(char c) {
                        mPasswordError = true;
                    }
                }
        });

        mPasswordEdit.setOnFocusChangeListener(this);
        mPasswordEdit.addTextChangedListener(this);
        setDefaultButton(mPasswordEdit, false);

        mSignInAgreementLabel = (TextView) findViewById(R.id.sign_in_agreement);
        if (mAddAccount) {
            mSignInAgreementLabel.setAutoLinkMask(Linkify.ALL);
            mSignInAgreementLabel.setText(LinkSpan.linkify(this, R.string.sign_in_agreement));
            mSignInAgreementLabel.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            // Only shown when adding an account
            mSignInAgreementLabel.setVisibility(View.GONE);
        }
    }

    protected void maybePrefillFields() {
        // Each field is filled only when empty, so the session username set by initViews is not
        // overwritten by the preset.
        if (TextUtils.isEmpty(mUsernameEdit.getText())) {
            mUsernameEdit.setText(prefilledUsername);
        }

        if (TextUtils.isEmpty(mPasswordEdit.getText())) {
            mPasswordEdit.setText(prefilledPassword);
        }
    }

    @Override
    public void start() {
        super.start();
        // Outside add mode the session keeps its existing username. The password is always stored
        // in user data under the PASSWORD wire key.
        if (mAddAccount) {
            mSession.mUsername = mUsernameEdit.getText().toString();
        }

        getUserData().put(BackendStub.Key.PASSWORD.getWire(),
                mPasswordEdit.getText().toString());
        setResult(RESULT_OK);
        finish();
    }

    public void onFocusChange(View v, boolean hasFocus) {
        // Username checks run only in add mode, since otherwise the field is hidden.
        if (v == mUsernameEdit && !hasFocus && mAddAccount) {
            if (mUsernameError) {
                mUsernameEdit.setError(getString(R.string.invalid_login_character));
            } else {
                String username = mUsernameEdit.getText().toString();
                if (TextUtils.isEmpty(username)) {
                    mUsernameEdit.setError(getText(R.string.field_cant_be_blank));
                } else {
                    String validatedUsername = validateUsername(username);
                    if (validatedUsername != null) {
                        // Writes the string returned by validateUsername back into the field and
                        // clears any error.
                        mUsernameEdit.setText(validatedUsername);
                        mUsernameEdit.setError(null);
                    } else {
                        mUsernameEdit.setError(getString(R.string.invalid_username));
                    }
                }
            }
        } else if (v == mPasswordEdit && !hasFocus) {
            // A bad character is reported before a blank field.
            if (mPasswordError) {
                mPasswordEdit.setError(getText(R.string.invalid_password_character));
            } else if (TextUtils.isEmpty(mPasswordEdit.getText().toString())) {
                mPasswordEdit.setError(getText(R.string.field_cant_be_blank));
            }
        }
    }

    @Override
    public void updateWidgetState() {
        super.updateWidgetState();

        final CharSequence un = mUsernameEdit.getText();
        final CharSequence pw = mPasswordEdit.getText();

        // Outside add mode the username always counts as valid, so Next depends only on the
        // password being non-empty and free of filter errors.
        final boolean validUsername =
                (!mUsernameError && !TextUtils.isEmpty(un)
                    && (validateUsername(un.toString()) != null))
                || !mAddAccount;
        final boolean validPassword = !mPasswordError && !TextUtils.isEmpty(pw);
        final boolean enableNext = validUsername && validPassword;

        mNextButton.setEnabled(enableNext);
        mNextButton.setFocusable(enableNext);
    }

    /**
     * Item id Menu.FIRST is the one matched in onOptionsItemSelected.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        final MenuItem item = menu.add(Menu.NONE, Menu.FIRST, 0, R.string.sign_in_browser);
        item.setIcon(R.drawable.ic_menu_account);
        Compat.menuItemSetShowAsAction(item, MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // After finishing with the browser result, control still falls through to
            // super.onOptionsItemSelected.
            case Menu.FIRST:
                // Sign in through the browser instead
                setResult(6);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
