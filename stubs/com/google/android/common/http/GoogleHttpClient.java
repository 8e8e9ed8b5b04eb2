// Stand-in for the platform's HTTP client class of the same name, built on Apache httpclient 4.x.
// With the system property security.server set, requests for *.google.com go to that server.
package com.google.android.common.http;

import android.content.Context;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Locale;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.protocol.RequestAcceptEncoding;
import org.apache.http.client.protocol.ResponseContentEncoding;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.EntityEnclosingRequestWrapper;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

/**
 * A DefaultHttpClient, so the 4.x params API (getParams with HttpConnectionParams,
 * ConnManagerParams, HttpClientParams) keeps working. Every execute variant of the base class
 * ends in one of the two overrides below, which apply the security.server redirection.
 */
public class GoogleHttpClient extends DefaultHttpClient {

    /** One client serves several threads, and all redirected hosts share one route. */
    private static final int MAX_CONNECTIONS=20;

    public GoogleHttpClient(Context context, String userAgent, boolean gzipEnabled) {
        super(new PoolingClientConnectionManager());
        PoolingClientConnectionManager pool=(PoolingClientConnectionManager) getConnectionManager();
        pool.setMaxTotal(MAX_CONNECTIONS);
        pool.setDefaultMaxPerRoute(MAX_CONNECTIONS);
        HttpProtocolParams.setUserAgent(getParams(), userAgent);
        if (gzipEnabled) {
            addRequestInterceptor(new RequestAcceptEncoding());
            addResponseInterceptor(new ResponseContentEncoding());
        }
    }

    @Override
    public CloseableHttpResponse execute(HttpUriRequest request, HttpContext context)
            throws IOException, ClientProtocolException {
        HttpHost target=request.getURI().isAbsolute() ? URIUtils.extractHost(request.getURI()) : null;
        return execute(target, request, context);
    }

    /**
     * A request for google.com or one of its subdomains is copied with the scheme, host and port
     * of security.server (e.g. "http://127.0.0.1:8123"); path and query stay as they are, and so
     * do the Host header and the cookies sent and kept, which are those of the google.com host.
     */
    @Override
    public CloseableHttpResponse execute(HttpHost target, HttpRequest request, HttpContext context)
            throws IOException, ClientProtocolException {
        String server=System.getProperty("security.server");
        if (server == null || target == null) return super.execute(target, request, context);
        String host=target.getHostName().toLowerCase(Locale.ROOT);
        if (!host.equals("google.com") && !host.endsWith(".google.com")) {
            return super.execute(target, request, context);
        }
        HttpHost to=HttpHost.create(server);
        try {
            RequestWrapper copy=request instanceof HttpEntityEnclosingRequest
                    ? new EntityEnclosingRequestWrapper((HttpEntityEnclosingRequest) request)
                    : new RequestWrapper(request);
            copy.setURI(URIUtils.rewriteURI(copy.getURI(), to));
            copy.getParams().setParameter(ClientPNames.VIRTUAL_HOST, target);
            return super.execute(to, copy, context);
        } catch (HttpException | URISyntaxException e) {
            throw new ClientProtocolException(e);
        }
    }
}
