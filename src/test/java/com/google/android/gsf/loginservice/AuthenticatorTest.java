/*
 * Calls the com.google authenticator as AccountManager would and checks the bundle or error code
 * left in a Response, together with the accounts, passwords and user data that AccountManager then
 * holds. The stub account server is reached at the URL in the "security.server" system property.
 * add, token, confirm and features wrap single authenticator calls. granted and app set up a
 * calling app: app installs a package for a uid and passes it as "callerUid", and granted also
 * stores the per-uid permission the authenticator checks. webCode, signed and http talk HTTP to
 * the server directly to get the codes and tokens that a browser or an OAuth client would.
 */
package com.google.android.gsf.loginservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.gsf.login.AccountIntroActivity;
import com.google.android.gsf.login.CredentialsTest;
import com.google.android.gsf.login.Host;
import com.google.android.gsf.login.LoginActivity;
import com.google.android.gsf.login.R;
import com.google.android.gsf.stubs.AccountServer;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

/** The com.google authenticator, called through its binder as AccountManager calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows=CredentialsTest.OtherSigner.class)
public class AuthenticatorTest extends Host {
    /**
     * The fixed account that the tests sign in, and an OAuth2 scope; its label comes back
     * unchanged, as the label test shows.
     */
    static final String EMAIL="jo.doe@gmail.com";
    static final String PASSWORD="Corr3ct-Horse";
    static final Account JO=new Account(EMAIL, "com.google");
    static final String SCOPE="oauth2:https://www.googleapis.com/auth/tasks";

    final Context mApp=RuntimeEnvironment.getApplication();
    final AccountManager mAm=AccountManager.get(mApp);

    @Test
    public void addAccountWithPassword() throws Exception {
        // The server's service list for the account is copied to the "services" user data.
        mServer.addAccount(EMAIL, PASSWORD, "mail,cl");
        // A wrong password returns an error bundle and adds no account.
        assertEquals(AccountManager.ERROR_CODE_BAD_REQUEST,
                add(EMAIL, "Wr0ng-Horse").getInt(AccountManager.KEY_ERROR_CODE));
        assertEquals(0, mAm.getAccountsByType("com.google").length);

        Bundle added=add(EMAIL, PASSWORD);
        assertEquals(EMAIL, added.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals("com.google", added.getString(AccountManager.KEY_ACCOUNT_TYPE));
        assertArrayEquals(new Account[] {JO}, mAm.getAccountsByType("com.google"));
        // The password kept on the device is the server's "mt "-prefixed value, not the one the
        // user typed.
        assertTrue(mAm.getPassword(JO).startsWith("mt "));
        assertEquals("mail,cl", mAm.getUserData(JO, "services"));
        assertEquals("1", mAm.getUserData(JO, "flags"));
        // Asked again for an account the phone has, the caller gets an answer.
        assertEquals(AccountManager.ERROR_CODE_BAD_REQUEST,
                add(EMAIL, PASSWORD).getInt(AccountManager.KEY_ERROR_CODE));
    }

    @Test
    public void addAccountWithWebTokens() throws Exception {
        mServer.addAccount(EMAIL, PASSWORD, "mail");
        // With no username and a "code:" password, the account name is learned from the server.
        Bundle added=add(null, "code:" + webCode(EMAIL, PASSWORD));
        assertEquals(EMAIL, added.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertTrue(mAm.getPassword(JO).startsWith("mt "));

        String other="sam@gmail.com";
        mServer.addAccount(other, PASSWORD, "mail");
        // The web code is exchanged for an access token by a signed GET, and the form-encoded
        // reply is parsed into a map.
        Map<String, String> access=OAuth.newMap(OAuth.decodeForm(http(
                signed("/accounts/OAuthGetAccessToken", webCode(other, PASSWORD)), null)));
        // An "oauth1:" password is the access token and its secret, separated by one space.
        added=add(other, "oauth1:" + access.get("oauth_token") + " "
                + access.get("oauth_token_secret"));
        assertEquals(other, added.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(2, mAm.getAccountsByType("com.google").length);
    }

    @Test
    public void addAccountWithoutPassword() throws Exception {
        Response response=new Response();
        Bundle options=new Bundle();
        options.putBoolean("firstRun", true);
        authenticator().addAccount(response, "com.google", null, null, options);
        Intent intent=response.mResult.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(AccountIntroActivity.class.getName(), intent.getComponent().getClassName());
        // Without a password the authenticator returns an intent to the intro screen that carries
        // a new session key and the caller's options.
        assertNotNull(intent.getStringExtra("session"));
        assertTrue(intent.getBooleanExtra("isTop", false));
        assertTrue(intent.getBooleanExtra("addAccount", false));
        assertTrue(intent.getBooleanExtra("firstRun", false));
    }

    @Test
    public void getAuthTokenIsCachedUntilInvalidOrExpired() throws Exception {
        addJo();
        // Tokens are cached per account, type and caller, so the same uid gets the same token
        // back.
        String first=authToken("mail", 10042);
        assertTrue(first.startsWith("auth/"));
        assertEquals(first, authToken("mail", 10042));

        mAm.invalidateAuthToken("com.google", first);
        String second=authToken("mail", 10042);
        assertNotEquals(first, second);

        // Expiry is stored in seconds since the epoch; now/1000 - 1 is one second in the past, so
        // the next request fetches a new token.
        mAm.setUserData(JO, "EXP:mail", Long.toString(System.currentTimeMillis() / 1000 - 1));
        assertNotEquals(second, authToken("mail", 10042));
    }

    @Test
    public void oauth2TokensAreCachedPerCaller() throws Exception {
        addJo();
        String first=authToken(SCOPE, 10042);
        assertEquals(first, authToken(SCOPE, 10042));
        // OAuth2 tokens are cached per caller uid, so uid 10043 gets a different token than 10042.
        assertNotEquals(first, authToken(SCOPE, 10043));
    }

    @Test
    public void getAuthTokenRefusedOrUnreachable() throws Exception {
        mServer.addAccount(EMAIL, PASSWORD, "mail");
        // The stored password is not one the server accepts, so getAuthToken returns a login
        // intent marked BadAuthentication.
        mAm.addAccountExplicitly(JO, "mt revoked", null);
        Intent login=token(JO, "mail", granted(10042, "mail"))
                .getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("BadAuthentication", login.getStringExtra("Error"));
        assertEquals(EMAIL, login.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        assertTrue(login.getBooleanExtra("isTop", false));

        AccountServer gone=new AccountServer(null);
        // The property points to a server that has been started and stopped again, so connecting
        // to it fails.
        System.setProperty("security.server", gone.start());
        gone.stop();
        Response response=new Response();
        authenticator().getAuthToken(response, JO, "mail", granted(10042, "mail"));
        assertEquals(AccountManager.ERROR_CODE_NETWORK_ERROR, response.mErrorCode);
        assertNull(response.mResult);
    }

    @Test
    public void needPermissionNotifies() throws Exception {
        addJo();
        // app() sets up the caller but stores no permission, so an OAuth2 request needs the user's
        // grant.
        Bundle options=app(10042);
        options.putBoolean(AccountManager.KEY_NOTIFY_ON_FAILURE, true);
        Intent grant=token(JO, SCOPE, options).getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), grant.getComponent().getClassName());
        assertEquals("NeedPermission", grant.getStringExtra("Error"));
        assertEquals(Arrays.asList("https://www.googleapis.com/auth/tasks"),
                GLSUser.getGLSContext(mApp).getSessionOrNull(grant.getStringExtra("session"))
                        .mPermission);
        // Worked tag: the prefix, then the email, then "-" and the uid 10042.
        String tag="GoogleLoginService.SIGNON:" + EMAIL + "-10042";
        assertEquals(tag, grant.getStringExtra("notificationId"));
        NotificationManager nm=mApp.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(nm).getNotification(tag, R.string.gls_ui_activity_title));
    }

    @Test
    public void captchaRequiredBringsTheImage() throws Exception {
        mServer.addAccount(EMAIL, PASSWORD, "mail");
        // The password is stored in encrypted form, as the authenticator keeps it, so confirm()
        // reaches the server.
        mAm.addAccountExplicitly(JO,
                PasswordEncrypter.encryptPassword(mApp.getContentResolver(), EMAIL, PASSWORD),
                null);
        // Three failed confirmations make the server ask for a captcha on the next token request.
        for (int i=0; i < 3; i++) assertFalse(confirm("Wr0ng-Horse"));
        Intent captcha=token(JO, "mail", granted(10042, "mail"))
                .getParcelable(AccountManager.KEY_INTENT);
        assertEquals("CaptchaRequired", captcha.getStringExtra("Error"));
        // The server has an answer recorded for the token the intent carries.
        assertNotNull(mServer.captchaAnswer(captcha.getStringExtra("CaptchaToken")));
        byte[] png=captcha.getByteArrayExtra("CaptchaData");
        // The captcha data begins with the PNG file signature.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
    }

    @Test
    public void confirmCredentials() throws Exception {
        addJo();
        assertTrue(confirm(PASSWORD));
        assertFalse(confirm("Wr0ng-Horse"));
        // After a failed confirmation, the stored password is still the server's "mt " value.
        assertTrue(mAm.getPassword(JO).startsWith("mt "));

        Response response=new Response();
        // Without a password option, confirmCredentials returns a login intent instead of a
        // boolean.
        authenticator().confirmCredentials(response, JO, new Bundle());
        Intent intent=response.mResult.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("confirmCredentials", false));
    }

    @Test
    public void updateCredentials() throws Exception {
        addJo();
        Response response=new Response();
        authenticator().updateCredentials(response, JO, "mail", new Bundle());
        Intent intent=response.mResult.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("updateCredentials", false));
        assertTrue(intent.getBooleanExtra("isTop", false));
        assertEquals(EMAIL, intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
    }

    @Test
    public void featuresAndLabels() throws Exception {
        addJo();
        // The account's "mail" service makes the feature "service_mail" present, while
        // "service_talk" and "saml" are absent.
        assertTrue(features("google", "service_mail"));
        assertFalse(features("google", "service_talk"));
        assertFalse(features("saml"));

        Response response=new Response();
        authenticator().getAuthTokenLabel(response, "mail");
        // A known token type is labelled from a string resource, while a scope string is returned
        // as its own label.
        assertEquals(mApp.getString(R.string.permlab_auth_mail),
                response.mResult.getString(AccountManager.KEY_AUTH_TOKEN_LABEL));
        authenticator().getAuthTokenLabel(response, SCOPE);
        assertEquals(SCOPE, response.mResult.getString(AccountManager.KEY_AUTH_TOKEN_LABEL));
    }

    @Test
    public void dumpMasksSecrets() throws Exception {
        addJo();
        String token=authToken("mail", 10042);
        GoogleLoginService gls=Robolectric.buildService(GoogleLoginService.class).create().get();
        StringWriter out=new StringWriter();
        // In the dump the first line counts sessions, and each later line starts with "Error:".
        gls.dump(null, new PrintWriter(out, true), new String[0]);
        String[] lines=out.toString().split("\n");
        assertTrue(lines[0].matches("Sessions: [1-9][0-9]*"));
        assertTrue(lines.length > 2);
        for (int i=1; i < lines.length; i++) assertTrue(lines[i].startsWith("Error:"));
        assertTrue(out.toString().contains("Token=SECRET"));
        assertFalse(out.toString().contains(token));
        // The stored password with its "mt " prefix removed must not appear, and neither may the
        // token.
        assertFalse(out.toString().contains(mAm.getPassword(JO).substring(3)));
    }

    void addJo() throws Exception {
        mServer.addAccount(EMAIL, PASSWORD, "mail");
        assertEquals(EMAIL, add(EMAIL, PASSWORD).getString(AccountManager.KEY_ACCOUNT_NAME));
    }

    /**
     * A null username is put in the bundle as given, which addAccountWithWebTokens relies on.
     */
    static Bundle add(String username, String password) throws Exception {
        Bundle options=new Bundle();
        options.putString("username", username);
        options.putString(AccountManager.KEY_PASSWORD, password);
        Response response=new Response();
        authenticator().addAccount(response, "com.google", null, null, options);
        // On failure the result still comes back as a bundle, with KEY_ERROR_CODE set.
        return response.mResult;
    }

    static Bundle token(Account account, String type, Bundle options) throws Exception {
        Response response=new Response();
        authenticator().getAuthToken(response, account, type, options);
        return response.mResult;
    }

    /** The token the authenticator gives an app the user let have tokens of this type. */
    String authToken(String type, int uid) throws Exception {
        return token(JO, type, granted(uid, type)).getString(AccountManager.KEY_AUTHTOKEN);
    }

    static boolean confirm(String password) throws Exception {
        Bundle options=new Bundle();
        options.putString(AccountManager.KEY_PASSWORD, password);
        Response response=new Response();
        authenticator().confirmCredentials(response, JO, options);
        return response.mResult.getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
    }

    static boolean features(String... features) throws Exception {
        Response response=new Response();
        authenticator().hasFeatures(response, JO, features);
        return response.mResult.getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
    }

    /** The options of an installed app the user let have tokens of this type. */
    Bundle granted(int uid, String type) {
        // Worked example: uid 10042 and type "mail" give the user-data key "perm.10042.mail", set
        // to "1".
        mAm.setUserData(JO, "perm." + uid + "." + type, "1");
        return app(uid);
    }

    /** The options AccountManager passes for a call from an installed app of this uid. */
    Bundle app(int uid) {
        PackageInfo app=new PackageInfo();
        app.packageName="com.example.app" + uid;
        app.applicationInfo=new ApplicationInfo();
        app.applicationInfo.packageName=app.packageName;
        app.applicationInfo.uid=uid;
        shadowOf(mApp.getPackageManager()).installPackage(app);
        // Mapping the uid to the package lets the authenticator resolve the caller from
        // "callerUid".
        shadowOf(mApp.getPackageManager()).setPackagesForUid(uid, app.packageName);
        Bundle options=new Bundle();
        options.putInt("callerUid", uid);
        return options;
    }

    /**
     * A one-off code as a signed-in browser gets it: the web session's SID cookie (from a sign-in
     * at /auth) traded at /accounts/o8/GetOAuthToken for an authorized request token.
     */
    String webCode(String email, String password) throws Exception {
        // This is a ClientLogin-style form that asks the /auth endpoint for the SID service using
        // the encrypted password.
        String form="Email=" + OAuth.percentEncode(email) + "&service=SID&EncryptedPasswd="
                + PasswordEncrypter.encryptPassword(mApp.getContentResolver(), email, password);
        // The regex keeps only the value after "SID=" on its own line of the reply body.
        String sid=http("/auth", form).replaceAll("(?s).*\nSID=([^\n]*).*", "$1");
        HttpURLConnection web=(HttpURLConnection) new URL(System.getProperty("security.server")
                + "/accounts/o8/GetOAuthToken").openConnection();
        web.setRequestProperty("Cookie", "SID=" + sid);
        // The request token is the value of oauth_token in the Set-Cookie header, up to the first
        // ';'.
        return web.getHeaderField("Set-Cookie").replaceAll("oauth_token=([^;]*).*", "$1");
    }

    /** The path and query of a GET signed by the anonymous consumer with the request token. */
    static String signed(String path, String requestToken) throws Exception {
        OAuthAccessor accessor=new OAuthAccessor(
                new OAuthConsumer(null, "anonymous", "anonymous", null));
        accessor.tokenSecret="";
        OAuthMessage message=accessor.newRequestMessage("GET", "https://www.google.com" + path,
                OAuth.newList("oauth_token", requestToken));
        // The OAuth parameters, including the signature, are added to the path as its query
        // string.
        return OAuth.addParameters(path, message.getParameters());
    }

    static String http(String pathAndQuery, String form) throws Exception {
        HttpURLConnection c=(HttpURLConnection) new URL(
                System.getProperty("security.server") + pathAndQuery).openConnection();
        if (form != null) {
            // Enabling output turns the request into a POST that carries the form; with no form it
            // stays a GET.
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes("UTF-8"));
        }
        ByteArrayOutputStream body=new ByteArrayOutputStream();
        // getInputStream throws for an error status, so a refused request fails the test here.
        c.getInputStream().transferTo(body);
        return body.toString("UTF-8");
    }
}
