/*
 * Tests the legacy login binder by creating GoogleLoginService under Robolectric with its service
 * intent and wrapping what onBind returns as IGoogleLoginService. Each test first shows calls
 * failing with SecurityException, then grants permissions through the shadow application and
 * checks results against AccountManager or the Host base class's account server. Credential
 * results are written to a Parcel and read back field by field, because the in-process call
 * returns the object itself rather than a reply parcel.
 */
package com.google.android.gsf.loginservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Parcel;

import com.google.android.gsf.GoogleLoginCredentialsResult;
import com.google.android.gsf.GoogleLoginServiceConstants;
import com.google.android.gsf.IGoogleLoginService;
import com.google.android.gsf.LoginData;
import com.google.android.gsf.login.Host;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** IGoogleLoginService, bound with its service intent as an older app binds it. */
@RunWith(RobolectricTestRunner.class)
public class LoginServiceBinderTest extends Host {
    /**
     * Granted partway through a test through the shadow application; until then the tests expect
     * the guarded calls to throw SecurityException.
     */
    static final String AUTH="com.google.android.googleapps.permission.GOOGLE_AUTH";
    static final String PASSWORD_PERMISSION="com.google.android.googleapps.permission.ACCESS_GOOGLE_PASSWORD";
    static final Account JO=new Account("jo.doe@gmail.com", "com.google");
    static final Account SAM=new Account("sam@gmail.com", "com.google");

    final Application mApp=RuntimeEnvironment.getApplication();
    final AccountManager mAm=AccountManager.get(mApp);

    @Test
    public void accountsAndIdsNeedThePermissions() throws Exception {
        mAm.addAccountExplicitly(JO, "mt one", null);
        mAm.addAccountExplicitly(SAM, "mt two", null);
        // Bound after both accounts exist, so the listing below sees them in the order they were
        // added.
        IGoogleLoginService gls=bind();
        assertThrows(SecurityException.class, gls::getAccounts);
        assertThrows(SecurityException.class, gls::getAndroidId);

        shadowOf(mApp).grantPermissions(AUTH);
        assertArrayEquals(new String[] {JO.name, SAM.name}, gls.getAccounts());
        // With two accounts, getAccount(false) and getPrimaryAccount both give the first one
        // added.
        assertEquals(JO.name, gls.getAccount(false));
        assertEquals(JO.name, gls.getPrimaryAccount());
        assertEquals(1234567890123L, gls.getAndroidId());
        // waitForAndroidId gives 0 while the id is set and -1 once the android_id setting is "0",
        // as the next two lines check.
        assertEquals(0, gls.waitForAndroidId());
        setting("android_id", "0");
        assertEquals(-1, gls.waitForAndroidId());

        // GOOGLE_AUTH alone is not enough to delete; the password permission must also be granted.
        assertThrows(SecurityException.class, () -> gls.deleteOneAccount(JO.name));
        assertThrows(SecurityException.class, gls::deleteAllAccounts);
        shadowOf(mApp).grantPermissions(PASSWORD_PERMISSION);
        gls.deleteOneAccount(JO.name);
        assertArrayEquals(new String[] {SAM.name}, gls.getAccounts());
        gls.deleteAllAccounts();
        assertEquals(0, gls.getAccounts().length);
        // With no accounts left, getAccount(true) gives null.
        assertNull(gls.getAccount(true));
    }

    @Test
    public void credentialsUntilInvalidated() throws Exception {
        mServer.addAccount(JO.name, "Corr3ct-Horse", "mail");
        AuthenticatorTest.add(JO.name, "Corr3ct-Horse");
        // Registers the com.google type with the shadow AccountManager so the service's token
        // requests find an authenticator.
        shadowOf(mAm).addAuthenticator("com.google");
        IGoogleLoginService gls=bind();
        assertThrows(SecurityException.class, () -> gls.blockingGetCredentials(JO.name, null, false));
        assertThrows(SecurityException.class, () -> gls.invalidateAuthToken("token"));

        shadowOf(mApp).grantPermissions(AUTH);
        // A null service still yields a token, and it is the one AccountManager then holds for
        // "SID".
        Parcel sid=parcel(gls.blockingGetCredentials(JO.name, null, false));
        assertEquals(JO.name, sid.readString());
        String token=sid.readString();
        assertEquals(mAm.peekAuthToken(JO, "SID"), token);
        assertNotNull(token);
        gls.invalidateAuthToken(token);
        Parcel intent=parcel(gls.blockingGetCredentials(JO.name, "SID", true));
        assertEquals(JO.name, intent.readString());
        // After invalidation the reply carries no token, only an Intent for the caller to start.
        assertNull(intent.readString());
        assertNotNull(intent.readTypedObject(Intent.CREATOR));
    }

    @Test
    public void deprecatedCallsThrow() throws Exception {
        shadowOf(mApp).grantPermissions(AUTH, PASSWORD_PERMISSION);
        IGoogleLoginService gls=bind();
        LoginData data=new LoginData();
        for (ThrowingRunnable call : new ThrowingRunnable[] {
                () -> gls.peekCredentials(JO.name, "mail"),
                () -> gls.saveUsernameAndPassword(JO.name, "pw", 0),
                () -> gls.tryNewAccount(data),
                () -> gls.saveNewAccount(data),
                () -> gls.updatePassword(data),
                () -> gls.verifyStoredPassword(JO.name, "pw"),
                () -> gls.saveAuthToken(JO.name, "mail", "token")}) {
            // Both permissions are granted, so the "Deprecated" message shows that each call is
            // refused outright and not over a permission.
            assertEquals("Deprecated", assertThrows(RuntimeException.class, call).getMessage());
        }
    }

    static IGoogleLoginService bind() {
        Intent bind=GoogleLoginServiceConstants.SERVICE_INTENT;
        GoogleLoginService service=Robolectric.buildService(GoogleLoginService.class, bind)
                .create().get();
        // On a local binder, asInterface returns the stub itself, so calls do not pass through a
        // Parcel.
        return IGoogleLoginService.Stub.asInterface(service.onBind(bind));
    }

    /** The result as the calling app reads it from the reply parcel. */
    static Parcel parcel(GoogleLoginCredentialsResult result) {
        Parcel parcel=Parcel.obtain();
        result.writeToParcel(parcel, 0);
        // Rewinds to the start so reads return the fields in the order writeToParcel wrote them.
        parcel.setDataPosition(0);
        return parcel;
    }
}
