/*
 * Fetches a short MSISDN identity token over a caller-supplied HttpClient, but only when the
 * Gservices flag use_msisdn_token is set. getToken routes through the system default proxy when
 * one is configured. It checks the status, the declared length and the bytes read before returning
 * the raw bytes.
 */
package com.google.android.gsf.login;

import android.content.ContentResolver;
import android.net.Proxy;

import com.google.android.gsf.Gservices;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.util.EntityUtils;

/**
 * Provides facility to ask the server for a token for a msisdn identity
 * and receive it. What is done with it is up to the application...
 */
public class MsisdnTokenFetcher {
    private final ContentResolver mContentResolver;
    private final HttpClient mHttpClient;

    public MsisdnTokenFetcher(ContentResolver resolver, final HttpClient httpClient) {
        mContentResolver = resolver;
        mHttpClient = httpClient;
    }

    /**
     * Returns null when either the default proxy host or the port is unset, which leaves the
     * request with no proxy.
     */
    private HttpHost createProxy() {
        String host = Proxy.getDefaultHost();
        int port = Proxy.getDefaultPort();
        return (host != null && port != -1) ? new HttpHost(host, port) : null;
    }

    public byte[] getToken(String purpose) throws IOException, HttpException {
        String useMsisdnTokenStr = Gservices.getString(mContentResolver,
                "use_msisdn_token");
        // Only the text true, in any letter case, enables the fetch; a missing or different value
        // makes getToken return null without a request.
        boolean useMsisdnToken = (useMsisdnTokenStr != null
                && useMsisdnTokenStr.equalsIgnoreCase("true"));
        if (!useMsisdnToken) return null;

        String uri = "http://android.clients.google.com/msisdn" + "?purpose=" + purpose;
        HttpGet get = new HttpGet(uri);
        get.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, createProxy());

        HttpResponse response = mHttpClient.execute(get);
        StatusLine status = response.getStatusLine();
        HttpEntity entity = response.getEntity();
        if (status.getStatusCode() != HttpStatus.SC_OK) {
            // Consuming the entity before throwing releases the connection.
            if (entity != null) entity.consumeContent();
            throw new HttpException("Server rejected getToken request: " + status);
        }

        // A declared length above 100 is rejected before reading, while an unknown length (-1)
        // passes on to the checks made after the read.
        if (entity.getContentLength() > 100) {
            entity.consumeContent();
            throw new IOException("Token too long");
        }

        // A chunked body states no length (-1); reading to its end also releases the connection.
        byte[] value = EntityUtils.toByteArray(entity);
        if (value.length > 100) {
            throw new IOException("Token too long");
        }
        // When a length was declared, the bytes read must match it: a declared 40 with 38 bytes
        // read fails as a bad token.
        if (entity.getContentLength() >= 0 && value.length != entity.getContentLength()) {
            throw new IOException("Bad token");
        }

        return value;
    }
}
