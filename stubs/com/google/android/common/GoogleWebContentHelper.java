// Stand-in for the platform helper that shows a web page (e.g. a policy) in a WebView inside a
// layout, trying a second URL and then showing a message when the page cannot be loaded.
package com.google.android.common;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

public class GoogleWebContentHelper {
    private final FrameLayout mLayout;
    private final WebView mWebView;
    private final TextView mMessage;
    private String mSecureUrl;
    private String mPrettyUrl;
    private boolean mOnFallback;

    public GoogleWebContentHelper(Context context) {
        mLayout=new FrameLayout(context);
        mWebView=new WebView(context);
        mMessage=new TextView(context);
        mMessage.setVisibility(View.GONE);
        mLayout.addView(mWebView);
        mLayout.addView(mMessage);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                    WebResourceError error) {
                if (request.isForMainFrame()) loadFailed();
            }
        });
    }

    /** The secure URL is loaded first; the pretty one is the fallback when it fails. */
    public GoogleWebContentHelper setUrls(String secureUrl, String prettyUrl) {
        mSecureUrl=secureUrl;
        mPrettyUrl=prettyUrl;
        return this;
    }

    /** Shown instead of the page when neither URL loads. */
    public GoogleWebContentHelper setUnsuccessfulMessage(String message) {
        mMessage.setText(message);
        return this;
    }

    public void loadUrl() {
        mOnFallback=false;
        mMessage.setVisibility(View.GONE);
        mWebView.setVisibility(View.VISIBLE);
        mWebView.loadUrl(mSecureUrl);
    }

    private void loadFailed() {
        if (!mOnFallback && mPrettyUrl != null && !mPrettyUrl.equals(mSecureUrl)) {
            mOnFallback=true;
            mWebView.loadUrl(mPrettyUrl);
        } else {
            mWebView.setVisibility(View.GONE);
            mMessage.setVisibility(View.VISIBLE);
        }
    }

    public ViewGroup getLayout() {
        return mLayout;
    }

    /** Back goes back in the page history while there is one; other keys are not taken. */
    public boolean handleKey(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            if (event.getAction() == KeyEvent.ACTION_UP) mWebView.goBack();
            return true;
        }
        return false;
    }
}
