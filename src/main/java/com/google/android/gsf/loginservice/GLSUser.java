/*
 * Manages the stored credentials of one com.google account and trades them with the remote auth
 * endpoint for service tokens. get() hands out per-email instances, cached in one shared
 * GLSContext for accounts already present in AccountManager. getAuthtoken first tries a cached
 * token; otherwise getAuthtokenRaw builds a form request through prepareRequest, posts it with
 * GLSContext.httpPost and parses the key=value reply. processResponse then caches tokens and
 * returns a success Intent, or returns an error Intent that carries a GLSSession key. GLSSession
 * holds per-flow UI state and can be saved to a Bundle, and Status maps server error codes to enum
 * values. Every instance method reads sGLSContext, so getGLSContext (called by get) must run
 * first.
 */
package com.google.android.gsf.loginservice;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.EventLog;
import android.util.Log;

import com.google.android.common.http.GoogleHttpClient;
import com.google.android.gsf.Gservices;
import com.google.android.gsf.login.BackendStub;
import com.google.android.gsf.login.Compat;
import com.google.android.gsf.login.LoginActivity;
import com.google.android.gsf.login.R;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

@SuppressWarnings("deprecation")
public class GLSUser {

    /**
     * Hash from PasswordEncrypter.hashPassword, set only by setPassword; saved as "sha1hash" user
     * data and cleared once the server hands back a master token.
     */
    private String         mHash;

    /**
     * Null only when the instance was made for a null email; replaced when addAccount adopts a
     * canonical email from the server.
     */
    Account        mAccount;

    public String          mEmail;

    /**
     * True when the stored "oauthAccessToken" user data is "1"; adds browserFlow=1 to every
     * request this instance sends.
     */
    boolean                mUseBrowserFlow;

    /**
     * True when the account was found in AccountManager, or once addAccount has saved it; it gates
     * token caching, secret resets and whether success intents carry the token.
     */
    public boolean         existing;

    /**
     * Filled as each Status constant is built, keyed by its server code; fromWire and fromExtra
     * look codes up here.
     */
    private static Map<String, Status> sWireToStatus = new HashMap<>();

    /**
     * The credential sent to the server: prepareRequest sends the encrypted password when it is
     * set, otherwise the master token (or a one-off access token).
     */
    String             mEncryptedPassword, mMasterToken;

    /**
     * Non-null when a credential was set in memory but not yet written back; processResponse
     * persists it through updateSecret after a success on an existing account, then clears it.
     */
    private String         mUpdatedPassword;

    /**
     * Captcha token and answer are used once: whichever prepareRequest variant runs next sends
     * them and clears both.
     */
    private String         captchaToken;

    private String         captchaAnswer;

    /**
     * Process-wide shared state, created lazily by getGLSContext; the constructor and nearly every
     * method dereference it without a null check.
     */
    private static GLSContext sGLSContext;

    /**
     * Silently drops the message while no shared context exists yet.
     */
    private void log(String msg) {
        if (sGLSContext != null) sGLSContext.log(msg);
    }

    /**
     * Synchronized so only one context is ever built; the application context is preferred because
     * it outlives any Activity passed in.
     */
    public static synchronized GLSContext getGLSContext(Context ctx) {
        if (sGLSContext == null) {
            if (ctx.getApplicationContext() != null)
                ctx = ctx.getApplicationContext();
            sGLSContext = new GLSContext(ctx, AccountManager.get(ctx),
                    ctx.getPackageManager(), getHttpClient(ctx));

        }
        return sGLSContext;
    }

    public static synchronized GLSUser get(Context ctx, String email) {
        return get(ctx, email, false);
    }

    /**
     * Only accounts present in AccountManager get a cached, shared instance; temp=true returns a
     * fresh copy so changes do not touch the shared one, and unknown emails get an uncached
     * instance with existing=false. A null email yields an instance with no Account.
     */
    public static synchronized GLSUser get(Context ctx, String email,
                                           boolean temp) {
        GLSContext glsCtx = getGLSContext(ctx);

        if (email == null) {
            return new GLSUser(null, false);
        }
        // A linear scan by exact, case-sensitive name match; the email is the cache key in
        // mAccountInfo.
        Account list[]=glsCtx.mAccountManager.getAccountsByType("com.google");
        for(Account a: list){
            if (email.equals(a.name)) {
                if (temp) return new GLSUser(email, true);

                GLSUser user=glsCtx.mAccountInfo.get(email);
                if (user==null) {
                    user=new GLSUser(email, true);
                    glsCtx.mAccountInfo.put(email, user);
                }
                return user;
            }
        }
        return new GLSUser(email, false);
    }

    /**
     * Each of the three timeouts is 30000 ms: connecting, waiting for data on the socket, and
     * waiting for a pooled connection.
     */
    static GoogleHttpClient getHttpClient(Context context) {
        GoogleHttpClient client=new GoogleHttpClient(context,
                "GoogleLoginService/1.2", false);
        HttpParams params=client.getParams();

        HttpConnectionParams.setConnectionTimeout(params, 30000);
        HttpConnectionParams.setSoTimeout(params, 30000);
        ConnManagerParams.setTimeout(params, 30000);
        return client;
    }

    /**
     * When existing is true this reads the saved password and browser flag from AccountManager, so
     * sGLSContext must already be set, as get() ensures.
     */
    private GLSUser(String email, boolean existing) {
        mEmail=email;
        this.existing=existing;
        if (email != null) mAccount=new Account(email, "com.google");

        if (existing) {
            mEncryptedPassword=sGLSContext.mAccountManager.getPassword(mAccount);
            String browserUsed=sGLSContext.mAccountManager
                    .getUserData(mAccount, "oauthAccessToken");
            // A single-character value is the plain flag; anything longer is taken as a master
            // token kept in this field and migrated. For example "1" stays as is, while a long
            // token string is moved into the password slot.
            if (!TextUtils.isEmpty(browserUsed) && browserUsed.length() > 1)
                // Legacy data: the master token was stored in the field
                // for browserUsed.
                browserUsed=fixEclairLegacy(browserUsed);
            // Only the exact value "1" enables browser flow; null, empty or any other single
            // character leave it off.
            mUseBrowserFlow="1".equals(browserUsed);

            // A stored password containing a space is a master token.
            if (mEncryptedPassword != null
                    && mEncryptedPassword.indexOf(' ') > 0) {
                mMasterToken=mEncryptedPassword;
                mEncryptedPassword=null;
            }
        }
    }

    /**
     * Moves the value into the account password as the master token and rewrites the flag to "1".
     * The next construction then sees a one-character flag and skips this step; the returned "1"
     * turns browser flow on.
     */
    private String fixEclairLegacy(String browserUsed) {
        mMasterToken=browserUsed;
        mEncryptedPassword=null;
        sGLSContext.mAccountManager.setPassword(mAccount, mMasterToken);
        sGLSContext.mAccountManager.setUserData(mAccount, "oauthAccessToken", "1");
        return "1";
    }

    /**
     * Returns a cached, non-expired token for the service, or null.
     */
    String getCachedToken(String service, int uid) {
        // A null service, uid 0 and web logins never hit the cache, which matches what cacheToken
        // refuses to store.
        if (service == null) {
            return null;
        }
        if (uid == 0) return null;

        // No caching of web tokens
        if (service.startsWith("weblogin:")) return null;

        // OAuth2 entries are kept per calling uid. For example "oauth2:scopeA" asked for by uid
        // 10042 is looked up as "oauth2:10042:scopeA".
        if (service.startsWith("oauth2:")) {
            // New account-manager format
            service=service.substring(7);
            service="oauth2:" + uid + ":" + service;
        }

        String token=sGLSContext.mAccountManager.peekAuthToken(mAccount, service);
        if (token != null) {
            // Check the exp flag to make sure we haven't expired
            String exp=sGLSContext.mAccountManager.getUserData(mAccount, "EXP:"
                    + service);
            if (exp != null) {
                // The expiry is stored in Unix seconds, as cacheToken writes it, so it is compared
                // with the current time divided by 1000.
                long expUnix=Long.parseLong(exp);
                if (expUnix < System.currentTimeMillis() / 1000) {
                    // Invalidating removes the expired token from AccountManager so later peeks no
                    // longer return it; a missing EXP entry means the token never expires here.
                    sGLSContext.mAccountManager.invalidateAuthToken("com.google",
                            token);
                    token=null;
                }
            }
        }

        return token;
    }

    /**
     * Stores the token under the name getCachedToken looks up (oauth2 per uid), plus an "EXP:"
     * entry in Unix seconds. Without an expiry, at now=1000000 s an oauth2 token gets "1003600"
     * and any other gets 1000000+1209600 = "2209600".
     */
    public void cacheToken(String service, int uid, String token, String exp) {
        // No caching of web logins.
        if (service.startsWith("weblogin:") || uid == 0) {
            return;
        }

        if (exp == null) {
            // If no exp is set: for oauth2 tokens we'll generate a 1 hour
            // expiration. For all others 2 weeks
            if (service.startsWith("oauth2:")) {
                exp=Long.toString((System.currentTimeMillis() / 1000) + 3600);
            } else {
                exp=Long.toString((System.currentTimeMillis() / 1000)
                        + 14 * 24 * 3600);
            }
        }
        if (service.startsWith("oauth2:")) service="oauth2:" + uid + ":" + service.substring(7);
        sGLSContext.mAccountManager.setAuthToken(mAccount, service, token);
        sGLSContext.mAccountManager.setUserData(mAccount, "EXP:" + service, exp);
    }

    /**
     * Keeps the password only in encrypted and hashed form and marks it for write-back;
     * mMasterToken is not cleared, but prepareRequest sends the encrypted password first.
     */
    public void setPassword(String password) {
        mEncryptedPassword=PasswordEncrypter.encryptPassword(
                sGLSContext.mContext.getContentResolver(), mEmail, password);
        mHash=PasswordEncrypter.hashPassword(mEmail, password);

        this.mUpdatedPassword=mEncryptedPassword;
    }

    /**
     * Clearing the encrypted password makes prepareRequest and updateSecret use this token;
     * mUpdatedPassword marks it for write-back.
     */
    public void setToken(String token) {
        this.mMasterToken=token;
        this.mEncryptedPassword=null;
        this.mUpdatedPassword=mMasterToken;
    }

    public Account getAccount() {
        return mAccount;
    }

    /**
     * Asks for an ac2dm token with permission assumed and the add_account flag set, then saves the
     * account and returns the processed result with "SID" as the token type. A null accessToken
     * means the stored secret is used.
     */
    public Intent addAccount(GLSSession session, boolean browserFlow,
                             boolean newlyCreatedAccount, boolean setupWizard,
                             String accessToken) {

        Map<String, String> tokens=getAuthtokenRaw("ac2dm", 0,
                session, new Bundle(), true, accessToken, true);
        // The session's access token is used once and is dropped right after the request.
        session.mAccessToken=null;

        String sid=tokens.get("SID");
        String lsid=tokens.get("LSID");
        if (sid == null) {
            // Without a SID nothing comes back from the server, so only a freshly created account
            // is saved. The empty services string still turns on calendar syncing and leaves mail
            // syncing off.
            if (newlyCreatedAccount) firstSave(false, null, null, "", true);
        } else {
            // Adopts a returned master token in memory only (false), because the account may not
            // exist in AccountManager yet; firstSave writes it.
            processTokenResponse(tokens, false);
            String canonicalEmail=tokens.get(RequestKey.EMAIL.getWire());
            if (canonicalEmail != null && !canonicalEmail.equals(mEmail)) {
                // Canonical email. Based on the value for the new account -
                // migrate to using the proper one.

                this.mEmail=canonicalEmail;
                session.mUsername=mEmail;
                this.mAccount=new Account(mEmail, "com.google");

                // If an old account existed, set the new password
                GLSUser old=sGLSContext.mAccountInfo.get(mEmail);
                // An instance is already registered under the canonical email: it takes the new
                // token, writes it, and its success intent is returned. This instance is never
                // registered or saved.
                if (old != null) {
                    old.setToken(mMasterToken);
                    old.updateSecret();

                    return old.successIntent(tokens, "SID", 0, null, session,
                            true);
                }

            }

            // Registered under the final (possibly canonical) email before saving, so get()
            // returns this instance afterwards.
            sGLSContext.mAccountInfo.put(mEmail, this);
            firstSave(browserFlow, sid, lsid, tokens.get(ResponseKey.SERVICES
                    .getWire()), newlyCreatedAccount);
            this.existing=true;
            if (tokens.get("useGoogleMail") != null)
                GoogleMail.switchToGoogleMail(sGLSContext.mContext);
            if (setupWizard) setBackupAccount();
        }
        // existing is now true, so processResponse includes the token in the intent; SID/LSID are
        // not cached because cacheToken skips uid 0.
        return processResponse(tokens, 0, "SID", null, true, session);
    }

    public void addCreatedAccount(GLSSession session) {
        // With setupWizard set, the backup service is asked to take this account inside addAccount
        // and again here.
        addAccount(session, false, true, session.mSetupWizard, null);
        if (session.mSetupWizard) setBackupAccount();
    }

    public Intent addWithRequestToken(GLSSession session, String requestToken,
                                      boolean setupWizard) {
        // Both saved secrets are cleared so the request authenticates only with the request token;
        // the account is stored with browser flow on.
        mMasterToken=null;
        mEncryptedPassword=null;
        return addAccount(session, true, false, setupWizard, requestToken);
    }

    /**
     * isNewOAuth is sent only when existingUser is null. The new master token is written back only
     * when the reply yields an auth token.
     */
    public Intent updateWithRequestToken(GLSSession session,
                                         String requestToken, String existingUser) {
        mMasterToken=null;
        mEncryptedPassword=null;

        Map<String, String> tokens=getAuthtokenRaw("ac2dm", 0,
                session, null, true, requestToken, existingUser == null);
        session.mAccessToken=null;
        Intent resp=processResponse(tokens, 0, "ac2dm", null, true, session);
        if (getToken(resp) != null) updateSecret();
        return resp;
    }

    /**
     * Re-authenticates with the password given to setPassword; processResponse writes it back
     * once the server accepted it.
     */
    public Intent updateWithPassword(GLSSession session) {
        Map<String, String> tokens=getAuthtokenRaw("ac2dm", 0, session, null, true, null, false);
        return processResponse(tokens, 0, "ac2dm", null, true, session);
    }

    /**
     * Starts the backup service with this account as an extra; returns true once startService
     * returns without either exception.
     */
    public boolean setBackupAccount() {
        Intent intent=new Intent(
                "com.google.android.backup.SetBackupAccount");
        intent.putExtra("backupAccount", mAccount);

        try {
            sGLSContext.mContext.startService(toInstalledService(sGLSContext.mContext, intent));
            return true;
        } catch (ActivityNotFoundException | IllegalArgumentException ex) {
            log("Could not enable backup " + ex);
            return false;
        }
    }

    /**
     * The platform starts or binds a service only by package (IllegalArgumentException otherwise):
     * names the package of the service installed for the intent, if there is one.
     */
    public static Intent toInstalledService(Context context, Intent intent) {
        ResolveInfo service=context.getPackageManager().resolveService(intent, 0);
        return service == null ? intent : intent.setPackage(service.serviceInfo.packageName);
    }

    /**
     * Creates the account in AccountManager with the master token as password if one is held, else
     * the encrypted password, plus flags, hash, services and browser flag as user data.
     */
    private void firstSave(boolean browserFlow, String sid, String lsid,
                           String services, boolean newlyCreatedAccount) {
        Bundle userData=new Bundle();
        if (services != null) {
            userData.putString(ResponseKey.SERVICES.getWire(), services);
        }
        if (browserFlow) {
            this.mUseBrowserFlow=true;
            userData.putString("oauthAccessToken", "1");
        }
        // Every account saved here gets flags "1".
        userData.putString("flags", String.valueOf(1));
        String password;
        if (mMasterToken != null) {
            password=mMasterToken;
        } else {
            password=mEncryptedPassword;
        }

        if (mHash != null) userData.putString("sha1hash", mHash);
        // The password and user data go in with the account itself, which is why mUpdatedPassword
        // is reset right after.
        sGLSContext.mAccountManager.addAccountExplicitly(mAccount, password, userData);
        // Already saved with the account - no separate update needed.
        mUpdatedPassword=null;

        // SID and LSID are cached only as a pair, through setAuthToken directly, so they get no
        // EXP entry.
        if (sid != null && lsid != null) {
            sGLSContext.mAccountManager.setAuthToken(mAccount, "SID", sid);
            sGLSContext.mAccountManager.setAuthToken(mAccount, "LSID", lsid);
        }

        // Broadcasts a checkin request after each account is saved.
        sGLSContext.mContext.sendBroadcast(new Intent("android.server.checkin.CHECKIN"));

        if (services != null) {
            HashSet<String> serviceSet=new HashSet<>();
            if (services != null) {
                for (String service : services.split(",")) {
                    serviceSet.add(service);
                }
            }
            // Leave calendar syncing on for newly created accounts.
            ContentResolver.setIsSyncable(mAccount, "gmail-ls", serviceSet
                    .contains("mail") ? 1 : 0);
            ContentResolver.setIsSyncable(mAccount, "com.android.calendar",
                    newlyCreatedAccount || serviceSet.contains("cl") ? 1 : 0);
            // Don't sync contacts for youtube.com accounts.
            ContentResolver.setIsSyncable(mAccount, "com.android.contacts",
                    mAccount.name.endsWith("@youtube.com") ? 0 : 1);
        }
    }

    /**
     * Writes whichever credential is current: the master token wins, and the hash is written only
     * together with an encrypted password.
     */
    public void updateSecret() {
        if (mMasterToken != null) {
            sGLSContext.mAccountManager.setPassword(mAccount, mMasterToken);
        } else {
            sGLSContext.mAccountManager.setPassword(mAccount, mEncryptedPassword);
            if (mHash != null) {
                sGLSContext.mAccountManager.setUserData(mAccount, "sha1hash", mHash);
            }
        }
    }

    public boolean isBrowser() {
        return this.mUseBrowserFlow;
    }

    /**
     * Null for error intents, since errorIntent never sets KEY_AUTHTOKEN, and for first-time
     * success intents.
     */
    public String getToken(Intent res) {
        return res.getStringExtra(AccountManager.KEY_AUTHTOKEN);
    }

    /**
     * The error lives in the session named by the intent's "session" extra; a missing or unknown
     * key gives a new empty session and so SUCCESS.
     */
    public static Status getError(Intent res) {
        return Status.fromIntent(sGLSContext.mContext, res);
    }

    /**
     * A uid of 0 can be recovered from the pendingIntent option's target package; getUid returns 0
     * for unknown packages. Uid 0 is always treated as permitted, otherwise stored or
     * signature-based permission decides.
     */
    public Intent getAuthtoken(String tokenType, int callerUid, GLSSession session) {
        Bundle extras=session.mAccountManagerOptions;
        if (callerUid == 0) {
            PendingIntent pi=extras
                    .getParcelable("pendingIntent");
            if (pi != null) {
                String appPackageName=pi.getTargetPackage();
                callerUid=getUid(appPackageName);
                session.mCallingUID=callerUid;
            }
        }
        return getAuthtoken(tokenType, callerUid, session, extras,
                callerUid == 0 || hasPermission(tokenType, callerUid));

    }

    Intent getAuthtoken(String tokenType, int callerUid, GLSSession session,
                        Bundle options, boolean hasPermission) {
        // A null token type falls back to ac2dm.
        if (tokenType == null) tokenType="ac2dm";

        // The cache is consulted only for permitted callers of saved accounts that still hold a
        // secret. A hit skips the network and returns the token with an empty response map.
        if (hasPermission && existing && hasSecret()) {
            String auth=getCachedToken(tokenType, callerUid);
            if (auth != null) {
                return successIntent(new HashMap<String, String>(),
                        tokenType, callerUid, auth, session, false);
            }
        }

        Map<String, String> plainResponse=getAuthtokenRaw(tokenType,
                callerUid, session, options, hasPermission, null, false);

        return processResponse(plainResponse, callerUid, tokenType, options,
                hasPermission, session);
    }

    // Gplus
    public Intent checkGplus(GLSSession session) {
        // LSID for uid 0 is never cached, so this always goes to the server, with the add_account
        // flag set.
        Map<String, String> result=getAuthtokenRaw("LSID", 0,
                session, null, true, null, true);
        return processResponse(result, 0, "LSID", null, true,
                session);
    }

    /**
     * Always returns a map: parsed reply lines plus "x-status", or just a status entry on failure.
     * It never throws for network errors; IOException becomes NETWORK_ERROR.
     */
    Map<String, String> getAuthtokenRaw(String tokenType,
                                                int callerUid, GLSSession session, Bundle options,
                                                boolean hasPermission, String accessToken,
                                                boolean isNewOAuth) {
        Map<String, String> result=new HashMap<>();
        if (session == null) {
            Log.w("GLSUser", "No session");
            // A missing session is replaced by a new registered one, since prepareRequest reads
            // mCreatingAccount from it.
            session=sGLSContext.newSession();
        }

        // Errors from the previous request are cleared so the session reflects only this one.
        session.mDetail=null;
        session.mError=null;
        // Without a saved secret or an access token, nothing is sent and BAD_AUTHENTICATION is
        // returned at once.
        if (!hasSecret() && TextUtils.isEmpty(accessToken)) {
            sGLSContext.log("No secrets - returning BAD_AUTH ");
            result.put(ResponseKey.STATUS.getWire(), Status.BAD_AUTHENTICATION.getWire());
            return result;
        }

        ArrayList<NameValuePair> args=new ArrayList<>();
        prepareRequest(tokenType, callerUid, session, options, hasPermission,
                args, accessToken, isNewOAuth);

        HttpEntity entity;
        try {
            entity=new UrlEncodedFormEntity(args);
        } catch (UnsupportedEncodingException e) {
            // The form entity uses its default charset, which every JVM supports, so this
            // exception is treated as impossible.
            throw new AssertionError(e);
        }

        String responseString;
        HttpResponse response;
        String status=null;
        try {
            // The last argument ("email:tokenType") is the key the HttpTestInjector uses to find a
            // canned reply.
            response=sGLSContext.httpPost("https://android.clients.google.com/auth", entity,
                    entity.getContentType(), mEmail + ":" + tokenType);
            responseString=EntityUtils.toString(response.getEntity());
            int code=response.getStatusLine().getStatusCode();

            Compat.eventLogWriteEvent(205010, tokenType);
            result=parseResponse(responseString);
            // The HTTP status code is kept under "x-status" next to the parsed fields.
            result.put("x-status", Integer.toString(code));
            // A reply without an Error line leaves status null, which the final log reports as OK.
            status=result.get(ResponseKey.STATUS.getWire());
            logRequest(args, result, null, code);
        } catch (IOException e) {
            status=Status.NETWORK_ERROR.getWire();
            log("IOException in getAuthtoken(" + mEmail + ", " + tokenType
                    + " -> " + e.toString());
            result.put(ResponseKey.STATUS.getWire(), status);
            logRequest(args, null, e.toString(), 0);
        } finally {
            EventLog.writeEvent(205010, status == null ? "OK" : status,
                    tokenType);
            log("getAuthtoken(" + mEmail + ", " + tokenType + " -> "
                    + (status == null ? "ok" : status));
        }
        return result;
    }

    /**
     * Builds one log line from the request fields, minus Token and EncryptedPasswd, and the reply
     * map; GLSContext.log then masks any remaining secrets.
     */
    private void logRequest(ArrayList<NameValuePair> args,
                            Map<String, String> result, String msg, int httpStatus) {
        StringBuffer request=new StringBuffer();
        request.append(" Request: ");
        for (NameValuePair pair : args) {
            String name=pair.getName();
            // Don't log passwords/tokens, including encrypted.
            if (RequestKey.TOKEN.getWire().equals(name)
                    || RequestKey.ENCRYPTED_PASSWORD.getWire().equals(name)) {
                continue;
            }
            request.append(name).append("=").append(pair.getValue())
                    .append("&");
        }
        request.append(" RESULT: " + httpStatus + " {");
        if (result != null) {
            for (String k : result.keySet()) {
                request.append(k).append("=").append(result.get(k)).append(";");
            }
        }
        if (msg != null) {
            request.append(" } Message: " + msg);
        }
        log(request.toString());

    }

    /**
     * An empty string counts as no secret, which matches what resetPassword writes.
     */
    private boolean hasSecret() {
        return !TextUtils.isEmpty(mMasterToken)
                || !TextUtils.isEmpty(mEncryptedPassword);
    }

    public void setCaptcha(String newCaptchaToken, String newCaptchaAnswer) {
        this.captchaToken=newCaptchaToken;
        this.captchaAnswer=newCaptchaAnswer;
    }

    /**
     * Fills args with the auth form fields. Credentials go in this order: the encrypted password
     * if set, otherwise the access token (with ACCESS_TOKEN=1) if given, otherwise the master
     * token. Callers that want the access token used must clear mEncryptedPassword first, as
     * addWithRequestToken does.
     */
    private void prepareRequest(String tokenType, int callerUid,
                                GLSSession session, Bundle options, boolean hasPermission,
                                ArrayList<NameValuePair> args, String accessToken, boolean isNewOAuth) {
        args.add(new BasicNameValuePair("accountType", "HOSTED_OR_GOOGLE"));

        if (mEmail != null) {
            args.add(new BasicNameValuePair(RequestKey.EMAIL.getWire(), mEmail));
        }

        if (hasPermission) {
            args.add(new BasicNameValuePair(RequestKey.STORED_PERMISSION.getWire(), "1"));
        }

        if (isNewOAuth) {
            args.add(new BasicNameValuePair(RequestKey.ADDED_ACCOUNT.getWire(), "1"));
        }
        if(session.mCreatingAccount){
            args.add(new BasicNameValuePair(RequestKey.CREATED.getWire(), "1"));
        }

        if (mEncryptedPassword != null) {
            args.add(new BasicNameValuePair(RequestKey.ENCRYPTED_PASSWORD.getWire(),
                    mEncryptedPassword));
        } else {
            if (accessToken == null) {
                // With no access token, getAuthtokenRaw only gets here when hasSecret held, so
                // mMasterToken is non-empty.
                args.add(new BasicNameValuePair(RequestKey.TOKEN.getWire(), mMasterToken));
            } else {
                // New oauth flow
                args.add(new BasicNameValuePair(RequestKey.TOKEN.getWire(), accessToken));
                args.add(new BasicNameValuePair(RequestKey.ACCESS_TOKEN.getWire(), "1"));
            }
        }
        args.add(new BasicNameValuePair(RequestKey.SERVICE.getWire(), tokenType));
        args.add(new BasicNameValuePair(RequestKey.ACCOUNT_SOURCE.getWire(), "android"));

        String androidId=sGLSContext.getAndroidIdHex();
        if (androidId != null) {
            args.add(new BasicNameValuePair(RequestKey.ANDROID_ID.getWire(), androidId));
        }

        // The captcha pair is sent only when both parts are non-empty, then cleared so a retry
        // without a new answer does not resend it.
        if (!TextUtils.isEmpty(captchaToken)
                && !TextUtils.isEmpty(captchaAnswer)) {
            args.add(new BasicNameValuePair(RequestKey.CAPTCHA_TOKEN.getWire(),
                    captchaToken));
            args.add(new BasicNameValuePair(RequestKey.CAPTCHA_ANSWER.getWire(),
                    captchaAnswer));
            captchaToken=null;
            captchaAnswer=null;
        }

        if (mUseBrowserFlow) {
            args.add(new BasicNameValuePair(RequestKey.BROWSER_FLOW.getWire(), "1"));
        }

        String packageName;
        // Requests on behalf of an app - OAuth2 etc
        if (callerUid != 0) {
            packageName=getAppPackage(callerUid);
            args.add(new BasicNameValuePair(RequestKey.PACKAGE.getWire(), packageName));
            args.add(new BasicNameValuePair(RequestKey.PACKAGE_SIG.getWire(), getSignatureFingerprint(packageName)));

            if (options != null) {
                String clientId=options.getString(RequestKey.CLIENT_ID.getWire());
                if (clientId != null) {
                    args.add(new BasicNameValuePair(RequestKey.CLIENT_ID.getWire(), clientId));
                }
                // Only options whose keys start with "oauth2_" are forwarded, so "client_id" is
                // added once by the lines above and not again here.
                for (String k : options.keySet()) {
                    if (k.startsWith(RequestKey.OAUTH2_EXTRA_PREFIX.getWire())) {
                        args.add(new BasicNameValuePair(k, options.getString(k)));
                    }
                }

            }
        }

        // Country from gservices, used for both device and operator country.
        String countryCode=Gservices.getString(
                sGLSContext.mContext.getContentResolver(),
                "device_country", null);

        // add() skips empty values, so a device with no country setting sends neither country
        // field.
        add(args, RequestKey.DEVICE_COUNTRY.getWire(), countryCode);
        add(args, RequestKey.OPERATOR_COUNTRY.getWire(), countryCode);
        add(args, RequestKey.LANGUAGE.getWire(), Locale.getDefault().getLanguage());

        args.add(new BasicNameValuePair("RefreshServices", "1"));
    }

    /**
     * JSON version of the request header. Unlike the form version, it always writes the email and
     * both country keys, even when their values are null, and it also consumes the captcha pair.
     */
    public void prepareRequest(JSONStringer stringer) throws JSONException {
        stringer.key(RequestKey.EMAIL.getWire()).value(mEmail);

        String androidId=sGLSContext.getAndroidIdHex();
        if (androidId != null) {
            stringer.key(RequestKey.ANDROID_ID.getWire()).value(androidId);
        }

        if (!TextUtils.isEmpty(captchaToken)
                && !TextUtils.isEmpty(captchaAnswer)) {
            stringer.key(RequestKey.CAPTCHA_TOKEN.getWire()).value(captchaToken);
            stringer.key(RequestKey.CAPTCHA_ANSWER.getWire()).value(captchaAnswer);
            captchaToken=null;
            captchaAnswer=null;
        }

        if (mUseBrowserFlow) {
            stringer.key(RequestKey.BROWSER_FLOW.getWire()).value("1");
        }
        // Country from gservices, used for both device and operator country.
        String countryCode=Gservices.getString(
                sGLSContext.mContext.getContentResolver(),
                "device_country", null);

        stringer.key(RequestKey.OPERATOR_COUNTRY.getWire()).value(countryCode);
        stringer.key(RequestKey.DEVICE_COUNTRY.getWire()).value(countryCode);
        stringer.key(RequestKey.LANGUAGE.getWire()).value(Locale.getDefault().getLanguage());
    }

    /**
     * Adds the pair only for a non-empty value.
     */
    private void add(ArrayList<NameValuePair> args, String key, String val) {
        if (!TextUtils.isEmpty(val)) {
            args.add(new BasicNameValuePair(key, val));
        }
    }

    /**
     * Builds the request, fetches an LSID (a server call, since uid 0 is never cached), adds
     * profile fields from the session and posts them. Missing LSID gives a BAD_AUTHENTICATION
     * status object; JSON build errors give NETWORK_ERROR.
     */
    public JSONObject createProfile(GLSSession session) {
        try {
            JSONStringer jsonRequest=new JSONStringer().object();
            prepareRequest(jsonRequest);
            // LSID auth is required
            String auth=getToken(getAuthtoken("LSID", 0, session, null, true));
            if (auth == null) {
                return GLSContext.jsonError(Status.BAD_AUTHENTICATION);
            }
            jsonRequest.key(RequestKey.LSID.getWire()).value(auth);

            // Profile data comes from the session.
            sGLSContext.copyFromProfile(session, jsonRequest, RequestKey.FIRST_NAME.getWire());
            sGLSContext.copyFromProfile(session, jsonRequest, RequestKey.LAST_NAME.getWire());
            sGLSContext.copyFromProfile(session, jsonRequest, RequestKey.GENDER.getWire());
            if (session.mCreatingAccount){
              jsonRequest.key(RequestKey.CREATED.getWire()).value("1");
            }

            addPhoto(session, jsonRequest);

            // The object must be closed before httpJson serialises the stringer.
            jsonRequest.endObject();
            JSONObject serverResponse=sGLSContext.httpJson("https://android.clients.google.com/setup/createprofile",
                    jsonRequest, "createProfile");
            log("createProfile: " + serverResponse.toString());
            return serverResponse;
        } catch (JSONException e) {
            return GLSContext.jsonError(Status.NETWORK_ERROR);
        }
    }

    public static void addPhoto(GLSSession session, JSONStringer jsonRequest) throws JSONException {
    }

    /**
     * Craft an intent that the authenticator can pass around.
     */
    public Intent errorIntent(Map<String, String> result, Status error,
                              int callerUid, String tokenType, GLSSession session,
                              Bundle options) {

        Context context=sGLSContext.mContext;
        Intent res=new Intent(context, LoginActivity.class);

        // The session key is put on the intent before toIntent below, because toIntent finds the
        // session through that extra to record the error.
        session=sGLSContext.addSession(res, session);
        session.mCallingUID=callerUid;

        res.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
                session.mAccountAuthenticatorResponse);

        res.putExtra(AccountManager.KEY_ACCOUNT_NAME, mEmail);
        res.putExtra("authTokenType", tokenType);
        error.toIntent(sGLSContext.mContext, res);

        res.putExtra(AccountManager.KEY_AUTH_FAILED_MESSAGE,
                context.getText(R.string.gls_notification_login_error));


        if (result != null) {
            String permissions=result.get(ResponseKey.PERMISSION.getWire());
            if (permissions != null) {
                String[] encodedPermissions=permissions.split("\\|");
                session.mPermission=new ArrayList<>();
                for (String encodedPermission : encodedPermissions) {
                    try {
                        session.mPermission.add(URLDecoder.decode(encodedPermission, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        Log.e("GLSUser", "Error decoding " + encodedPermission);
                    }
                }
            }
            session.mDetail=result.get(ResponseKey.DETAIL.getWire());
            session.mUrl=result.get(ResponseKey.URL.getWire());
        }

        return res;
    }

    /**
     * Order matters: a permission refusal wins over everything; then a returned master token is
     * adopted and written; then either the token is cached and a success intent is built, or the
     * server error is mapped to a Status.
     */
    private Intent processResponse(Map<String, String> result, int callerUid,
                                   String tokenType, Bundle options, boolean hasPermission,
                                   GLSSession session) {

        Intent res=handlePermission(result, callerUid, tokenType, options,
                hasPermission, session);
        if (res != null) return res; // has "permission" errors

        processTokenResponse(result, true);

        String auth=getAuth(result, tokenType);

        if (auth != null) {
            // intercept opt-out of gplus on this request.
            String plusUpgrade=result.get(ResponseKey.CAN_UPGRADE_PLUS.getWire());
            // Only an explicit "0" turns the upgrade off; a missing field allows it.
            session.mAllowGooglePlus=!("0".equals(plusUpgrade));

            if (existing) {
                // cache the token, so that future attempts to get a token will
                // return the cached value.
                if (!"SID".equals(tokenType)
                        && !"LSID".equals(tokenType)) {
                    cacheToken(tokenType, callerUid, auth,
                            result.get(ResponseKey.EXPIRY_IN_S.getWire()));
                }

                String sid=result.get("SID");
                String lsid=result.get("LSID");
                if (sid != null) cacheToken("SID", callerUid, sid,
                        null);

                if (lsid != null) cacheToken("LSID", callerUid,
                        lsid, null);

                // A password or token set before this request is written only after the server
                // accepted it.
                if (mUpdatedPassword != null) {
                    // for an existing account having password/hash re-saved
                    updateSecret();
                    mUpdatedPassword=null;
                }
            }

            // New accounts (existing false) get a success intent without the token itself.
            return successIntent(result, tokenType, callerUid, auth, session,
                    !existing);
        }

        String status=result.get(ResponseKey.STATUS.getWire());
        if (status == null) {
            // no error or reply - should not happen
            Log.w("GLSUser", "Couldn't get error message from reply:" + result);
            status=Status.SERVICE_UNAVAILABLE.getWire();
        }

        // A lowercase "badauth" reply is treated the same as BadAuthentication.
        if ("badauth".equals(status)) status=Status.BAD_AUTHENTICATION.getWire();

        Status resultStatus=Status.fromWire(status);
        // A bad-auth reply whose Info field carries the second-factor code becomes NEEDS_2F, so
        // the UI can ask for the second factor instead of the password.
        if (resultStatus == Status.BAD_AUTHENTICATION) {
            String info=result.get(ResponseKey.INFO.getWire());
            if (Status.NEEDS_2F.getWire().equals(info)) {
                resultStatus=Status.NEEDS_2F;
            }
        }
        res=errorIntent(result, resultStatus, callerUid, tokenType, session, options);

        // For CAPTCHA the new captcha token goes on the intent and the image is fetched right
        // away, on this thread.
        if (resultStatus == Status.CAPTCHA) {
            String newCaptchaToken=result.get(ResponseKey.CAPTCHA_TOKEN_RES.getWire());
            res.putExtra(ResponseKey.CAPTCHA_TOKEN_RES.getWire(), newCaptchaToken);
            getCaptchaData(newCaptchaToken,
                    result.get(ResponseKey.CAPTCHA_URL.getWire()), res, session);

        } else if (resultStatus == Status.BAD_AUTHENTICATION) {
            // Saved secrets are wiped after bad authentication only when an encrypted password was
            // sent; a rejected master token is kept.
            if (this.mEncryptedPassword != null) resetPassword();

        } else if (resultStatus == Status.CLIENT_LOGIN_DISABLED) {
            // Secrets are wiped whatever credential was used, and the browser flag is set so the
            // next instance uses the browser flow.
            resetPassword();
            // After this error - user must login via browser
            sGLSContext.mAccountManager.setUserData(mAccount, "oauthAccessToken", "1");
        }
        Log.i("GLSUser", "GLS error: " + status);

        return res;
    }

    /**
     * A master token in the reply replaces the password and hash in memory; when the flag is true
     * and an Account exists it is also written to AccountManager with the hash blanked. A token
     * equal to the current one changes nothing.
     */
    private void processTokenResponse(Map<String, String> result,
                                      boolean newAccount) {
        String token=result.get(ResponseKey.TOKEN.getWire());
        if (token != null && !token.equals(mMasterToken)) {
            mMasterToken=token;
            mEncryptedPassword=null;
            mHash=null;
            if (mAccount != null && newAccount) {
                sGLSContext.mAccountManager.setPassword(mAccount, token);
                sGLSContext.mAccountManager.setUserData(mAccount, "sha1hash", "");
            }
        }
    }

    /**
     * Returns null to continue. No advice plus permission continues, no advice without permission
     * gives NEED_PERMISSION, "auto" always continues, and any other advice gives NEED_PERMISSION.
     */
    private Intent handlePermission(Map<String, String> result, int callerUid,
                                    String tokenType, Bundle options, boolean hasPermission,
                                    GLSSession session) {
        String permissionAdvice=result.get(ResponseKey.PERMISSION_ADVICE.getWire());
        if (permissionAdvice == null) {
            if (hasPermission) return null;
            return errorIntent(result, Status.NEED_PERMISSION, callerUid,
                    tokenType, session, options);
        }

        if ("auto".equals(permissionAdvice)) return null;
        return errorIntent(result, Status.NEED_PERMISSION, callerUid, tokenType,
                session, options);
    }

    /**
     * Only saved accounts that still hold a secret are touched; the password and hash are written
     * as empty strings so hasSecret is false afterwards.
     */
    void resetPassword() {
        if (existing) {
            if (!TextUtils.isEmpty(mMasterToken)
                    || !TextUtils.isEmpty(mEncryptedPassword)) {
                // Clear all stored secrets for the account.
                mEncryptedPassword=null;
                mMasterToken=null;
                sGLSContext.mAccountManager.setPassword(mAccount, "");
                sGLSContext.mAccountManager.setUserData(mAccount, "sha1hash", "");
            }
        }

    }

    /**
     * SID and LSID requests read their own reply field; every other token type reads Auth.
     */
    private String getAuth(Map<String, String> result, String tokenType) {
        if ("SID".equals(tokenType)|| "LSID".equals(tokenType)) {
            return result.get(tokenType);
        }
        return result.get(ResponseKey.AUTH.getWire());

    }

    /**
     * Fills a result intent and copies reply data into the session. firstTime leaves the token
     * out; when auth is null it is read from the reply.
     */
    private Intent successIntent(Map<String, String> response,
                                 String tokenType, int callerUid, String auth, GLSSession session,
                                 boolean firstTime) {
        Intent res=new Intent();
        res.putExtra(AccountManager.KEY_ACCOUNT_NAME, this.mEmail);
        res.putExtra(AccountManager.KEY_ACCOUNT_TYPE, mAccount.type);

        if (auth == null)
            auth=getAuth(response, tokenType);
        if (!firstTime) res.putExtra(AccountManager.KEY_AUTHTOKEN, auth);


        String services=response.get(ResponseKey.SERVICES.getWire());
        if (services != null) {
            for (String svc : services.split(",")) {
                // Entries are trimmed before comparing, so "HOSTED, googleme" still matches the
                // SERVICE_GPLUS entry.
                if (ResponseKey.SERVICE_GPLUS.getWire().equals(svc.trim())) {
                    session.mHasGooglePlus=true;
                }
            }
            refreshServicesAndSyncAdapters(services);
        }

        String user=response.get(ResponseKey.YOUTUBE_USER.getWire());
        // When the reply carries the YOUTUBE_USER field, the auth token is also cached with that
        // field name as token type.
        if (user != null) sGLSContext.mAccountManager.setAuthToken(mAccount,
                ResponseKey.YOUTUBE_USER.getWire(), auth);

        String firstName=response.get(ResponseKey.FIRST_NAME.getWire());
        String lastName=response.get(ResponseKey.LAST_NAME.getWire());
        // Names are copied only as a pair; a reply with just one of them leaves both unchanged.
        if (firstName != null && lastName != null) {
            session.mUserData.put(ResponseKey.FIRST_NAME.getWire(), firstName);
            session.mUserData.put(ResponseKey.LAST_NAME.getWire(), lastName);
        }
        String picasaUser=response.get(ResponseKey.PICASA_USER.getWire());
        if (picasaUser != null) {
            session.mUserData.put(ResponseKey.PICASA_USER.getWire(), picasaUser);
        }

        return res;
    }

    /**
     * Acts only when the services list differs from the saved one: it saves the new list, then
     * every sync adapter of this account type that is marked not syncable (0) is set to -1 and a
     * sync is requested.
     */
    private void refreshServicesAndSyncAdapters(String services) {
        String knownServices=sGLSContext.mAccountManager.getUserData(mAccount,
                ResponseKey.SERVICES.getWire());
        if (knownServices == null || !knownServices.equals(services)) {
            sGLSContext.mAccountManager.setUserData(mAccount,
                    ResponseKey.SERVICES.getWire(), services);

            // Re-enable and sync all sync adapters of this account that are
            // marked not syncable
            SyncAdapterType sat[]=ContentResolver.getSyncAdapterTypes();

            for (SyncAdapterType syncA : sat) {
                if (mAccount.type.equals(syncA.accountType)) {
                    if (ContentResolver.getIsSyncable(mAccount, syncA.authority) == 0) {
                        ContentResolver.setIsSyncable(mAccount, syncA.authority, -1);
                        ContentResolver.requestSync(mAccount, syncA.authority, new Bundle());
                    }
                }
            }
        }
    }

    /**
     * System-image apps, this app's own uid and apps signed with this app's certificate are always
     * allowed; other apps need a grant stored per uid and token type.
     */
    private boolean hasPermission(String tokenType, int callerUid) {
        boolean alwaysAllowed=inSystemImage(callerUid)
                || sGLSContext.mContext.getApplicationInfo().uid == callerUid
                || sameSignature(sGLSContext.mContext.getApplicationInfo().uid, callerUid);
        if (!alwaysAllowed) {
            return getStoredPermission(tokenType, callerUid);
        }
        return true;
    }

    private boolean sameSignature(int uid1, int uid2) {
        if (sGLSContext.mPM.checkSignatures(uid1, uid2) == PackageManager.SIGNATURE_MATCH) return true;
        return false;
    }

    /**
     * True when any package sharing the uid has FLAG_SYSTEM; a package removed during the check
     * counts as not in the system image.
     */
    private boolean inSystemImage(int callerUid) {
        for (String pkg : sGLSContext.mPM.getPackagesForUid(callerUid)) {
            try {
                PackageInfo pi=sGLSContext.mPM.getPackageInfo(pkg, 0);
                if (pi != null && (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                    return true;
            } catch (PackageManager.NameNotFoundException e) {
                // package was removed while we're processing request
                return false;
            }
        }
        return false;
    }

    /**
     * Grants are user data keyed "perm.<uid>.<tokenType>", for example "perm.10042.oauth2:scopeA",
     * and only the value "1" counts.
     */
    boolean getStoredPermission(String tokenType, int callerUid) {
        return "1".equals(sGLSContext.mAccountManager.getUserData(mAccount, "perm."
                + callerUid + "." + tokenType));
    }


    /**
     * Exact match against the saved comma list, without trimming, so "mail" does not match "
     * mail".
     */
    public boolean hasService(String service) {
        String services=sGLSContext.mAccountManager.getUserData(mAccount,
                ResponseKey.SERVICES.getWire());
        if (services != null) {
            for (String s : services.split(",")) {
                if (s.equals(service)) return true;
            }
        }
        return false;
    }

    /**
     * Writes the value under the same "perm.<uid>.<tokenType>" key that getStoredPermission reads.
     */
    void setStoredPermission(String tokenType, int callerUid, String value,
                             Bundle options) {
        sGLSContext.mAccountManager.setUserData(mAccount, "perm." + callerUid + "."
                + tokenType, value);
    }

    /**
     * Splits each line at its first '=' only, so "Auth=ab=c" gives Auth → "ab=c". Lines without
     * '=' are dropped, and for repeated keys the last line wins.
     */
    private Map<String, String> parseResponse(String response) {
        Map<String, String> result=new HashMap<>();
        String[] lines=response.split("\n");
        for (String line : lines) {
            int idx=line.indexOf("=");
            if (idx < 0) continue;
            String key=line.substring(0, idx);
            String val=line.substring(idx + 1);

            result.put(key, val);
        }
        return result;
    }

    /**
     * Returns 0 for a null or unknown package, which callers treat as no app caller.
     */
    int getUid(String packageName) {
        int uid=0;
        if (packageName != null) {
            try {
                PackageInfo pi=sGLSContext.mPM.getPackageInfo(packageName,
                        PackageManager.GET_META_DATA);
                uid=pi.applicationInfo.uid;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return uid;
    }

    /**
     * Null when the uid has no packages.
     */
    String getAppPackage(int callerUid) {
        String packages[]=sGLSContext.mPM.getPackagesForUid(callerUid);
        // With a shared uid only the first package is used
        if (packages != null && packages.length != 0) {
            return packages[0];
        }
        return null;
    }

    /**
     * Null when the package is unknown or has no first signature.
     */
    String getSignatureFingerprint(String packageName) {
        String sigFp=null;

        try {
            ApplicationInfo info=sGLSContext.mPM.getApplicationInfo(packageName, 0);
            if (info != null) {
                PackageInfo pkgInfo=sGLSContext.mPM.getPackageInfo(packageName,
                        PackageManager.GET_SIGNATURES);
                if (pkgInfo != null && pkgInfo.signatures != null
                        && pkgInfo.signatures.length != 0
                        && pkgInfo.signatures[0] != null) {
                    sigFp=signatureDigest(pkgInfo.signatures[0]);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NoSuchAlgorithmException e) {
        }
        return sigFp;
    }

    /**
     * Lowercase hex of the SHA-1 of the first certificate's bytes, always 40 characters.
     */
    static String signatureDigest(Signature sig) throws NoSuchAlgorithmException {
        byte[] signature=sig.toByteArray();

        MessageDigest sha1=MessageDigest.getInstance("SHA1");

        if (sha1 != null) {
            byte[] digest=sha1.digest(signature);
            if (digest != null) {
                return toHex(digest);
            }
        }

        return null;
    }

    private static String toHex(byte[] array) {
        StringBuffer sb=new StringBuffer(array.length * 2);
        for (byte b : array) {
            // For a Byte argument %x adds 256 to negative values, so -1 prints "ff" and 10 prints
            // "0a", two digits per byte.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Relative captcha URLs are resolved against a fixed prefix. The image is downloaded and its
     * raw bytes go on the intent, while the token and decoded bitmap go into the session; a
     * captcha error header or IOException marks the intent NETWORK_ERROR.
     */
    void getCaptchaData(String captchaToken, String captchaUrl, Intent res,
                        GLSSession session) {
        final String CAPTCHA_PREFIX="https://www.google.com/accounts/";
        if (!captchaUrl.startsWith("http")) {
            captchaUrl=CAPTCHA_PREFIX + captchaUrl;
        }
        if (Log.isLoggable("GLSUser", Log.VERBOSE)) {
            Log.v("GLSUser", "captcha url is [" + captchaUrl + "]");
        }

        Compat.trafficStatsSetThreadStatsTag(1);
        try {
            HttpGet httpget=new HttpGet(captchaUrl);
            HttpResponse resp=sGLSContext.mHttpClient.execute(httpget);
            if (Log.isLoggable("GLSUser", Log.VERBOSE)) {
                Log.v("GLSUser", "bitmap response is " + resp.getStatusLine());
            }

            if (resp.containsHeader("X-Google-Captcha-Error")) {
                EntityUtils.consume(resp.getEntity());
                Status.NETWORK_ERROR.toIntent(sGLSContext.mContext, res);
                return;
            }

            byte[] body=EntityUtils.toByteArray(resp.getEntity());

            res.putExtra(ResponseKey.CAPTCHA_DATA.getWire(), body);

            session.mUserData.put(BackendStub.Key.CAPTCHA_TOKEN.getWire(),
                    captchaToken);
            // decodeByteArray returns null for bytes it cannot decode, so the session may hold a
            // null bitmap.
            Bitmap bitmap=BitmapFactory.decodeByteArray(body, 0, body.length);
            session.mUserData.put(BackendStub.Key.CAPTCHA_BITMAP.getWire(), bitmap);

        } catch (IOException e) {
            Status.NETWORK_ERROR.toIntent(sGLSContext.mContext, res);
        } finally {
            Compat.trafficStatsClearThreadStatsTag();
        }
    }

    /**
     * The session key comes from the "session" extra; an unknown key gets a new empty session
     * under that same key, and a missing key gets a new random one.
     */
    public static GLSSession getOrCreateSession(Context ctx,
                                                Bundle extras) {
        GLSSession session;
        String key=extras == null ? null : extras
                .getString("session");
        if (key != null) {
            session=getGLSContext(ctx).getSession(key);
        } else {
            Log.w("GLSUser", "GLS Activity without session");
            session=getGLSContext(ctx).newSession();
        }
        return session;
    }

    public AccountManager getAccountManager() {
        return sGLSContext.mAccountManager;
    }

    /**
     * Throws when called on the context's main thread; threads without a Looper and background
     * loopers pass.
     */
    public static void ensureNotOnMainThread(Context context) {
        Looper looper=Looper.myLooper();
        if (looper != null && looper == context.getMainLooper()) {
            throw new IllegalStateException(
                    "calling this from your main thread can lead to deadlock");
        }
    }

    /**
     * After removal, a later getSession with the same key creates a new empty session.
     */
    public synchronized void removeSession(String sessionKey) {
        sGLSContext.mSessions.remove(sessionKey);
    }

    /**
     * Field names in the server's line-based reply (and some intent extra names); getWire returns
     * the exact text the server uses.
     */
    public enum ResponseKey {
        AUTH("Auth"), EMAIL("Email"), STATUS("Error"), CAPTCHA_TOKEN_RES(
                "CaptchaToken"), DETAIL("ErrorDetail"), CAPTCHA_URL("CaptchaUrl"), CAPTCHA_DATA(
                "CaptchaData"), SERVICES("services"), YOUTUBE_USER("YouTubeUser"), PICASA_USER(
                "PicasaUser"), PERMISSION("Permission"), PERMISSION_ADVICE(
                "issueAdvice"), EXPIRY_IN_S("Expiry"), INFO("Info"),
        TOKEN("Token"), CAN_UPGRADE_PLUS("GooglePlusUpgrade"), NEEDS_CREDIT_CARD(
                "CC"), FIRST_NAME("firstName"), LAST_NAME("lastName"), SERVICE_HOSTED(
                "HOSTED"), SERVICE_GPLUS("googleme"), URL("Url");
        private final String key;

        ResponseKey(String key) {
            this.key=key;
        }

        public String getWire() {
            return key;
        }
    }

    /**
     * Field names the server expects in requests; the wire text is sent verbatim as form or JSON
     * keys.
     */
    public enum RequestKey {
        EMAIL("Email"), TOKEN("Token"), SERVICE("service"), ENCRYPTED_PASSWORD(
                "EncryptedPasswd"), PASSWORD("Passwd"), ANDROID_ID("androidId"), ACCOUNT_SOURCE(
                "source"), CAPTCHA_ANSWER("logincaptcha"), CAPTCHA_TOKEN(
                "logintoken"), OPERATOR_COUNTRY("operatorCountry"), DEVICE_COUNTRY(
                "device_country"), LANGUAGE("lang"),
        STORED_PERMISSION("has_permission"), PACKAGE("app"), PACKAGE_SIG(
                "client_sig"), OAUTH2_EXTRA_PREFIX("oauth2_"), CLIENT_ID(
                "client_id"), ACCESS_TOKEN("ACCESS_TOKEN"), BROWSER_FLOW(
                "browserFlow"), LAST_NAME("lastName"), FIRST_NAME("firstName"), PHOTO(
                "photo"), GENDER("gender"), ADDED_ACCOUNT("add_account"), GPLUS_CHECK(
                "gplus_check"), LSID("LSID"), CREATED("created"), SDK_VERSION("sdk_version");

        private final String key;

        RequestKey(String key) {
            this.key=key;
        }

        public String getWire() {
            return key;
        }
    }

    /**
     * Canned HTTP replies keyed by httpPost's account argument ("email:tokenType"). Each reply is
     * used once, then removed, and comes back as status 200.
     */
    public static class HttpTestInjector {

        Map<String, String> mTestResponse = new HashMap<>();

        /**
         * Returns null when nothing is queued for the key, which makes GLSContext.httpPost go to
         * the network.
         */
        public HttpResponse httpPost(String url, HttpEntity entity, Header header, String account) throws IOException {
            HttpResponse testResponse =null;
            String res=mTestResponse.get(account);
            if (res!=null) {
                mTestResponse.remove(account);
                testResponse=new BasicHttpResponse(new BasicStatusLine(new ProtocolVersion("HTTP", 1, 1), HttpStatus.SC_OK, ""));
                testResponse.setEntity(new StringEntity(res));
            }
            return testResponse;
        }

        /**
         * Inject a canned response for the request with the given id.
         */
        public void injectTestResponse(String account, String response) {
            // A null response ends up stored as a null entry, which httpPost treats like no entry.
            if (response==null) {
                mTestResponse.remove(account);
            }
            mTestResponse.put(account, response);
        }
    }

    /**
     * Per-flow state shared between the authenticator and the login activities; found through the
     * key in mKey, and copied to or from a Bundle by toBundle and fromBundle.
     */
    public static class GLSSession {

        /**
         * Username (account email), if available
         */
        public String  mUsername;

        public Bitmap mProfilePhoto;
        public String mAccessToken;

        public boolean mTermsOfServiceShown;

        public boolean mNameActivityCompleted;
        public boolean mSetupWizard;

        /**
         * -1 means no profile result has been recorded yet.
         */
        public int mProfileResult=-1;

        public Bundle mAccountManagerOptions=new Bundle();
        public boolean mPhotoActivityCompleted;
        public boolean mNeedsCreditCard;
        /**
         * Mixed values: strings such as names and captcha token, plus bitmaps. Only string values
         * survive toBundle.
         */
        public HashMap<String, Object> mUserData=new HashMap<>();
        public boolean mCreatingAccount;

        // Error from last request.
        public Status  mError;
        public String  mDetail;
        public String  mSecurityQuestion;
        public String  mSecurityAnswer;

        public int     mCallingUID;

        public ArrayList<String> mPermission;

        public boolean mAllowGooglePlus=true;
        public boolean mUserSelectedGooglePlus=false;

        public boolean  mHasGooglePlus=false;

        public String mSecondaryEmail;

        public boolean mIsNewAccount;

        public boolean mAccountAuthenticatorResponseCalled=false;

        public AccountAuthenticatorResponse mAccountAuthenticatorResponse;

        public List<BaseActivity> mActivities=new ArrayList<>();
        public String mUrl;

        public String mKey;

        public String mCaptchaToken;
        public String mCaptchaAnswer;
        public boolean mShowOffer;
        public Intent mOfferIntent;
        public String mOfferMessageHtml;
        public PendingIntent mPendingIntent;
        public boolean mSuppressCreditCardRequestActivity;
        public boolean mSuppressNameCheck;
        public boolean mShownName;
        public boolean mShownGoogleServices;
        public boolean mPerformBackup;
        public boolean mPerformRestore;
        public String mPhoneNumber;
        public String mPhoneCountryCode;

        public GLSSession(String sessionKey){
            this.mKey=sessionKey;
        }

        /**
         * Add this session to an activity.
         */
        public void addSession(Intent intent) {
            // The "session" extra is the key getOrCreateSession and Status.toIntent look up.
            intent.putExtra("session", mKey);
        }

        /**
         * Saves every field under fixed keys. User data becomes a flat key,value,key,value string
         * list, so non-string entries such as the captcha bitmap are dropped.
         */
        public void toBundle(Bundle extras) {
            extras.putString("username", mUsername);
            extras.putInt("callingUID", mCallingUID);
            if (mError != null) extras.putString("error", mError.name());
            extras.putString("detail", mDetail);
            // The URL is written under "Url" and again under "url"; fromBundle reads "url" last,
            // so that copy wins.
            extras.putString(ResponseKey.URL.getWire(), mUrl);
            extras.putStringArrayList("permission", mPermission);
            extras.putParcelable("accountAuthenticatorResponse",
                    mAccountAuthenticatorResponse);
            extras.putBoolean("accountAuthenticatorResponseCalled",
                    mAccountAuthenticatorResponseCalled);
            extras.putString("key", mKey);
            extras.putBoolean("isNewAccount",mIsNewAccount);
            extras.putBoolean("setupWizard",mSetupWizard);
            extras.putBoolean("termsOfServiceShown", mTermsOfServiceShown);
            extras.putBoolean("nameActivityCompleted", mNameActivityCompleted);
            extras.putBoolean("photoActivityCompleted", mPhotoActivityCompleted);
            extras.putString("secondaryEmail", mSecondaryEmail);
            extras.putString("securityQuestion", mSecurityQuestion);
            extras.putString("securityAnswer", mSecurityAnswer);
            extras.putString("accessToken", mAccessToken);
            extras.putBundle("accountManagerOptions", mAccountManagerOptions);
            extras.putBoolean("userSelectedGooglePlus", mUserSelectedGooglePlus);
            extras.putBoolean("creatingAccount", mCreatingAccount);
            extras.putBoolean("allowGooglePlus", mAllowGooglePlus);
            extras.putBoolean("hasGooglePlus", mHasGooglePlus);
            extras.putInt("profileResult", mProfileResult);
            extras.putString("url", mUrl);
            ArrayList<String> userData=new ArrayList<>();
            for (String k : mUserData.keySet()) {
                Object o=mUserData.get(k);
                if (o instanceof String) {
                    userData.add(k);
                    userData.add((String) o);
                }
            }
            extras.putStringArrayList("userData",userData);
            extras.putBoolean("needsCreditCard",mNeedsCreditCard);
        }

        /**
         * Registers the new session under sessionKey before reading the Bundle. mKey is then taken
         * from the Bundle's "key", so the map key and mKey match only if the caller passes the
         * saved key.
         */
        public static GLSSession fromBundle(Context ctx, String sessionKey,
                                            Bundle extras) {
            GLSSession session=new GLSSession(sessionKey);
            GLSUser.getGLSContext(ctx).mSessions.put(sessionKey, session);

            session.mUsername=extras.getString("username");
            session.mCallingUID=extras.getInt("callingUID");
            String err=extras.getString("error");
            session.mError=err==null ? null : Status.fromJSON(err);
            session.mDetail=extras.getString("detail");
            session.mUrl=extras.getString(ResponseKey.URL.getWire());
            session.mPermission=extras.getStringArrayList("permission");
            session.mAccountAuthenticatorResponse=extras
                    .getParcelable("accountAuthenticatorResponse");
            session.mAccountAuthenticatorResponseCalled=extras
                    .getBoolean("accountAuthenticatorResponseCalled");
            session.mKey=extras.getString("key");
            session.mIsNewAccount=extras.getBoolean("isNewAccount");
            session.mSetupWizard=extras.getBoolean("setupWizard");
            session.mTermsOfServiceShown=extras.getBoolean("termsOfServiceShown");
            session.mNameActivityCompleted=extras.getBoolean("nameActivityCompleted");
            session.mPhotoActivityCompleted=extras.getBoolean("photoActivityCompleted");
            session.mSecondaryEmail=extras.getString("secondaryEmail");
            session.mSecurityQuestion=extras.getString("securityQuestion");
            session.mSecurityAnswer=extras.getString("securityAnswer");
            session.mAccessToken=extras.getString("accessToken");
            session.mAccountManagerOptions=extras.getBundle("accountManagerOptions");
            session.mUserSelectedGooglePlus=extras.getBoolean("userSelectedGooglePlus");
            session.mCreatingAccount=extras.getBoolean("creatingAccount");
            session.mAllowGooglePlus=extras.getBoolean("allowGooglePlus");
            session.mHasGooglePlus=extras.getBoolean("hasGooglePlus");
            session.mProfileResult=extras.getInt("profileResult");
            session.mUrl=extras.getString("url");
            List<String> userData=extras.getStringArrayList("userData");
            // Rebuilds user data from the flat pair list; an odd trailing element is ignored.
            for (int i = 0; i < userData.size() / 2; i++) {
                session.mUserData.put(userData.get(i * 2), userData.get(i * 2 + 1));
            }
            session.mNeedsCreditCard=extras.getBoolean("needsCreditCard");

            return session;
        }

    }

    /**
     * Shared state behind every GLSUser: system services, the per-email instance cache, the HTTP
     * client (or test injector), the session map and the last 40 log messages.
     */
    public static class GLSContext {
        Context          mContext;

        AccountManager   mAccountManager;
        PackageManager   mPM;
        /**
         * Only instances of accounts present in AccountManager are stored here, by get() and
         * addAccount.
         */
        private final Map<String, GLSUser> mAccountInfo=new HashMap<>();

        private String mAndroidIdHex;

        HttpClient       mHttpClient;

        /**
         * Null until getInjector is first called; once set, httpPost checks it before any real
         * request.
         */
        HttpTestInjector mHttpTestInjector;

        final LinkedList<String> mLastErrors=new LinkedList<>();

        // Sessions by key, in insertion order.
        final LinkedHashMap<String, GLSSession> mSessions=new LinkedHashMap<>();

        private GLSContext(Context ctx, AccountManager accountManager,
                           PackageManager pm, HttpClient httpClient) {
            mContext=ctx;
            mAccountManager=accountManager;
            mPM=pm;
            mHttpClient=httpClient;
        }

        /**
         * Masks each value up to the next '&', newline or ';', so
         * "Email=a&Token=xyz&service=ac2dm" becomes "Email=a&Token=SECRET&service=ac2dm". The
         * masked text is then logged and kept.
         */
        public void log(String msg) {
            // Mask tokens and passwords before logging.

            if (msg == null) {
                return;
            }
            msg=msg.replaceAll("Token=[^&\n;]*", "Token=SECRET");
            msg=msg.replaceAll("LSID=[^&\n;]*", "LSID=SECRET");
            msg=msg.replaceAll("SID=[^&\n;]*", "SID=SECRET");
            msg=msg.replaceAll("auth=[^&\n;]*", "auth=SECRET");
            msg=msg.replaceAll("Auth=[^&\n;]*", "Auth=SECRET");
            msg=msg.replaceAll("EncryptedPasswd=[^&\n;]*",
                    "EncryptedPasswd=SECRET");
            msg=msg.replaceAll("Passwd=[^&\n;]*", "Passwd=SECRET");

            if (Log.isLoggable("GLSUser", Log.VERBOSE)) {
                Log.v("GLSUser", msg);
            }
            // Keeps only the last 40 messages, dropping the oldest, for dump().
            synchronized (mLastErrors) {
                mLastErrors.addLast(msg);
                if (mLastErrors.size() > 40) {
                    mLastErrors.removeFirst();
                }
            }
        }

        /**
         * Lazily reads the android_id from Gservices, as hex.
         */
        public String getAndroidIdHex() {
            if (mAndroidIdHex == null) {
                long id=Gservices.getLong(
                        mContext.getContentResolver(),
                        "android_id",
                        0);
                if (id != 0) {
                    mAndroidIdHex=Long.toHexString(id);
                }
            }
            return mAndroidIdHex;
        }

        /**
         * Sends the JSON text as a UTF-8 body with no extra Content-Type header and returns the
         * raw reply text; IOException reaches the caller.
         */
        public String requestJson(String url, JSONStringer jsonRequest,
                                  String caller) throws IOException {
            HttpEntity content;
            content=new StringEntity(jsonRequest.toString(), "UTF-8");
            HttpResponse resp;
            try {
                resp=httpPost(url, content, null, caller);
                return EntityUtils.toString(resp.getEntity());
            } catch (IOException e) {
                throw e;
            }
        }

        /**
         * Never throws: network or parse failures give an object whose status is NETWORK_ERROR,
         * after the raw text (empty if nothing arrived) is logged.
         */
        public JSONObject httpJson(String url, JSONStringer jsonRequest,
                                   String caller) {
            String jsonResponse="";
            try {
                jsonResponse=requestJson(url, jsonRequest, caller);
                return new JSONObject(jsonResponse);
            } catch (IOException e) {
                log("Json request failed: " + jsonResponse);
                return jsonError(Status.NETWORK_ERROR);
            } catch (JSONException e) {
                log("Json request failed: " + jsonResponse);
                return jsonError(Status.NETWORK_ERROR);
            }
        }

        /**
         * Stores the enum name() rather than the wire code, matching Status.fromJSON, which uses
         * valueOf.
         */
        static JSONObject jsonError(Status error) {
            JSONObject jresponse=new JSONObject();
            try {
                jresponse.put(BackendStub.Key.STATUS.getWire(), error.name());
            } catch (JSONException e2) {
            }
            return jresponse;
        }

        /**
         * An injected reply, when present, replaces the network call. Otherwise traffic is tagged
         * with the low 16 bits of the URL hash, and the tag is cleared in finally whatever the
         * outcome.
         */
        public HttpResponse httpPost(String url, HttpEntity body,
                                     Header contentType, String account) throws IOException {
            HttpResponse testResponse=null;
            // Tests may replace the HttpResponse to test error conditions.
            if (this.mHttpTestInjector != null) {
                testResponse=this.mHttpTestInjector.httpPost(url, body,
                        contentType, account);
            }

            if (testResponse == null) {
                Compat.trafficStatsSetThreadStatsTag((url.hashCode() & 0xFFFF));
                try {
                    HttpPost hpost=new HttpPost(url);
                    hpost.setEntity(body);
                    if (contentType != null) {
                        hpost.addHeader(contentType);
                    }
                    return sGLSContext.mHttpClient.execute(hpost);
                } catch (UnsupportedEncodingException e) {
                    throw new IOException(e.toString()); // shouldn't happen
                } finally {
                    Compat.trafficStatsClearThreadStatsTag();
                }

            }

            return testResponse;
        }

        public HttpTestInjector getInjector() {
            if (mHttpTestInjector == null) {
                mHttpTestInjector=new HttpTestInjector();
            }
            return mHttpTestInjector;
        }

        /**
         * Keys are random 64-bit hex. When more than 128 sessions exist, the oldest by insertion
         * is dropped first, so the map peaks at 129 entries after the new one is added.
         */
        public GLSSession newSession() {
            // Drop the oldest session when there are too many.
            if (GLSUser.sGLSContext.mSessions.size() > 128) {
                Iterator<String> it=sGLSContext.mSessions.keySet().iterator();
                GLSUser.sGLSContext.mSessions.remove(it.next());
            }
            GLSSession glsSession=new GLSSession(
                    Long.toHexString(new SecureRandom().nextLong()));
            GLSUser.sGLSContext.mSessions.put(glsSession.mKey, glsSession);
            return glsSession;
        }

        /**
         * Reuses the given session or makes a new one; either way the intent gets its key.
         */
        public GLSSession addSession(Intent intent, GLSSession session) {
            if (session != null) {
                session.addSession(intent);
            } else {
                session=newSession();
                session.addSession(intent);
            }
            return session;
        }

        public GLSSession getSessionOrNull(String sessionKey) {
            return mSessions.get(sessionKey);
        }

        /**
         * Unlike getSessionOrNull, an unknown key gets a new empty session registered under that
         * key.
         */
        public GLSSession getSession(String key) {
            GLSSession session=mSessions.get(key);
            if (session == null) {
                if (Log.isLoggable("GLSUser", Log.VERBOSE)) {
                    Log.v("GLSUser",
                            "Session was previously removed, creating new one");
                }
                session=new GLSSession(key);
                GLSUser.sGLSContext.mSessions.put(key, session);
            }
            return session;
        }

        /**
         * Only the name-related GPLUS statuses are reported; every other reply, including network
         * errors and unparseable JSON, counts as SUCCESS.
         */
        public Status checkRealName(GLSSession session) {
            try {
                JSONStringer jsonRequest=new JSONStringer().object();
                prepareRequestNoUser(jsonRequest);
                copyFromProfile(session, jsonRequest, RequestKey.FIRST_NAME.getWire());
                copyFromProfile(session, jsonRequest, RequestKey.LAST_NAME.getWire());
                jsonRequest.endObject();
                JSONObject serverResponse=GLSUser.sGLSContext.httpJson("https://android.clients.google.com/setup/checkname",
                        jsonRequest, "checkRealName");
                log("checkRealNam: " + jsonRequest.toString() + " Res: "
                        + serverResponse.toString());
                Status result=Status.fromJSON(serverResponse);
                if (result == Status.GPLUS_INTERSTITIAL
                        || result == Status.GPLUS_INVALID_CHAR
                        || result == Status.GPLUS_NICKNAME
                        || result == Status.GPLUS_OTHER) return result;
                return Status.SUCCESS;
            } catch (JSONException e) {
                return Status.SUCCESS;
            }
        }

        /**
         * Copies one profile field from session user data under the same key; a missing field is
         * written as a null value.
         */
        void copyFromProfile(GLSSession session, JSONStringer jsonRequest,
                             String rk) throws JSONException {
            jsonRequest.key(rk).value(
                    (String) session.mUserData.get(rk));
        }

        /**
         * Writes the device fields shared by requests that have no account; the country keys are
         * written even when null.
         */
        public void prepareRequestNoUser(JSONStringer stringer)
                throws JSONException {

            String androidId=sGLSContext.getAndroidIdHex();
            if (androidId != null) {
                stringer.key(RequestKey.ANDROID_ID.getWire()).value(androidId);
            }

            String countryCode=Gservices.getString(
                    sGLSContext.mContext.getContentResolver(),
                    "device_country",
                    null);

            stringer.key(RequestKey.OPERATOR_COUNTRY.getWire()).value(countryCode);
            stringer.key(RequestKey.DEVICE_COUNTRY.getWire()).value(countryCode);
            stringer.key(RequestKey.LANGUAGE.getWire()).value(Locale.getDefault().getLanguage());
        }

        public void dump(PrintWriter writer) {
            writer.println("Sessions: " + mSessions.size());
            synchronized (mLastErrors) {
                for (String error : mLastErrors) {
                    writer.println("Error:" + error);
                }
            }
        }
    }

    /**
     * Server error codes with an optional message string resource; resource stays 0 for codes
     * without one.
     */
    public enum Status {
        SUCCESS("Ok"), BAD_AUTHENTICATION("BadAuthentication",
                R.string.gls_login_activity_loginfail_text_pwonly), NEEDS_2F(
                "InvalidSecondFactor", R.string.error_invalid_second_factor), NOT_VERIFIED(
                "NotVerified", R.string.error_account_not_verified), TERMS_NOT_AGREED(
                "TermsNotAgreed"), UNKNOWN("Unknown"), ACCOUNT_DELETED("AccountDeleted"), ACCOUNT_DISABLED(
                "AccountDisabled", R.string.error_account_disabled), SERVICE_DISABLED(
                "ServiceDisabled"), SERVICE_UNAVAILABLE("ServiceUnavailable"), CAPTCHA(
                "CaptchaRequired"), NETWORK_ERROR("NetworkError"), DEVICE_MANAGEMENT_REQUIRED(
                "DeviceManagementRequiredOrSyncDisabled"), CLIENT_LOGIN_DISABLED(
                "ClientLoginDisabled"), NEED_PERMISSION("NeedPermission"), BAD_PASSWORD(
                "WeakPassword", R.string.error_bad_password), ALREADY_HAS_GMAIL(
                "ALREADY_HAS_GMAIL", R.string.account_already_has_gmail), BAD_REQUEST(
                "BadRequest"), BAD_USERNAME("BadUsername",
                R.string.error_bad_username), LOGIN_FAIL("LoginFail",
                R.string.error_login_failed), NOT_LOGGED_IN("NotLoggedIn",
                R.string.error_not_logged_in), NO_GMAIL("NoGmail",
                R.string.doesnt_use_gmail), REQUEST_DENIED("RequestDenied"), SERVER_ERROR(
                "ServerError"), USERNAME_UNAVAILABLE("UsernameUnavailable",
                R.string.error_username_unavailable), DELETED_GMAIL(
                "DeletedGmail"), SOCKET_TIMEOUT("SocketTimeout"), EXISTING_USERNAME(
                "ExistingUsername"),

                NEEDS_BROWSER("NeedsBrowser"), GPLUS_OTHER("GPlusOther"), GPLUS_NICKNAME(
                "GPlusNickname"), GPLUS_INVALID_CHAR("GPlusInvalidChar"), GPLUS_INTERSTITIAL(
                "GPlusInterstitial"), GPLUS_PROFILE_ERROR("ProfileUpgradeError",
                R.string.plus_failure_text);

        private final String gaiaErrorCode;
        public int           resource;

        /**
         * Each constant registers its code in sWireToStatus as it is built, so all lookups work
         * once Status is loaded.
         */
        Status(String gaiaError) {
            this.gaiaErrorCode=gaiaError;
            sWireToStatus.put(gaiaError, this);
        }

        Status(String gaiaError, int resError) {
            this.gaiaErrorCode=gaiaError;
            sWireToStatus.put(gaiaError, this);
            this.resource=resError;
        }

        public String getWire() {
            return gaiaErrorCode;
        }

        /**
         * Maps a server code to a constant: null means SUCCESS and an unknown code means UNKNOWN,
         * so "CaptchaRequired" gives CAPTCHA and "Whatever" gives UNKNOWN.
         */
        public static Status fromWire(String wire) {
            try {
                if (wire == null) return SUCCESS;
                Status v=sWireToStatus.get(wire);
                if (v == null) return UNKNOWN;
                return v;
            } catch (IllegalArgumentException e) {
                return UNKNOWN;
            }
        }

        /**
         * optString returns "" for a missing key, which fromJSON(String) turns into SERVER_ERROR.
         */
        public static Status fromJSON(JSONObject jresponse) {
            String status=jresponse.optString(BackendStub.Key.STATUS.getWire());
            return fromJSON(status);
        }

        /**
         * Uses enum names, not server codes: "CAPTCHA" gives CAPTCHA, but "CaptchaRequired", "" or
         * null give SERVER_ERROR.
         */
        public static Status fromJSON(String status) {
            Status result;
            if (status == null || "".equals(status)) {
                result=SERVER_ERROR;
            } else {
                try {
                    result=Status.valueOf(status);
                } catch (IllegalArgumentException e) {
                    result=SERVER_ERROR;
                }
            }
            return result;
        }

        /**
         * The key is the enum name "STATUS", not the wire field "Error", and the value is an enum
         * name, matching toMessage.
         */
        public static Status fromMessage(Message message) {
            String status=message.getData().getString(
                    ResponseKey.STATUS.name());
            return fromJSON(status);
        }

        public void toMessage(Message resultMessage) {
            resultMessage.getData().putString(ResponseKey.STATUS.name(), name());
        }

        /**
         * Reads the error stored in the session named by the intent, so it depends on toIntent
         * having run on an intent with the same session key.
         */
        public static Status fromIntent(Context ctx, Intent res) {
            GLSSession session=GLSUser.getOrCreateSession(ctx, res.getExtras());
            Status err=session.mError;
            if (err == null) err=SUCCESS;
            return err;
        }

        /**
         * Reads the wire code that toIntent puts under "Error"; a null intent or missing extra
         * means SUCCESS, and an unknown code means UNKNOWN.
         */
        public static Status fromExtra(Intent res) {
            if (res == null) return SUCCESS;
            String err=res.getStringExtra(ResponseKey.STATUS.getWire());
            if (err == null) {
                return SUCCESS;
            }

            Status status=sWireToStatus.get(err);
            if (status == null) status=UNKNOWN;
            return status;
        }

        /**
         * Records the status both in the intent's session (for fromIntent) and as the "Error"
         * extra (for fromExtra); the session key must already be on the intent, or a new unrelated
         * session receives it.
         */
        public void toIntent(Context ctx, Intent res) {
            GLSSession session=GLSUser.getOrCreateSession(ctx, res.getExtras());
            session.mError=this;
            res.putExtra(ResponseKey.STATUS.getWire(), getWire());
        }
    }
}
