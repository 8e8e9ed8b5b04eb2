package com.google.android.gsf.login;

import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import com.google.android.common.http.GoogleHttpClient;
import com.google.android.gsf.LoginData;
import com.google.android.gsf.loginservice.GoogleLoginService;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.OAuthServiceProvider;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.util.EntityUtils;

/**
 * Runs three steps in order (request token, access token, account creation) off the UI thread.
 * Each step returns 0 on success and 1 on failure, and the first failure ends the chain.
 */
public class BrowserAddAccountTask extends AsyncTask<Void, Void, Integer> {

	private WebAddAccountSession mSession;
	private String mRequestTokenSecret;
	private ContentResolver mContentResolver;
	private Context mContext;
	private Callback mTaskCompletionCallback;
	private LoginData mLoginData = new LoginData();
	private String mCookies;
	private String mRequestToken;
	private String mRequestTokenVerifier;
	private String mAccessToken;
	private String mAccessTokenSecret;
	private String mUpdateAccount;

	public BrowserAddAccountTask(ContentResolver cr, Context context, String updateAccount, Callback callback, WebAddAccountSession session, String requestTokenSecret) {
		mTaskCompletionCallback = callback;
		mContext = context;
		mContentResolver = cr;
		mUpdateAccount = updateAccount;
		mSession = session;
		mRequestTokenSecret = requestTokenSecret;
	}

	public interface Callback {
		void onAddAccountTaskComplete(int result, LoginData loginData);
	}

	// This is run in a background thread
	@Override
	protected Integer doInBackground(Void... params) {
		// The order is required: getAccessToken() signs with mRequestToken, and createAccount()
		// builds the stored password from the access token and secret.
		int result = getRequestToken();
		if (result != 0) return result;
		result = getAccessToken();
		if (result != 0) return result;
		return createAccount();
	}

	/**
	 * Turns a "name=value; name=value" string into cookies on the given domain. Pieces without '='
	 * are skipped, and the value keeps everything after the first '=', so "a=b=c" gives name "a"
	 * and value "b=c". cookieString must not be null, because split() is called on it.
	 */
	private void addCookies(String cookieString, DefaultHttpClient httpclient, String domain) {
	    if (Log.isLoggable("GoogleLoginService", Log.VERBOSE)) Log.v("GoogleLoginService", "addCookies()");
		String[] cookies = cookieString.split("\\;");
		for (String cookie : cookies) {
			int firstEquals = cookie.indexOf('=');
			if (firstEquals < 0) continue;
			String cookieName = cookie.substring(0, firstEquals).trim();
			String cookieValue = cookie.substring(firstEquals + 1).trim();
			if (Log.isLoggable("GoogleLoginService", Log.VERBOSE)) Log.v("GoogleLoginService", "adding ["+cookieName+"]");
			BasicClientCookie clientCookie = new BasicClientCookie(cookieName, cookieValue);
			clientCookie.setDomain(domain);
			httpclient.getCookieStore().addCookie(clientCookie);
		}
	}
	
	/**
	 * Looks for the request token in two places: first the query of the session's final URL, then
	 * a cookie set by fetching the token endpoint with the WebView's cookies. If a parameter
	 * repeats, the last one wins.
	 */
	private int getRequestToken() {
		try {
		    if (Log.isLoggable("GoogleLoginService", Log.VERBOSE)) Log.v("GoogleLoginService", "getRequestToken()");
			String oAuthURL = mSession.getFinalUrl();
			try {
				// look for oauth_token and oauth_verifier params first
				URI oAuthURI = new URI(oAuthURL);
				List<NameValuePair> params = URLEncodedUtils.parse(oAuthURI, (String) null);
				if (params != null) {
					for (Iterator<NameValuePair> itor = params.iterator(); itor.hasNext();) {
						NameValuePair param = itor.next();
						// get request token
						if (param.getName().equals(BackendStub.Key.OAUTH_TOKEN_URL_PARAM.getWire())) {
							mRequestToken = param.getValue();
						} 
						// get request token verifier
						else if (param.getName().equals(BackendStub.Key.OAUTH_VERIFIER_URL_PARAM.getWire())) {
							mRequestTokenVerifier = param.getValue();
						}
					}
				}
				
				// The verifier is only ever taken from the URL. On the cookie route it stays null,
				// so getAccessToken() signs with an empty token secret.
				if (!TextUtils.isEmpty(mRequestToken)) {
				    // return early since we have what we need
					return 0;
				}
	        } catch (URISyntaxException ue) {
	            Log.wtf("oAuthURL was not a valid URI", ue);
	        }
			
			// The same endpoint string is used for reading cookies, as the cookie domain and as
			// the request target; change all three together.
			mCookies = CookieManager.getInstance().getCookie("https://www.google.com/accounts/o8/GetOAuthToken?scope=https://www.google.com/accounts/OAuthLogin&xoauth_display_name=Login%20Service");
			DefaultHttpClient httpclient = new GoogleHttpClient(mContext, null, false);
			if (mCookies != null) this.addCookies(mCookies, httpclient, Uri.parse("https://www.google.com/accounts/o8/GetOAuthToken?scope=https://www.google.com/accounts/OAuthLogin&xoauth_display_name=Login%20Service").getHost());
			HttpGet httpget = new HttpGet("https://www.google.com/accounts/o8/GetOAuthToken?scope=https://www.google.com/accounts/OAuthLogin&xoauth_display_name=Login%20Service");
			// The response body is ignored and only the cookie store is read. Cookie names match
			// case-insensitively, unlike the URL parameters above.
			httpclient.execute(httpget);
			httpclient.getConnectionManager().shutdown();
			List<Cookie> cookies = httpclient.getCookieStore().getCookies();
			if (cookies != null) {
				for (Cookie cookie : cookies) {
					String key = cookie.getName();
					String value = cookie.getValue();
	
					if ("oauth_token".equalsIgnoreCase(key)) {
						mRequestToken = value;
					}
				}
			}
			if (TextUtils.isEmpty(mRequestToken)) {
				Log.e("GoogleLoginService", "no request token cookie found");
				return 1;
			}
			return 0;
		} catch (ClientProtocolException e) {
			Log.e("GoogleLoginService", "exception getting request token ", e);
		} catch (IOException e) {
			Log.e("GoogleLoginService", "exception getting request token ", e);
		}
		return 1;
	}
	
	/**
	 * Exchanges the request token for an access token with the consumer key and secret
	 * "anonymous". This succeeds only on HTTP 200 with both the token and the secret non-empty.
	 */
	private int getAccessToken() {
		try {
			Map<String, String> params = new HashMap<String, String>();
			if (mRequestTokenVerifier != null) { 
				params.put("oauth_verifier", mRequestTokenVerifier);
			}
			
			
			final OAuthConsumer consumer = new OAuthConsumer("*not-used*", "anonymous", "anonymous",
					new OAuthServiceProvider("*not-used*",
							"*not-used*", "*not-used*"));
			OAuthAccessor accessor = new OAuthAccessor(consumer);
			accessor.accessToken = mRequestToken;
			// use the request token secret only together with a verifier
			if (mRequestTokenVerifier != null && mRequestTokenSecret != null) {
				accessor.tokenSecret = mRequestTokenSecret;
			} else {
				accessor.tokenSecret = "";
			}

			OAuthMessage message = accessor.newRequestMessage("GET",
					"https://www.google.com/accounts/OAuthGetAccessToken", params.entrySet());
			// The signed OAuth parameters travel in the query string of a plain GET, not in a
			// header.
			String url = OAuth.addParameters(
					"https://www.google.com/accounts/OAuthGetAccessToken", message.getParameters());
			
			HttpResponse resp = HttpHelper.getInstance(mContext).requestUrl(url);
			
			String response = "";
			// The body is read only for 200. Any other status is logged and fails without reading
			// it.
			if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// read response
    			response = EntityUtils.toString(resp.getEntity());
			}

			switch (resp.getStatusLine().getStatusCode()) {
			case HttpStatus.SC_OK:
				// decode response
				Collection <OAuth.Parameter> parameters =  OAuth.decodeForm(response);
                for (Iterator<OAuth.Parameter> iter = parameters.iterator(); iter.hasNext();) {
                    OAuth.Parameter parameter = iter.next();
                    // get access_token
                    if (parameter.getKey().equals(BackendStub.Key.OAUTH_TOKEN_URL_PARAM.getWire())) {
                        mAccessToken = parameter.getValue();
                    }
                    //  get access_token_secret
                    else if (parameter.getKey().equals(BackendStub.Key.OAUTH_TOKEN_SECRET_URL_PARAM.getWire())) {
                        mAccessTokenSecret = parameter.getValue();
                    }
                }
				
				if (!TextUtils.isEmpty(mAccessToken) && !TextUtils.isEmpty(mAccessTokenSecret)) {
					return 0;
				}
				// A 200 reply that lacks the token or the secret also fails, and nothing is
				// logged.
				return 1;
			default:
				// error
				Log.e("GoogleLoginService", "http error " +resp.getStatusLine().getStatusCode());
				return 1;
			}
		} catch (OAuthException oe) {
			Log.e("GoogleLoginService", "oauth handling exception ", oe);
		} catch (IOException ioe) {
			Log.e("GoogleLoginService", "oauth handling exception ", ioe);
		} catch (URISyntaxException ue) {
			Log.e("GoogleLoginService", "oauth handling exception ", ue);
		} catch (HttpHelperException e) {
			Log.e("GoogleLoginService", "exception getting access token ", e);
		}
		return 1;
	}

    /**
     * Success is judged only by mStatus after tryNewAccountInternal(), which is why it is preset
     * to SUCCESS.
     */
    private int createAccount() {
        AccountManager accountManager = AccountManager.get(mContext);
        mLoginData.mFlags = 1;
        mLoginData.mOAuthAccessToken = "1";
        // Token and secret are joined by a single space, e.g. "abc" and "xyz" give "abc xyz".
        mLoginData.mEncryptedPassword = mAccessToken + " " + mAccessTokenSecret;
        mLoginData.mStatus = LoginData.Status.SUCCESS;
        
        GoogleLoginService.tryNewAccountInternal(mContext , mLoginData);
        if (LoginData.Status.SUCCESS != mLoginData.mStatus) {
        	Log.e("GoogleLoginService", "tryNewAccountInternal() error " + mLoginData.mStatus);
        	return 1;
        } else {
            // With mUpdateAccount set, only that existing account's token is updated, and a
            // different username fails. mLoginData.mUsername must be non-null here. Without
            // mUpdateAccount a new account is saved.
            if (mUpdateAccount != null) {
            	if (mLoginData.mUsername.equals(mUpdateAccount)) {
            		GoogleLoginService.updateOAuthTokenInternal(mContext, mLoginData.mUsername,
            				mLoginData.mEncryptedPassword);
            	} else {
            	    Log.e("GoogleLoginService", "tryNewAccountInternal() wrong username " + mLoginData.mUsername + " expected: " + mUpdateAccount);
            		return 1; 
            	}
            } else {
                if (!GoogleLoginService.saveNewAccountInternal(accountManager, mContext, mLoginData, true)) {
                    return 1;
                }
            }
        }
        return 0;
    }

    // Executed in the UI thread:
    @Override
    protected void onPostExecute(final Integer loginErrorCode) {
        // mLoginData is passed even on failure, carrying whatever state the failing step left in
        // it.
        mTaskCompletionCallback.onAddAccountTaskComplete(loginErrorCode, mLoginData);
    }
}
