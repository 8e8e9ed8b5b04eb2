/*
 * Tests the browser sign-in screen (BrowserAddAccountActivity) under Robolectric by acting as the
 * web pages itself. Each test reads the URL the screen told its WebView to load, feeds page-start
 * and page-finish callbacks to the screen's own WebViewClient, and posts the page's forms directly
 * to the server whose base URL is in the security.server system property. Flows are driven screen
 * by screen: launch the authenticator's intent, feed results to screens started for a result, and
 * pass results back down the stack through helpers inherited from Host. Two pieces of static state
 * are shared across tests: HttpHelper's fields, cleared before each test, and
 * BaseActivity.sTestHooks.mForceNoNetwork, cleared after each.
 */
package com.google.android.gsf.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.common.http.GoogleHttpClient;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

/**
 * Browser sign-in. The WebView loads nothing here, so each test plays the web pages: it reports
 * the pages a sign-in reaches through the screen's own WebViewClient and submits their forms to
 * the stand-in server, as the page would; everything else runs for real.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserSignInTest extends Host {
    static final String EMAIL="web.user@gmail.com";
    /**
     * The & must survive form encoding: enc turns it into %26, so it does not split the POST body
     * into another field.
     */
    static final String PASSWORD="Tr1cky&Secret";

    /**
     * Robolectric's application for the running test; package-manager and AccountManager lookups
     * go through it.
     */
    final Application mApp=RuntimeEnvironment.getApplication();

    @Before
    public void freshHttpHelper() throws Exception {
        // A new process: HttpHelper's singleton and cached MSISDN token start empty.
        for (String name : new String[] {"mSingleton", "mMsisdnToken"}) {
            // Both fields are static, so set(null, null) clears them on the class itself;
            // getDeclaredField reaches private fields, and setAccessible lifts the access check.
            java.lang.reflect.Field field=HttpHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @After
    public void networkBack() {
        // Runs even when a test fails, so a forced offline state cannot carry over into the next
        // test in this process.
        BaseActivity.sTestHooks.mForceNoNetwork=false;
    }

    @Test
    public void addsAnExistingAccountInTheBrowser() throws Exception {
        // The account must already exist on the server before the browser form posts its
        // credentials.
        mServer.addAccount(EMAIL, PASSWORD, "mail");
        ComponentName backup=new ComponentName("com.google.android.backup", "BackupEnabler");
        // Registers a service for the BackupEnabler action so the flow later starts the
        // BACKUP_CONSENT screen asserted below.
        shadowOf(mApp.getPackageManager()).addServiceIfNotPresent(backup);
        shadowOf(mApp.getPackageManager()).addIntentFilterForService(backup,
                new IntentFilter("com.google.android.backup.BackupEnabler"));
        Response response=new Response();
        // addAccount answers through Response; the KEY_INTENT in its result is the intro screen to
        // launch.
        authenticator().addAccount(response, "com.google", null, null, new Bundle());
        Activity intro=launch(response.mResult.getParcelable(AccountManager.KEY_INTENT));
        receive(intro, 8);                 // "sign in with an existing account"
        Activity login=next(intro);
        receive(login, 6);                 // the password screen's "sign in with the browser"
        Activity browser=next(login);
        forgetStarted(login);

        // null accepts whatever URL the screen loads first; the assertion then checks that it is
        // the authorize page carrying the request token.
        String authorize=awaitPage(browser, null);
        assertTrue(authorize, authorize.startsWith(
                "https://www.google.com/accounts/OAuthAuthorizeToken?btmpl=mobile&oauth_token="));
        // Reports the authorize page as loaded, then signs in as its form would; the returned
        // Location is the callback URL the screen must recognise.
        page(browser, authorize);
        page(browser, signIn(authorize, EMAIL, PASSWORD));

        // The token exchange finishes after page() returns, so the test polls until the screen
        // starts its next screen for a result.
        await(() -> shadowOf(browser).peekNextStartedActivityForResult() != null);
        Activity close=next(browser);
        assertEquals(CloseAndLaunchActivity.class, close.getClass());
        // CloseAndLaunchActivity starts backup consent first and the sync intro only after that
        // result, so the two receive calls must come in this order.
        assertEquals("android.intent.action.BACKUP_CONSENT",
                shadowOf(close).peekNextStartedActivityForResult().intent.getAction());
        receive(close, Activity.RESULT_OK);
        assertEquals(SyncIntroActivity.class.getName(),
                shadowOf(close).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        receive(close, Activity.RESULT_OK);
        // The browser screen and the screens under it that wait for it close; none signs in again.
        assertNull(hand(browser, close));
        assertTrue(browser.isFinishing());
        assertNull(hand(login, browser));
        assertTrue(login.isFinishing());
        assertNull(hand(intro, login));
        assertTrue(intro.isFinishing());
        // The intro's OK result carries the account name back into the authenticator's response.
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
        assertEquals(EMAIL, response.mResult.getString(AccountManager.KEY_ACCOUNT_NAME));
        Account[] accounts=AccountManager.get(mApp).getAccountsByType("com.google");
        assertEquals(1, accounts.length);
        // The access token from the exchange is stored under the account's oauthAccessToken user
        // data key.
        assertEquals("1", AccountManager.get(mApp).getUserData(accounts[0], "oauthAccessToken"));
    }

    @Test
    public void updatesTheTokenOfABrowserAccount() throws Exception {
        mServer.addAccount(EMAIL, PASSWORD, "mail");
        // The oauthAccessToken user data marks this as an account added through the browser; the
        // test relies on the login screen going straight to the browser screen.
        Account account=new Account(EMAIL, "com.google");
        Bundle data=new Bundle();
        data.putString("oauthAccessToken", "1");
        AccountManager am=AccountManager.get(mApp);
        am.addAccountExplicitly(account, "at/expired secret", data);
        Response response=new Response();
        authenticator().updateCredentials(response, account, "SID", new Bundle());
        Activity login=launch(response.mResult.getParcelable(AccountManager.KEY_INTENT));
        Activity browser=next(login);

        String authorize=awaitPage(browser, null);
        // URLEncoder turns @ into %40, so the authorize URL ends with &Email=web.user%40gmail.com.
        assertTrue(authorize, authorize.endsWith("&Email=" + URLEncoder.encode(EMAIL, "UTF-8")));
        page(browser, authorize);
        page(browser, signIn(authorize, EMAIL, PASSWORD));

        // On an update the browser screen finishes with RESULT_OK instead of starting
        // CloseAndLaunchActivity.
        await(browser::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        // The old password is replaced by a new value with the same at/ prefix.
        assertNotEquals("at/expired secret", am.getPassword(account));
        assertTrue(am.getPassword(account).startsWith("at/"));
        // Passing the browser screen's result to login makes it start LoginActivityTask next.
        receive(login, Activity.RESULT_OK);
        assertEquals(LoginActivityTask.class.getName(),
                shadowOf(login).peekNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void createsAnAccountThroughTheSignUpPage() throws Exception {
        // As BaseActivity.signIntoBrowser starts it.
        Activity browser=launch(new Intent(mApp, BrowserAddAccountActivity.class));
        WebView view=browser.findViewById(R.id.webview);
        WebViewClient web=shadowOf(view).getWebViewClient();
        // Without addPreExistingAccount the screen starts at the sign-up page, so the last loaded
        // URL is that page.
        String signUp=shadowOf(view).getLastLoadedUrl();
        web.onPageStarted(view, signUp, null);
        // A GET of the sign-up page; its Location header is the new-account URL the WebView would
        // be redirected to.
        String newAccount=submit(signUp, null).getHeaderField("Location");
        // Returning true means the screen takes over the navigation and reloads the URL itself
        // with btmpl=android appended, as the next assertion checks.
        assertTrue(web.shouldOverrideUrlLoading(view, newAccount));
        String androidPage=shadowOf(view).getLastLoadedUrl();
        assertEquals(newAccount + "&btmpl=android", androidPage);
        page(browser, androidPage);

        // Taking this name first makes the first POST answer ADDRESS_NOT_AVAILABLE.
        mServer.addAccount("taken.name@gmail.com", PASSWORD, "mail");
        // continue is copied from the Android page's query and re-encoded into the form body.
        String form="&Passwd=" + enc(PASSWORD) + "&FirstName=Web&LastName=User&continue="
                + enc(Uri.parse(androidPage).getQueryParameter("continue"));
        assertTrue(body(submit(androidPage, "Email=taken.name" + form)).contains("ADDRESS_NOT_AVAILABLE"));
        // A second try from the page needs the captcha the page shows.
        String captcha=body(submit(androidPage, "Email=new.web.user" + form));
        // Pulls the captchaToken input's value out of the HTML: (?s) lets .* span line breaks, and
        // $1 keeps only the captured value.
        String token=captcha.replaceAll("(?s).*name=captchaToken type=hidden value='([^']*)'.*", "$1");
        // captchaAnswer gives the solution for that token, so this third POST creates the account.
        HttpURLConnection created=submit(androidPage, "Email=new.web.user" + form
                + "&captchaToken=" + enc(token) + "&captchaAnswer=" + enc(mServer.captchaAnswer(token)));
        // Stores the session cookie the way the WebView would; the screen needs it once the
        // continue page loads, as the last test shows.
        CookieManager.getInstance().setCookie("https://www.google.com/",
                created.getHeaderField("Set-Cookie"));
        page(browser, created.getHeaderField("Location"));

        await(() -> shadowOf(browser).peekNextStartedActivityForResult() != null);
        Activity close=next(browser);
        assertEquals(CloseAndLaunchActivity.class, close.getClass());
        // The extra tells the close screen the account was just created.
        assertTrue(close.getIntent().getBooleanExtra("EXTRA_ACCOUNT_WAS_NEWLY_CREATED", false));
        Account account=new Account("new.web.user@gmail.com", "com.google");
        assertEquals("1", AccountManager.get(mApp).getUserData(account, "oauthAccessToken"));
        receive(close, Activity.RESULT_OK);   // the sync intro
        assertNull(hand(browser, close));
        assertTrue(browser.isFinishing());
    }

    @Test
    public void withoutNetworkItWaitsThenOffersWifiAndRetries() throws Exception {
        // With the network forced off and the server stopped, the screen shows its waiting text
        // instead of loading a page.
        BaseActivity.sTestHooks.mForceNoNetwork=true;
        mServer.stop();
        Activity browser=launch(new Intent(mApp, BrowserAddAccountActivity.class)
                .putExtra("addPreExistingAccount", true));
        assertTrue(texts(browser).contains(
                browser.getString(R.string.add_account_init_waiting_for_network)));

        // Advances the main looper's clock by ten seconds so the screen stops waiting for the
        // network and starts the error screen.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        await(() -> shadowOf(browser).peekNextStartedActivityForResult() != null);
        Activity error=next(browser);
        assertEquals(browser.getString(R.string.network_unreliable),
                error.getIntent().getStringExtra("title"));
        // For a missing network the error screen offers Wi-Fi settings; the server-error test
        // checks the opposite.
        assertTrue(error.findViewById(R.id.wifi_button).isShown());

        // start() returns the new base URL; it must be set before the retry because both the
        // screen and submit read security.server.
        System.setProperty("security.server", mServer.start());
        BaseActivity.sTestHooks.mForceNoNetwork=false;
        error.findViewById(R.id.back_button).performClick(); // "Try again"
        // The error screen's result code goes back to the browser screen, which retries and loads
        // the authorize page.
        receive(browser, shadowOf(error).getResultCode());
        assertTrue(awaitPage(browser, null).contains("OAuthAuthorizeToken"));
    }

    @Test
    public void serverErrorEndsTheFlow() throws Exception {
        // A server that serves none of the endpoints.
        HttpServer other=HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.start();
        // No context is registered, so the JDK server answers every request with 404, which the
        // screen reports as a server error.
        System.setProperty("security.server", "http://" + other.getAddress().getHostString() + ":"
                + other.getAddress().getPort());
        try {
            Activity browser=launch(new Intent(mApp, BrowserAddAccountActivity.class)
                    .putExtra("addPreExistingAccount", true));
            await(() -> shadowOf(browser).peekNextStartedActivityForResult() != null);
            Activity error=next(browser);
            assertEquals(browser.getString(R.string.server_error),
                    error.getIntent().getStringExtra("title"));
            // Unlike the no-network case, a server error offers no Wi-Fi button.
            assertFalse(error.findViewById(R.id.wifi_button).isShown());
            error.findViewById(R.id.back_button).performClick();
            receive(browser, shadowOf(error).getResultCode());
            assertTrue(browser.isFinishing());
            // Back on a server error cancels the flow: the browser screen finishes with
            // RESULT_CANCELED.
            assertEquals(Activity.RESULT_CANCELED, shadowOf(browser).getResultCode());
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            other.stop(0);
        }
    }

    @Test
    public void webErrorsShowTheirMessageAndTheLoginIsRetried() throws Exception {
        // Built through a controller rather than launch so the test can pause and resume the
        // screen later.
        ActivityController<BrowserAddAccountActivity> controller=Robolectric.buildActivity(
                BrowserAddAccountActivity.class, new Intent(mApp, BrowserAddAccountActivity.class)
                        .putExtra("addPreExistingAccount", true)).setup();
        Activity browser=controller.get();
        WebView view=browser.findViewById(R.id.webview);
        WebViewClient web=shadowOf(view).getWebViewClient();
        String first=awaitPage(browser, null);
        web.onPageStarted(view, first, null);
        // ERROR_HOST_LOOKUP counts as no network: the error screen gets the no_network title and
        // offers Wi-Fi.
        web.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", first);
        Intent error=shadowOf(browser).getNextStartedActivity();
        assertEquals(browser.getString(R.string.no_network), error.getStringExtra("title"));
        assertTrue(error.getBooleanExtra("offerWifi", false));

        controller.pause().resume();       // back from the error screen, with a network
        // Waits for a load whose URL differs from first, that is, a fresh authorize URL after the
        // retry.
        String again=awaitPage(browser, first);
        page(browser, again);
        web.onReceivedError(view, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_RESET", again);
        // Other errors show their code and description: ERROR_CONNECT is -6, which gives the text
        // asserted here.
        assertEquals("The server answered with error -6: net::ERR_CONNECTION_RESET",
                shadowOf(browser).getNextStartedActivity().getStringExtra("message"));
        // Too many redirects uses its own string rather than the code-and-description form.
        web.onTooManyRedirects(view, null, null);
        assertEquals(browser.getString(R.string.web_login_error_redirects),
                shadowOf(browser).getNextStartedActivity().getStringExtra("message"));
    }

    @Test
    public void getOAuthTokenTaskGetsARequestToken() throws Exception {
        // Launched alone, the task fetches a request token, stores it in its user data and
        // finishes with RESULT_OK.
        Activity task=launch(new Intent(mApp, GetOAuthTokenTask.class));
        await(task::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(task).getResultCode());
        assertTrue(((String) ((BaseActivity) task).getUserData().get("oauthRequestToken"))
                .startsWith("rt/"));
    }

    @Test
    public void msisdnTokenIsFetchedOnlyWhenTheSettingAsks() throws Exception {
        HttpHelper http=HttpHelper.getInstance(mApp);
        // With the setting off, no MSISDN token is fetched and getMsisdn returns null.
        assertNull(http.getMsisdn());
        setting("use_msisdn_token", "true");
        // With the setting on, getMsisdn returns the token Base64-encoded; decoded, it is 16
        // bytes.
        assertEquals(16, android.util.Base64.decode(http.getMsisdn(), android.util.Base64.DEFAULT).length);
        // A body sent in chunks, of no stated length.
        DefaultHttpClient chunked=new GoogleHttpClient(mApp, null, false);
        // Each response body is rewrapped with length -1, meaning unknown, so the fetcher must
        // read to the end of the stream rather than rely on Content-Length.
        chunked.addResponseInterceptor((response, context) -> response.setEntity(
                new InputStreamEntity(response.getEntity().getContent(), -1)));
        // The same 16-byte token, fetched directly with the register argument.
        assertEquals(16, new MsisdnTokenFetcher(mApp.getContentResolver(), chunked)
                .getToken("register").length);
    }

    @Test
    public void signUpEndingWithoutAWebSessionShowsTheErrorView() throws Exception {
        Activity browser=launch(new Intent(mApp, BrowserAddAccountActivity.class));
        // A sign-up page whose continue target is another site; reporting that site as loaded ends
        // the sign-up.
        page(browser, "https://www.google.com/accounts/NewAccount?service=mail&btmpl=android"
                + "&continue=" + enc("https://mail.google.com/mail/"));
        page(browser, "https://mail.google.com/mail/"); // no cookie for www.google.com
        // With no web session cookie the screen cannot finish, and it shows its error view with
        // add_account_error.
        await(() -> browser.findViewById(R.id.error_view).isShown());
        assertTrue(texts(browser).contains(browser.getString(R.string.add_account_error)));
    }

    // ------------------------------------------------------------------ The web pages' part

    /** The page the screen's WebView loads once it differs from before (null: any page). */
    static String awaitPage(Activity browser, String before) throws InterruptedException {
        WebView view=browser.findViewById(R.id.webview);
        // The URL is re-read on every poll; equals(null) is false, so with before null any loaded
        // URL ends the wait.
        await(() -> shadowOf(view).getLastLoadedUrl() != null
                && !shadowOf(view).getLastLoadedUrl().equals(before));
        return shadowOf(view).getLastLoadedUrl();
    }

    /** The WebView reports a page it loaded. */
    static void page(Activity browser, String url) {
        WebView view=browser.findViewById(R.id.webview);
        // onPageStarted and then onPageFinished, the order in which a WebView reports a load; the
        // screen's client acts on these calls.
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
    }

    /** The user signs in on the authorize page; the page's answer redirects to this URL. */
    static String signIn(String authorize, String email, String password) throws Exception {
        // Every field is URL-encoded, and oauth_token is copied from the authorize URL's query so
        // the server ties the sign-in to the request token the screen obtained.
        return submit(authorize, "Email=" + enc(email) + "&Passwd=" + enc(password)
                + "&oauth_token=" + enc(Uri.parse(authorize).getQueryParameter("oauth_token")))
                .getHeaderField("Location");
    }

    /** A page's GET (form null) or form POST, as the browser sends it to the server. */
    static HttpURLConnection submit(String page, String form) throws Exception {
        // Only the page's path is kept and resent to the security.server base, so an absolute page
        // URL reaches the local server; the query string is dropped.
        HttpURLConnection c=(HttpURLConnection) new URL(System.getProperty("security.server")
                + Uri.parse(page).getPath()).openConnection();
        // Redirects are not followed, so callers can read the Location header themselves.
        c.setInstanceFollowRedirects(false);
        if (form != null) {
            // setDoOutput followed by a write makes the request a POST; with no form it stays a
            // GET.
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes("UTF-8"));
        }
        // getResponseCode sends the request and reads the status, so headers are ready when the
        // caller gets the connection.
        c.getResponseCode();
        return c;
    }

    static String body(HttpURLConnection c) throws Exception {
        // getInputStream throws on a 4xx or 5xx status, so this only reads successful answers.
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    static String enc(String s) throws Exception {
        // Form encoding in UTF-8: a space becomes +, and & becomes %26.
        return URLEncoder.encode(s, "UTF-8");
    }

    /** Feeds a result to the screen the activity started last for a result. */
    static void receive(Activity activity, int resultCode) {
        // The pending started-for-result intent identifies which request this answers; no result
        // data is sent.
        shadowOf(activity).receiveResult(
                shadowOf(activity).peekNextStartedActivityForResult().intent, resultCode, null);
    }
}
