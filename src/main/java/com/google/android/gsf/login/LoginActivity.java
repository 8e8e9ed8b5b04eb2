/*
 * Runs a multi-screen sign-in as a chain of child activities. Each screen starts through
 * startSessionActivityForResult with a request code, and onActivityResult dispatches on that code
 * to choose the next screen. handleStatus maps an authentication status to a first or retry
 * screen, and LoginActivityTask (request 1002) does the authentication. New accounts then pass
 * through the optional Google+, name, FAQ, Picasa, services and terms screens. Canceled children
 * go to handleBack, which steps back a screen, and the account-name snapshot survives recreation
 * so a canceled setup wizard can delete what the flow added.
 */
package com.google.android.gsf.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gsf.loginservice.CaptchaActivity;
import com.google.android.gsf.loginservice.GLSUser;
import com.google.android.gsf.loginservice.GoogleLoginService;
import com.google.android.gsf.loginservice.GrantCredentialsPermissionActivity;

import java.util.HashSet;
import java.util.Set;

/**
 * Relies on inherited state from AddAccountActivity, mainly mSession, mGlsUser and the flags
 * mAddAccount and mConfirmCredentials, to choose branches.
 */
public class LoginActivity extends AddAccountActivity {
    /**
     * com.google account names present before the flow. They are filled once in onCreate or
     * restored from saved state, and read by the browser-result check and removeAnyNewAccounts.
     */
    private final Set<String> mPreExistingAccounts = new HashSet<String>();

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // If the superclass already finished the activity, nothing is read and no screen starts.
        if (!isFinishing()) {
            if (icicle == null) {
                // Record which accounts already existed, so that accounts added by this flow
                // can be removed if the setup wizard is canceled.
                // Snapshot of account names taken only on first creation; removeAnyNewAccounts
                // deletes every account not in this set.
                for (Account account : AccountManager.get(this).getAccountsByType("com.google")) {
                    mPreExistingAccounts.add(account.name);
                }
                // Only a fresh launch starts a screen; after recreation the flow moves on only
                // through results delivered to onActivityResult.
                handleStatus(GLSUser.Status.fromIntent(this, getIntent()));
            } else {
                // Restores the snapshot written by onSaveInstanceState under the same key, so
                // accounts added since launch are not counted as pre-existing.
                for (String accountName : icicle.getStringArray("preExistingAccounts")) {
                    mPreExistingAccounts.add(accountName);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A Bundle has no Set type, so the names are copied into an array sized to the set.
        String[] accountNames = new String[mPreExistingAccounts.size()];
        mPreExistingAccounts.toArray(accountNames);
        outState.putStringArray("preExistingAccounts", accountNames);
    }

    /**
     * SUCCESS and BAD_AUTHENTICATION go to the browser screen when a username is known and the
     * user is a browser user, otherwise to username/password. CAPTCHA and NEED_PERMISSION get
     * their own screens, and any other status shows the error screen, answered as request 1009.
     */
    public void handleStatus(GLSUser.Status status) {
        switch (status) {
            case SUCCESS:
            case BAD_AUTHENTICATION: {
                if (mSession.mUsername != null && mGlsUser != null && mGlsUser.isBrowser()) {
                    Intent intent = new Intent(this, BrowserAddAccountActivity.class);
                    intent.putExtra("targetAccount", mSession.mUsername);
                    startSessionActivityForResult(intent, 1004);
                } else {
                    startSessionActivityForResult(
                            new Intent(this, UsernamePasswordActivity.class),
                            1026);
                }
                break;
            }

            case CAPTCHA:
                startSessionActivityForResult(new Intent(this, CaptchaActivity.class),
                        1001);
                break;

            case NEED_PERMISSION:
                startSessionActivityForResult(new Intent(this, GrantCredentialsPermissionActivity.class),
                        1027);
                break;

            default:
                startSessionActivityForResult(new Intent(this, ShowErrorActivity.class),
                        1009);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Child result 1 ends this flow with the same code, ahead of cancel handling and request
        // dispatch.
        if (resultCode == 1) {
            setResult(1);
            finish();
            return;
        }
        GLSUser.Status status = GLSUser.Status.fromExtra(data);
        if (resultCode == RESULT_CANCELED) {
            // Accounts added during this run are deleted on cancel only inside the setup wizard.
            if (isSetupWizard()) {
                Log.d("GLSActivity", "LoginActivity: removing any pre-existing accounts since the setup wizard was canceled");
                removeAnyNewAccounts();
            }
            handleBack(requestCode, resultCode, data, status);
            return;
        }
        switch (requestCode) {
            // Captcha and browser results share the tail below: authenticate on OK, otherwise end
            // the flow with code 1. An account the browser added, CloseAndLaunchActivity has
            // already reported and taken through the steps after it.
            case 1004:
                // Browser success for a username missing from the snapshot ends with RESULT_OK.
                // Otherwise control falls through case 1001 into the shared tail.
                if (resultCode == RESULT_OK && !mPreExistingAccounts.contains(mSession.mUsername)) {
                    setResult(RESULT_OK);
                    finish();
                    return;
                }
            case 1001:
                break;

            case 1002: {
                // When only confirming credentials, the extras are reported and the flow ends for
                // any result code that got this far.
                if (mConfirmCredentials) {
                    accountAuthenticatorResult(data.getExtras());
                    setResult(RESULT_OK, data);
                    finish();
                } else if (resultCode == RESULT_OK) {
                    // An existing account re-authenticated, not added: the result is reported,
                    // onIntentDone is told and the new-account screens are skipped.
                    if (!mAddAccount) {
                        mCallAuthenticatorResponseOnFinish = false;
                        accountAuthenticatorResult(data.getExtras());
                        setResult(RESULT_OK, data);
                        GoogleLoginService.onIntentDone(
                                this, mSession.mUsername, mSession.mAccountManagerOptions);
                        finish();
                    } else {
                        // The Google+ query appears only when isESEnabled holds, the session
                        // allows Google+ and the account lacks it.
                        if (isESEnabled()
                                && mSession.mAllowGooglePlus
                                && !mSession.mHasGooglePlus) {
                            startSessionActivityForResult(
                                    new Intent(this, PlusQueryActivity.class),
                                    1022);
                        } else {
                            startGoogleServicesActivity();
                        }
                    }
                } else {
                    // Bad authentication shows the error first; other statuses are handled directly.
                    if (status == GLSUser.Status.BAD_AUTHENTICATION) {
                        startSessionActivityForResult(
                            new Intent(this, ShowErrorActivity.class),
                            1033);
                    } else {
                        handleStatus(status);
                    }
                }
                return;
            }

            case 1026: {
                // Result 6 switches to the browser flow with addPreExistingAccount set; other
                // results use the shared tail.
                if (resultCode == 6) {
                    startSessionActivityForResult(
                            new Intent(this, BrowserAddAccountActivity.class)
                                    .putExtra("addPreExistingAccount", true),
                            1004);
                    return;
                }
                break;
            }

            case 1009: {
                // Runs before the branches, so it happens for every error-screen result except
                // cancel and 1, which returned earlier.
                GoogleLoginService.onIntentDone(this, mSession.mUsername, mSession.mAccountManagerOptions);
                // 6 opens the browser, 5 reopens username/password, RESULT_OK retries
                // authentication, and anything else ends the flow with that code.
                if (resultCode == 6) {
                    startSessionActivityForResult(
                            new Intent(this, BrowserAddAccountActivity.class)
                                    .putExtra("addPreExistingAccount", true),
                            1004);
                } else if (resultCode == 5) {
                    startSessionActivityForResult(
                            new Intent(this, UsernamePasswordActivity.class),
                            1026);
                } else if (resultCode == RESULT_OK) {
                    startSessionActivityForResult(
                        new Intent(this, LoginActivityTask.class),
                        1002);
                } else {
                    setResult(resultCode);
                    finish();
                }
                return;
            }

            case 1033:
                // Retry after the error screen, with the browser if the browser flag is set
                boolean showBrowser = mSession.mUsername != null && mGlsUser != null && mGlsUser.isBrowser();
                if (showBrowser) {
                    startSessionActivityForResult(new Intent(this, BrowserAddAccountActivity.class)
                            .putExtra("targetAccount", mSession.mUsername), 1004);
                } else {
                    startSessionActivityForResult(new Intent(this, UsernamePasswordActivity.class),
                            1026);
                }
                return;

            // Google+ users see the FAQ (1023) next; others go to the services screen.
            case 1018: {
                mSession.mNameActivityCompleted = true;
                if (mSession.mUserSelectedGooglePlus) {
                    startSessionActivityForResult(
                            new Intent(this, PlusFaqActivity.class),
                            1023);
                } else {
                    startGoogleServicesActivity();
                }
                return;
            }

            case 1022: {
                // The session flag, not the result code, decides: a yes leads to the name screen
                // (1018).
                if (mSession.mUserSelectedGooglePlus) {
                    startSessionActivityForResult(
                            new Intent(this, NameActivity.class), 1018);
                } else {
                    startGoogleServicesActivity();
                }
                return;
            }

            case 1023: {
                // A PICASA_USER entry in the session user data inserts the Picasa info screen
                // before the services screen.
                if (mSession.mUserData.get(
                        GLSUser.ResponseKey.PICASA_USER.getWire()) != null) {
                    startSessionActivityForResult(
                            new Intent(this, PicassaInfoActivity.class),
                            1029);
                } else {
                    startGoogleServicesActivity();
                }
                return;
            }

            case 1029: {
                startGoogleServicesActivity();
                return;
            }

            case 1041: {
                // The services result goes to finishGoogleServicesActivity first; Google+ users
                // then see the terms screen (1010).
                finishGoogleServicesActivity(resultCode, data);
                if (mSession.mUserSelectedGooglePlus) {
                    startSessionActivityForResult(
                            new Intent(this, TermsOfServiceActivity.class),
                            1010);
                } else {
                    afterAddAccount();
                }
                return;
            }

            case 1010: {
                afterAddAccount();
                return;
            }

            case 1027: {
                // OK reports a retry result, and anything else returns RESULT_CANCELED with the
                // data. Either way the permission notification for this user and calling UID is
                // canceled and the flow ends.
                if (resultCode == RESULT_OK) {
                    accountAuthenticatorRetryResult();
                    setResult(RESULT_OK);
                } else {
                    setResult(RESULT_CANCELED, data);
                }
                GoogleLoginService.cancelPermissionNotification(this, mSession.mUsername, mSession.mCallingUID);
                finish();
                return;
            }

            default:
                super.onActivityResult(requestCode, resultCode, data);
                return;
        }
        // Captcha, browser and username/password screens: authenticate on success
        if (resultCode == RESULT_OK) {
            startSessionActivityForResult(
                    new Intent(this, LoginActivityTask.class),
                    1002);
        } else {
            // Ends with result 1, the same code this method treats as end-of-flow when a child
            // returns it.
            setResult(1);
            finish();
        }
    }

    /**
     * Deletes each com.google account whose name is not in the snapshot. With snapshot {a} and
     * accounts {a, b}, only b is removed. removeAccount gets no callback, so this does not wait
     * for the removal.
     */
    private void removeAnyNewAccounts() {
        final AccountManager accountManager = AccountManager.get(this);
        for (Account account : accountManager.getAccountsByType("com.google")) {
            if (!mPreExistingAccounts.contains(account.name)) {
                Log.d("GLSActivity", "LoginActivity: removing pre-existing account: " + account);
                accountManager.removeAccount(account, null, null);
            }
        }
    }

    /**
     * Outside add-account mode the child's result and data are passed straight back. In
     * add-account mode each request code steps back one screen; for example, canceling the FAQ
     * (1023) returns to the Google+ query (1022).
     */
    protected void handleBack(int requestCode, int resultCode, Intent data, GLSUser.Status status) {
        if (!mAddAccount) {
            setResult(resultCode, data);
            finish();
            return;
        }
        switch (requestCode) {
            case 1020: {
                startSessionActivityForResult(
                        new Intent(this, SyncIntroActivity.class), 1005);
                break;
            }

            case 1010: {
                startGoogleServicesActivity();
                break;
            }

            case 1001:
            case 1002:
            // Backing out of captcha, authentication or browser returns to the username/password
            // screen.
            case 1004: {
                startSessionActivityForResult(
                        new Intent(this, UsernamePasswordActivity.class),
                        1026);
                break;
            }

            case 1018: {
                startSessionActivityForResult(
                        new Intent(this, PlusQueryActivity.class), 1022);
                break;
            }

            case 1022: {
                // In the setup wizard this goes back to credentials; elsewhere the query is shown
                // again.
                if (isSetupWizard()) {
                    startSessionActivityForResult(
                            new Intent(this, UsernamePasswordActivity.class),
                            1026);
                } else {
                    startSessionActivityForResult(
                            new Intent(this, PlusQueryActivity.class),
                            1022);
                }
                break;
            }

            case 1041: {
                // The result is handed over as in the forward path, then control goes back the way
                // it came: Picasa info or FAQ for Google+ users, else the query if it would have
                // been offered, else credentials or the services screen again.
                finishGoogleServicesActivity(resultCode, data);
                if (mSession.mUserSelectedGooglePlus) {
                    if (mSession.mUserData.get(
                            GLSUser.ResponseKey.PICASA_USER.getWire()) != null) {
                        // If the user is a Picasa user, show the PicasaInfoActivity page,
                        startSessionActivityForResult(
                                new Intent(this, PicassaInfoActivity.class), 1029);
                    } else {
                        startSessionActivityForResult(
                                new Intent(this, PlusFaqActivity.class), 1023);
                    }
                } else {
                    if (isESEnabled()
                            && mSession.mAllowGooglePlus
                            && !mSession.mHasGooglePlus) {
                        // If the user does not has plus enabled and is allowed to enable it,
                        // get them to enable it.
                        startSessionActivityForResult(
                                new Intent(this, PlusQueryActivity.class), 1022);
                    } else if (isSetupWizard()) {
                        startSessionActivityForResult(
                                new Intent(this, UsernamePasswordActivity.class),
                                1026);
                    } else {
                        startGoogleServicesActivity();
                    }
                }
                break;
            }

            case 1023: {
                // Send the user back to the initial plus flow page.
                startSessionActivityForResult(
                        new Intent(this, PlusQueryActivity.class), 1022);
                break;
            }

            case 1029: {
                startSessionActivityForResult(
                        new Intent(this, PlusFaqActivity.class), 1023);
                break;
            }

            default:
                // Unlisted codes end the flow with the cancel code and drop the data.
                setResult(resultCode);
                finish();
                break;
        }
    }
}
