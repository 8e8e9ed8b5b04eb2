/*
 * Runs the Google account service, which hands out one of two binders depending on the bind
 * action: a platform account authenticator for "com.google" accounts, or the older
 * IGoogleLoginService interface. Both paths fetch tokens through GLSUser, opening a fresh
 * GLSSession for each request and carrying the caller's uid and options on it. When a token cannot
 * be issued, the code returns an intent that opens the login UI and can also post a status-bar
 * notification. Notifications are tagged per user, or per user and uid, and tracked in a shared
 * static map. Static helpers let the login screens check, add and update accounts without going
 * through a binder.
 */
package com.google.android.gsf.loginservice;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.NetworkErrorException;
import android.accounts.OperationCanceledException;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gsf.GoogleLoginCredentialsResult;
import com.google.android.gsf.Gservices;
import com.google.android.gsf.IGoogleLoginService;
import com.google.android.gsf.LoginData;
import com.google.android.gsf.login.AccountIntroActivity;
import com.google.android.gsf.login.R;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Handles login and authentication with Google, and provides authentication
 * tokens for various services.
 */
public class GoogleLoginService extends Service {
    /**
     * Recently posted notifications keyed by their tag, kept in insertion order. notify() trims
     * the map to the 20 newest keys, and cancelSignOnNotification removes entries; both hold the
     * map's own lock while doing so. Re-posting an existing tag keeps its old position, because
     * LinkedHashMap insertion order ignores re-insertion.
     */
    static LinkedHashMap<String, Notification> notifications = new LinkedHashMap<String, Notification>();

    /**
     * Token types that start with this prefix skip the permission lookup in getAuthTokenLabel, so
     * that lookup always yields null for them.
     */
    private static String OAUTH_PREFIX = "oauth:";

    /**
     * Both binders are built in onCreate, which the platform runs before any onBind, so onBind
     * never hands out a null field.
     */
    private AccountAuthenticatorImpl mAuthenticator;
    GlsImplementation mGlsBinder;

    /**
     * Defaults in seconds: 24 * 3600 = 86400 (one day), and ten times that, 864000. onCreate
     * replaces both with the Gservices values "services_refresh_s" and
     * "services_refresh_existing_s", falling back to these same numbers.
     */
    long mServicesRefreshIntervalS = 24 * 3600;
    long mHasFeatureServicesRefreshIntervalS = mServicesRefreshIntervalS * 10;

    @Override
    public void onCreate() {
        mAuthenticator = new AccountAuthenticatorImpl(this);
        mGlsBinder = new GlsImplementation(this);
        // Read here rather than in the field initializers, because a Service gets its base context
        // only after construction, so getContentResolver cannot be used before onCreate.
        mServicesRefreshIntervalS = Gservices.getLong(
                getContentResolver(), "services_refresh_s", 24 * 3600);
        mHasFeatureServicesRefreshIntervalS = Gservices.getLong(
                getContentResolver(), "services_refresh_existing_s", 864000L);

    }

    @Override
    public void onDestroy() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Send warning if there are no configured accounts in the system
        if (AccountManager.get(this).getAccountsByType("com.google").length == 0) {
            // Sent on every bind while the device holds no "com.google" account, whichever binder
            // is requested.
            sendBroadcast(new Intent("com.google.android.gsf.LOGIN_ACCOUNTS_MISSING"));
        }
        // The literal's equals tolerates a null action. Any action other than the authenticator
        // one, including none, gets the IGoogleLoginService binder.
        return "android.accounts.AccountAuthenticator".equals(intent.getAction()) ? mAuthenticator
                .getIBinder() : mGlsBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int serviceFlags, int startId) {
        // The start intent itself is ignored. The return value asks the system to restart the
        // service and redeliver the last intent if the process is killed.
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Answers the hasFeatures query by walking the features in order. Five plain feature names
     * always pass. A "service_X" feature passes when X appears in the account's comma-separated
     * SERVICES user data, or when that data is absent. Any other name makes the whole answer false
     * at once. An empty array gives true.
     */
    private boolean accountHasFeatures(AccountManager am, Account account, String[] features) {
        boolean hasFeatures = true;
        for (String feature : features) {
            if ("youtubelinked".equals(feature)) {
                hasFeatures = true;
                continue;
            }

            if ("hosted_or_google".equals(feature)) {
                hasFeatures = true;
                continue;
            }

            if ("google".equals(feature)) {
                hasFeatures = true;
                continue;
            }

            if ("legacy_google".equals(feature)) {
                hasFeatures = true;
                continue;
            }
            if ("legacy_hosted_or_google".equals(feature)) {
                hasFeatures = true;
                continue;
            }

            if (feature.startsWith("service_")) {
                // For example "service_mail" yields "mail", which must equal one comma-separated
                // entry exactly; substrings do not match.
                String serviceName = feature.substring("service_".length());

                String accountServices = am.getUserData(account,
                        GLSUser.ResponseKey.SERVICES.getWire());
                // Without stored services data the check is skipped, so the feature counts as
                // present.
                if (accountServices != null) {
                    boolean found = false;
                    for (String accountService: accountServices.split(",")) {
                        if (accountService.equals(serviceName)) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        return false;
                    }
                }
            } else {
                return false;
            }
        }
        return hasFeatures;
    }

    private static String getAccountInternal(AccountManager am, boolean requireGoogle) {
        // Returns the first name in the order AccountManager lists accounts, or null when there
        // are none.
        Account[] googleAccounts = am.getAccountsByType("com.google");
        if (googleAccounts.length > 0) {
            return googleAccounts[0].name;
        } else {
            return null;
        }
    }

    private void doSignOnNotification(CharSequence message, Intent intent, String user) {
        // need to add ID to the intent to make multiple different notifications work
        intent.addCategory(user);
        // The tag for user "a@b" is "GoogleLoginService.SIGNON:a@b". cancelSignOnNotification
        // rebuilds exactly this string, so both sides must keep the same format.
        String nid = "GoogleLoginService.SIGNON:" + user;
        intent.putExtra("notificationId", nid);
        // setFlags replaces any flags the caller's intent already had.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Notification n = new Notification(android.R.drawable.stat_sys_warning,
                null, System.currentTimeMillis());
        // With request code 0, the category added above is what keeps one user's PendingIntent
        // apart from another's, because extras do not count when PendingIntents are matched.
        // FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent, so the newest intent is
        // the one that gets launched.
        n.setLatestEventInfo(this,
                this.getString(R.string.notification_title, user), message,
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        notify(nid, n);
    }

    /**
     * Like doSignOnNotification, but the tag also carries the calling uid. Each app's permission
     * request therefore gets its own notification, for example
     * "GoogleLoginService.SIGNON:a@b-10050" for uid 10050.
     */
    private void doPermissionNotification(CharSequence message, Intent intent, String user,
            int uid) {
        // need to add ID to the intent to make multiple different notifications work
        intent.addCategory(user);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String nid = "GoogleLoginService.SIGNON:" + user + "-" + uid;
        intent.putExtra("notificationId", nid);
        String title_subtitle = this.getString(R.string.permission_request_notification_with_subtitle,
                user);
        String title = title_subtitle;
        String subtitle = "";
        // The string resource may hold title and subtitle separated by a newline. "X\nY" gives
        // title "X" and subtitle "Y". With no newline, or a newline at index 0, the whole string
        // becomes the title and the subtitle stays empty.
        int index = title_subtitle.indexOf('\n');
        if (index > 0) {
            title = title_subtitle.substring(0, index);
            subtitle = title_subtitle.substring(index+1);
        }

        Notification n = new Notification(android.R.drawable.stat_sys_warning,
                null, System.currentTimeMillis());
        n.setLatestEventInfo(this,
                title, subtitle,
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        notify(nid, n);
    }

    /**
     * Posts the notification under tag nid and a fixed id. The tag and id pair is what the cancel
     * methods must pass to remove it again.
     */
    private void notify(String nid, Notification n) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(nid, R.string.gls_ui_activity_title, n);
        synchronized (notifications) {
            notifications.put(nid, n);
            // On the 21st distinct tag, the first key in iteration order, which is the oldest
            // inserted, is dropped, so the map never holds more than 20 entries.
            if (notifications.size() > 20) {
                notifications.remove(notifications.keySet().iterator().next());
            }
        }
    }

    /**
     * Removes both the posted notification and its entry in the shared map, using the same tag and
     * id that notify() used.
     */
    static void cancelSignOnNotification(Context context, String user) {
        final String nid = "GoogleLoginService.SIGNON:" + user;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel("GoogleLoginService.SIGNON:" + user, R.string.gls_ui_activity_title);
        synchronized (notifications) {
            notifications.remove(nid);
        }
    }

    /**
     * Cancels only the request for this uid; notifications for other uids of the same user stay
     * posted.
     */
    public static void cancelPermissionNotification(Context context, String user, int uid) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel("GoogleLoginService.SIGNON:" + user + "-" + uid, R.string.gls_ui_activity_title);
    }

    /**
     * Confirms a password online by requesting an "ac2dm" token with uid 0 on a session supplied
     * by the caller. A returned token means SUCCESS; otherwise the error status from the result
     * intent is returned.
     */
    public static GLSUser.Status onlineConfirmPassword(Context context,
            String account,
            String password,
            GLSUser.GLSSession session) {
        GLSUser accountInfo = GLSUser.get(context, account, true);
        // A copy that only checks the password: a wrong one must not reset the saved secret.
        accountInfo.existing = false;
        accountInfo.setPassword(password);
        Intent res = accountInfo.getAuthtoken("ac2dm", 0, session);
        GLSUser.Status status;
        if (accountInfo.getToken(res) != null) {
            status = GLSUser.Status.SUCCESS;
        } else {
            status = GLSUser.getError(res);
            // A second-factor demand is reported as SUCCESS too, so confirmCredentials answers
            // true for it.
            if (status == GLSUser.Status.NEEDS_2F) status = GLSUser.Status.SUCCESS;
        }
        return status;
    }

    /**
     * checkCallingOrSelfPermission passes if either the binder caller or this process holds the
     * permission. The thrown SecurityException is carried back across Binder to the calling app.
     */
    private void checkPasswordPermission() {
        if (
                checkCallingOrSelfPermission("com.google.android.googleapps.permission.ACCESS_GOOGLE_PASSWORD")
                != PackageManager.PERMISSION_GRANTED) {
            String msg = "caller pid " + Binder.getCallingPid()
                    + " uid " + Binder.getCallingUid()
                    + " lacks com.google.android.googleapps.permission.ACCESS_GOOGLE_PASSWORD";
            Log.w("GoogleLoginService", msg);
            throw new SecurityException(msg);
        }
    }

    /** Throws SecurityException if checkCallingOrSelfPermission failed. */
    private void checkBinderPermissions(String perm) {
        if (checkCallingOrSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
            String msg = "caller pid " + Binder.getCallingPid()
                    + " uid " + Binder.getCallingUid() + " lacks " + perm;
            Log.w("GoogleLoginService", msg);
            throw new SecurityException(msg);
        }
    }

    /**
     * For a service "mail" the looked-up permission is
     * "com.google.android.googleapps.permission.GOOGLE_AUTH.mail". The code prefers that
     * permission's localized label, then its non-localized label, then its name. Types with the
     * "oauth:" prefix, or with no such permission, yield null.
     */
    static String getAuthTokenLabel(Context c, String service) {
        if (!service.startsWith(OAUTH_PREFIX)) {
            try {
                String permName = "com.google.android.googleapps.permission.GOOGLE_AUTH." + service;
                PackageManager pm = c.getPackageManager();
                PermissionInfo info = pm.getPermissionInfo(permName, 0);
                // labelRes 0 means the permission has no label resource, so the text lookup is
                // skipped.
                if (info.labelRes != 0) {
                    CharSequence label = pm.getText(info.packageName, info.labelRes, null);
                    if (label != null) {
                        return label.toString();
                    }
                }
                if (info.nonLocalizedLabel != null) {
                    return info.nonLocalizedLabel.toString();
                }
                if (info.name != null) {
                    return info.name;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return null;
    }

    public static void onIntentDone(Context context, String account, Bundle options) {
        // Called once the login UI has finished for an account, to clear that account's sign-on
        // notification.
        cancelSignOnNotification(context, account);
    }

    /**
     * Checks a login with the server without saving anything, on a copy of the user. Reports
     * through loginData.mStatus and takes mUsername from the reply's Email.
     */
    public static void tryNewAccountInternal(Context context, LoginData loginData) {
        GLSUser user=GLSUser.get(context, loginData.mUsername, true);
        setCredential(user, loginData);
        // Works on a GLSUser obtained with the extra true argument and on a new session of its
        // own, so the caller supplies no session.
        Map<String, String> reply=user.getAuthtokenRaw("ac2dm", 0,
                GLSUser.getGLSContext(context).newSession(), null, true, null, true);
        String error=reply.get(GLSUser.ResponseKey.STATUS.getWire());
        // A reply with neither a status nor an auth token is treated as SERVICE_UNAVAILABLE, which
        // toLoginStatus turns into NETWORK_ERROR.
        if (error == null && reply.get(GLSUser.ResponseKey.AUTH.getWire()) == null) {
            error=GLSUser.Status.SERVICE_UNAVAILABLE.getWire();
        }
        loginData.mStatus=toLoginStatus(GLSUser.Status.fromWire(error));
        String email=reply.get(GLSUser.ResponseKey.EMAIL.getWire());
        // The server's spelling of the address replaces the typed one, and only when the reply
        // includes it.
        if (email != null) loginData.mUsername=email;
    }

    /**
     * Replaces the stored credential of an existing account with the token.
     */
    public static void updateOAuthTokenInternal(Context context, String username, String token) {
        GLSUser user=GLSUser.get(context, username);
        // The token is placed on the user before updateSecret runs on it.
        user.setToken(token);
        user.updateSecret();
    }

    /**
     * Adds the checked login as an account through GLSUser.addAccount. An account already on the
     * device counts as saved: the browser sign-in saves it before CloseAndLaunchActivity asks again.
     */
    public static boolean saveNewAccountInternal(AccountManager am, Context context,
            LoginData loginData, boolean newlyCreated) {
        GLSUser user=GLSUser.get(context, loginData.mUsername);
        if (user.existing) return true;
        setCredential(user, loginData);
        // The second argument is true exactly when the browser sign-in supplied an OAuth access
        // token.
        user.addAccount(GLSUser.getGLSContext(context).newSession(),
                !TextUtils.isEmpty(loginData.mOAuthAccessToken), newlyCreated, false, null);
        // The result is whatever existing holds after addAccount, so a failed add returns false.
        return user.existing;
    }

    /**
     * The typed password, or else the browser sign-in's OAuth token and secret.
     */
    private static void setCredential(GLSUser user, LoginData loginData) {
        // TextUtils.isEmpty covers both null and "", so either case falls through to the token
        // field.
        if (!TextUtils.isEmpty(loginData.mPassword)) {
            user.setPassword(loginData.mPassword);
        } else {
            user.setToken(loginData.mEncryptedPassword);
        }
    }

    /**
     * Domain of new addresses: gmail.com unless the server switched the device to
     * googlemail.com (GoogleMail).
     */
    public static String getDefaultDomain(ContentResolver cr, String service) {
        return Gservices.getString(cr, "gmail_default_domain", "gmail.com");
    }

    /**
     * Same name where both enums have it; other refusals are LOGIN_FAIL.
     */
    static LoginData.Status toLoginStatus(GLSUser.Status status) {
        // The listed statuses are mapped first and win over any name match. For example,
        // SOCKET_TIMEOUT becomes NETWORK_ERROR without reaching valueOf.
        switch (status) {
            case SERVICE_UNAVAILABLE:
            case SOCKET_TIMEOUT:
                return LoginData.Status.NETWORK_ERROR;
            case UNKNOWN:
                return LoginData.Status.SERVER_ERROR;
            case NEEDS_BROWSER:
            case CLIENT_LOGIN_DISABLED:
                return LoginData.Status.OAUTH_MIGRATION_REQUIRED;
            case SERVICE_DISABLED:
                return LoginData.Status.MISSING_APPS;
        }
        try {
            // valueOf throws IllegalArgumentException when LoginData.Status has no constant of
            // that name, and that case becomes LOGIN_FAIL.
            return LoginData.Status.valueOf(status.name());
        } catch (IllegalArgumentException e) {
            return LoginData.Status.LOGIN_FAIL;
        }
    }

    /**
     * Legacy binder interface. Its methods run on binder threads. Each live method first requires
     * the GOOGLE_AUTH permission, and the deprecated ones throw.
     */
    class GlsImplementation extends IGoogleLoginService.Stub {
        private final Context mContext;
        private final AccountManager mAccountManager;

        GlsImplementation(Context context) {
            mContext = context;
            mAccountManager = AccountManager.get(mContext.getApplicationContext());
        }

        @Override
        public String[] getAccounts() {
            checkBinderPermissions("com.google.android.googleapps.permission.GOOGLE_AUTH");
            // Names are returned in the order AccountManager lists them, and the array is empty
            // when there are none.
            Account[] accts = mAccountManager.getAccountsByType("com.google");
            String[] result = new String[accts.length];
            for (int i=0; i < accts.length; i++) {
                result[i] = accts[i].name;
            }
            return result;

        }

        @Override
        @Deprecated
        public String getPrimaryAccount() {
            checkBinderPermissions("com.google.android.googleapps.permission.GOOGLE_AUTH");
            return getAccountInternal(mAccountManager, false);
        }

        @Override
        public String getAccount(boolean useGoogleOnly) {
            checkBinderPermissions("com.google.android.googleapps.permission.GOOGLE_AUTH");
            return getAccountInternal(mAccountManager, useGoogleOnly);
        }

        @Override
        public String peekCredentials(String username,
                String service) {
            throw new RuntimeException("Deprecated");
        }

        @Override
        public GoogleLoginCredentialsResult blockingGetCredentials(String account,
                String authTokenType,
                boolean notifyAuthFailure) {
            checkBinderPermissions("com.google.android.googleapps.permission.GOOGLE_AUTH");
            // A null token type falls back to "SID".
            if (authTokenType == null) {
                authTokenType = "SID";
            }

            GoogleLoginCredentialsResult result = new GoogleLoginCredentialsResult();
            if (account == null) {
                throw new IllegalArgumentException("No user");
            }

            Account acct = new Account(account, "com.google");
            Bundle authTokenResult = null;
            // getResult blocks until the authenticator answers. Binder calls arrive on binder
            // threads, not the main thread, so blocking here is allowed.
            try {
                authTokenResult = mAccountManager.getAuthToken(acct, authTokenType,
                        notifyAuthFailure, null, null).getResult();
            } catch (OperationCanceledException e) {
                Log.e("GoogleLoginService", "Exception in GLS.getAuthToken " + e);
            } catch (AuthenticatorException e) {
                Log.e("GoogleLoginService", "Exception in GLS.getAuthToken " + e);
            } catch (IOException e) {
                Log.e("GoogleLoginService", "Exception in GLS.getAuthToken " + e);
            }
            // The account is set before every return, so even a failed call reports which account
            // it was for.
            result.setAccount(account);
            if (authTokenResult == null) {
                Log.e("GoogleLoginService", "Not bundle, token or intent returned");
                return result;
            }
            // A token means success, and an intent means the user must act. If the call failed,
            // neither is filled in.
            String token = authTokenResult.getString(AccountManager.KEY_AUTHTOKEN);
            if (token != null) {
                result.setCredentialsString(token);
                return result;
            }

            Intent intent = (Intent) authTokenResult.getParcelable(
                    AccountManager.KEY_INTENT);
            if (intent != null) {
                result.setCredentialsIntent(intent);
                return result;
            }

            Log.e("GoogleLoginService", "Not bundle, token or intent returned");
            return result;
        }

        @Override
        public void invalidateAuthToken(String authtoken) {
            checkBinderPermissions("com.google.android.googleapps.permission.GOOGLE_AUTH");
            // A null token is ignored rather than passed to AccountManager.
            if (authtoken != null) {
                mAccountManager.invalidateAuthToken("com.google", authtoken);
            }
        }

        @Override
        public long getAndroidId() {
            checkBinderPermissions("com.google.android.googleapps.permission.GOOGLE_AUTH");
            // Returns 0 when Gservices has no "android_id" value.
            return Gservices.getLong(getContentResolver(), "android_id", 0);
        }

        @Override
        public int waitForAndroidId() {
            // Returns -1 while the id is still 0, and 0 once one is known.
            int result = (getAndroidId() == 0) ? -1 : 0;
            Log.d("GoogleLoginService", "in waitForAndroidId result=" + result);
            return result;
        }

        @Override
        public void saveUsernameAndPassword(String account, String password, int flags) { throw new RuntimeException("Deprecated"); }

        @Override
        public void tryNewAccount(LoginData loginData) { throw new RuntimeException("Deprecated"); }

        @Override
        public void saveNewAccount(LoginData loginData) { throw new RuntimeException("Deprecated"); }

        @Override
        public void updatePassword(LoginData loginData) {
            throw new UnsupportedOperationException("Deprecated");
        }

        @Override
        public boolean verifyStoredPassword(String account, String password) {
            throw new UnsupportedOperationException("Deprecated");
        }

        @Override
        public void deleteOneAccount(String account) {
            checkBinderPermissions("com.google.android.googleapps.permission.GOOGLE_AUTH");
            // Deleting needs both the GOOGLE_AUTH and the password permission.
            checkPasswordPermission();
            // removeAccount runs asynchronously and no callback is given, so this returns before
            // the removal completes.
            mAccountManager.removeAccount(new Account(account, "com.google"), null, null);
        }

        @Override
        public void deleteAllAccounts() {
            checkBinderPermissions("com.google.android.googleapps.permission.GOOGLE_AUTH");
            checkPasswordPermission();
            for (Account account : mAccountManager.getAccountsByType("com.google")) {
                mAccountManager.removeAccount(account, null, null);
            }
        }

        @Override
        public void saveAuthToken(String account, String service, String authtoken) {
            throw new UnsupportedOperationException("Deprecated");
        }
    }

    /**
     * Platform authenticator for "com.google" accounts. Every request builds a GLSSession carrying
     * the AccountAuthenticatorResponse and options, so later UI steps can answer the original
     * AccountManager caller.
     */
    class AccountAuthenticatorImpl extends AbstractAccountAuthenticator {
        private final Context mContext;
        private final AccountManager mAccountManager;

        public AccountAuthenticatorImpl(Context context) {
            super(context);
            mContext = context;
            mAccountManager = AccountManager.get(mContext.getApplicationContext());
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response,
                Account account, String[] features) {
            // The features check does not use the response object and answers synchronously.
            final boolean hasFeatures = accountHasFeatures(mAccountManager, account, features);
            final Bundle result = new Bundle();
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, hasFeatures);
            return result;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse accountAuthResponse,
                                           Account account, String authTokenType,
                                           Bundle loginOptions) throws NetworkErrorException {
            // A null options bundle is replaced with an empty one, so the getInt and getBoolean
            // calls below cannot fail.
            if (loginOptions == null) {
                loginOptions = new Bundle();
            }

            Bundle bundle;
            if (TextUtils.isEmpty(authTokenType)) {
                throw new IllegalArgumentException("the mService is empty: " + authTokenType);
            }

            // The uid is read from the "callerUid" entry, which is 0 when absent. It is used both
            // for the token request and for per-app permission notifications.
            int callerUid = loginOptions.getInt("callerUid");
            GLSUser.GLSSession session = GLSUser.getGLSContext(mContext).newSession();
            session.mAccountAuthenticatorResponse = accountAuthResponse;
            session.mCallingUID = callerUid;
            if (loginOptions != null) {
                session.mAccountManagerOptions = loginOptions;
            }

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                session.mCallingUID = callerUid;
            }

            GLSUser glsUser = GLSUser.get(GoogleLoginService.this, account.name);
            Intent res = glsUser.getAuthtoken(authTokenType, callerUid, session);
            String authToken = glsUser.getToken(res);
            // On success, the result intent's extras become the returned bundle as they are.
            if (authToken != null) {
                bundle = res.getExtras();
            } else {
                GLSUser.Status status = GLSUser.Status.fromIntent(mContext, res);
                // These two statuses become NetworkErrorException, which AccountManager reports to
                // the caller as a network error instead of an intent.
                if (GLSUser.Status.NETWORK_ERROR  == status ||
                        GLSUser.Status.SERVICE_UNAVAILABLE  == status) {
                    throw new NetworkErrorException();
                }
                Log.v("GoogleLoginService",
                        "Returning error intent with: " + res.getComponent());
                // Notifications are posted only if the caller set KEY_NOTIFY_ON_FAILURE, and a
                // NEED_PERMISSION status gets the per-uid variant.
                boolean notifyFailure =
                    loginOptions.getBoolean(AccountManager.KEY_NOTIFY_ON_FAILURE, false);
                if (notifyFailure) {
                    if (GLSUser.Status.NEED_PERMISSION == status) {
                        doPermissionNotification(
                                getText(R.string.gls_notification_login_error),
                                 res, account.name, callerUid);
                    } else {
                        doSignOnNotification(
                            getText(R.string.gls_notification_login_error),
                            res, account.name);
                    }
                }
                // Mark the intent as starting a new (top) activity.
                res.putExtra("isTop", true);
                // setFlags replaces flags, so the returned intent carries only NEW_TASK even when
                // a notification path above set CLEAR_TOP as well.
                res.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                bundle = new Bundle();
                bundle.putParcelable(AccountManager.KEY_INTENT, res);
            }
            return bundle;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            String label = GoogleLoginService.getAuthTokenLabel(mContext, authTokenType);
            // Falls back to the raw token type, so callers always get a non-null label.
            return (label != null) ? label : authTokenType;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            // Property editing is not offered for these accounts; callers get
            // UnsupportedOperationException.
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response,
                Account account, Bundle options) {
            GLSUser glsUser = GLSUser.get(GoogleLoginService.this, account.name);
            GLSUser.GLSSession session = GLSUser.getGLSContext(mContext).newSession();
            session.mAccountAuthenticatorResponse = response;
            if (options != null) {
                session.mAccountManagerOptions = options;
            }

            Bundle result;
            // With a password, the answer is a synchronous KEY_BOOLEAN_RESULT. Without one, the
            // caller gets an intent that opens the login UI to ask for it.
            if (options != null && options.containsKey(AccountManager.KEY_PASSWORD)) {
                final String password = options.getString(AccountManager.KEY_PASSWORD);
                final boolean passwordMatches =
                        (GLSUser.Status.SUCCESS == onlineConfirmPassword(mContext, account.name,
                        password, session));
                result = new Bundle();
                result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, passwordMatches);
            } else {
                // A BAD_AUTHENTICATION error intent for "SID" brings up the password prompt, and
                // the "confirmCredentials" extra marks which flow it belongs to.
                Intent intent = glsUser.errorIntent(null,
                        GLSUser.Status.BAD_AUTHENTICATION, 0, "SID", session, options);
                intent.putExtra("confirmCredentials", true);
                intent.putExtra("isTop", true);
                result = new Bundle();
                result.putParcelable(AccountManager.KEY_INTENT, intent);
            }
            return result;
        }

        /**
         * Three outcomes. A password starting with "code:" adds the account from that code. Any
         * other password adds the account directly, failing with BAD_REQUEST if it already exists.
         * No password returns an intent for AccountIntroActivity so the user can sign in.
         */
        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response,
                String accountType,
                String authTokenType,
                String[] requiredFeatures,
                Bundle options) {
            if (options == null) {
                options = new Bundle();
            }
            GLSUser.GLSSession session =
                GLSUser.getGLSContext(mContext).newSession();
            session.mCallingUID = options.getInt("callerUid", 0);
            session.mAccountAuthenticatorResponse = response;
            if (options != null) {
                session.mAccountManagerOptions = options;
            }
            final String password = options.getString(AccountManager.KEY_PASSWORD);

            Intent intent;
            if (!TextUtils.isEmpty(password)) {
                if (password.startsWith("code:")) {
                    // 5 is the length of "code:", so "code:abc" yields "abc".
                    String code = password.substring(5);
                    // This user has no name yet; the account name comes from the result of adding
                    // it.
                    intent = GLSUser.get(mContext, null).addAccount(session,
                            options.getBoolean("useBrowser"),
                            options.getBoolean("created", false),
                            options.getBoolean("setupWizard", false),
                            code);
                } else {
                    String userName = options.getString("username");
                    GLSUser user = GLSUser.get(mContext, userName);
                    if (user.existing) {
                        // Not added twice; the caller gets the failure answer, not silence.
                        Bundle bundle = new Bundle();
                        bundle.putInt(AccountManager.KEY_ERROR_CODE,
                                AccountManager.ERROR_CODE_BAD_REQUEST);
                        return bundle;
                    }
                    // An "oauth1:" prefix marks a token rather than a password, and only the text
                    // after the prefix is stored.
                    if (password.startsWith("oauth1:")) {
                        user.setToken(password.substring("oauth1:".length()));
                    } else {
                        user.setPassword(password);
                    }

                    intent = user.addAccount(session,
                            options.getBoolean("useBrowser"),
                            options.getBoolean("created", false),
                            options.getBoolean("setupWizard", false),
                            null);
                }

                Bundle bundle = new Bundle();
                // Success is judged by the "authtoken" extra in the returned intent. The account
                // name reported back is that intent's "authAccount", which may differ from the
                // username that was passed in.
                if (intent.getStringExtra("authtoken") != null) {
                    bundle.putString(AccountManager.KEY_ACCOUNT_NAME,
                            intent.getStringExtra("authAccount"));
                    bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
                } else {
                    bundle.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_REQUEST);
                }
                return bundle;
            } else {
                // Feature bits: 1 = google, 2 = hosted, 4 = youtubelinked, 8 = saml
                int flags = 0;
                if (requiredFeatures != null) {
                    for (String feature : requiredFeatures) {
                        if ("hosted_or_google".equals(feature)) flags |= 1 | 2;
                        else if ("google".equals(feature)) flags |= 1;
                        else if ("youtubelinked".equals(feature)) flags |= 4;
                        else if ("saml".equals(feature)) flags |= 8;
                    }
                }
                // The intro activity starts the interactive sign-in. The session attached below
                // carries the authenticator response, so the activity can return the result to
                // AccountManager.
                intent = new Intent(mContext, AccountIntroActivity.class);
                intent.putExtra("isTop", true);
                intent.putExtra("addAccount", true);
                session.addSession(intent);
                // The activity is cleared if its task is later reset from the launcher.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                intent.putExtra("firstRun", options.getBoolean("firstRun", false));
                Bundle bundle = new Bundle();
                bundle.putParcelable(AccountManager.KEY_INTENT, intent);
                return bundle;
            }
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                                        String authTokenType, Bundle loginOptions) {
            // Always answers with a login-UI intent for "SID" marked with "updateCredentials", and
            // does not contact the server here.
            GLSUser glsUser = GLSUser.get(GoogleLoginService.this, account.name);
            GLSUser.GLSSession session =
                GLSUser.getGLSContext(mContext).newSession();
            session.mAccountAuthenticatorResponse = response;
            if (loginOptions != null) {
                session.mAccountManagerOptions = loginOptions;
            }
            Intent intent = glsUser.errorIntent(null,
                    GLSUser.Status.BAD_AUTHENTICATION, 0, "SID", session, loginOptions);
            intent.putExtra("updateCredentials", true);
            Bundle result = new Bundle();
            result.putParcelable(AccountManager.KEY_INTENT, intent);
            // Adding the extra after putParcelable still works, because the bundle holds this same
            // Intent object until it is parceled.
            intent.putExtra("isTop", true);
            return result;
        }
    }

    /**
     * Called for dumpsys. The arguments are ignored, and the output comes from the shared GLS
     * context.
     */
    @Override
    protected void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        GLSUser.getGLSContext(this).dump(pw);
    }
}
