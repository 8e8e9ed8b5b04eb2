/*
 * Robolectric tests that start the add-account flow through the authenticator and drive the intro
 * screen it shows. Each test builds a flow with flow(), takes the intro with next, clicks a
 * button, and checks either which step the flow launches next or the result and response it ends
 * with. result(flow, child) hands a child's outcome to the flow and returns the step launched
 * next, or null when the flow ends instead.
 */
package com.google.android.gsf.login;

import static com.google.android.gsf.login.SignInTest.result;
import static com.google.android.gsf.login.SignInTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The account intro that the authenticator's addAccount returns: its choices, the Wi-Fi and
 * check-in steps before sign-in, and the setup wizard's skip and Learn more.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountIntroTest extends Host {

    @Test
    public void signInWaitsForNetworkAndCheckin() throws Exception {
        ConnectivityManager cm=(ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network=cm.getActiveNetworkInfo();
        // With no active network and an empty country, the flow has to pass through both the Wi-Fi
        // step and the check-in wait before the login screen.
        shadowOf(cm).setActiveNetworkInfo(null);
        setting("device_country", "");
        Activity flow=flow(new Response(), new Bundle());
        Activity intro=next(flow);
        intro.findViewById(R.id.next_button).performClick();

        Activity wireless=result(flow, intro);
        assertEquals(SetupWirelessActivity.class, wireless.getClass());
        // The Wi-Fi settings intent is only peeked here, never launched; the test answers it
        // itself below.
        Intent settings=shadowOf(wireless).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
        // The network returns before settings answers RESULT_CANCELED. SetupWirelessActivity
        // judges by the connection, not by that code, so the flow moves on to the wait.
        shadowOf(cm).setActiveNetworkInfo(network);
        started(wireless, settings, Activity.RESULT_CANCELED, null);

        Activity wait=result(flow, wireless);
        assertEquals(WaitForDeviceCountryActivity.class, wait.getClass());
        // Two seconds with an empty country leave the wait screen open, since each poll just
        // reposts itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(wait.isFinishing());
        setting("device_country", "us");
        // One more second lets the next poll see the country and finish with RESULT_OK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Activity login=result(flow, wait);
        assertEquals(LoginActivity.class, login.getClass());
        assertEquals(UsernamePasswordActivity.class, next(login).getClass());
    }

    @Test
    public void skipCreateDismissAndCancel() throws Exception {
        Bundle options=new Bundle();
        // allowSkip makes the intro show its skip button; skipping ends the flow with result code
        // 7 and setupSkipped in the response's result.
        options.putBoolean("allowSkip", true);
        Response response=new Response();
        Activity flow=flow(response, options);
        Activity intro=next(flow);
        intro.findViewById(R.id.skip_button).performClick();
        assertNull(result(flow, intro));
        assertEquals(7, shadowOf(flow).getResultCode());
        assertTrue(response.mResult.getBoolean("setupSkipped"));

        flow=flow(new Response(), new Bundle());
        intro=next(flow);
        // Without allowSkip the skip button is gone.
        assertEquals(View.GONE, intro.findViewById(R.id.skip_button).getVisibility());
        intro.findViewById(R.id.create_button).performClick();
        // Delivers the intro's create-button result to the flow, which starts account creation for
        // a result with request code 1014.
        Intent create=started(flow, intro.getIntent(), shadowOf(intro).getResultCode(), null);
        assertEquals(CreateAccountActivity.class.getName(), create.getComponent().getClassName());
        assertEquals(1014, shadowOf(flow).peekNextStartedActivityForResult().requestCode);
        // Cancelling account creation brings the intro back rather than ending the flow.
        assertEquals(AccountIntroUIActivity.class,
                result(flow, create, Activity.RESULT_CANCELED, null).getClass());

        flow=flow(response=new Response(), new Bundle());
        intro=next(flow);
        // Back on the intro ends the flow and reports ERROR_CODE_CANCELED to the caller's
        // response.
        intro.onBackPressed();
        assertNull(result(flow, intro));
        assertEquals(AccountManager.ERROR_CODE_CANCELED, response.mErrorCode);
    }

    @Test
    public void setupWizardSkipsWithAnAccountAndLearnMoreOpens() throws Exception {
        Bundle options=new Bundle();
        options.putBoolean("firstRun", true);
        Activity flow=flow(new Response(), options);
        Activity intro=next(flow);
        intro.findViewById(R.id.learn_more_button).performClick();
        // Learn more starts a screen whose text includes "About accounts".
        Activity more=launch(shadowOf(intro).getNextStartedActivity());
        assertTrue(texts(more).contains("About accounts"));

        // With a Google account already present, a firstRun flow finishes at once with RESULT_OK
        // and setupSkipped instead of showing the intro.
        AccountManager.get(RuntimeEnvironment.getApplication())
                .addAccountExplicitly(new Account("jo@gmail.com", "com.google"), null, null);
        Response response=new Response();
        flow=flow(response, options);
        assertTrue(flow.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(flow).getResultCode());
        assertTrue(response.mResult.getBoolean("setupSkipped"));
    }

    /** The add-account flow the authenticator hands an app asking for a new account. */
    static Activity flow(Response response, Bundle options) throws Exception {
        // addAccount puts the flow's intent under KEY_INTENT in the response's result; the test
        // launches it as the first screen.
        authenticator().addAccount(response, "com.google", null, null, options);
        return launch(response.mResult.getParcelable(AccountManager.KEY_INTENT));
    }
}
