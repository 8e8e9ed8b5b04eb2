/*
 * Wraps one shared Apache HttpClient with 30-second limits for JSON POSTs, plain GETs, an MSISDN
 * token fetched once and then cached, and terms-of-service downloads. Failures to resolve the host
 * or to connect surface as HttpHelperException, while timeouts and other I/O errors pass through
 * as IOException.
 */
package com.google.android.gsf.login;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.google.android.common.http.GoogleHttpClient;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONStringer;

public class HttpHelper {
    /**
     * Lazily created by getInstance and then reused, so only the first caller's Context is ever
     * used.
     */
    private static HttpHelper mSingleton = null;

    private final ContentResolver mContentResolver;
    private final HttpClient mHttpClient;

    /**
     * 3 * 10 * 1000 = 30,000 ms, applied to the connect wait, the socket read wait and the wait
     * for a pooled connection.
     */
    private final int TIMEOUT = 3 * 10 * 1000;

    /**
     * Static, so a token fetched through any instance serves all of them; it stays null after a
     * failed fetch, so the next getMsisdn call tries again.
     */
    private static byte[] mMsisdnToken;

    public HttpHelper(Context context) {
        mContentResolver = context.getContentResolver();
        mHttpClient = new GoogleHttpClient(context, "Android-SetupWizard/1.0", false /* gzipEnabled */);
        // Limit time spent waiting to connect.
        final HttpParams params = mHttpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT);
        ConnManagerParams.setTimeout(params, TIMEOUT);
    }

    public static HttpHelper getInstance(Context context) throws HttpHelperException{
        if (mSingleton == null) {
            mSingleton = new HttpHelper(context);
        }
        return mSingleton;
    }

    /**
     * Posts the JSON text as a UTF-8 body and returns the whole response body as a string,
     * whatever the HTTP status code.
     */
    public String requestJson(final String url, final JSONStringer json) throws HttpHelperException, IOException {
        String content = null;
        try {
            final HttpPost request = new HttpPost(url);
            final StringEntity entity = new StringEntity(json.toString(), "UTF-8");
            request.setEntity(entity);
            final HttpResponse response = mHttpClient.execute(request);
            final HttpEntity responseEntity = response.getEntity();
            content = EntityUtils.toString(responseEntity);
        } catch (UnknownHostException e) {
            // UnknownHostException and ConnectException are subclasses of IOException, so their
            // clauses must stay above the IOException clause for them to be wrapped instead of
            // rethrown as they are.
            throw new HttpHelperException(e);
        } catch (ConnectException e) {
            throw new HttpHelperException(e);
        } catch (SocketTimeoutException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        }
        return content;
    }

    /**
     * Returns the response with its entity still unread, leaving the caller to read or consume it.
     */
    public HttpResponse requestUrl(final String url) throws HttpHelperException, IOException {
        HttpResponse response = null;
        try {
            final HttpGet request = new HttpGet(url);
            response = mHttpClient.execute(request);
        } catch (UnknownHostException e) {
            throw new HttpHelperException(e);
        } catch (ConnectException e) {
            throw new HttpHelperException(e);
        } catch (SocketTimeoutException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        }
        return response;
    }

    /**
     * Base64.DEFAULT wraps long output into lines and ends it with a newline; a 100-byte token,
     * the fetcher's limit, becomes 136 characters. Returns null when the fetch failed or was
     * turned off.
     */
    String getMsisdn() {
        if (mMsisdnToken == null) {
            try {
                mMsisdnToken = new MsisdnTokenFetcher(mContentResolver, mHttpClient).getToken("register");
            } catch (IOException e) {
                Log.e("SetupWizard", "Failed to get MSISDN: ", e);
            } catch (HttpException e) {
                Log.e("SetupWizard", "Failed to get MSISDN: ", e);
            }
        }
        return mMsisdnToken != null ? Base64.encodeToString(mMsisdnToken, Base64.DEFAULT) : null;
    }

    public TermsOfServiceActivity.Tos getTos(String url) throws IOException {
        // Turns on redirects on the shared client's params, so later requests through this helper
        // follow redirects too.
        HttpClientParams.setRedirecting(mHttpClient.getParams(), true);
        HttpGet get = new HttpGet(url);
        HttpResponse response = mHttpClient.execute(get);
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    response.getEntity().getContent()));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line).append('\n');
            }
            return new TermsOfServiceActivity.Tos(sb.toString(), response.getEntity()
                    .getContentType().getValue());
        } else {
            // On any status other than 200, the body is read into a buffer and dropped, and null
            // is returned.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            response.getEntity().writeTo(baos);
            return null;
        }
    }
}
