/*
 * Decides whether the setup wizard must run before an account request can finish, and reports the
 * outcome to the caller. tryAccount either launches the wizard under request code 201 or returns
 * RESULT_OK with the caller's extras. onActivityResult re-runs tryAccount after the wizard, so the
 * check repeats until it passes or the wizard is skipped.
 */
package com.google.android.gsf.loginservice;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class RunSetupWizardActivity extends BaseActivity {
    private static final String LOG_TAG = "RunSetupWizard";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            tryAccount();
        }
    }

    private void tryAccount() {
        final Account[] accounts = AccountManager.get(this).getAccountsByType(
                "com.google");
        // In bootstrap mode the wizard runs whenever no account of type com.google exists, so it
        // is relaunched after each return until one is added; outside bootstrap it runs once per
        // new-account request because the flag is cleared below.
        if ((mBootstrapMode && (accounts.length == 0))
                || (!mBootstrapMode && mRequestNewAccount)) {
            launchSetupWizard(201);
            mRequestNewAccount = false;
            // the setup wizard will call back to tryAccount to try again
        } else {
            final Intent intent = new Intent();
            Bundle extras = getIntent().getBundleExtra("callerExtras");
            if(extras != null) {
                intent.putExtras(extras);
            }
            returnResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * A RESULT_OK result also becomes the account authenticator result. A resultIntent extra, when
     * present, receives the result in place of setResult; if it was cancelled, the activity's own
     * result falls back to RESULT_CANCELED.
     */
    private void returnResult(int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            setAccountAuthenticatorResult((intent != null)
                    ? intent.getExtras()
                    : null);
        }
        final PendingIntent resultIntent = (PendingIntent) getIntent()
                .getParcelableExtra("resultIntent");
        if (resultIntent != null) {
            try {
                resultIntent.send(this, resultCode, intent);
            } catch (PendingIntent.CanceledException e) {
                Log.w(LOG_TAG, "*** pending intent was canceled" + e);
                e.printStackTrace();
                // otherwise ignore it
                setResult(RESULT_CANCELED, null);
            }
        } else {
            setResult(resultCode, intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 201) {
            throw new IllegalStateException("Bad request code:" + requestCode);
        }
        // Result code 1 means the setup wizard was skipped.
        if (resultCode == 1) {
            returnResult(RESULT_CANCELED, data);
            finish();
        } else if (resultCode == RESULT_OK) {
            tryAccount();
        } else if (resultCode == RESULT_CANCELED) {
            tryAccount();
        }
    }
}
