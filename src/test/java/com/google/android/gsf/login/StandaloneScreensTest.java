/*
 * Drives single login screens in Robolectric, each launched straight from an intent that carries a
 * session key or the extras the screen reads, and checks what each screen starts, the result it
 * sets and the account, session or server state it leaves behind. session() creates a session in
 * the shared GLS context, and withSession() passes its key as the "session" extra so the screen
 * can look that session up. Tests often write into the session's mUserData to stand for data an
 * earlier step would have collected, and then hand results back by hand. result() feeds a finished
 * child screen's result back to its flow and returns the intent the flow starts next, so a flow
 * can be stepped through one screen at a time.
 */
package com.google.android.gsf.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.app.Application;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gsf.GoogleLoginServiceConstants;
import com.google.android.gsf.loginservice.GLSUser;
import com.google.android.gsf.loginservice.GoogleLoginService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;


/**
 * Screens no flow of the tree starts, each started from outside with the extras it reads.
 */
@RunWith(RobolectricTestRunner.class)
public class StandaloneScreensTest extends Host {
    /**
     * Robolectric's application; the tests use it for system services, AccountManager, explicit
     * intents and the GLS context.
     */
    final Application mApp=RuntimeEnvironment.getApplication();

    @Test
    public void chooseAccount() throws Exception {
        // Both radios are turned off before launch, because the first started activity checked
        // below depends on the phone having neither.
        shadowOf(mApp.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        mApp.getSystemService(WifiManager.class).setWifiEnabled(false);
        GLSUser.GLSSession session=session();
        Response response=new Response();
        // The flow reports to the account manager through this response, so its final bundle lands
        // in response.mResult, which is read after the skip.
        session.mAccountAuthenticatorResponse=new android.accounts.AccountAuthenticatorResponse(response);
        Activity choose=launch(withSession(ChooseAccountActivity.class, session).putExtra("allowSkip", true));
        assertTrue(texts(choose).contains("Set up your " + Build.MODEL));
        // No SIM and no Wi-Fi: the wireless step comes first, and its Skip skips the setup.
        ShadowActivity.IntentForResult wireless=shadowOf(choose).getNextStartedActivityForResult();
        assertEquals(SetupWirelessIntroActivity.class.getName(), wireless.intent.getComponent().getClassName());
        // Result code 1 is what SetupWirelessIntroActivity sets when its Skip button is clicked
        // (see setupWireless), so this mimics the user skipping Wi-Fi.
        shadowOf(choose).receiveResult(wireless.intent, 1, null);
        // started() takes the intent off the shadow's record, so each check after a click sees
        // only what that click started.
        assertEquals(CloseAndLaunchActivity.class.getName(), started(choose));
        choose.findViewById(R.id.create_account_button).performClick();
        assertEquals(CreateAccountActivity.class.getName(), started(choose));
        choose.findViewById(R.id.sign_in_button).performClick();
        assertEquals(LoginActivity.class.getName(), started(choose));
        choose.findViewById(R.id.skip_button).performClick();
        // The skip runs the last steps to their end and reports that no account was added.
        Activity skip=launch(shadowOf(choose).getNextStartedActivity());
        assertEquals(CloseAndLaunchActivity.class, skip.getClass());
        assertTrue(skip.isFinishing());
        assertTrue(response.mResult.getBoolean("setupSkipped"));
        // Menu item id 1 opens the browser-based add-account screen.
        shadowOf(choose).clickMenuItem(1);
        assertEquals(BrowserAddAccountActivity.class.getName(), started(choose));

        // On first run with an account on the phone the screen skips itself.
        shadowOf(AccountManager.get(mApp)).addAccount(new Account("jo@gmail.com", "com.google"));
        // This intent has no session extra, and an account of type com.google is already on the
        // device from the line above.
        Activity again=launch(new Intent(mApp, ChooseAccountActivity.class).putExtra("firstRun", true));
        assertEquals(CloseAndLaunchActivity.class.getName(), started(again));
        // A null lookup means the button is not in the view tree, so the screen finished before it
        // showed its layout.
        assertNull(again.findViewById(R.id.sign_in_button));
    }

    @Test
    public void reactivateAccount() throws Exception {
        mServer.addAccount("old.friend@gmail.com", "Secret-123", "mail");
        // Adding the account and then deleting it leaves the server with an account that was used
        // before, which is the case this screen handles.
        mServer.deleteAccount("old.friend@gmail.com");
        Activity screen=launch(new Intent(mApp, ReactivateAccountActivity.class)
                .putExtra("authAccount", "old.friend@gmail.com"));
        assertTrue(texts(screen).contains(
                "The account old.friend@gmail.com was used before. Touch Next to reactivate it."));
        screen.findViewById(R.id.next_button).performClick();
        Intent reactivate=shadowOf(screen).getNextStartedActivity();
        // The Next button creates the session; its key comes back in the started intent's
        // "session" extra.
        GLSUser.GLSSession session=GLSUser.getGLSContext(mApp)
                .getSessionOrNull(reactivate.getStringExtra("session"));
        assertEquals("old.friend@gmail.com", session.mUsername);
        // The restore sends the password the user signed in with, which a flow's session holds.
        session.mUserData.put("password", "Secret-123");
        Activity task=awaitEnd(launch(reactivate));
        assertEquals(Activity.RESULT_OK, shadowOf(task).getResultCode());
        Intent close=shadowOf(task).getNextStartedActivity();
        assertEquals(CloseAndLaunchActivity.class.getName(), close.getComponent().getClassName());
        // After the restore, exactly one com.google account is on the device.
        assertEquals(1, AccountManager.get(mApp).getAccountsByType("com.google").length);
        Activity end=launch(close);
        assertTrue(end.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(end).getResultCode());
    }

    @Test
    public void googlePlusUpgrade() throws Exception {
        // A phone has a list of sync adapters, which new services of the account refresh.
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[0]);
        addAccount("jo@gmail.com", "secret");
        Activity plus=launch(new Intent(mApp, PlusActivity.class).putExtra("authAccount", "jo@gmail.com"));
        // The Plus screen's first step is a check; its session is read from the intent it was
        // launched with.
        Activity check=awaitEnd(launch(shadowOf(plus).getNextStartedActivity()));
        GLSUser.GLSSession session=GLSUser.getGLSContext(mApp)
                .getSessionOrNull(check.getIntent().getStringExtra("session"));
        // The check's OK result leads the flow to the query screen.
        Activity query=launch(result(plus, check));
        assertEquals(PlusQueryActivity.class, query.getClass());
        query.findViewById(R.id.next_button).performClick();
        Intent name=result(plus, query);
        assertEquals(NameActivity.class.getName(), name.getComponent().getClassName());
        // NameActivity is not launched; the name it would collect is written into the session, and
        // an OK result is delivered for its intent.
        session.mUserData.put("firstName", "Jo");
        session.mUserData.put("lastName", "Smith");
        shadowOf(plus).receiveResult(name, Activity.RESULT_OK, null);
        Activity faq=launch(shadowOf(plus).getNextStartedActivity());
        faq.findViewById(R.id.next_button).performClick();
        Intent terms=result(plus, faq);
        assertEquals(TermsOfServiceActivity.class.getName(), terms.getComponent().getClassName());
        shadowOf(plus).receiveResult(terms, Activity.RESULT_OK, null);
        Activity profile=awaitEnd(launch(shadowOf(plus).getNextStartedActivity()));
        assertEquals(ProfileTask.class, profile.getClass());
        // The return value is not needed here; the call delivers the profile task's result and
        // checks that the task finished.
        result(plus, profile);
        assertTrue(plus.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(plus).getResultCode());

        // With its profile made, the account is offered no upgrade.
        Activity again=launch(new Intent(mApp, PlusActivity.class).putExtra("authAccount", "jo@gmail.com"));
        // On the second run the check ends the flow at once, and the flow reports RESULT_CANCELED.
        result(again, awaitEnd(launch(shadowOf(again).getNextStartedActivity())));
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }

    @Test
    public void plusCheckRefusedEndsWhenItsFixIsCancelled() throws Exception {
        addAccount("jo@gmail.com", "secret");
        // The device keeps the account but the server no longer has it, so the check fails.
        mServer.deleteAccount("jo@gmail.com");
        Activity plus=launch(new Intent(mApp, PlusActivity.class).putExtra("authAccount", "jo@gmail.com"));
        Activity check=awaitEnd(launch(shadowOf(plus).getNextStartedActivity()));
        // The check fails with result code 4, and the flow answers it by starting LoginActivity to
        // fix the account.
        assertEquals(4, shadowOf(check).getResultCode());
        Intent fix=result(plus, check);
        assertEquals(LoginActivity.class.getName(), fix.getComponent().getClassName());
        // Cancelling the fix ends the whole flow.
        shadowOf(plus).receiveResult(fix, Activity.RESULT_CANCELED, null);
        assertTrue(plus.isFinishing());
    }

    @Test
    public void verifyProfile() throws Exception {
        GLSUser.GLSSession session=session();
        session.mUserData.put("firstName", "Jo");
        session.mUserData.put("lastName", "Smith");
        Activity verify=launch(withSession(VerifyProfileActivity.class, session));
        // Both name fields are filled in from the session values set above.
        assertEquals("Jo", text(verify, R.id.first_name_edit));
        assertEquals("Smith", text(verify, R.id.last_name_edit));
        ((TextView) verify.findViewById(R.id.last_name_edit)).setText("Smyth");
        verify.findViewById(R.id.next_button).performClick();
        // Clicking Next writes the edited field back into the session before the password screen
        // is started.
        assertEquals("Smyth", session.mUserData.get("lastName"));
        ShadowActivity.IntentForResult password=shadowOf(verify).getNextStartedActivityForResult();
        assertEquals(ChoosePasswordActivity.class.getName(), password.intent.getComponent().getClassName());
        assertEquals(1012, password.requestCode);
    }

    @Test
    public void prepareAccountSetup() throws Exception {
        GLSUser.GLSSession session=session();
        session.mAccountManagerOptions.putString("from", "settings");
        // The session's account-manager options and the firstRun extra are both expected on the
        // workflow intent below.
        Activity prepare=launch(withSession(PrepareAccountSetupActivity.class, session).putExtra("firstRun", true));
        assertEquals("Account setup", prepare.getTitle().toString());
        assertTrue(texts(prepare).contains("Getting your account setup ready…"));
        // The screen starts the workflow through an IntentSender, so the test waits for that
        // request and then reads the intent from the application's record instead of the
        // activity's.
        await(() -> shadowOf(prepare).getLastIntentSenderRequest() != null);
        Intent workflow=shadowOf(mApp).getNextStartedActivity();
        assertEquals(AccountIntroActivity.class.getName(), workflow.getComponent().getClassName());
        assertTrue(workflow.getBooleanExtra("firstRun", false));
        assertEquals("settings", workflow.getStringExtra("from"));
        Intent done=new Intent().putExtra("authAccount", "jo@gmail.com");
        // The IntentSender request's own code is replayed with OK and an intent, as the workflow
        // would return it.
        shadowOf(prepare).callOnActivityResult(shadowOf(prepare).getLastIntentSenderRequest().requestCode,
                Activity.RESULT_OK, done);
        assertEquals(Activity.RESULT_OK, shadowOf(prepare).getResultCode());
        // Intent does not override equals, so this passes only if the screen hands back the same
        // intent object it received.
        assertEquals(done, shadowOf(prepare).getResultIntent());
    }

    @Test
    public void accountSecurity() throws Exception {
        GLSUser.GLSSession session=session();
        session.mUsername="new.user7";
        session.mUserData.put("password", "Tr1cky-pass");
        session.mUserData.put("firstName", "New");
        session.mUserData.put("lastName", "User");
        Activity security=launch(withSession(AccountSecurityActivity.class, session));
        View next=security.findViewById(R.id.next_button);
        TextView answer=security.findViewById(R.id.answer_edit);
        TextView email=security.findViewById(R.id.secondary_email_edit);
        // Next stays disabled until a question is chosen, the answer is not blank and the
        // secondary address is valid.
        assertFalse(next.isEnabled());
        ((Spinner) security.findViewById(R.id.security_question_spinner)).setSelection(1);
        // An answer made only of spaces still counts as empty.
        answer.setText("  ");
        assertFalse(next.isEnabled());
        answer.requestFocus();
        // Moving focus away from the answer field is what makes it show its error.
        email.requestFocus();
        assertEquals("Required", answer.getError().toString());
        answer.setText("Rex");
        email.setText("not-an-address");
        assertFalse(next.isEnabled());
        // Moving focus away from the email field makes it show its address error.
        answer.requestFocus();
        assertEquals("This isn't a valid email address.", email.getError().toString());
        email.setText("backup@example.com");
        assertTrue(next.isEnabled());
        next.performClick();
        // The screen ends OK with its choices kept in the session, and the task below reads them
        // from there.
        assertEquals(Activity.RESULT_OK, shadowOf(security).getResultCode());

        // The task uses the same session, so the question at spinner position 1, the answer and
        // the address reach the server, stored under the full address made from the bare username.
        Activity create=awaitEnd(launch(withSession(CreateAccountTask.class, session)));
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        assertEquals(java.util.Arrays.asList("What was the name of your first pet?", "Rex",
                "backup@example.com"), java.util.Arrays.asList(mServer.recovery("new.user7@gmail.com")));
    }

    @Test
    public void setupWireless() throws Exception {
        Activity intro=launch(new Intent(mApp, SetupWirelessIntroActivity.class));
        // Without allowSkip the Skip button is hidden.
        assertEquals(View.INVISIBLE, intro.findViewById(R.id.skip_button).getVisibility());
        intro=launch(new Intent(mApp, SetupWirelessIntroActivity.class).putExtra("allowSkip", true));
        intro.findViewById(R.id.skip_button).performClick();
        assertEquals(1, shadowOf(intro).getResultCode());
        intro=launch(new Intent(mApp, SetupWirelessIntroActivity.class));
        intro.findViewById(R.id.setupwifi_button).performClick();
        Intent wireless=shadowOf(intro).getNextStartedActivity();
        // The forward-result flag makes the wireless setup's result go to whatever started the
        // intro, not to the intro itself.
        assertTrue((wireless.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        Activity setup=launch(wireless);
        ShadowActivity.IntentForResult settings=shadowOf(setup).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, settings.intent.getAction());
        // The setup still reports OK when the Wi-Fi settings screen returns RESULT_CANCELED.
        shadowOf(setup).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
    }

    @Test
    public void networkMonitoring() throws Exception {
        Intent bind=GoogleLoginServiceConstants.SERVICE_INTENT;
        // The bind intent is mapped to a real GoogleLoginService binder, so the activity's service
        // connection is answered inside Robolectric.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(mApp, GoogleLoginService.class),
                Robolectric.buildService(GoogleLoginService.class, bind).create().get().onBind(bind));
        Robolectric.buildActivity(NetworkMonitoringActivity.class).setup();
        // Running the main looper delivers the connection and any work posted with it.
        shadowOf(Looper.getMainLooper()).idle();
        // Before the setting below exists, the service has not logged a connected network.
        assertFalse(ShadowLog.getLogsForTag("GoogleLoginService").toString().contains("Network is connected."));
        // Check-in done: the settings now hold a digest.
        setting("digest", "1f2e3d");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("GoogleLoginService").toString().contains("Network is connected."));
    }

    // ------------------------------------------------------------------ helpers

    void addAccount(String email, String password) throws Exception {
        // The server account gets only the mail service.
        mServer.addAccount(email, password, "mail");
        Bundle options=new Bundle();
        options.putString("username", email);
        options.putString("password", password);
        // Passing the username and password as options makes the authenticator create the device
        // account directly.
        authenticator().addAccount(new Response(), "com.google", null, null, options);
    }

    GLSUser.GLSSession session() {
        // Each call creates a fresh session, so tests do not share session data.
        return GLSUser.getGLSContext(mApp).newSession();
    }

    Intent withSession(Class<?> screen, GLSUser.GLSSession session) {
        // Screens find their session through this key extra.
        return new Intent(mApp, screen).putExtra("session", session.mKey);
    }

    /** The class of the screen started last. */
    static String started(Activity from) {
        // The intent is taken off the shadow's record, so a second call does not return it again.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    /** Hands the finished child's result to the flow; returns the intent the flow starts next. */
    static Intent result(Activity flow, Activity child) {
        // The child has to be finishing, or its result code and intent are not yet final.
        assertTrue(child.isFinishing());
        // The child's own intent serves as the request being answered, which matches what the flow
        // started.
        shadowOf(flow).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        return shadowOf(flow).getNextStartedActivity();
    }
}
