/*
 * Drives the older sign-in activities under Robolectric. Each one starts with a "loginData" extra
 * that holds only a username. The test types a password and clicks OK, then uses await to wait for
 * the asynchronous sign-in against mServer to change the screen. Follow-on screens (error,
 * captcha, account intro) are only recorded by the shadow as started-for-result intents. So the
 * test launches each one itself and feeds its result back to the first activity with
 * receiveResult. Checks cover the result code, the "authAccount" extra and the number of
 * com.google accounts.
 */
package com.google.android.gsf.loginservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gsf.LoginData;
import com.google.android.gsf.login.AccountIntroActivity;
import com.google.android.gsf.login.Host;
import com.google.android.gsf.login.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.net.ServerSocket;

/**
 * The older sign-in screens, started with the "loginData" extra they read and signing in against
 * the stand-in account server.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest extends Host {
    static final String JO="jo@gmail.com";
    final Application mApp=RuntimeEnvironment.getApplication();

    @Test
    public void signInDialog() throws Exception {
        mServer.addAccount(JO, "secret", "mail");
        Activity login=launch(LoginActivity.class, loginData());
        assertEquals(JO, text(login, R.id.username_fixed));
        assertEquals("Enter your password.", text(login, R.id.message));
        // OK stays disabled until a password is typed.
        assertFalse(login.findViewById(R.id.ok_button).isEnabled());
        signIn(login, "wrong");
        await(() -> "Wrong password. Try again.".equals(text(login, R.id.message)));
        // A wrong password also clears the field for the next try.
        assertEquals("", text(login, R.id.password_edit));
        signIn(login, "secret");
        await(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(JO, shadowOf(login).getResultIntent().getStringExtra("authAccount"));
        assertEquals(1, AccountManager.get(mApp).getAccountsByType("com.google").length);
    }

    @Test
    public void errorAndRetry() throws Exception {
        mServer.addAccount(JO, "secret", "mail");
        // Saved so the real account server can be restored before Retry.
        String server=System.getProperty("security.server");
        // Port 0 picks a free port; closing the socket leaves nothing listening there, so
        // redirected requests fail to connect.
        try (ServerSocket closed=new ServerSocket(0)) {
            System.setProperty("security.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
        Activity login=launch(LoginActivity.class, loginData());
        signIn(login, "secret");
        await(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult shown=shadowOf(login).getNextStartedActivityForResult();
        // 202 is the request code the login screen uses to start the error screen.
        assertEquals(202, shown.requestCode);
        Activity error=launch(shown.intent);
        assertEquals(ErrorActivity.class, error.getClass());
        assertEquals("Couldn't sign in as jo@gmail.com. Touch Retry to try again.", text(error, R.id.body_text));
        // Restored before Retry, so the retried sign-in reaches the account server and succeeds.
        System.setProperty("security.server", server);
        error.findViewById(R.id.retry_button).performClick();
        await(error::isFinishing);
        // The error screen's result is handed back by hand; the login screen then finishes with
        // the account.
        shadowOf(login).receiveResult(shown.intent, shadowOf(error).getResultCode(), shadowOf(error).getResultIntent());
        assertTrue(login.isFinishing());
        assertEquals(JO, shadowOf(login).getResultIntent().getStringExtra("authAccount"));
    }

    @Test
    public void deviceManagementAgent() throws Exception {
        Activity agent=launch(DMAgentActivity.class, loginData());
        assertEquals("The administrator of jo@gmail.com requires a device management app. Touch Retry to get it.",
                text(agent, R.id.body_text));
        // Retry opens the store page for the device management app and closes the screen; no
        // server account is involved.
        agent.findViewById(R.id.retry_button).performClick();
        assertEquals("market://details?id=com.google.android.apps.enterprise.dmagent",
                shadowOf(agent).getNextStartedActivity().getDataString());
        assertTrue(agent.isFinishing());
    }

    @Test
    public void captchaAfterRepeatedFailures() throws Exception {
        mServer.addAccount(JO, "secret", "mail");
        Activity login=launch(LoginActivity.class, loginData());
        // Three misses reach AccountServer.CAPTCHA_AFTER, so the next sign-in needs a solved
        // captcha even with the right password.
        for (int i=0; i < 3; i++) {
            signIn(login, "wrong");
            await(() -> "Wrong password. Try again.".equals(text(login, R.id.message)));
            ((TextView) login.findViewById(R.id.message)).setText("");
        }
        signIn(login, "secret");
        await(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        Intent shown=shadowOf(login).getNextStartedActivityForResult().intent;
        Activity captcha=launch(shown);
        assertEquals(CaptchaActivity.class, captcha.getClass());
        // A non-null drawable shows the screen loaded an image for the captcha.
        assertTrue(((ImageView) captcha.findViewById(R.id.captcha_imageview)).getDrawable() != null);
        ((TextView) captcha.findViewById(R.id.captcha_response))
                .setText(mServer.captchaAnswer(shown.getStringExtra("CaptchaToken")));
        captcha.findViewById(R.id.ok_button).performClick();
        await(captcha::isFinishing);
        shadowOf(login).receiveResult(shown, shadowOf(captcha).getResultCode(), shadowOf(captcha).getResultIntent());
        // Once the solved captcha is fed back, the sign-in completes and the single account is
        // added.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(1, AccountManager.get(mApp).getAccountsByType("com.google").length);
    }

    @Test
    public void runSetupWizard() throws Exception {
        Bundle caller=new Bundle();
        caller.putString("from", "settings");
        Activity run=launch(new Intent(mApp, RunSetupWizardActivity.class).putExtra("firstRun", true)
                .putExtra("callerExtras", caller));
        ShadowActivity.IntentForResult intro=shadowOf(run).getNextStartedActivityForResult();
        assertEquals(AccountIntroActivity.class.getName(), intro.intent.getComponent().getClassName());
        // 201 is the request code for the account intro started by the setup wizard entry.
        assertEquals(201, intro.requestCode);
        // The intro added an account.
        shadowOf(AccountManager.get(mApp)).addAccount(new Account(JO, "com.google"));
        shadowOf(run).receiveResult(intro.intent, Activity.RESULT_OK, null);
        assertTrue(run.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(run).getResultCode());
        // The "callerExtras" bundle comes back as extras of the result intent.
        assertEquals("settings", shadowOf(run).getResultIntent().getStringExtra("from"));
    }

    // ------------------------------------------------------------------ helpers

    static LoginData loginData() {
        // Only the username is filled in, which is all these screens show and submit.
        LoginData data=new LoginData();
        data.mUsername=JO;
        return data;
    }

    Activity launch(Class<? extends Activity> screen, LoginData data) throws Exception {
        return launch(new Intent(mApp, screen).putExtra("loginData", data));
    }

    static void signIn(Activity login, String password) {
        ((TextView) login.findViewById(R.id.password_edit)).setText(password);
        // Typing alone does not submit; the click starts the sign-in, whose outcome callers wait
        // for.
        login.findViewById(R.id.ok_button).performClick();
    }

}
