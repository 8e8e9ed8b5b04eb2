package com.google.android.gsf.login;

import android.util.Log;
import android.webkit.CookieManager;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * The core logic of transferring form information and parsing a web
 * session.
 *
 */
public class WebAddAccountSession {
    /**
     * Tag shared with WebAddAccountView, so one log setting enables verbose output for both.
     */
    private final String TAG = "GoogleLoginService";

    private String mAccountCreationUrl;
    private String mContinueUrl;
    private String mFinalUrl;

    public WebAddAccountSession() {
    }

    public String getInitialUrl() {
        return "https://mail.google.com/mail/signup";
    }


    public void setContinueUrl(String url) {
        mContinueUrl = url;
    }

    /**
     * If the form submission is successful, this method will return
     * the final url.
     */
    public String getFinalUrl() {
        return mFinalUrl;
    }

    /**
     * Called whenever a page is loading.  Picks up the continue url from the query and
     * decides what to do with the page.
     *
     * @param url The url of the page that is loading.
     * @return 0 to load the page, 1 if it is the final page, or 2 to redirect to the
     *         url returned by {@link #getRedirUrl()}
     */
    public int onPageStart(String url) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onUrlLoad: " + url);
        }
        String strippedUrl = null;
        List<NameValuePair> params = null;
        try {
            URI uri = new URI(url);
            // We want to compare www.google.com/this-stuff, not compare by the .com/whatever
            strippedUrl = uri.getHost() + uri.getPath();
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "strippedUrl = " + strippedUrl);
            }
            params = URLEncodedUtils.parse(uri, (String) null);
        } catch (URISyntaxException ignore) {
            Log.e(TAG, "exception parsing url: " + url);
        }

        // The continue target is captured only once; the first page carrying a "continue"
        // parameter wins and later ones are ignored.
        if (mContinueUrl == null && params != null) {
            Iterator<NameValuePair> itor = params.iterator();
            while (itor.hasNext()) {
                NameValuePair param = itor.next();
                if ("continue".equalsIgnoreCase(param.getName())) {
                    try {
                        String continueParam = URLDecoder.decode(param.getValue(), "UTF-8");
                        URI continueUri = new URI(continueParam);
                        // Stored as host plus path, the same form as strippedUrl, so the equality
                        // check below can match it.
                        this.mContinueUrl = continueUri.getHost() + continueUri.getPath();
                        if (Log.isLoggable(TAG, Log.VERBOSE)) {
                            Log.v(TAG, "mContinueURl = " + this.mContinueUrl);
                        }
                    } catch (UnsupportedEncodingException ignore) {
                    } catch (URISyntaxException ignore) {
                    }
                }
            }
        }

        // Entering the sign-up page clears all cookies, then redirects once with the template
        // marker appended; the contains check stops the redirected URL from being redirected
        // again.
        if (strippedUrl != null &&
                "www.google.com/accounts/NewAccount".equalsIgnoreCase(strippedUrl)) {
            CookieManager.getInstance().removeAllCookie();
            if (!url.toLowerCase().contains("btmpl=android")) {
                mAccountCreationUrl = url + "&btmpl=android";
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "redirecting to " + mAccountCreationUrl);
                }
                return 2;
            }
        }

        // Nothing is treated as final until a continue target is known.
        if (mContinueUrl != null) {
            if (strippedUrl != null && mContinueUrl.equalsIgnoreCase(strippedUrl)) {
                mFinalUrl = url;
                return 1;
            }
            if (url.startsWith(mContinueUrl)) {
                mFinalUrl = url;
                return 1;
            }
        }
        return 0;
    }

    public String getRedirUrl() {
        return mAccountCreationUrl;
    }

    public boolean isInitialPage(String url) {
        // Case-insensitive substring test, so any scheme or query string still matches.
        return url.toLowerCase().contains("www.google.com/accounts/NewAccount".toLowerCase());
    }
}
