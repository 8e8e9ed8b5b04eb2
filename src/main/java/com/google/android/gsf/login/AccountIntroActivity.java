/*
 * Runs the account intro flow. If setup can be skipped it finishes at once; otherwise it shows
 * AccountIntroUIActivity and routes the user's choice onward. A sign-in or create choice stores a
 * request code in mNextRequest. The flow then passes through an optional wireless setup and a wait
 * for checkin, and launches LoginActivity or CreateAccountActivity under that same code. Each step
 * is a startActivityForResult whose request code onActivityResult maps to the next method, and the
 * final result reports add or skip to the account authenticator.
 */
package com.google.android.gsf.login;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class AccountIntroActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // First, check if we should skip the screen.
        if (!maybeSkipAccountSetup()) {
            // A non-null saved state means the activity is being recreated after the intro screen
            // was already launched, so it is not started a second time.
            if (savedInstanceState != null) {
                // Don't show this activity if it was previously shown.
            } else {
                Log.i("GLSActivity", "Starting account intro " + getIntent());
                Intent i = new Intent(this, AccountIntroUIActivity.class);
                startActivityForResult(i, 1032);
            }
        }
    }

    private void afterAccountIntro(int result) {
        // AccountIntroUIActivity resultCode values:
        // 0: Dismissed, don't add an account.
        // 7: Skip adding a Google account.
        // 8: Sign in with an existing account.
        // 9: Create a new account.
        switch (result) {
            case RESULT_CANCELED:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case 7:
                accountAuthenticatorResultForSkip();
                setResult(7);
                finish();
                break;
            case 8:
                // mNextRequest is read later by afterWaitForCheckin to choose creation (1014) or
                // sign-in (1015), and it is also the request code that step's result returns
                // under.
                mNextRequest = 1015;
                mSession.mCreatingAccount = false;
                checkConnectionAndCheckin();
                break;
            case 9:
                mNextRequest = 1014;
                mSession.mCreatingAccount = true;
                checkConnectionAndCheckin();
                break;
        }
    }

    private void checkConnectionAndCheckin() {
        // Without a connection, wireless setup runs first; its result comes back as request 1021
        // and resumes at afterWifi, or returns to the intro screen on cancel.
        if (hasNetworkConnection()) {
            afterWifi();
        } else {
            Intent i = new Intent(this, SetupWirelessActivity.class);
            startActivityForResult(i, 1021);
        }
    }

    private void afterWifi() {
        // When no checkin is found, WaitForDeviceCountryActivity runs, and request 1008 continues
        // to afterWaitForCheckin whatever result it returns.
        if (!WaitForDeviceCountryActivity.haveCheckin(getContentResolver())) {
            Intent i = new Intent(this, WaitForDeviceCountryActivity.class);
            startActivityForResult(i, 1008);
        } else {
            afterWaitForCheckin();
        }
    }

    private void afterWaitForCheckin() {
        if (mNextRequest == 1014) {
            Intent i = new Intent(this, CreateAccountActivity.class);
            startActivityForResult(i, mNextRequest);
        } else {
            mSession.mError = null;
            Intent i = new Intent(this, LoginActivity.class);
            startActivityForResult(i, mNextRequest);
        }
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        switch (request) {
            case 1008:
                afterWaitForCheckin();
                break;
            case 1014:
            case 1015: {
                // Cancelling sign-in or creation goes back to the intro screen instead of ending
                // the flow.
                if (result == RESULT_CANCELED) {
                    Intent i = new Intent(this, AccountIntroUIActivity.class);
                    startActivityForResult(i, 1032);
                } else {
                    Log.d("GLSActivity", "AccountIntro: activity result: " + result);
                    // In setup wizard mode the result is always RESULT_OK and carries the name and
                    // photo completion flags plus the first and last name from the user data;
                    // otherwise the child's result code is passed through.
                    if (isSetupWizard()) {
                        Intent intent = new Intent();
                        intent.putExtra("nameCompleted", mSession.mNameActivityCompleted);
                        intent.putExtra("photoCompleted", mSession.mPhotoActivityCompleted);
                        // Set the name data fields into the resultIntent.
                        intent.putExtra(BackendStub.Key.FIRST_NAME.getWire(),
                                (String) getUserData().get(BackendStub.Key.FIRST_NAME.getWire()));
                        intent.putExtra(BackendStub.Key.LAST_NAME.getWire(),
                                (String) getUserData().get(BackendStub.Key.LAST_NAME.getWire()));
                        setResult(RESULT_OK, intent);
                    } else {
                        setResult(result);
                    }

                    mCallAuthenticatorResponseOnFinish = false;
                    mSession.mActivities.remove(this);
                    // Only RESULT_OK reports the session username as an added account; any other
                    // non-cancel result is reported as a skip.
                    if (result == RESULT_OK) {
                        accountAuthenticatorResultForAdd(mSession.mUsername);
                    } else {
                        accountAuthenticatorResultForSkip();
                    }
                    finish();
                }
            }
            break;
            case 1021:
                if (result == RESULT_CANCELED) {
                    Intent i = new Intent(this, AccountIntroUIActivity.class);
                    startActivityForResult(i, 1032);
                } else {
                    afterWifi();
                }
                break;
            case 1032:
                afterAccountIntro(result);
                break;
            default:
                super.onActivityResult(request, result, data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back finishes with result code 1 rather than RESULT_CANCELED.
        setResult(1);
        super.onBackPressed();
    }

    private boolean maybeSkipAccountSetup() {

        // Example: in setup wizard mode with one com.google account already on the device and the
        // test hook unset, skip is true, so the activity finishes with RESULT_OK and onCreate
        // launches nothing.
        boolean skip = !sTestHooks.mSkipExistingAccountCheck
                && mSession.mSetupWizard
                && AccountManager.get(this).getAccountsByType("com.google").length > 0;
        if (skip) {
            // user has a Google account
            setResult(RESULT_OK);
            onSetupComplete(false);
            finish();
        }

        return skip;
    }
}
