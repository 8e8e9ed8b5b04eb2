// Stand-in for the account servers' OAuth 1.0 token endpoints and the web pages a browser sign-in
// passes through (authorize, sign-up, the web session's token), part of AccountServer, answering
// from its account table.
package com.google.android.gsf.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.signature.OAuthSignatureMethod;

import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Endpoints, by path (on www.google.com, mail.google.com):
 * <pre>
 * GET  /accounts/OAuthGetRequestToken  signed by the consumer; a request token and its secret
 * GET  /accounts/OAuthAuthorizeToken   the sign-in page for a request token
 * POST /accounts/OAuthAuthorizeToken   form Email, Passwd, oauth_token: redirect to the token's
 *                                      callback with oauth_token and oauth_verifier
 * GET  /accounts/OAuthGetAccessToken   signed with the request token's secret (and verifier, if
 *                                      it has one): an access token and its secret
 * GET  /mail/signup                    redirect to the sign-up page, continuing at the mailbox
 * POST /accounts/NewAccount            form Email, Passwd, FirstName, LastName, continue (and
 *                                      captchaToken, captchaAnswer once the page shows a captcha):
 *                                      creates the account (rules of /setup/create), sets the SID
 *                                      cookie and redirects to continue
 * GET  /accounts/o8/GetOAuthToken      with the SID cookie: an authorized request token, secret
 *                                      "", in the oauth_token cookie
 * </pre>
 * The consumer is "anonymous" with secret "anonymous". Request tokens are used once. An access
 * token with its secret, joined by a space, stands in /auth as the master token of its account.
 */
class OAuthEndpoints {
    static final String CONSUMER="anonymous";

    /** The client signs the URL of the real server, not this address. */
    private static final String SIGNED_HOST="https://www.google.com";

    private static class RequestToken {
        String secret;
        String callback;
        /** Set once a user signed in on the authorize page (or by the web session). */
        AccountServer.Account account;
        String verifier;
    }

    private final AccountServer mServer;
    private final SetupEndpoints mSetup;
    private final SecureRandom mRandom=new SecureRandom();
    private final Map<String, RequestToken> mRequestTokens=new HashMap<>();
    /** "token secret" of each access token handed out. */
    final Map<String, AccountServer.Account> mAccessTokens=new HashMap<>();

    OAuthEndpoints(AccountServer server) {
        mServer=server;
        mSetup=new SetupEndpoints(server);
    }

    /** The account that signed in for this request token, which is then used up; else null. */
    AccountServer.Account takeAuthorized(String name) {
        RequestToken token=mRequestTokens.get(name);
        if (token == null || token.account == null) return null;
        mRequestTokens.remove(name);
        return token.account;
    }

    /** False for a path it does not serve. */
    boolean handle(HttpExchange ex, String path, Map<String, String> query,
            Map<String, String> form) throws IOException, JSONException {
        boolean post="POST".equals(ex.getRequestMethod());
        switch (path) {
            case "/accounts/OAuthGetRequestToken": {
                if (!signed(path, query, "")) return problem(ex, "signature_invalid");
                RequestToken token=new RequestToken();
                token.secret=random(12);
                token.callback=query.get("oauth_callback");
                String name="rt/" + random(16);
                mRequestTokens.put(name, token);
                reply(ex, 200, "application/x-www-form-urlencoded", "oauth_token=" + enc(name)
                        + "&oauth_token_secret=" + enc(token.secret)
                        + "&oauth_callback_confirmed=true");
                return true;
            }
            case "/accounts/OAuthAuthorizeToken": {
                String name=post ? form.get("oauth_token") : query.get("oauth_token");
                RequestToken token=mRequestTokens.get(name);
                if (token == null) return problem(ex, "token_rejected");
                AccountServer.Account account=post && form.get("Email") != null
                        ? mServer.mAccounts.get(AccountServer.key(form.get("Email"))) : null;
                if (account == null || !account.password.equals(form.get("Passwd"))) {
                    String email=post ? form.get("Email") : query.get("Email");
                    reply(ex, 200, "text/html", "<form method=post>"
                            + (post ? "<p>Wrong email or password</p>" : "")
                            + "<input name=Email value='" + (email == null ? "" : email) + "'>"
                            + "<input name=Passwd type=password>"
                            + "<input name=oauth_token type=hidden value='" + name + "'></form>");
                    return true;
                }
                token.account=account;
                token.verifier=random(12);
                redirect(ex, token.callback + "?oauth_token=" + enc(name)
                        + "&oauth_verifier=" + enc(token.verifier), null);
                return true;
            }
            case "/accounts/OAuthGetAccessToken": {
                String name=query.get("oauth_token");
                RequestToken token=mRequestTokens.get(name);
                if (token == null || token.account == null
                        || (token.verifier != null && !token.verifier.equals(query.get("oauth_verifier")))) {
                    return problem(ex, "token_rejected");
                }
                if (!signed(path, query, token.secret)) return problem(ex, "signature_invalid");
                mRequestTokens.remove(name);
                String access="at/" + random(16);
                String secret=random(12);
                mAccessTokens.put(access + " " + secret, token.account);
                reply(ex, 200, "application/x-www-form-urlencoded",
                        "oauth_token=" + enc(access) + "&oauth_token_secret=" + enc(secret));
                return true;
            }
            case "/mail/signup":
                redirect(ex, SIGNED_HOST + "/accounts/NewAccount?service=mail&continue="
                        + enc("https://mail.google.com/mail/"), null);
                return true;
            case "/accounts/NewAccount": {
                JSONObject created=post ? mSetup.handle("create", new JSONObject()
                        .put("username", form.get("Email")).put("password", form.get("Passwd"))
                        .put("firstName", form.get("FirstName"))
                        .put("lastName", form.get("LastName"))
                        .put("captchaToken", form.get("captchaToken"))
                        .put("captchaAnswer", form.get("captchaAnswer"))) : null;
                if (created == null || !"SUCCESS".equals(created.get("status"))) {
                    boolean captcha=created != null && "CAPTCHA".equals(created.get("status"));
                    reply(ex, 200, "text/html", "<form method=post>"
                            + (created == null ? "" : "<p>" + created.optString("detail",
                                    "Type the characters in the picture") + "</p>")
                            + (captcha ? "<img src='data:image/png;base64,"
                                    + created.getString("captchaData") + "'><input name=captchaAnswer>"
                                    + "<input name=captchaToken type=hidden value='"
                                    + created.getString("captchaToken") + "'>" : "")
                            + "<input name=Email><input name=Passwd type=password>"
                            + "<input name=FirstName><input name=LastName>"
                            + "<input name=continue type=hidden value='"
                            + (post ? form : query).get("continue") + "'></form>");
                    return true;
                }
                AccountServer.Account account=mServer.mAccounts.get(
                        AccountServer.key(SetupEndpoints.email(form.get("Email"))));
                redirect(ex, form.get("continue"),
                        "SID=" + mServer.issue(mServer.mTokens, account, "sid/"));
                return true;
            }
            case "/accounts/o8/GetOAuthToken": {
                AccountServer.Account account=mServer.mTokens.get(cookie(ex, "SID"));
                if (account == null) return problem(ex, "permission_denied");
                RequestToken token=new RequestToken();
                token.secret="";
                token.account=account;
                String name="rt/" + random(16);
                mRequestTokens.put(name, token);
                ex.getResponseHeaders().add("Set-Cookie", "oauth_token=" + name + "; Path=/");
                reply(ex, 200, "text/html", "<p>Signed in</p>");
                return true;
            }
            default:
                return false;
        }
    }

    /** Whether the query carries the consumer's HMAC-SHA1 signature made with tokenSecret. */
    private static boolean signed(String path, Map<String, String> query, String tokenSecret) {
        OAuthMessage message=new OAuthMessage("GET", SIGNED_HOST + path, query.entrySet());
        OAuthAccessor accessor=new OAuthAccessor(new OAuthConsumer(null, CONSUMER, CONSUMER, null));
        accessor.tokenSecret=tokenSecret;
        try {
            if (!CONSUMER.equals(message.getConsumerKey())) return false;
            OAuthSignatureMethod.newSigner(message, accessor).validate(message);
            return true;
        } catch (OAuthException | URISyntaxException | IOException e) {
            return false;
        }
    }

    private String random(int bytes) {
        byte[] b=new byte[bytes];
        mRandom.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String cookie(HttpExchange ex, String name) {
        String header=ex.getRequestHeaders().getFirst("Cookie");
        if (header == null) return null;
        for (String pair : header.split(";")) {
            String[] kv=pair.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) return kv[1];
        }
        return null;
    }

    private static boolean problem(HttpExchange ex, String problem) throws IOException {
        reply(ex, 401, "application/x-www-form-urlencoded", "oauth_problem=" + problem);
        return true;
    }

    private static void redirect(HttpExchange ex, String location, String cookie)
            throws IOException {
        ex.getResponseHeaders().set("Location", location);
        if (cookie != null) ex.getResponseHeaders().add("Set-Cookie", cookie + "; Path=/");
        reply(ex, 302, "text/plain", "Moved");
    }

    private static void reply(HttpExchange ex, int code, String type, String body)
            throws IOException {
        byte[] bytes=body.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, UTF_8);
    }
}
