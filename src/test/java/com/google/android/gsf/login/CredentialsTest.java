/*
 * Drives the authenticator binder through the three screens its intents open for an existing
 * account, launching each returned intent as an activity and passing results between screens with
 * the helpers from Host and SignInTest. Each test first adds the account without any screen
 * through addAccount with a password. It then calls getAuthToken, confirmCredentials or
 * updateCredentials on a freshly bound binder, launches the returned KEY_INTENT and works the
 * form. Finally it checks both the stored account data and what reached the Response. The
 * permission test installs OtherSigner so the calling uid counts as signed differently.
 */
package com.google.android.gsf.login;

import static com.google.android.gsf.login.SignInTest.awaitEnd;
import static com.google.android.gsf.login.SignInTest.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ApplicationPackageManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gsf.loginservice.GrantCredentialsPermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * The screens the authenticator's intents open for an account on the phone: the permission grant
 * of getAuthToken, confirmCredentials and updateCredentials.
 */
@RunWith(RobolectricTestRunner.class)
public class CredentialsTest extends Host {
    /**
     * The account every test uses; addJo must run first so that both the server and AccountManager
     * know it.
     */
    static final Account JO=new Account("jo@gmail.com", "com.google");
    /**
     * Passed as callerUid; permissionGrant maps it to a package so the grant screen can name the
     * app.
     */
    static final int APP_UID=10042;
    /**
     * The grant screen is expected to show this scope without its "oauth2:" prefix, and the whole
     * string forms part of the user-data key that records the choice.
     */
    static final String SCOPE="oauth2:https://www.googleapis.com/auth/tasks";

    @Test
    @Config(shadows=OtherSigner.class)
    public void permissionGrant() throws Exception {
        addJo("secret");
        PackageInfo app=new PackageInfo();
        app.packageName="com.example.tasks";
        app.applicationInfo=new ApplicationInfo();
        app.applicationInfo.packageName=app.packageName;
        app.applicationInfo.uid=APP_UID;
        // Registers the app under APP_UID so that the uid resolves to the package name, which the
        // grant screen must show below.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setPackagesForUid(APP_UID, app.packageName);
        AccountManager am=AccountManager.get(RuntimeEnvironment.getApplication());

        Response response=new Response();
        // With no stored grant and a differently signed caller, getAuthToken answers with an
        // intent instead of a token; login is the activity it names, and the grant screen is what
        // login starts.
        Activity login=launch(tokenIntent(response));
        Activity grant=next(login);
        assertEquals(GrantCredentialsPermissionActivity.class, grant.getClass());
        assertTrue(texts(grant).containsAll(java.util.Arrays.asList(
                "https://www.googleapis.com/auth/tasks", "com.example.tasks", JO.name)));
        grant.findViewById(R.id.deny_button).performClick();
        // Passes the grant screen's result to login, which answers the response; the screen it
        // would start next is ignored.
        result(login, grant);
        // The refusal is stored per uid and scope: the key here is "perm.10042." followed by
        // SCOPE, and the value is "0".
        assertEquals("0", am.getUserData(JO, "perm." + APP_UID + "." + SCOPE));
        assertEquals(AccountManager.ERROR_CODE_CANCELED, response.mErrorCode);

        // A new Response, so the earlier cancel error cannot satisfy the checks that follow.
        response=new Response();
        login=launch(tokenIntent(response));
        grant=next(login);
        grant.findViewById(R.id.allow_button).performClick();
        result(login, grant);
        assertEquals("1", am.getUserData(JO, "perm." + APP_UID + "." + SCOPE));
        // Allowing returns no token; the response tells the app to call getAuthToken again.
        assertTrue(response.mResult.getBoolean("retry"));
        // With the grant now stored as "1", the retry puts the token straight into the same
        // response.
        authenticator().getAuthToken(response, JO, SCOPE, options());
        assertNotNull(response.mResult.getString(AccountManager.KEY_AUTHTOKEN));
    }

    @Test
    public void confirmCredentials() throws Exception {
        addJo("secret");
        Counted response=new Counted();
        // No options, so no callerUid is passed here.
        authenticator().confirmCredentials(response, JO, null);
        Activity login=launch(response.mResult.getParcelable(AccountManager.KEY_INTENT));
        Activity form=next(login);
        assertTrue(texts(form).contains(JO.name));
        ((TextView) form.findViewById(R.id.password_edit)).setText("secret");
        form.findViewById(R.id.next_button).performClick();
        // The form's result makes login start a task screen that works on its own thread; awaitEnd
        // waits until it finishes, and its result then goes back to login.
        result(login, awaitEnd(result(login, form)));
        assertTrue(response.mResult.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        // Two results: first the KEY_INTENT bundle, then the boolean answer; mResult holds only
        // the second.
        assertEquals(2, response.mCount);
        assertTrue(login.isFinishing());

        // Back on the form answers the app that asked: cancelled.
        response=new Counted();
        authenticator().confirmCredentials(response, JO, null);
        login=launch(response.mResult.getParcelable(AccountManager.KEY_INTENT));
        form=next(login);
        // Back on the form must finish login and answer the response with a cancel error.
        form.onBackPressed();
        result(login, form);
        assertTrue(login.isFinishing());
        assertEquals(AccountManager.ERROR_CODE_CANCELED, response.mErrorCode);
    }

    @Test
    public void updateCredentials() throws Exception {
        addJo("secret");
        AccountManager am=AccountManager.get(RuntimeEnvironment.getApplication());
        String stored=am.getPassword(JO);
        // Adding the same name again with "changed" is relied on to make the server reject
        // "secret" from now on, so the form opens with the wrong-password message.
        mServer.addAccount(JO.name, "changed", "mail");
        Counted response=new Counted();
        authenticator().updateCredentials(response, JO, "mail", null);
        Activity login=launch(response.mResult.getParcelable(AccountManager.KEY_INTENT));
        Activity form=next(login);
        assertTrue(texts(form).contains("Wrong password. Try again."));
        ((TextView) form.findViewById(R.id.password_edit)).setText("changed");
        form.findViewById(R.id.next_button).performClick();
        result(login, awaitEnd(result(login, form)));
        // Success answers with the account name rather than a boolean, as confirmCredentials does.
        assertEquals(JO.name, response.mResult.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(2, response.mCount);
        assertNotEquals(stored, am.getPassword(JO));
    }

    /** An account signed in with the password, as an app adds it through the authenticator. */
    void addJo(String password) throws Exception {
        // The server must know the password before addAccount signs in with it.
        mServer.addAccount(JO.name, password, "mail");
        Bundle options=new Bundle();
        options.putString("username", JO.name);
        options.putString(AccountManager.KEY_PASSWORD, password);
        // A username and password in the options let addAccount sign in without a screen; its
        // response is not checked.
        authenticator().addAccount(new Response(), "com.google", null, null, options);
    }

    private static Bundle options() {
        Bundle options=new Bundle();
        options.putInt("callerUid", APP_UID);
        return options;
    }

    /** The intent getAuthToken returns to the app with uid APP_UID, which has no grant yet. */
    private static Intent tokenIntent(Response response) throws Exception {
        // Each call binds a fresh service through authenticator() and fills the given response
        // with the intent bundle.
        authenticator().getAuthToken(response, JO, SCOPE, options());
        return response.mResult.getParcelable(AccountManager.KEY_INTENT);
    }

    /**
     * Robolectric answers that any two uids are signed alike; as on a phone, an app signed with
     * its own keys (any other uid) is not.
     */
    @Implements(value=ApplicationPackageManager.class, isInAndroidSdk=false)
    public static class OtherSigner extends ShadowApplicationPackageManager {
        /**
         * The same uid matches and any two different uids do not: checkSignatures(10042, 10042)
         * gives SIGNATURE_MATCH, while 10042 against any other uid gives SIGNATURE_NO_MATCH.
         */
        @Implementation
        @Override
        protected int checkSignatures(int uid1, int uid2) {
            return uid1 == uid2 ? PackageManager.SIGNATURE_MATCH : PackageManager.SIGNATURE_NO_MATCH;
        }
    }

    /** Counts the results, the first of which is the intent the authenticator returns. */
    static class Counted extends Response {
        /**
         * Number of onResult calls; onError is not counted.
         */
        int mCount;

        @Override
        public void onResult(Bundle result) {
            super.onResult(result);
            mCount++;
        }
    }
}
