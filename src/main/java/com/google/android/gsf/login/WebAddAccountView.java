/*
 * Wraps a WebView used for the web account-creation flow and passes each page change to the
 * callback. Every navigation and page start is run through the session's onPageStart. A result of
 * 2 reloads the WebView at the session's redirect URL, and a result of 1 stops loading and signals
 * that user interaction is complete. The constructor installs the clients and settings. login()
 * then clears cookies and starts the first load. The initial-load flag set there decides which
 * kind of error a failed load reports, until the first page finishes.
 */
package com.google.android.gsf.login;

import android.graphics.Bitmap;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * This is a wrapper around the WebView.  It's main function is to invoke callbacks on the
 * parent activity when content is loading, the link is clicked, etc.
 *
 */
public class WebAddAccountView {
    /**
     * Process-wide cookie store, cleared at the start of each login so cookies from an earlier
     * session do not carry into the new flow.
     */
    CookieManager mCookieManager;
    private WebView mWebView;
    private Callback mCallback;
    private WebAddAccountSession mSession;

    /**
     * Set by login and cleared by an error or stop(); stop() only calls stopLoading while it is
     * set.
     */
    private boolean mIsLoading;
    /**
     * True from login() until the first onPageFinished; decides between ConnectionError and
     * HttpError.
     */
    private boolean mIsInitialLoad;

    private View mProgressView;
    private ProgressBar mProgressBar;


    /**
     * Kinds of failure passed to Callback.onWebLoginError.
     */
    public enum Error {
        ConnectionError,
        HttpError,
        TooManyRedirects
    }

    public interface Callback {
        void onPageLoadStart(boolean isInitialLoad);
        void onPageLoadFinished(String url);
        void onWebLoginError(Error error, int statusCode, String message);
        void onInteractivityCompleted();
    }
    
    
    /**
     * Routes each URL through checkForFinalPage and reports errors and finished pages to the
     * callback.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (Log.isLoggable("GoogleLoginService", Log.VERBOSE)) {
                Log.v("GoogleLoginService", "Web view is loading " + url);
            }
            // Returning true means the WebView does not load the URL itself. For a redirect (2),
            // the rewritten URL is loaded instead; for the final page (1), loading is stopped.
            int status = checkForFinalPage(url);

            if (status == 2) {
                view.loadUrl(mSession.getRedirUrl());
                return true;
            } else if (status == 1) {
                view.stopLoading();
                return true;
            }

            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (Log.isLoggable("GoogleLoginService", Log.VERBOSE)) {
                Log.v("GoogleLoginService", "onPageStarted " + url
                        + (mIsLoading ? " - loading" : " - not loading"));
            }
            mCallback.onPageLoadStart(mIsInitialLoad);
            // Repeats the check here so that pages started by loadUrl, which do not go through
            // shouldOverrideUrlLoading, are still caught.
            int status = checkForFinalPage(url);
            if (status == 2) {
                view.stopLoading();
                view.loadUrl(mSession.getRedirUrl());
            }

            if (status == 1) {
                view.stopLoading();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            Log.w("GoogleLoginService",
                    String.format("onReceivedError: errorCode %d, description: %s, url: %s",
                            errorCode, description, failingUrl));
            mIsLoading = false;
            // A failure before any page has finished is treated as a connection problem; any later
            // failure is reported as an HTTP error with the WebView's code and description.
            mCallback.onWebLoginError(mIsInitialLoad ? Error.ConnectionError : Error.HttpError,
                    errorCode, description);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
            Log.e("GoogleLoginService", "onTooManyRedirects");
            // No status code or description exists for this case, so 0 and an empty message are
            // passed.
            mCallback.onWebLoginError(Error.TooManyRedirects, 0, "");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mIsInitialLoad = false;
            mCallback.onPageLoadFinished(url);
        }

        /**
         * @param url The URL being accessed
         * @return 0 if url is not the final page, 1 if it is the final page, or 2 if we need to
         *         redirect to account creation instead.
         */
        private int checkForFinalPage(String url) {
            // Passes the session's 0/1/2 result through unchanged; on 1 it also tells the callback
            // that interaction is finished.
            int retval = mSession.onPageStart(url);
            if (retval == 1) {
                if (Log.isLoggable("GoogleLoginService", Log.VERBOSE)) {
                    Log.v("GoogleLoginService", "checkForFinalPage(" + url + ") - DONE");
                }
                mCallback.onInteractivityCompleted();
            } else if (retval == 2) {
                if (Log.isLoggable("GoogleLoginService", Log.VERBOSE)) {
                    Log.v("GoogleLoginService", "checkForFinalPage(" + url + ") - REDIR");
                }
            } else {
                if (Log.isLoggable("GoogleLoginService", Log.VERBOSE)) {
                    Log.v("GoogleLoginService", "checkForFinalPage(" + url + ") - LOAD");
                }
            }
            return retval;
        }

    }

    private class MyChromeClient extends WebChromeClient {
        /**
         * Handle creation of a new window by an embedded frame by handing back this
         * WebView.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture,
                Message resultMsg) {
            if (Log.isLoggable("GoogleLoginService", Log.VERBOSE)) {
                Log.v("GoogleLoginService", "onCreateWindow");
            }
            // Hands back this same WebView as the new window, so a page that asks for a popup
            // loads in place.
            resultMsg.obj = mWebView;
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The progress bar's maximum is set to 100 in the constructor, which matches the 0–100
            // range of newProgress.
            mProgressBar.setProgress(newProgress);
        }

    }


    public WebAddAccountView(final WebView webView, View progressView, ProgressBar progressBar,
            WebAddAccountSession session, Callback callback) {
        mWebView = webView;
        mProgressView = progressView;
        mProgressBar = progressBar;
        mProgressBar.setMax(100);
        mSession = session;
        mCallback = callback;
        mCookieManager = CookieManager.getInstance();
        // The clients and settings are installed here, so they are active before login() loads its
        // first URL.
        setupOptionsAndCallbacks();
    }

    public void login(final String startUrl) {
        mIsLoading = true;
        mIsInitialLoad = true;
        // Clears cookies before loading so the flow starts without any earlier sign-in state.
        mCookieManager.removeAllCookie();
        mWebView.loadUrl(startUrl);
    }

    public void stop() {
        if (mIsLoading) {
            mWebView.stopLoading();
            mIsLoading = false;
        }
    }

    @SuppressWarnings("deprecation")
    private void setupOptionsAndCallbacks() {
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setWebChromeClient(new MyChromeClient());
        WebSettings settings = mWebView.getSettings();
        // JavaScript is enabled for the web pages. Saving form data and passwords, file access,
        // databases and automatic window opening are all turned off.
        settings.setJavaScriptEnabled(true);
        settings.setSupportMultipleWindows(false);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setAllowFileAccess(false);
        settings.setDatabaseEnabled(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setLightTouchEnabled(false);
        settings.setNeedInitialFocus(false);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);
        mWebView.setMapTrackballToArrowKeys(false); // use trackball directly

        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);
    }
}
