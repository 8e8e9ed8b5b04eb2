package com.google.android.gsf.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gsf.LoginData;
import com.google.android.gsf.loginservice.GoogleLoginService;

/**
 * A state machine START, BACKUP_CONSENT, SHOW_ACCOUNT_SETTINGS, DONE. A step that launches another
 * screen returns, and onActivityResult() re-enters tryLaunch() at the next state.
 */
public class CloseAndLaunchActivity extends BaseActivity {
	private static enum State {
		START, BACKUP_CONSENT, SHOW_ACCOUNT_SETTINGS, DONE,
	}
	
	private State mState = State.START;
	private boolean mLoginCompleted = false;
	private boolean mAccountWasNewlyCreated;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Intent intent = getIntent();
		LoginData loginData = (LoginData) intent.getParcelableExtra("loginData");		
		// Whether the account was newly created comes from the user data,
		// falling back to the intent extra.
		Boolean accountWasNewlyCreated = (Boolean)mUserData.get("EXTRA_ACCOUNT_WAS_NEWLY_CREATED");
		mAccountWasNewlyCreated = (accountWasNewlyCreated != null)
				? accountWasNewlyCreated
				: intent.getBooleanExtra("EXTRA_ACCOUNT_WAS_NEWLY_CREATED", false);
		// The login counts as completed with loginData or with a non-empty username stored in
		// shared preferences.
		mLoginCompleted = loginData != null;
		if (loginData == null) {
			// Fall back to a username stored in the shared preferences
	        SharedPreferences settings = this.getSharedPreferences(BackendStub.Key.SHARED_PREFS.toString(), MODE_PRIVATE);
	        String username = settings.getString(BackendStub.Key.USERNAME.toString(), "");
	        if (!TextUtils.isEmpty(username)) {
	            mUserData.put(BackendStub.Key.USERNAME.getWire(), username);
	            mUserData.put("firstRun", true);
	            mLoginCompleted = true;
	        }
		} else {
			// A failed save only marks loginData BAD_REQUEST; the flow continues regardless.
			if (!GoogleLoginService.saveNewAccountInternal(
			        AccountManager.get(this), this, loginData, mAccountWasNewlyCreated)) {
		        loginData.mStatus = LoginData.Status.BAD_REQUEST;
			}
			if (LOCAL_LOGV) {
				Log.v("GoogleLoginService", "Account info saved");
			}
		}

		// On recreation the launch is not repeated; the flow resumes only through
		// onActivityResult().
		if (icicle == null) { // Only if first call
			tryLaunch();
		}
	}

    private void tryLaunch() {
        // Null after a skip, which adds no account.
        String username = (String) mUserData.get(BackendStub.Key.USERNAME.getWire());
        if (LOCAL_LOGV) {
            Log.v("GoogleLoginService", "CloseAndLaunchActivity.tryLaunch with state: " + mState
                    + ", mLoginCompleted " + mLoginCompleted
                    + ", isFirstGoogleAccount " + isFirstGoogleAccount(username)
                    + ", isFirstRun " + isFirstRun());
        }
        // Cases fall through on purpose: a state whose step is skipped moves straight on to the
        // next one in the same call.
        switch (mState) {
            case START:
                if (backupExists()) {
                    mState = State.BACKUP_CONSENT;

                    // Only show the backup consent page for the first
                    // Google account after a completed login.
                    if (mLoginCompleted
                            && isFirstGoogleAccount(username) && !isXLargeScreen()) {
                        try {
                            startActivityForResult(
                                    new Intent("android.intent.action.BACKUP_CONSENT"),
                                    7);
                            return;
                        } catch (ActivityNotFoundException e) {
                            Log.w("GoogleLoginService",
                                    "Could not launch backup consent... skipping");
                        }
                    }
                }
            case BACKUP_CONSENT:
                mState = State.SHOW_ACCOUNT_SETTINGS;
                if (mLoginCompleted) {
                    maybeShowAccountSettings();
                    return;
                }
            case SHOW_ACCOUNT_SETTINGS:
                mState = State.DONE;
                if (mLoginCompleted) {
                    Intent intent = new Intent(this, SyncIntroActivity.class);
                    // This extra is null when no account of type "com.google" matches the
                    // username.
                    intent.putExtra("account", getCurrentAccount());
                    intent.putExtra("EXTRA_ACCOUNT_WAS_NEWLY_CREATED", mAccountWasNewlyCreated);
                    startActivityForResult(intent, 5);
                    return;
                }
            case DONE:
                onSetupComplete(mLoginCompleted);
                return;
        }
    }

	/**
	 * Calls onActivityResult() synchronously, so request code 8 must stay in the list there or the
	 * flow stops at this state.
	 */
	private void maybeShowAccountSettings() {
		// Skip the account settings screen and just pretend the user
		// hit OK.
	    final int GOTO_ACCOUNT_SETTINGS = 8;
		onActivityResult(GOTO_ACCOUNT_SETTINGS, RESULT_OK, new Intent());
	}

	private Account getCurrentAccount() {
		Account res = null;
		Account[] accounts = AccountManager.get(this).getAccounts();
		String username = (String) mUserData.get(BackendStub.Key.USERNAME.getWire());
		for (int i = 0; i < accounts.length; ++i) {
			// Only Google accounts are considered.
			if (accounts[i].name.equals(username) && "com.google".equals(
					accounts[i].type)) {
				res = accounts[i];
				break;
			}
		}
		return res;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every known request code just resumes the state machine. Result code and data are
		// ignored, so a cancelled screen still advances.
		switch (requestCode) {
            case 2:
            case 5:
            case 7:
            case 8:
                tryLaunch();
                break;
            default:
            	Log.e("GoogleLoginService", "Unknown activity result " + resultCode,
            			new RuntimeException());
            	super.onActivityResult(requestCode, resultCode, data);
            	break;
		}
	}
}
