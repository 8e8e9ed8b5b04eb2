// Stand-in for the account servers: a small HTTP server on 127.0.0.1 that answers the endpoints
// the sign-in code calls, from its own account table (GoogleHttpClient sends the requests here).
package com.google.android.gsf.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Endpoints, by path (the code calls them on android.clients.google.com and www.google.com):
 * <pre>
 * POST /auth                          form: sign-in and tokens; reply key=value lines
 * GET  /accounts/Captcha?ctoken=T     PNG of the captcha /auth asked for
 * POST /setup/checkavail, /setup/ratepw, /setup/create, /setup/checkname, /setup/createprofile
 *                                     JSON in and out, "status" = a GLSUser.Status name
 * POST /auth/recovery/countrylookup   form: recovery info to ask for; key=value lines
 * GET  /msisdn?purpose=P              raw token bytes
 * the OAuth token endpoints and the web sign-in and sign-up pages: see OAuthEndpoints
 * </pre>
 * Requests are served one at a time under the server's lock, which also guards the table.
 */
public class AccountServer {
    /** Consecutive wrong passwords after which /auth wants a solved captcha. */
    static final int CAPTCHA_AFTER=3;
    static final long TOKEN_LIFETIME_S=3600;

    static class Account {
        final String email;
        String password;
        String services;
        String firstName;
        String lastName;
        int failures;
        /** A deleted account signs in no more; a create request with its password restores it. */
        boolean deleted;
        String securityQuestion, securityAnswer, secondaryEmail;

        Account(String email, String password, String services) {
            this.email=email;
            this.password=password;
            this.services=services;
        }

        boolean hasService(String service) {
            return (',' + services + ',').contains(',' + service + ',');
        }
    }

    private final KeyPair mKeys;
    private final SecureRandom mRandom=new SecureRandom();
    /** By lower-case email. */
    final Map<String, Account> mAccounts=new HashMap<>();
    private final Map<String, Account> mMasterTokens=new HashMap<>();
    /** SID, LSID and Auth tokens handed out. */
    final Map<String, Account> mTokens=new HashMap<>();
    /** Captcha token to answer, until a sign-in uses it. */
    private final Map<String, String> mCaptchas=new HashMap<>();
    private final SetupEndpoints mSetup=new SetupEndpoints(this);
    private final OAuthEndpoints mOAuth=new OAuthEndpoints(this);
    private HttpServer mServer;

    /** keys: the pair whose public half the settings hold as google_login_public_key. */
    public AccountServer(KeyPair keys) {
        mKeys=keys;
    }

    public synchronized void addAccount(String email, String password, String services) {
        mAccounts.put(key(email), new Account(email, password, services));
    }

    public synchronized void deleteAccount(String email) {
        mAccounts.get(key(email)).deleted=true;
    }

    /** Test aid: the security question, answer and secondary email the account was created with. */
    public synchronized String[] recovery(String email) {
        Account account=mAccounts.get(key(email));
        return new String[] {account.securityQuestion, account.securityAnswer, account.secondaryEmail};
    }

    /**
     * Test aid: the answer to an open captcha token, as a person reading its image would type it
     * (a test cannot read the image); null when the token is unknown or used.
     */
    public synchronized String captchaAnswer(String token) {
        return mCaptchas.get(token);
    }

    /** Listens on an ephemeral port of 127.0.0.1 and returns "http://127.0.0.1:PORT". */
    public String start() {
        try {
            mServer=HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        mServer.createContext("/", this::handle);
        mServer.start();
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path=ex.getRequestURI().getPath();
            Map<String, String> query=parseForm(ex.getRequestURI().getRawQuery());
            String body=new String(ex.getRequestBody().readAllBytes(), UTF_8);
            synchronized (this) {
                if (path.equals("/auth")) {
                    Map<String, String> reply=auth(parseForm(body));
                    sendLines(ex, reply.containsKey("Error") ? 403 : 200, reply);
                } else if (path.equals("/accounts/Captcha")) {
                    captchaImage(ex, query.get("ctoken"));
                } else if (path.startsWith("/setup/")) {
                    JSONObject reply=mSetup.handle(path.substring(7), new JSONObject(body));
                    send(ex, reply == null ? 404 : 200, "application/json",
                            String.valueOf(reply).getBytes(UTF_8));
                } else if (path.equals("/auth/recovery/countrylookup")) {
                    sendLines(ex, 200, countryLookup(parseForm(body)));
                } else if (path.equals("/msisdn") && query.get("purpose") != null) {
                    byte[] token=new byte[16];
                    mRandom.nextBytes(token);
                    send(ex, 200, "application/octet-stream", token);
                } else if (!mOAuth.handle(ex, path, query, parseForm(body))) {
                    send(ex, 404, "text/plain", ("Not served: " + path).getBytes(UTF_8));
                }
            }
        } catch (RuntimeException | JSONException e) {
            send(ex, 500, "text/plain", e.toString().getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    /**
     * The credential is EncryptedPasswd (checked against the table; after CAPTCHA_AFTER misses a
     * solved captcha must come with it) or Token, a master token this server issued (with
     * ACCESS_TOKEN=1, a one-off code). On success: SID, LSID and Auth tokens with an absolute
     * Expiry, Email and (RefreshServices) services; a new master Token for add_account, a password
     * or a code. An oauth2 service without has_permission=1 gets issueAdvice=consent and its
     * scopes as Permission instead.
     */
    private Map<String, String> auth(Map<String, String> req) {
        Map<String, String> res=new LinkedHashMap<>();
        String email=req.get("Email");
        String service=req.get("service");
        boolean byPassword=req.containsKey("EncryptedPasswd");
        Account account;
        if (byPassword) {
            account=email == null ? null : mAccounts.get(key(email));
            if (account == null) return error(res, "BadAuthentication");
            if (account.failures >= CAPTCHA_AFTER && !captchaSolved(req)) return captcha(res);
            if (!account.password.equals(decrypt(req.get("EncryptedPasswd")))) {
                account.failures++;
                return error(res, "BadAuthentication");
            }
            account.failures=0;
        } else {
            // ACCESS_TOKEN=1: a one-off code, a request token a web sign-in authorized. Else a
            // master token, or an OAuth access token with its secret, which stands as one.
            account=req.containsKey("ACCESS_TOKEN") ? mOAuth.takeAuthorized(req.get("Token"))
                    : mMasterTokens.getOrDefault(req.get("Token"),
                    mOAuth.mAccessTokens.get(req.get("Token")));
            if (account == null || (email != null && !key(email).equals(key(account.email)))) {
                return error(res, "BadAuthentication");
            }
        }
        if (account.deleted) return error(res, "AccountDeleted");
        if (service == null) return error(res, "BadRequest");
        if (service.startsWith("oauth2:") && !"1".equals(req.get("has_permission"))) {
            List<String> scopes=new ArrayList<>();
            for (String scope : service.substring(7).trim().split(" +")) {
                scopes.add(URLEncoder.encode(scope, UTF_8));
            }
            res.put("issueAdvice", "consent");
            res.put("Permission", String.join("|", scopes));
            return res;
        }
        res.put("issueAdvice", "auto");
        boolean adding="1".equals(req.get("add_account"));
        if (adding || byPassword || req.containsKey("ACCESS_TOKEN")) {
            // A master token holds a space: that is how the client tells a stored one from an
            // encrypted password.
            res.put("Token", issue(mMasterTokens, account, "mt "));
        }
        res.put("SID", issue(mTokens, account, "sid/"));
        res.put("LSID", issue(mTokens, account, "lsid/"));
        res.put("Auth", issue(mTokens, account, "auth/"));
        res.put("Expiry", Long.toString(System.currentTimeMillis() / 1000 + TOKEN_LIFETIME_S));
        res.put("Email", account.email);
        // An LSID request also tells whether the account can still get a profile.
        if (service.equals("LSID")) {
            res.put("GooglePlusUpgrade", account.hasService("googleme") ? "0" : "1");
        }
        if (adding || "1".equals(req.get("RefreshServices"))) res.put("services", account.services);
        // An account with the photo albums service (lh2) is its user under the address's name.
        if (account.hasService("lh2")) {
            res.put("PicasaUser", account.email.substring(0, account.email.indexOf('@')));
        }
        if (account.firstName != null) {
            res.put("firstName", account.firstName);
            res.put("lastName", account.lastName);
        }
        return res;
    }

    private static Map<String, String> error(Map<String, String> res, String code) {
        res.put("Error", code);
        return res;
    }

    /** The image is served under the path the client resolves a relative CaptchaUrl to. */
    Map<String, String> captcha(Map<String, String> res) {
        String token=randomString(12);
        StringBuilder answer=new StringBuilder();
        for (int i=0; i < 5; i++) answer.append((char) ('a' + mRandom.nextInt(26)));
        mCaptchas.put(token, answer.toString());
        res.put("Error", "CaptchaRequired");
        res.put("CaptchaToken", token);
        res.put("CaptchaUrl", "Captcha?ctoken=" + token);
        return res;
    }

    /** A captcha token counts once, right or wrong. */
    boolean captchaSolved(Map<String, String> req) {
        String answer=mCaptchas.remove(req.get("logintoken"));
        return answer != null && answer.equalsIgnoreCase(req.get("logincaptcha"));
    }

    private void captchaImage(HttpExchange ex, String token) throws IOException {
        String answer=mCaptchas.get(token);
        if (answer == null) {
            ex.getResponseHeaders().add("X-Google-Captcha-Error", "UnknownToken");
            send(ex, 404, "text/plain", "Unknown captcha".getBytes(UTF_8));
            return;
        }
        send(ex, 200, "image/png", captchaPng(answer));
    }

    /** The answer drawn in black on white. */
    static byte[] captchaPng(String answer) throws IOException {
        BufferedImage image=new BufferedImage(160, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g=image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 160, 60);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 32));
        g.drawString(answer, 16, 42);
        g.dispose();
        ByteArrayOutputStream png=new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /**
     * A new account has no recovery data yet, so both a secondary e-mail and a phone are asked
     * for; the phone's country is picked from every ISO country, by English name.
     */
    private Map<String, String> countryLookup(Map<String, String> req) throws JSONException {
        Map<String, String> res=new LinkedHashMap<>();
        if (req.get("r_requesting_module") == null) {
            res.put("r__error", "BadRequest");
            return res;
        }
        Map<String, String> byName=new TreeMap<>();
        for (String code : Locale.getISOCountries()) {
            byName.put(new Locale("", code).getDisplayCountry(Locale.ENGLISH), code);
        }
        JSONArray countries=new JSONArray();
        for (Map.Entry<String, String> e : byName.entrySet()) {
            countries.put(new JSONObject().put("r_country_code", e.getValue().toLowerCase(Locale.ROOT))
                    .put("r_country_name", e.getKey()));
        }
        res.put("r_action", "REQUEST_RECOVERY_INFO");
        res.put("r_detail", "BOTH");
        res.put("r_country_list", countries.toString());
        return res;
    }

    /** Null when the text is not this server's key's ciphertext. */
    private String decrypt(String encrypted) {
        try {
            Cipher cipher=Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            cipher.init(Cipher.DECRYPT_MODE, mKeys.getPrivate());
            return new String(cipher.doFinal(Base64.getUrlDecoder().decode(encrypted)), UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    String issue(Map<String, Account> tokens, Account account, String prefix) {
        String token=prefix + randomString(24);
        tokens.put(token, account);
        return token;
    }

    private String randomString(int bytes) {
        byte[] b=new byte[bytes];
        mRandom.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static String key(String email) {
        return email.toLowerCase(Locale.ROOT);
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> form=new HashMap<>();
        if (raw == null || raw.isEmpty()) return form;
        for (String pair : raw.split("&")) {
            int eq=pair.indexOf('=');
            String name=eq < 0 ? pair : pair.substring(0, eq);
            form.put(URLDecoder.decode(name, UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return form;
    }

    private static void sendLines(HttpExchange ex, int code, Map<String, String> lines)
            throws IOException {
        StringBuilder text=new StringBuilder();
        for (Map.Entry<String, String> line : lines.entrySet()) {
            text.append(line.getKey()).append('=').append(line.getValue()).append('\n');
        }
        send(ex, code, "text/plain; charset=utf-8", text.toString().getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }
}
