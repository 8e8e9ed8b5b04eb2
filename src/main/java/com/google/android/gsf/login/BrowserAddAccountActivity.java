/*
 * Signs a user in through a WebView, either adding a new account, adding a pre-existing one, or
 * updating an existing account's credentials. onCreate() starts the login at once if there is a
 * network connection; otherwise it waits for onNetworkConnected() or a 10 s timeout. New accounts
 * load the session's initial URL directly, while the other two flows first fetch an OAuth request
 * token in the background and then load the authorize page. WebAddAccountView reports page and
 * error events back through the Callback methods, which switch the UI mode. Once interactivity
 * completes, the next finished page starts BrowserAddAccountTask, and onAddAccountTaskComplete()
 * ends or hands off the flow.
 */
package com.google.android.gsf.login;

import android.app.ActionBar;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gsf.LoginData;
import com.google.android.gsf.loginservice.GLSUser;

import java.net.URLEncoder;

/**
 * Browser login screen for adding an account or updating its credentials.
 *
 * The user logs in interactively via webview; for existing accounts an
 * OAuth request token is fetched first.
 */
public class BrowserAddAccountActivity extends BaseActivity
        implements View.OnFocusChangeListener, BrowserAddAccountTask.Callback,
                WebAddAccountView.Callback {

    /**
     * The base URL already has a query string, so the request token is appended with
     * "&oauth_token=" rather than "?".
     */
    public static String OAUTH_START_URL =
            "https://www.google.com/accounts/OAuthAuthorizeToken?btmpl=mobile";

    public static String OAUTH_COOKIE_URL = "https://www.google.com/";

    /**
     * The three mutually exclusive screens chosen by setUiMode(); only UI_MODE_WEBVIEW lets the
     * back key navigate the WebView history.
     */
    private enum UiMode {
        UI_MODE_WEBVIEW, UI_MODE_PROGRESS, UI_MODE_ERROR
    }

    /**
     * Read by dispatchKeyEvent() to decide whether the back key goes to the WebView.
     */
    private UiMode mUiMode = UiMode.UI_MODE_PROGRESS;

    private WebView mWebView;

    private TextView mErrorText;

    private TextView mProgressText;

    private View mErrorUI;

    private View mWebUI;

    private View mWebProgressUI;

    private MenuItem mBackButton = null;

    /**
     * Together with mUpdateAccount this selects the flow: neither set means a new account, this
     * set means a pre-existing account, and a non-null mUpdateAccount means a credential update.
     */
    private boolean mAddPreExistingAccount;

    /**
     * Account name from the "targetAccount" extra; when non-null it is passed as the Email
     * parameter of the OAuth page, and success returns RESULT_OK straight to the caller.
     */
    private String mUpdateAccount;

    /**
     * Set once by onInteractivityCompleted(); after that, finished page loads no longer reveal the
     * WebView but start the background task instead.
     */
    private boolean mInteractivityCompleted = false;

    /**
     * Keeps BrowserAddAccountTask from being executed more than once if further pages finish after
     * interactivity completes.
     */
    private boolean mBackgroundTaskStarted = false;

    /**
     * Set on a connection error; the next onResume() then retries the login if a network is
     * present, or cancels otherwise.
     */
    private boolean mWaitingForWifi = false;

    /**
     * True only while onCreate() is waiting for a network; whichever of onNetworkConnected() and
     * the timeout comes first clears it, so the other one does nothing.
     */
    private boolean mWaitingForNetwork = false;
    /**
     * With no network at creation, the login is started anyway after 10000 ms even if no
     * connection has appeared.
     */
    private final int WAITING_FOR_NETWORK_TIMEOUT = 10000 /* 10s */;

    /**
     * Both runnables are posted here and removed again in onDestroy().
     */
    private final Handler mHandler = new Handler();

    private final Runnable mTimeOutWaitingForNetwork = new Runnable() {
        @Override public void run() {
            if (Log.isLoggable("GoogleLoginService", Log.VERBOSE)) {
                Log.v("GoogleLoginService", "mTimeOutWaitingForNetwork.run()");
            }
            // If the network arrived first the flag is already false and this timeout is ignored.
            if (mWaitingForNetwork) {
                mWaitingForNetwork = false;
                startWebLogin();
            }
        }
    };
    /**
     * Delay in ms between the connectivity callback and the start of the login.
     */
    private final int START_UPON_NETWORK_CONNECTION_DELAY = 1000 /* 1s */;

    private final Runnable mDelayedStart = new Runnable() {
        @Override public void run() {
            if (Log.isLoggable("GoogleLoginService", Log.VERBOSE)) {
                Log.v("GoogleLoginService", "mDelayedStartUponNetworkConnection()");
            }
            startWebLogin();
        }
    };

    /**
     * Wraps mWebView and its progress views, and reports page starts, finishes, errors and
     * completion back to this activity.
     */
    private WebAddAccountView mWebAddAccountView;

    /**
     * Shared by the view and by BrowserAddAccountTask; it supplies the initial URL, recognises the
     * initial page and holds the continue URL.
     */
    private final WebAddAccountSession mWebSession = new WebAddAccountSession();

    boolean webLoginStarted = false;

    /** Called when the activity is first created. */
    @Override protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.browser_add_account_activity);
        if (Log.isLoggable("GoogleLoginService", Log.VERBOSE)) {
            Log.v("GoogleLoginService", "BrowserLogin - OnCreate");
        }
        Intent i = getIntent();
        mAddPreExistingAccount = i.getBooleanExtra("addPreExistingAccount", false);
        mUpdateAccount = i.getStringExtra("targetAccount");

        // Views must be looked up before any setUiMode() call below, which writes to them.
        createWidgets();
        initViews();

        if (hasNetworkConnection()) {
            startWebLogin();
        } else {
            setUiMode(UiMode.UI_MODE_PROGRESS, getString(R.string.add_account_init_waiting_for_network));
            mWaitingForNetwork = true;
            // No network yet: show a waiting message and arm the timeout that starts the login
            // regardless.
            mHandler.postDelayed(mTimeOutWaitingForNetwork, WAITING_FOR_NETWORK_TIMEOUT);
        }
    }

    @Override public void onNetworkConnected() {
        if (Log.isLoggable("GoogleLoginService", Log.VERBOSE)) {
            Log.v("GoogleLoginService", "onNetworkConnected()");
        }
        if (mWaitingForNetwork) {
            mWaitingForNetwork = false;
            // Starting through mDelayedStart instead of directly; webLoginStarted still keeps the
            // login from starting twice.
            mHandler.postDelayed(mDelayedStart, START_UPON_NETWORK_CONNECTION_DELAY);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        if (mWaitingForWifi) {
            mWaitingForWifi = false;
            if (hasNetworkConnection()) {
                // Cleared so that startWebLogin() runs again after a connection error.
                webLoginStarted = false;
                startWebLogin();
            } else {
                // Still offline after returning from the error screen, so the caller gets
                // RESULT_CANCELED.
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The back button is only needed on the first run screen for
        // xlarge screen devices (tablets).
        if (isFirstRun() && isXLargeScreen()) {
            // Uses item id Menu.FIRST, so it cannot clash with the cancel item's id 0; it stays
            // hidden until a non-initial page loads.
            mBackButton = menu.add(Menu.NONE, Menu.FIRST, 0, R.string.back_button_label);
            mBackButton.setVisible(false);
        }
        menu.add(Menu.NONE, 0, 0, R.string.cancel_button_label);
        return true;
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Null when the back item was not added, i.e. not first run or not an xlarge screen.
        MenuItem backMenu = menu.findItem(Menu.FIRST);
        if (backMenu != null) {
            backMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        menu.findItem(0).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case Menu.FIRST: {
                // With no WebView history the case falls through and acts as cancel.
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                    handled = true;
                    break;
                }
                // Nothing to go back to: fall through to cancel.
            }
            case 0: {
                // Cancel Action
                setResult(RESULT_CANCELED);
                finish();
                handled = true;
                break;
            }
            default: {
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }
        return handled;
    }

    // Starts the web-based login.
    protected void startWebLogin() {
        // Only start the web login once.
        if (!webLoginStarted) {
            // Set first so that repeated triggers, such as the network callback and the timeout,
            // start the login at most once; onResume() clears it to retry after an error.
            webLoginStarted = true;
            if (Log.isLoggable("GoogleLoginService", Log.VERBOSE)) {
                Log.v("GoogleLoginService", "Starting web login");
            }
            if (!mAddPreExistingAccount && mUpdateAccount == null) {
                setUiMode(UiMode.UI_MODE_PROGRESS, getString(R.string.add_account_init));
                // A new account needs no OAuth token, so the session's initial page is loaded
                // directly.
                mWebAddAccountView.login(mWebSession.getInitialUrl());
            }
            else {
                // Launch OAuth flow to get request token needed
                // for loading oauth frontend login page.
                if (mAddPreExistingAccount) {
                    setUiMode(UiMode.UI_MODE_PROGRESS, getString(R.string.add_account_init_for_add_account));
                } else {
                    setUiMode(UiMode.UI_MODE_PROGRESS, getString(R.string.add_account_init_for_update_credentials));
                }
                startGetRequestToken();
            }
        }
    }

   // Start OAuth flow by fetching request token
    private void startGetRequestToken() {
        // Token fetch runs off the UI thread because getOAuthRequestTokenSync() blocks.
        new AsyncGetRequestToken().execute(null, null, null);
    }

    private class AsyncGetRequestToken extends AsyncTask<Void, Void, Void> {
        @Override protected Void doInBackground(Void... unused) {
            // On SUCCESS the token and its secret are stored in mUserData under their wire keys;
            // the secret is read later when the task starts.
            GLSUser.Status status =
                    mBackendStub.getOAuthRequestTokenSync(BrowserAddAccountActivity.this, mUserData, null);
            switch (status) {
                case SOCKET_TIMEOUT:
                case NETWORK_ERROR: {
                    String problem = getString(R.string.network_unreliable);
                    String helpMessage = getString(R.string.network_unreliable_help);
                    // Network failures show a retryable error screen under request 1;
                    // onActivityResult() refetches the token on RESULT_CANCELED and gives up on
                    // RESULT_OK.
                    Intent i = ShowErrorActivity.createIntent(BrowserAddAccountActivity.this, problem, helpMessage, true, null);
                    startActivityForResult(i, 1);
                    break;
                }
                case SUCCESS: {
                    Log.d("GoogleLoginService", "got success");
                    String requestToken = (String) mUserData.get(BackendStub.Key.OAUTH_REQUEST_TOKEN.getWire());

                    // Example: token "abc" with an update account "john doe" gives the start URL
                    // plus "&oauth_token=abc&Email=john+doe", since URLEncoder form-encodes the
                    // space.
                    final String startUrl = OAUTH_START_URL + "&oauth_token=" + requestToken ;
                    String oauthUri = startUrl;
                    if (mUpdateAccount != null) {
                        oauthUri = startUrl + "&Email=" + URLEncoder.encode(mUpdateAccount);
                    }
                    final String uri = oauthUri;
                    // The continue URL is set on the session before the OAuth page starts loading,
                    // both on the WebView's (UI) thread.
                    runOnUiThread(new Runnable() { public void run() {
                        mWebSession.setContinueUrl("oauth://gls/callback");
                        mWebAddAccountView.login(uri);
                    }});
                    break;
                }
                default: {
                    // Any other status is a server error under request 2, which always cancels
                    // this activity.
                    Intent i = ShowErrorActivity.createIntent(BrowserAddAccountActivity.this,
                            getString(R.string.server_error),
                            getString(R.string.server_error_help),
                            false, null);
                    startActivityForResult(i, 2);
                    break;
                }
            }
            return null;
        }
    }

    protected void createWidgets() {
        mWebView = (WebView) findViewById(R.id.webview);
        mWebUI = findViewById(R.id.webview_container);
        mErrorUI = findViewById(R.id.error_view);
        mWebProgressUI = findViewById(R.id.webview_progress);

        mProgressText = (TextView) findViewById(R.id.verbose_progress_message);
        mErrorText = (TextView) findViewById(R.id.error_message);

        mWebAddAccountView = new WebAddAccountView(mWebView, mWebProgressUI,
                (ProgressBar) findViewById(R.id.webview_progress_bar), mWebSession, this);
    }

    protected void initViews() {
        mWebView.getSettings().setUseWideViewPort(false);
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setTitle(R.string.gls_ui_add_account_title);
        }
    }

    /**
     * The web container is not hidden but given height 0 outside UI_MODE_WEBVIEW. A null message
     * keeps the old text; otherwise it goes to the progress text in UI_MODE_PROGRESS and to the
     * error text in either other mode.
     */
    protected void setUiMode(UiMode uiMode, String progressMsg) {
        mUiMode = uiMode;
        mErrorUI.setVisibility(uiMode == UiMode.UI_MODE_ERROR ? View.VISIBLE : View.GONE);
        mWebProgressUI.setVisibility(uiMode == UiMode.UI_MODE_PROGRESS ? View.VISIBLE : View.GONE);
        ViewGroup.LayoutParams layoutParams = mWebUI.getLayoutParams();
        layoutParams.height = uiMode == UiMode.UI_MODE_WEBVIEW
                ? ViewGroup.LayoutParams.MATCH_PARENT : 0;
        if (progressMsg != null) {
            if (uiMode == UiMode.UI_MODE_PROGRESS) {
                mProgressText.setText(progressMsg);
            } else {
                mErrorText.setText(progressMsg);
            }
        }
    }

    public void onFocusChange(View v, boolean hasFocus) {
    }

    // WebAddAccountView.Callback implementation
    public void onWebLoginError(WebAddAccountView.Error errorType, int code, String description) {
        if (Log.isLoggable("GoogleLoginService", Log.VERBOSE)) {
            Log.v("GoogleLoginService",
                    "Got web login error " + errorType.toString() + " " + code + " " +
                            description);
        }
        String title = getString(R.string.web_login_error_title);
        // Example: HttpError with code 404 and "Not Found" expands the template with "404" and
        // "Not Found"; an unrecognised error type leaves the message as ".".
        String message = "";
        boolean offerWifi = false;
        if (errorType == WebAddAccountView.Error.ConnectionError) {
            title = getString(R.string.no_network);
            message = getString(isWifiOnlyBuild() ? R.string.no_network_help_wifi_only : R.string.no_network_help);
            offerWifi = true;
            // The error screen is started without a result, so the return to this activity runs
            // onResume(), which uses this flag to retry or cancel.
            mWaitingForWifi = true;
        } else if (errorType == WebAddAccountView.Error.HttpError) {
            message += TextUtils.expandTemplate(getText(R.string.web_login_error_http),
                    String.valueOf(code), description);
        } else if (errorType == WebAddAccountView.Error.TooManyRedirects) {
            message += getString(R.string.web_login_error_redirects);
        } else {
            message += ".";
        }
        startActivity(ShowErrorActivity.createIntent(getApplicationContext(), title, message, offerWifi, null));
    }

    // WebAddAccountView.Callback implementation
    public void onPageLoadStart(boolean initialLoading) {
        // The initial load keeps the message set by startWebLogin(); later navigations show a
        // generic page-load message until interactivity completes.
        if (!initialLoading && !mInteractivityCompleted) {
            setUiMode(UiMode.UI_MODE_PROGRESS, getString(R.string.add_account_pageload));
        }
    }

    // WebAddAccountView.Callback implementation
    public void onPageLoadFinished(String url) {
        if (Log.isLoggable("GoogleLoginService", Log.VERBOSE)) {
            Log.v("GoogleLoginService",
                    "onPageLoadFinished(): mInteractivityCompleted " + mInteractivityCompleted);
        }
        if (!mInteractivityCompleted) {
            setUiMode(UiMode.UI_MODE_WEBVIEW, null);
            if (mBackButton != null) {
                // The back item is hidden on the initial page and elsewhere enabled only when the
                // WebView has history.
                if (mWebSession.isInitialPage(url)) {
                    mBackButton.setVisible(false);
                } else {
                    mBackButton.setVisible(true);
                    mBackButton.setEnabled(mWebView.canGoBack());
                }
            }
        } else {
            if (!mBackgroundTaskStarted) {
                mBackgroundTaskStarted = true;
                // Blanks the WebView so the final page is not shown while the account is being
                // added.
                mWebView.clearView();
                if (mBackButton != null) {
                    mBackButton.setVisible(false);
                }
                setUiModeAfterInteractivityCompleted();
                new BrowserAddAccountTask(
                        getContentResolver(),
                        this,
                        mUpdateAccount,
                        this,
                        mWebSession,
                        (String) mUserData.get(BackendStub.Key.OAUTH_REQUEST_TOKEN_SECRET.getWire())
                ).execute();
            }
        }
    }

    // WebAddAccountView.Callback implementation
    public void onInteractivityCompleted() {
        if (Log.isLoggable("GoogleLoginService", Log.VERBOSE)) {
            Log.v("GoogleLoginService", "onInteractivityCompleted()");
        }
        // Repeated completion events change nothing after the first.
        if (!mInteractivityCompleted) {
            mInteractivityCompleted = true;
            setUiModeAfterInteractivityCompleted();
        }
    }

    private void setUiModeAfterInteractivityCompleted() {
        if (mAddPreExistingAccount) {
            setUiMode(UiMode.UI_MODE_PROGRESS, getString(R.string.add_account_final_adding));
        } else if (mUpdateAccount != null) {
            setUiMode(UiMode.UI_MODE_PROGRESS, getString(R.string.add_account_final_updating));
        } else {
            setUiMode(UiMode.UI_MODE_PROGRESS, getString(R.string.add_account_final));
        }
    }

    public void onAddAccountTaskComplete(int errorCode, LoginData loginData) {
        // An error code of 0 means success. Updating an existing account returns RESULT_OK
        // directly. New or pre-existing accounts continue in CloseAndLaunchActivity, whose end
        // (request 10001) finishes this activity.
        if (errorCode == 0) {
            if (mUpdateAccount != null) {
                // Return to caller, having updated an existing account.
                setResult(RESULT_OK);
                finish();
            } else {
                // Launch final steps as a new activity.
                Intent i = new Intent(this, CloseAndLaunchActivity.class);
                i.putExtra("loginData", loginData);
                i.putExtra("EXTRA_ACCOUNT_WAS_NEWLY_CREATED", !mAddPreExistingAccount);
                // The username is recorded in mUserData and the flow's session (which reports it
                // as the added account) before the next activity starts.
                mUserData.put(BackendStub.Key.USERNAME.getWire(), loginData.mUsername);
                mSession.mUsername = loginData.mUsername;
                startActivityForResult(i, 10001);
            }
        } else {
            // Error mode with a null message, so the error text keeps whatever was last written
            // there.
            setUiMode(UiMode.UI_MODE_ERROR, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 1 is the network error screen, 2 the server error screen, 10001 the
        // CloseAndLaunchActivity hand-off.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_CANCELED) {
                    // Canceling the network error screen means retry, so the token fetch starts
                    // again.
                    startGetRequestToken();
                } else if (resultCode == RESULT_OK) {
                    // set result for caller and end this activity
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
            case 2:
                // set result for caller and end this activity
                setResult(RESULT_CANCELED);
                finish();
                break;
            case 10001: {
                setResult(RESULT_OK);
                finish();
                break;
            }
        }
    }

    @Override
    protected void onPause() {
        // Loading is halted whenever the activity leaves the foreground.
        mWebAddAccountView.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removing both runnables keeps a pending timeout or delayed start from starting the login
        // after destruction.
        mHandler.removeCallbacks(mTimeOutWaitingForNetwork);
        mHandler.removeCallbacks(mDelayedStart);
        super.onDestroy();
    }

    @Override
    protected boolean shouldShowCustomTitle() {
        // Returns false; the title is instead set on the action bar in initViews().
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled;
        // Only the first back-key press, not repeats, is taken as web navigation, and only while
        // the WebView is shown and has history; every other key event goes to the default
        // handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
            && event.getAction() == KeyEvent.ACTION_DOWN
            && event.getRepeatCount() == 0
            && mUiMode == UiMode.UI_MODE_WEBVIEW
            && mWebView != null
            && mWebView.canGoBack()) {
            mWebView.goBack();
            handled = true;
        } else {
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }
}
