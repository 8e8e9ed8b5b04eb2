/*
 * Base of the login screens: the loginservice base (session, account and authenticator plumbing)
 * plus what the screens of this package share. setDefaultButton and the editor action lead to
 * start(), setBackButton and the Back key to a cancel; text changes run updateWidgetState(). It
 * also holds the session's user data, the checks on typed names and addresses, and the steps the
 * sign-in and creation flows share: the Google services consent (request 1041), the end of setup
 * and the error screen intent.
 */
package com.google.android.gsf.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.android.gsf.loginservice.GLSUser;
import com.google.android.gsf.loginservice.GoogleLoginService;

import java.util.HashMap;

public class BaseActivity extends com.google.android.gsf.loginservice.BaseActivity
        implements TextWatcher {

    /**
     * The session's user data (GLSSession.mUserData), so every screen of a flow sees the same map.
     */
    protected HashMap<String, Object> mUserData;

    protected BackendStub mBackendStub = new BackendStub(this);

    /**
     * Request code of the step to start next, or of the step started last.
     */
    protected int mNextRequest;

    /**
     * The title view of layouts that draw their own title.
     */
    protected TextView mTitle;

    /**
     * Cleared while the Back key must not leave the screen; written from worker threads too.
     */
    protected volatile boolean mAllowBackHardKey = true;

    /**
     * The policy dialog on screen, if any; the dialog clears it when it closes.
     */
    LinkSpan.WebViewDialog mAgreementView;

    private View mDefaultButton;
    private MarketHelper mMarket;

    private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (hasNetworkConnection()) {
                onNetworkConnected();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null only when the base already finished for a notification whose session is gone.
        if (mSession != null) {
            mUserData = mSession.mUserData;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // On large screens the layouts draw their own title, so the action bar shows none.
        if (isXLargeScreen() && shouldShowCustomTitle()) {
            Compat.actionBarSetDisplayShowHomeEnabled(this, false);
            Compat.actionBarSetDisplayShowTitleEnabled(this, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mConnectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(mConnectivityReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMarket != null) {
            mMarket.onDestroy();
        }
    }

    // ------------------------------------------------------------------ Screen plumbing

    /**
     * The Next action. Hook: the base does nothing, so overrides may call it and go on.
     */
    protected void start() {
    }

    /**
     * Recomputes the state of the screen's buttons. Hook: the base has none to update.
     */
    public void updateWidgetState() {
    }

    public void afterTextChanged(Editable s) {
        updateWidgetState();
    }

    // Only the end of a change matters; these two TextWatcher calls are no-ops.
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Makes view lead to start(): a button on click, a text field (isButton false) on its editor
     * action while the default button is enabled.
     */
    public void setDefaultButton(View view, boolean isButton) {
        if (isButton) {
            mDefaultButton = view;
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    start();
                }
            });
        } else {
            ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (mDefaultButton == null || !mDefaultButton.isEnabled()) {
                        return false;
                    }
                    start();
                    return true;
                }
            });
        }
    }

    /**
     * Makes view act as the Back key, whose RESULT_CANCELED the parent flows read as "back".
     */
    public void setBackButton(View view) {
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu) && hasMenu();
    }

    /**
     * Whether the screen shows an options menu.
     */
    protected boolean hasMenu() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Swallowed while Back is disabled, e.g. once an account add has started.
        if (!disableBackKey()) {
            super.onBackPressed();
        }
    }

    protected boolean disableBackKey() {
        return !mAllowBackHardKey;
    }

    /**
     * Lets the Back key leave this screen.
     */
    public void overrideAllowBackHardkey() {
        mAllowBackHardKey = true;
    }

    /**
     * Whether the screen's own title replaces the action bar's on large screens.
     */
    protected boolean shouldShowCustomTitle() {
        return true;
    }

    /**
     * A content view other than the task progress layout; null keeps that layout and lets
     * BackgroundTask call start().
     */
    protected View getActivityContentView() {
        return null;
    }

    // Hooks: the base leaves these to the screens that wait for the network or for scrolling.
    public void onNetworkConnected() {
    }

    public void onScrolledToBottom() {
    }

    public void onRequiresScroll() {
    }

    /**
     * Shows the policy in a dialog over this screen.
     */
    public void showAgreement(LinkSpan.AndroidPolicy policy) {
        mAgreementView = new LinkSpan.WebViewDialog(this, policy);
        mAgreementView.show();
    }

    // ------------------------------------------------------------------ Session and flow

    public HashMap<String, Object> getUserData() {
        return mUserData;
    }

    /**
     * Starts a step of this flow; startActivityForResult stamps the session onto the intent.
     */
    public void startSessionActivityForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    public boolean isSetupWizard() {
        return mSession.mSetupWizard;
    }

    public boolean isFirstRun() {
        return isSetupWizard();
    }

    public boolean allowSkip() {
        return mSession.mAccountManagerOptions.getBoolean("allowSkip", false);
    }

    /**
     * Ends the setup flow with RESULT_OK: reports the session's account to the authenticator, or
     * a skip when no account was added because one existed already.
     */
    public void onSetupComplete(boolean accountAdded) {
        if (accountAdded) {
            accountAuthenticatorResultForAdd(mSession.mUsername);
        } else {
            accountAuthenticatorResultForSkip();
        }
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Asks for the backup and restore choices, which come back as request 1041. Backup is offered
     * for the first account when the backup service exists, restore also only in the setup wizard
     * for an account that is signed in rather than created.
     */
    public void startGoogleServicesActivity() {
        Intent intent = new Intent(this, GoogleServicesActivity.class);
        if (isFirstAccount() && backupPackageExists()) {
            intent.putExtra("agreeBackup", mSession.mPerformBackup);
            if (isSetupWizard() && !mSession.mCreatingAccount) {
                intent.putExtra("agreeRestore", mSession.mPerformRestore);
            }
        }
        startSessionActivityForResult(intent, 1041);
    }

    /**
     * Keeps the choices of the Google services screen, which it returns on Next and on Back alike;
     * only Next counts as answered, which lets SyncIntroActivity skip its own screen.
     */
    public void finishGoogleServicesActivity(int resultCode, Intent data) {
        if (data != null) {
            mSession.mPerformBackup = data.getBooleanExtra("agreeBackup", mSession.mPerformBackup);
            mSession.mPerformRestore = data.getBooleanExtra("agreeRestore",
                    mSession.mPerformRestore);
        }
        mSession.mShownGoogleServices = resultCode == RESULT_OK;
    }

    /**
     * Starts the browser sign-in for a new account.
     */
    public void signIntoBrowser() {
        startActivity(new Intent(this, BrowserAddAccountActivity.class));
    }

    /**
     * An intent to the error screen for status: the "Error" extra and the session's error.
     */
    public Intent createErrorIntent(GLSUser.Status status) {
        Intent intent = new Intent(this, ShowErrorActivity.class);
        mSession.addSession(intent);
        status.toIntent(this, intent);
        return intent;
    }

    /**
     * The Play billing helper; made on first use, which may be off the UI thread.
     */
    public synchronized MarketHelper getMarket() {
        if (mMarket == null) {
            mMarket = new MarketHelper(this);
        }
        return mMarket;
    }

    // ------------------------------------------------------------------ Accounts and device

    /**
     * True when no Google account exists yet or username is the only one.
     */
    public boolean isFirstGoogleAccount(String username) {
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        return accounts.length == 0 || (accounts.length == 1 && accounts[0].name.equals(username));
    }

    public boolean isFirstAccount() {
        return isFirstGoogleAccount(mSession.mUsername);
    }

    public boolean isPrimaryUser() {
        return ((UserManager) getSystemService(Context.USER_SERVICE)).isSystemUser();
    }

    /**
     * Whether the backup service that enableBackup starts is installed.
     */
    public boolean backupPackageExists() {
        return getPackageManager().resolveService(
                new Intent("com.google.android.backup.BackupEnabler"), 0) != null;
    }

    public boolean backupExists() {
        return backupPackageExists();
    }

    public boolean enableBackup(boolean enable) {
        return SyncIntroActivity.enableBackup(this, enable);
    }

    public boolean isWifiOnlyBuild() {
        return Compat.isWifiOnlyBuild();
    }

    /**
     * The string resId with ^1 filled in with the device's model name.
     */
    public CharSequence getStringWithDeviceName(int resId) {
        return TextUtils.expandTemplate(getText(resId), Build.MODEL);
    }

    // ------------------------------------------------------------------ Names and addresses

    /**
     * The mail host of new accounts, e.g. "gmail.com"; with hostOnly false as the "@gmail.com"
     * shown after a username field.
     */
    public String getGmailHost(Resources res, boolean hostOnly) {
        String host = GoogleLoginService.getDefaultDomain(getContentResolver(), mService);
        if ("gmail.com".equals(host)) {
            host = res.getString(R.string.gls_login_activity_gmail_domain);
        } else if ("googlemail.com".equals(host)) {
            host = res.getString(R.string.gls_login_activity_googlemail_domain);
        }
        return hostOnly ? host : "@" + host;
    }

    /**
     * The account name for what the user typed: a name without '@' gets the default mail domain,
     * so "jo" becomes "jo@gmail.com". Null when the result is no valid address.
     */
    public String validateUsername(String username) {
        username = username.trim();
        if (username.indexOf('@') < 0) {
            username = username + "@"
                    + GoogleLoginService.getDefaultDomain(getContentResolver(), mService);
        }
        return isUsernameValid(username) ? username : null;
    }

    public boolean isUsernameValid(String address) {
        return Patterns.EMAIL_ADDRESS.matcher(address).matches();
    }

    /**
     * The part after the last '@' (all of address without one) if it is a valid host name, else
     * the empty string.
     */
    public String validateDomainNameOnly(String address) {
        String domain = address.substring(address.lastIndexOf('@') + 1).trim();
        return Patterns.DOMAIN_NAME.matcher(domain).matches() ? domain : "";
    }
}
