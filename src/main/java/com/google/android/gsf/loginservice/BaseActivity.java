/*
 * Base activity for the login screens, binding each instance to a shared login session that is
 * looked up by key or built from intent extras or saved state. onCreate copies account, token
 * type, flags and captcha values from those extras into fields and the session, registers the
 * activity in the session's activity list, and presets a canceled result carrying the caller's
 * options. The startActivity overrides stamp the session key and these parameters onto outgoing
 * intents, so the next screen joins the same session. Results reach the session's
 * AccountAuthenticatorResponse at most once, and finish reports a cancellation if the isTop flag
 * is still set.
 */
package com.google.android.gsf.loginservice;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gsf.Gservices;
import com.google.android.gsf.LoginData;
import com.google.android.gsf.login.AccountIntroActivity;
import com.google.android.gsf.login.BackendStub;
import com.google.android.gsf.login.BrowserAddAccountActivity;
import com.google.android.gsf.login.R;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

/**
 * Base class for the GLS activities. 
 * 
 * Takes care of common activity interface:
 * - grabs session or creates a new session from extras.
 * - grabs common parameters from intent and save them in the session
 * - preserve/restore state in the session
 */
public class BaseActivity extends FragmentActivity {
    
    /**
     * Set only when the session knows a username; while null, accountAuthenticatorResult skips
     * removing the session from the user.
     */
    protected GLSUser mGlsUser = null;

    /**
     * When set, finishing the activity reports a cancellation to the
     * authenticator response.
     */
    protected boolean mCallAuthenticatorResponseOnFinish = false;

    protected byte[] mCaptchaData;
    protected String mCaptchaToken;
    protected String mSessionId;
    protected GLSUser.GLSSession mSession; // reference to global GLSContext session - may be unavailable on restore
    protected String mService;
    protected boolean mConfirmCredentials = false;

    /**
     * Also forced to true in onCreate when the firstRun extra is true.
     */
    protected boolean mAddAccount = false;

    /**
     * The login record of the older screens: the "loginData" extra, else built from the session
     * and the extras. The flags below are set from the same.
     */
    protected LoginData mLoginData;
    protected boolean mRequestNewAccount;
    protected boolean mBootstrapMode;
    protected boolean mIsYoutubeRequest;
    /**
     * True once the account is on the device, which fixes its username.
     */
    protected boolean mAddedNewAccount;
    protected Bundle mRequestExtras;

    /**
     * Evaluated once when the class loads, so later changes to the log level are not seen.
     */
    protected static final boolean LOCAL_LOGV = Log.isLoggable("GLSActivity", Log.VERBOSE);
    /**
     * Static, so every instance shares it; each initScreen call overwrites it.
     */
    protected static boolean mTabletLayout;

    /**
     * Holds the last Bundle or error message sent to the response, for tests to inspect.
     */
    public static Object testCheckAuthenticatorResult;
    
    /**
     * Store all variable changes for testing or resources override.
     */
    public static class TestHooks {
        /**
         * Forces hasNetworkConnection to false for testing.
         */
        public boolean mForceNoNetwork = false;

        public Intent mMarketIntent;
        public boolean mSkipExistingAccountCheck = false;
        public boolean mSkipCreditCard = false;
        public int mSyncEnabledCount = 0;

        /**
         * If set, should be "1" or "0"; overrides the google_login_gplus setting.
         */
        public String mGPlus = null;

        public String mBackupUserSet;
    }

    /**
     * Shared static instance; hasNetworkConnection and isESEnabled read it before any real system
     * state.
     */
    public static TestHooks sTestHooks = new TestHooks();

    protected BaseActivity() {}
  
    public static void initScreen(Activity activity) {
        // The masked size is compared against LARGE, so both large and xlarge screens count as
        // tablet layout.
        mTabletLayout = (activity.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** 
     * Common initialization for activities.
     * 
     * If triggered by a notification whose session is gone, 
     * exit immediately 
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (LOCAL_LOGV) {
            Log.v("GLSActivity", "onCreate(" + savedInstanceState + ")" + 
                    getClass().getName() + " " + getIntent());
        }
        super.onCreate(savedInstanceState);
        initScreen(this);
        Bundle extras;
        // Restore session
        if (savedInstanceState != null) {
            // Second run: restore session, in case we restart the process 
            String sessionId = savedInstanceState.getString("session");
            // The saved bundle stands in for the intent extras, since onSaveInstanceState wrote
            // the same keys.
            extras = savedInstanceState;
            if (sessionId != null) {
                // Null when the process was restarted and the global context lost the session; it
                // is then rebuilt from the bundle written by toBundle.
                mSession = GLSUser.getGLSContext(this).getSessionOrNull(sessionId);
                if (mSession == null) {
                    // Session object has been killed, but saved bundle has been restored.
                    mSession = GLSUser.GLSSession.fromBundle(this, sessionId, savedInstanceState);
                }
            } else {
                mSession = GLSUser.getOrCreateSession(this, savedInstanceState);
            }
        } else {
            // First run: take the parameters from the starting intent.
            Intent intent = getIntent();

            // getExtras can return null; an empty bundle makes every later lookup fall back to its
            // default.
            extras = intent.getExtras();
            if (extras == null) {
                extras = new Bundle();
            }

            // When this returns true the activity is already finishing and every field keeps its
            // default; finish tolerates the null mSession this leaves.
            if (checkNotification(intent)) {
                return;
            }
            mSession = GLSUser.getOrCreateSession(this, extras);
        }
        // Read from the intent on first run, or from the value saved by onSaveInstanceState on
        // restore.
        mCallAuthenticatorResponseOnFinish = extras.getBoolean("isTop");
        mSessionId = mSession.mKey;
        // Paired with the removals in finish, which lets finish log activities still left in the
        // session, and in onDestroy, for a screen destroyed without finish, as on rotation.
        mSession.mActivities.add(this);

        // A username already in the session wins over the extras.
        if (mSession.mUsername == null) {
            mSession.mUsername = extras.getString("authAccount");
        }
        if (mSession.mUsername != null) {
            mGlsUser = GLSUser.get(this, mSession.mUsername);
        }

        mService = extras.getString("authTokenType");
        mConfirmCredentials = extras.getBoolean("confirmCredentials", false);
        mAddAccount = extras.getBoolean("addAccount", false); 
                                                                        
        // Participate in re-starting the request
        if (mSession.mAccountAuthenticatorResponse != null) {
            // Tells the waiting response that the request is still in progress.
            mSession.mAccountAuthenticatorResponse.onRequestContinued();
        }

        mCaptchaData = extras.getByteArray(GLSUser.ResponseKey.CAPTCHA_DATA.getWire());
        mCaptchaToken = extras.getString(GLSUser.ResponseKey.CAPTCHA_TOKEN_RES.getWire());
        // Only restored here; no dialog is reshown by this class.
        mShowingProgressDialog = extras.getBoolean("showingProgressDialog", false);

        // An option the caller already passed in the session takes precedence; the extra only
        // fills a missing key.
        if (!mSession.mAccountManagerOptions.containsKey("allowSkip") && extras.containsKey("allowSkip")) {
            // Legacy: accept allowSkip from the intent extras.
            Log.w("GLSActivity", "Accepting legacy allowSkip from intent");
            mSession.mAccountManagerOptions.putBoolean("allowSkip", extras.getBoolean("allowSkip"));
        }

        // mSetupWizard changes only when the key is present, so a missing key leaves an earlier
        // session value alone.
        if (extras.containsKey("firstRun")) {
            mSession.mSetupWizard = extras.getBoolean("firstRun", false);
            if (mSession.mSetupWizard) {
                mAddAccount = true;
            }
        }
        
        mLoginData=extras.getParcelable("loginData");
        if (mLoginData == null) {
            mLoginData=new LoginData();
            mLoginData.mUsername=mSession.mUsername;
            mLoginData.mService=mService;
            mLoginData.mCaptchaData=(mCaptchaData != null) ? mCaptchaData : sessionCaptchaImage();
            if (mSession.mError != null) mLoginData.mStatus=GoogleLoginService.toLoginStatus(mSession.mError);
        }
        mRequestNewAccount=mAddAccount;
        mBootstrapMode=mSession.mSetupWizard;
        mIsYoutubeRequest="youtube".equals(mService);
        mAddedNewAccount=mGlsUser != null && mGlsUser.existing;
        mRequestExtras=mSession.mAccountManagerOptions;

        // Default result is a cancellation carrying the caller's options; it stands unless a later
        // setResult replaces it.
        Intent result = new Intent();
        result.putExtra("callerExtras", mSession.mAccountManagerOptions);
        setResult(RESULT_CANCELED, result);
    }

    /**
     * If started from a notification whose session is gone, cancel the
     * notification and finish. Return false if the session is still valid.
     */
    private boolean checkNotification(Intent intent) {
        // Only intents carrying a notificationId are checked; any other intent returns false.
        String nid = intent.getStringExtra("notificationId");
        if (nid != null) {
            String sessionId = intent.getStringExtra("session");
            if (sessionId != null) {
                // Sets mSession as a side effect; a null result falls through to cancelling the
                // notification.
                mSession = GLSUser.getGLSContext(this).getSessionOrNull(sessionId);
                if (mSession != null) {
                    // have a session active - continue
                    return false;
                }
            }
            Log.e("GLSActivity", "Notification without session " + nid + " " + sessionId);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification is cancelled by its tag plus the title resource as id.
            nm.cancel(nid, R.string.gls_ui_activity_title);

            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return false;
    }

    /**
     * Saves the current state of the context.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // These keys match the ones onCreate reads back, so the round trip restores the same
        // fields.
        savedInstanceState.putByteArray(
                GLSUser.ResponseKey.CAPTCHA_DATA.getWire(), mCaptchaData);
        savedInstanceState.putString(
                GLSUser.ResponseKey.CAPTCHA_TOKEN_RES.getWire(), 
                mCaptchaToken);
        savedInstanceState.putBoolean("showingProgressDialog", mShowingProgressDialog);
        savedInstanceState.putBoolean("isTop", mCallAuthenticatorResponseOnFinish);
        savedInstanceState.putParcelable("loginData", mLoginData);
        copyParams(savedInstanceState);
        // Lets GLSSession.fromBundle rebuild the session after the process is killed.
        mSession.toBundle(savedInstanceState);
    }

    /**
     * Save session variables in the bundle.
     */
    private void copyParams(Bundle bundle) {
        // authAccount
        bundle.putString("authAccount", mSession.mUsername);
        // Still written, as a null, so the receiver sees no session key.
        if (mSessionId == null) {
            Log.w("GLSActivity", "Start intent without session");
        }
        bundle.putString("session", mSessionId);

        bundle.putString("authTokenType", mService);
        bundle.putBoolean("confirmCredentials", mConfirmCredentials);
        bundle.putBoolean("addAccount", mAddAccount);
    }
    
    /**
     * Copy parameters from the session to the intent.
     */
    private void copyParams(Intent intent) {
        // A null intent is ignored here and still handed to super.startActivity.
        if (intent != null) {
            // authAccount, unless the intent already names one
            if (!intent.hasExtra("authAccount")) {
                intent.putExtra("authAccount", mSession.mUsername);
            }
            if (mSessionId == null) {
                Log.w("GLSActivity", "Start intent without session");
            }
            // Lets the started activity find this session through getSessionOrNull.
            intent.putExtra("session", mSessionId);

            intent.putExtra("authTokenType", mService);
            intent.putExtra("confirmCredentials", mConfirmCredentials);
            intent.putExtra("addAccount", mAddAccount);
        }
    }

    /**
     * Copies account and session-related extras to the new intent.
     */
    @Override
    public void startActivity(Intent intent) {
        copyParams(intent);
        super.startActivity(intent);
    }
    
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Here a null intent is dropped and nothing is started.
        if (intent != null) {
            copyParams(intent);
            super.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * The captcha the session flow keeps as a bitmap, as PNG bytes; null when there is none.
     */
    private byte[] sessionCaptchaImage() {
        Object bitmap=mSession.mUserData.get(BackendStub.Key.CAPTCHA_BITMAP.getWire());
        if (!(bitmap instanceof Bitmap)) return null;
        ByteArrayOutputStream png=new ByteArrayOutputStream();
        ((Bitmap) bitmap).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /**
     * Runs the sign-in of mLoginData. A screen started by the session flow (no "loginData" extra)
     * hands the captcha answer to the session and returns RESULT_OK; its caller retries. The older
     * screens sign in here, on a background thread, as GoogleLoginService.addAccount does.
     */
    protected void authenticate() {
        if (!getIntent().hasExtra("loginData")) {
            // The token of an auth captcha waits in the user data; it is used once.
            Object token=mSession.mUserData.remove(BackendStub.Key.CAPTCHA_TOKEN.getWire());
            if (mCaptchaToken != null) token=mCaptchaToken;
            if (token != null) mSession.mCaptchaToken=(String) token;
            mSession.mCaptchaAnswer=mLoginData.mCaptchaAnswer;
            setResult(RESULT_OK);
            finish();
            return;
        }
        final LoginData data=mLoginData;
        final String captchaToken=mCaptchaToken;
        new Thread() {
            @Override
            public void run() {
                final GLSUser user=GLSUser.get(BaseActivity.this, data.mUsername);
                if (!TextUtils.isEmpty(data.mPassword)) user.setPassword(data.mPassword);
                user.setCaptcha(captchaToken, data.mCaptchaAnswer);
                final Intent res=user.existing ? user.getAuthtoken(data.mService, 0, mSession)
                        : user.addAccount(mSession, false, false, mBootstrapMode, null);
                runOnUiThread(new Runnable() {
                    public void run() {
                        onAuthenticated(res, user.mEmail);
                    }
                });
            }
        }.start();
    }

    /**
     * Finishes with the account, or shows the captcha, the error or the form again.
     */
    private void onAuthenticated(Intent res, String account) {
        mLoginData.mStatus=GoogleLoginService.toLoginStatus(GLSUser.Status.fromExtra(res));
        mLoginData.mCaptchaAnswer=null;
        if (mLoginData.mStatus == LoginData.Status.SUCCESS) {
            mAddedNewAccount=true;
            mLoginData.mUsername=account;
            accountAuthenticatorResultForAdd(account);
            setResult(RESULT_OK, new Intent().putExtra("authAccount", account));
            finish();
        } else if (mLoginData.mStatus == LoginData.Status.CAPTCHA) {
            mLoginData.mCaptchaData=res.getByteArrayExtra(GLSUser.ResponseKey.CAPTCHA_DATA.getWire());
            mCaptchaToken=res.getStringExtra(GLSUser.ResponseKey.CAPTCHA_TOKEN_RES.getWire());
            doCaptchaActivity();
        } else if (mLoginData.mStatus == LoginData.Status.NETWORK_ERROR
                || mLoginData.mStatus == LoginData.Status.SERVER_ERROR) {
            doErrorActivity();
        } else {
            doLoginActivity();
        }
    }

    /**
     * The older screens hand over with request 202; ErrorActivity, CaptchaActivity and LoginActivity
     * override their own method to show the state in place.
     */
    protected void doErrorActivity() {
        startActivityForResult(new Intent(this, ErrorActivity.class).putExtra("loginData", mLoginData), 202);
    }

    /**
     * A refused sign-in goes back to the form, which shows the message for the status.
     */
    protected void doLoginActivity() {
        startActivityForResult(new Intent(this, LoginActivity.class).putExtra("loginData", mLoginData), 202);
    }

    protected void doCaptchaActivity() {
        startActivityForResult(new Intent(this, CaptchaActivity.class).putExtra("loginData", mLoginData)
                .putExtra(GLSUser.ResponseKey.CAPTCHA_TOKEN_RES.getWire(), mCaptchaToken), 202);
    }

    protected void doRunSetupWizardActivity() {
        launchSetupWizard(202);
    }

    protected void launchSetupWizard(int requestCode) {
        final Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.setClass(this, AccountIntroActivity.class);
        intent.putExtra("optional_message", getIntent().getCharSequenceExtra(
                "optional_message"));

        intent.putExtra("glsOptionData", getIntent().getExtras());
        intent.putExtra("allowSkip", false);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Updates the account on the device, or signs in an existing Google account, in the browser.
     */
    protected void doRunBrowserLoginIntroActivity() {
        Intent intent=new Intent(this, BrowserAddAccountActivity.class);
        if (mAddedNewAccount) {
            intent.putExtra("targetAccount", mLoginData.mUsername);
        } else {
            intent.putExtra("addPreExistingAccount", true);
        }
        startActivityForResult(intent, 202);
    }

    /**
     * The result of the screen handed over to is this screen's result too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 202) {
            setResult(resultCode, data);
            finish();
        }
    }

    /**
     * Check if there is an active network connection.
     *
     * @see ConnectivityManager
     */
    public boolean hasNetworkConnection() {
        // The test hook takes priority over the real connectivity state.
        if (sTestHooks.mForceNoNetwork) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) 
                getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as no
        // connection.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }

        return false;
    }

    /**
     * Send the AccountAuthenticator the result of the activity and
     * drop the session.
     *  
     * @param result null to signal user cancellation or the result to return
     */
    protected void accountAuthenticatorResult(Bundle result) {
        // Clearing mSessionId makes a second call skip the removal.
        if (mSessionId != null) {
            if (mGlsUser != null) mGlsUser.removeSession(mSessionId);
            mSessionId = null;
        }
        // Null means a user cancel, sent as ERROR_CODE_CANCELED with the message "canceled".
        if (result == null) {
            accountAuthenticatorResult(null, AccountManager.ERROR_CODE_CANCELED, "canceled");
        } else {
            accountAuthenticatorResult(result, 0, null);
        }
    }

    /**
     * Delivers the result (null: canceled) to the caller's AccountAuthenticatorResponse.
     */
    public final void setAccountAuthenticatorResult(Bundle result) {
        accountAuthenticatorResult(result);
    }

    protected void accountAuthenticatorResult(Bundle result, int code, String message) {
        // Cleared first so a later finish does not report a second cancellation.
        mCallAuthenticatorResponseOnFinish = false;
        // The response is nulled after use, so only the first result or error reaches the caller.
        final AccountAuthenticatorResponse response = mSession.mAccountAuthenticatorResponse;

        if (response != null) {
            if (result != null) {
                response.onResult(result);
                if (Log.isLoggable("GLSActivity", Log.DEBUG)) {
                    Log.d("GLSActivity", "AccountAuthenticatorResult: " + result);
                }
                // Success stores the Bundle; the error branch stores only the message.
                testCheckAuthenticatorResult = result; 
            } else {
                response.onError(code, message);
                if (Log.isLoggable("GLSActivity", Log.DEBUG)) {
                    Log.d("GLSActivity", "AccountAuthenticatorResult: " + code + " " + message);
                }
                testCheckAuthenticatorResult = message;
            }
            mSession.mAccountAuthenticatorResponse = null; // done
        }
    }

    /** 
     * Return a result asking the caller to retry.
     */
    protected void accountAuthenticatorRetryResult() {
        // The retry flag goes both into the activity result and, as a success bundle, to the
        // authenticator response.
        Intent intent = new Intent();
        intent.putExtra("retry", true);
        setResult(RESULT_OK, intent);
        accountAuthenticatorResult(intent.getExtras());
    }

    /**
     * Return the newly added account as the result of the request.
     */
    protected void accountAuthenticatorResultForAdd(String accountName) {
        // Always reports the account type as "com.google".
        Bundle result = new Bundle();
        result.putString("authAccount", accountName);
        result.putString("accountType", "com.google");
        accountAuthenticatorResult(result);
    }

    /**
     * Reported as a success with setupSkipped true, not as a cancellation.
     */
    protected void accountAuthenticatorResultForSkip() {
        Bundle result = new Bundle();
        result.putBoolean("setupSkipped", true);
        accountAuthenticatorResult(result);
    }

    /**
     * Restored from extras in onCreate and written back in onSaveInstanceState.
     */
    private boolean mShowingProgressDialog;

    public static boolean isTabletLayout() {
      return mTabletLayout;
    }

    /**
     * Same value as isTabletLayout, so large screens also return true.
     */
    public boolean isXLargeScreen() { return mTabletLayout; }

    @Override
    public void finish() {
        // super.finish runs before the bookkeeping, so the cancel callback happens while the
        // activity is already finishing.
        super.finish();
        if (mSession != null) mSession.mActivities.remove(this);

        // True only when isTop was set and no result has been sent yet.
        if (mCallAuthenticatorResponseOnFinish) {
            if (Log.isLoggable("GLSActivity", Log.DEBUG)) {
                Log.d("GLSActivity", "AccountAuthenticatorResult: finish on " + this.getClass());
            }
            accountAuthenticatorResult(null); // user cancel
            // Other activities may still be registered in the session after the cancellation.
            if (mSession != null && mSession.mActivities.size() > 0) {
                Log.d("GLSActivity", "Remaining GLS activities after end: " + mSession.mActivities);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSession != null) mSession.mActivities.remove(this);
    }
    
    /**
     * Use GPlus auth if enabled.
     */
    public boolean isESEnabled() {
        // Test override
        if (sTestHooks.mGPlus != null) {
            // Any value other than "1", such as "0", disables it.
            return "1".equals(sTestHooks.mGPlus);                        
        }
        // A missing setting falls back to the empty string, which means disabled.
        return "1".equals(Gservices.getString(getContentResolver(), "google_login_gplus", ""));
    }

    /**
     * Return the country of the device if known, null if unknown.
     */
    public String getCountry() {
        // Passing null as default makes an unknown country come back as null.
        return Gservices.getString(getContentResolver(), "device_country", null);
    }

    public boolean shouldDisplayLastNameFirst() {
        // The setting is a list of language codes each wrapped in asterisks.
        String countries = Gservices.getString(getContentResolver(),
                "google_setup:lastnamefirst_countries");
        if (TextUtils.isEmpty(countries)) {
            // Used when the setting is missing or empty.
            countries = "*ja*ko*hu*";
        }
        String language = Locale.getDefault().getLanguage();
        // Language "ja" becomes "*ja*", found in the default list, so true; "en" gives "*en*", not
        // found, so false. Only the language is lowercased, not the list.
        return countries.contains("*" + language.toLowerCase() + "*");
    }
}
