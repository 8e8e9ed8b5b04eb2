/*
 * Sends form-encoded POST requests to the account recovery backend and turns each text reply into
 * a RecoveryResponse. getCountryInfo builds the parameters, and sendRequest encodes them, posts
 * them through httpPost and parses the "key=value" lines. sendRequest folds IO failures and
 * non-200 statuses into an r__error entry, so callers get a map instead of an IOException.
 * httpPost hands the request to a HttpTestInjector when one is set, and otherwise runs it on the
 * HttpClient built once in the constructor with 30-second timeouts.
 */
package com.google.android.gsf.loginservice;

import android.content.Context;
import android.os.Build;
import android.net.TrafficStats;
import android.util.Log;

import com.google.android.common.http.GoogleHttpClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class RecoveryServerAdapter {
    /**
     * Stands in for the network by looking replies up under the "account:stage" key that
     * sendRequest builds. A missing entry yields null, which sendRequest reports as BadResponse.
     */
    public static class HttpTestInjector {
        Map<String, String> mTestResponse = new HashMap<String, String>();

        public HttpResponse httpPost(String url, HttpEntity entity,
                                     Header contentType, String account) throws IOException {
            HttpResponse response = null;
            String result = mTestResponse.get(account);
            if (result != null) {
                Log.i("Recovery", "Test result: " + account + " " + result);
                // Wraps the canned text in an HTTP/1.1 200 response so it follows the same parsing
                // path as a real reply.
                response = new BasicHttpResponse(
                        new BasicStatusLine(new ProtocolVersion("HTTP", 1, 1), HttpStatus.SC_OK, ""));
                response.setEntity(new StringEntity(result));
            }
            return response;
        }
    }
    private final Context mCtx;
    private final HttpClient mHttpClient;
    private HttpTestInjector mHttpTestInjector;
    public RecoveryServerAdapter(Context context) {
        mCtx = context;
        mHttpClient = getHttpClient(context);
    }
    /**
     * The request is keyed with an empty account while the result is still built for the given
     * account. The calling package and the device SDK level are the only parameters sent.
     */
    public RecoveryResponse getCountryInfo(String account, String callingPackage) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("r_requesting_module", callingPackage));
        params.add(new BasicNameValuePair(GLSUser.RequestKey.SDK_VERSION.getWire(),
                Integer.toString(Build.VERSION.SDK_INT)));
        Map<String, String> response = sendRequest("",
                params, "country_lookup",
                "https://android.clients.google.com/auth/recovery/countrylookup");
        return RecoveryResponse.make(account, response);
    }
    private Map<String, String> sendRequest(String account, ArrayList<NameValuePair> params, String stageName, String url) {
        Map<String, String> results;
        HttpEntity entity = makeEntity(params);
        try {
            HttpResponse resp = httpPost(url,
                    entity, entity.getContentType(), account + ":" + stageName);
            if (resp == null) {
                Log.e("Recovery", "Null response from server for account: " + account);
                results = new HashMap<String, String>();
                results.put("r__error", "BadResponse");
            } else {
                String response = EntityUtils.toString(resp.getEntity());
                int statusCode = resp.getStatusLine().getStatusCode();
                results = parseResponse(response);
                // A server-supplied r__error is kept; otherwise a non-200 status adds one, so a
                // 503 gives "Error response from server: 503".
                if (statusCode != HttpStatus.SC_OK && results.get("r__error") == null) {
                    results.put("r__error", "Error response from server: " + statusCode);
                }
                logRequest(params, results, null, statusCode);
            }
        } catch (IOException e) {
            Log.e("Recovery", "Error while talking to recovery backend", e);
            results = new HashMap<String, String>();
            results.put("r__error", "IOException");
        }
        return results;
    }

    private void logRequest(ArrayList<NameValuePair> params, Map<String, String> resp,
                            String errClass, int statusCode) {
        // Building the log line is skipped entirely unless verbose logging is enabled for the
        // Recovery tag.
        if(!Log.isLoggable("Recovery", Log.VERBOSE)) return ;

        StringBuffer sb = new StringBuffer();
        sb.append(" Request: ");
        for (NameValuePair param : params) {
            String name = param.getName();
            // Values of names that isLoggable does not approve are masked, so contact details and
            // other parameters reach the log only as "<secret>".
            String value = "<secret>";
            if(isLoggable(name)) {
                value = param.getValue();
            }
            sb.append(name).append("=").append(value).append("&");
        }
        sb.append("\n RESULT: " + statusCode + " {");
        if (resp != null) {
            for (String key : resp.keySet()) {
                String value = "<secret>";
                if(isLoggable(key)) {
                    value = resp.get(key);
                }
                sb.append(key).append("=").append(value).append(";");
            }
        }
        if (errClass != null) {
            sb.append(" } Message: " + errClass);
        }
        Log.v("Recovery", sb.toString());
    }
    private boolean isLoggable(String paramName) {
        return GLSUser.RequestKey.EMAIL.getWire().equals(paramName)
                || "r_detail".equals(paramName)
                || "r_action".equals(paramName)
                || "r_request".equals(paramName)
                || "r__error".equals(paramName);
    }
    // The server replies with one "key=value" pair per line.
    private Map<String, String> parseResponse(String response) {
        HashMap<String, String> result = new HashMap<String, String>();
        // An empty reply yields no entries, and lines without "=" are skipped. Only the first "="
        // splits a line, so "a=b=c" gives key a with value "b=c", and a repeated key keeps its
        // last value.
        String[] lines = response.split("\n");
        for (String line : lines) {
            int pos = line.indexOf("=");
            if (pos >= 0) result.put(line.substring(0, pos), line.substring(pos + 1));
        }
        return result;
    }
    private HttpEntity makeEntity(ArrayList<NameValuePair> params) {
        try {
            return new UrlEncodedFormEntity(params);
        } catch (UnsupportedEncodingException e) {
            // UrlEncodedFormEntity uses a standard charset here, so this exception is treated as
            // impossible.
            throw new AssertionError(e);
        }
    }
    private HttpResponse httpPost(String url, HttpEntity entity,
                                  Header contentType, String account) throws IOException {
        HttpResponse response;
        if (mHttpTestInjector != null) {
            response = mHttpTestInjector.httpPost(url, entity,
                    contentType, account);
        } else {
            // The mask keeps the low 24 bits of the URL hash, which makes the tag non-negative and
            // the same for every request to one URL; a hash of -1 becomes 16777215.
            final int trafficTag = url.hashCode() & 0x00FFFFFF;
            TrafficStats.setThreadStatsTag(trafficTag);
            try {
                HttpPost post = new HttpPost(url);
                post.setEntity(entity);
                if (contentType != null) post.setHeader(contentType);
                response = mHttpClient.execute(post);
            } catch (UnsupportedEncodingException e) {
                throw new IOException(e.toString());
            } finally {
                // The tag is cleared in finally so later traffic on this thread is not counted
                // under this URL, even when execute throws.
                TrafficStats.clearThreadStatsTag();
            }
        }
        return response;
    }
    private static GoogleHttpClient getHttpClient(Context context) {
        // The connect wait, the socket read and the connection-pool wait are each capped at 30000
        // ms.
        GoogleHttpClient client = new GoogleHttpClient(context, "GoogleAuth/1.4", false);
        HttpParams params = client.getParams();
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        HttpConnectionParams.setSoTimeout(params, 30000);
        ConnManagerParams.setTimeout(params, 30000L);
        return client;
    }
}
