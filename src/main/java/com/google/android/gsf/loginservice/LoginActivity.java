/*
 * Collects a username and password for an account login and hands them to the inherited
 * authentication flow, or sends the user to another screen instead. onCreate picks the route from
 * the shared mLoginData status and flags. Network and server errors go to an error screen, and
 * OAuth, migration or flag-8 logins go to the browser intro. A captcha status goes to the captcha
 * screen, and new-account or bootstrap requests go to the setup wizard. Everything else builds the
 * dialog form, which doLoginActivity fills, updateWidgetState gates on each keystroke, and submit
 * copies back into mLoginData before calling authenticate().
 */
package com.google.android.gsf.loginservice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gsf.LoginData;
import com.google.android.gsf.login.R;

public class LoginActivity extends BaseActivity {

    /**
     * Editable username box, shown only while a new account is being added; otherwise
     * mUsernameFixed shows the name read-only.
     */
    private EditText mUsernameEdit;
    
    private EditText mPasswordEdit;
    private TextView mMessage;
    private TextView mBottomMessage;
    private TextView mUsernameFixed;
    private Button mOkButton;

    /**
     * Shared by both edit boxes, so each text change re-runs updateWidgetState and the OK button
     * follows the current contents.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int before, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int after) {
            updateWidgetState();
        }

        public void afterTextChanged(Editable s) {
        }
    };

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Network and server errors are checked before any window setup, so those statuses never
        // reach the form or the browser flow.
        if(mLoginData.mStatus != null) {
            switch(mLoginData.mStatus) {
                case NETWORK_ERROR:
                case SERVER_ERROR:
                    doErrorActivity();
                    return;
            }
        }

        // Flag 8 sends the login through the browser flow as well.
        if (isOAuth() || isOAuthMigrationRequired() || ((mLoginData.mFlags & 8) != 0)) {
            // The browser intro starts only when the activity is first created, not when it is
            // recreated from saved state.
            if(icicle != null) {
                return;
            }
            doRunBrowserLoginIntroActivity();
        } else {
            if(mLoginData.mStatus != null) {
                switch(mLoginData.mStatus) {
                    case CAPTCHA:
                        doCaptchaActivity();
                        return;
                }
            }

            // The window feature and theme are requested before setContentView, which
            // requestWindowFeature needs in order to take effect.
            if((!mRequestNewAccount) && (!mBootstrapMode)) {
                // Set up the fancy icon for the login dialog.
                requestWindowFeature(Window.FEATURE_LEFT_ICON);

                setTheme(android.R.style.Theme_Holo_DialogWhenLarge);

                setTitle(R.string.gls_ui_activity_title);
                setVisible(true);

                setContentView(R.layout.gls_login_activity);

                // Set up the fancy icon for the login dialog.
                getWindow().setFeatureDrawableResource(
                        Window.FEATURE_LEFT_ICON,
                        getDefaultDialogIcon(getApplicationContext()));

                mMessage = ((TextView) findViewById(R.id.message));
                mBottomMessage = ((TextView) findViewById(R.id.message_bottom));

                mUsernameEdit = ((EditText) findViewById(R.id.username_edit));
                mUsernameFixed = ((TextView) findViewById(R.id.username_fixed));

                mPasswordEdit = ((EditText) findViewById(R.id.password_edit));
                mOkButton = ((Button) findViewById(R.id.ok_button));
                mOkButton.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            submit();
                        }
                    });
                // doLoginActivity runs only on first creation; on recreation the layout is built
                // but not refilled.
                if(icicle == null) {
                    doLoginActivity();
                }
            } else {
                if(icicle == null) {
                    doRunSetupWizardActivity();
                }
            }
        }
    }

    /**
     * Resolves, following references, the resource id the current theme assigns to the alert
     * dialog icon attribute; the result is used as the dialog's left icon.
     */
    private static int getDefaultDialogIcon(Context context) {
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.alertDialogIcon, outValue, true);
        return outValue.resourceId;
    }

    private void submit() {
        // The username is read from the edit box only while a new account is still being added;
        // under mIsYoutubeRequest a name without '@' gets the fixed suffix appended, while a name
        // that already has '@' stays as typed.
        if((mRequestNewAccount) && !mAddedNewAccount) {
            mLoginData.mUsername = mUsernameEdit.getText().toString();
            if(mIsYoutubeRequest && mLoginData.mUsername.indexOf('@') < 0) {
                mLoginData.mUsername += "@youtube.com";
            }
        }
        
        mLoginData.mPassword = mPasswordEdit.getText().toString();
        // The encrypted copy is cleared so mLoginData does not keep one that no longer matches the
        // newly typed password.
        mLoginData.mEncryptedPassword = null;
        authenticate();
    }
    
    protected void doLoginActivity() {
        CharSequence msg = getMessage();
        if (msg == null) {
            mMessage.setVisibility(View.GONE);
        } else {
            mMessage.setVisibility(View.VISIBLE);
            mMessage.setText(msg);
        }
        
        if (mIsYoutubeRequest) {
            mBottomMessage.setVisibility(View.VISIBLE);
            mBottomMessage.setText(R.string.gls_login_activity_create_youtube);
            mBottomMessage.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            mBottomMessage.setVisibility(View.GONE);
        }

        if(mLoginData.mStatus == LoginData.Status.LOGIN_FAIL) {
            // Wrong password, don't remember it.
            mPasswordEdit.setText("");
        } else {
            mPasswordEdit.setText(mLoginData.mPassword);
        }

        mPasswordEdit.addTextChangedListener(mTextWatcher);
        mPasswordEdit.setFilters(new InputFilter[] { new LoginFilter.PasswordFilterGMail() });
        mPasswordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    ((EditText) view).selectAll();
                }
            }
        });
        // Only an Enter key-down submits; key-up and other keys return false and fall through to
        // default handling.
        mPasswordEdit.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                if ((keyCode == KeyEvent.KEYCODE_ENTER)
                        && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    submit();
                    handled = true;
                }
                return handled;
            }
        });
        mPasswordEdit.selectAll();
        mPasswordEdit.requestFocus();

        // While a new account is being added, the editable username box replaces the fixed label
        // and takes focus over the password box requested just above.
        if(mRequestNewAccount && !mAddedNewAccount) {
            mUsernameFixed.setVisibility(View.GONE);
            mUsernameEdit.setVisibility(View.VISIBLE);
            mUsernameEdit.addTextChangedListener(mTextWatcher);
            mUsernameEdit.setFilters(new InputFilter[] { new LoginFilter.UsernameFilterGeneric() });

            if(!TextUtils.isEmpty(mLoginData.mUsername) && !mRequestNewAccount) {
                mUsernameEdit.setText(mLoginData.mUsername);
            } else {
                // Under mIsYoutubeRequest the box starts empty; otherwise it is prefilled with '@'
                // plus the service's default domain, so the user types only the part before it.
                if(mIsYoutubeRequest) {
                    mUsernameEdit.setText("");
                } else {
                    mUsernameEdit.setText("@" + GoogleLoginService.getDefaultDomain(getContentResolver(), mLoginData.mService));
                }
            }
            mUsernameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        EditText tv = ((EditText) view);
                        int idx = tv.getText().toString().indexOf('@');
                        if (idx < 0) {
                            tv.selectAll();
                        } else {
                            tv.setSelection(0, idx);
                        }
                    }
                }
            });
            mUsernameEdit.requestFocus();
        } else {
            mUsernameEdit.setVisibility(View.GONE);
            mUsernameFixed.setVisibility(View.VISIBLE);
            mUsernameFixed.setText(mLoginData.mUsername);
        }

        // Runs once after filling, so the OK button reflects the prefilled values before any
        // typing.
        updateWidgetState();
    }

    /**
     * Branch order matters. An empty username always gets the new-account text, even with an error
     * status. MISSING_APPS or BAD_USERNAME then get the bad-account text, and a null status with
     * no password asks for the password. LOGIN_FAIL, NO_GMAIL or a remaining null status get the
     * login-failure text, naming the domain only for new accounts. Any other status returns null,
     * and doLoginActivity then hides the message view.
     */
    private CharSequence getMessage() {
        CharSequence msg;
        String domain;
        if(mIsYoutubeRequest) {
            domain = getString(R.string.gls_login_activity_youtube_domain);
        } else {
            domain = GoogleLoginService.getDefaultDomain(getContentResolver(), mLoginData.mService);
            // The two mail domains are swapped for display strings from resources; any other
            // domain is shown as returned.
            if (domain.equals("gmail.com")) {
                domain = getString(R.string.gls_login_activity_gmail_domain);
            } else if (domain.equals("googlemail.com")) {
                domain = getString(R.string.gls_login_activity_googlemail_domain);
            }
        }
        if (TextUtils.isEmpty(mLoginData.mUsername)) {
            msg = TextUtils.expandTemplate(getText(R.string.gls_login_activity_newaccount_text),
                    domain);
        } else if ((mLoginData.mStatus == LoginData.Status.MISSING_APPS)
                || (mLoginData.mStatus == LoginData.Status.BAD_USERNAME)) {
            msg = getText(R.string.gls_login_activity_badaccount_text);
        } else if ((((mLoginData.mStatus == null) && TextUtils.isEmpty(mLoginData.mPassword)))) {
            msg = getText(R.string.gls_login_activity_loginfail_text_pwmissing);
        } else if ((mLoginData.mStatus == LoginData.Status.LOGIN_FAIL)
                || (mLoginData.mStatus == LoginData.Status.NO_GMAIL)
                || (mLoginData.mStatus == null)) {
            if(mRequestNewAccount) {
                msg = TextUtils.expandTemplate(getText(R.string.gls_login_activity_loginfail_text_both), domain);
            } else {
                msg = getText(R.string.gls_login_activity_loginfail_text_pwonly);
            }
        } else {
            msg = null;
        }
        return msg;
    }

    private void updateWidgetState() {
        boolean goodUsername;
        if(mRequestNewAccount && !mAddedNewAccount) {
            String username = mUsernameEdit.getText().toString();
            int idx = username.indexOf('@');
            if(mIsYoutubeRequest) {
                goodUsername = (username.length() > 0);
            } else {
                // Without mIsYoutubeRequest the name needs '@' with text on both sides: 'a@b' has
                // idx 1 and length 3, so 1 < 2 passes; '@b' fails idx > 0, and 'a@' fails because
                // 1 < 1 is false.
                goodUsername = ((idx > 0) && (idx < (username.length()-1)));
            }
            // The password box stays disabled and unfocusable until the username is valid.
            mPasswordEdit.setEnabled(goodUsername);
            mPasswordEdit.setFocusable(goodUsername);
            mPasswordEdit.setFocusableInTouchMode(goodUsername);
        } else {
            // A fixed username is always treated as valid, so only the password decides the
            // button.
            goodUsername = true;
        }
        boolean goodPassword = (mPasswordEdit.getText().length() > 0);

        mOkButton.setEnabled(goodUsername && goodPassword);
        mOkButton.setFocusable(goodUsername && goodPassword);
    }
    
    private boolean isOAuth() {
        return mLoginData.mOAuthAccessToken != null && mLoginData.mOAuthAccessToken.length() > 0;
    }
    private boolean isOAuthMigrationRequired() {
        return mLoginData.mStatus != null && mLoginData.mStatus == LoginData.Status.OAUTH_MIGRATION_REQUIRED;
    }

    /**
     * Every result from a launched sub-activity, whatever its request or result code, is first
     * reported to GoogleLoginService.onIntentDone with the current username and request extras.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        GoogleLoginService.onIntentDone(this, mLoginData.mUsername, mRequestExtras);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
