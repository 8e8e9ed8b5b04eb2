/*
 * Runs sign-in from the intro's Sign in button to the screen that follows, driving each activity
 * by hand. A screen's result is passed to the one that started it, and whatever that one starts
 * next is launched. The task screen signs in on its own thread, so await and awaitEnd idle the
 * main looper in 10 ms steps until it finishes or starts a screen. CredentialsTest reuses the
 * static helpers here.
 */
package com.google.android.gsf.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gsf.loginservice.CaptchaActivity;
import com.google.android.gsf.loginservice.GLSUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Sign-in with a username and password, from the intro's Sign in button, against the stand-in
 * server: the account is added, a wrong password is shown and asked again, a captcha is solved.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends Host {

    @Test
    public void signInAddsTheAccount() throws Exception {
        mServer.addAccount("jo@gmail.com", "secret", "mail");
        Response response=new Response();
        Activity login=loginFromIntro(response);

        Activity form=next(login);
        TextView user=form.findViewById(R.id.username_edit);
        TextView password=form.findViewById(R.id.password_edit);
        user.setText("jo");
        password.requestFocus();
        assertEquals("jo@gmail.com", user.getText().toString());
        // Next stays disabled until a password is typed.
        assertFalse(form.findViewById(R.id.next_button).isEnabled());
        password.setText("secret");
        form.findViewById(R.id.next_button).performClick();
        Activity task=result(login, form);
        assertEquals(LoginActivityTask.class, task.getClass());

        // Once the task ends, its result makes login start GoogleServicesActivity, and by then the
        // account is in AccountManager.
        Activity services=result(login, awaitEnd(task));
        assertEquals(GoogleServicesActivity.class, services.getClass());
        assertEquals("jo@gmail.com", AccountManager.get(RuntimeEnvironment.getApplication())
                .getAccountsByType("com.google")[0].name);
        // SyncIntroActivity is checked by name only and not launched; feeding OK for it directly
        // lets login finish and answer the response.
        Intent sync=started(login, services.getIntent(), Activity.RESULT_OK, null);
        assertEquals(SyncIntroActivity.class.getName(), sync.getComponent().getClassName());
        started(login, sync, Activity.RESULT_OK, null);
        assertEquals("jo@gmail.com", response.mResult.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals("com.google", response.mResult.getString(AccountManager.KEY_ACCOUNT_TYPE));
    }

    @Test
    public void wrongPasswordIsShownAndAskedAgain() throws Exception {
        mServer.addAccount("jo@gmail.com", "secret", "mail");
        // preset_login supplies user and password, separated by a colon, so the screen's Next is
        // enabled without typing.
        setting("preset_login", "jo@gmail.com:guess");
        Activity login=loginFromIntro(new Response());
        Activity preset=next(login);
        assertTrue(preset.findViewById(R.id.next_button).isEnabled());
        preset.findViewById(R.id.next_button).performClick();

        // The preset screen's result makes login start the task; the task's result makes login
        // start the error screen.
        Activity error=result(login, awaitEnd(result(login, preset)));
        assertEquals(ShowErrorActivity.class, error.getClass());
        assertTrue(texts(error).contains("Wrong password. Try again."));
        error.findViewById(R.id.retry_button).performClick();
        Activity form=result(login, error);
        assertEquals(UsernamePasswordActivity.class, form.getClass());
        // Retry returns to the form with the username kept.
        assertEquals("jo@gmail.com",
                ((TextView) form.findViewById(R.id.username_edit)).getText().toString());
    }

    @Test
    public void captchaAnswerSignsIn() throws Exception {
        mServer.addAccount("jo@gmail.com", "secret", "mail");
        Activity login=loginFromIntro(new Response());
        Activity form=next(login);
        // Three wrong passwords come before the right one; the test relies on the server asking
        // for a captcha after these.
        for (int i=0; i < 3; i++) {
            Activity error=submit(login, form, "jo@gmail.com", "guess");
            error.findViewById(R.id.retry_button).performClick();
            form=result(login, error);
        }
        Activity task=fill(login, form, "jo@gmail.com", "secret");
        // Here the task starts the captcha screen instead of finishing, so await stops on that
        // start.
        Activity captcha=launch(await(task).peekNextStartedActivityForResult().intent);
        assertEquals(CaptchaActivity.class, captcha.getClass());

        ImageView image=captcha.findViewById(R.id.captcha_imageview);
        assertEquals(160, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // The token is read from the session named in the captcha screen's intent, and the server
        // gives the matching answer.
        String token=(String) GLSUser.getGLSContext(captcha).getSessionOrNull(
                captcha.getIntent().getStringExtra("session")).mUserData.get("captchaToken");
        ((TextView) captcha.findViewById(R.id.captcha_response))
                .setText(mServer.captchaAnswer(token));
        captcha.findViewById(R.id.ok_button).performClick();
        // The task starts no further screen on the captcha's result; it goes on signing in and
        // then finishes.
        assertNull(result(task, captcha));
        assertEquals(GoogleServicesActivity.class, result(login, awaitEnd(task)).getClass());
    }

    @Test
    public void errorScreenButtonsRouteTheFlow() throws Exception {
        // With the server stopped, sign-in fails with the generic error, and the Wi-Fi button is
        // shown.
        mServer.stop();
        Activity login=loginFromIntro(new Response());
        Activity error=submit(login, next(login), "jo@gmail.com", "secret");
        assertTrue(texts(error).contains("Something went wrong. Try again."));
        assertEquals(View.VISIBLE, error.findViewById(R.id.wifi_button).getVisibility());

        error.findViewById(R.id.edit_button).performClick();
        assertEquals(UsernamePasswordActivity.class, result(login, error).getClass());
        // The first click finished the error screen, so each button is tried on a new screen
        // launched from the same intent.
        error=launch(error.getIntent());
        error.findViewById(R.id.retry_button).performClick();
        assertEquals(LoginActivityTask.class, result(login, error).getClass());
        error=launch(error.getIntent());
        error.findViewById(R.id.back_button).performClick();
        // Back starts nothing and finishes login as well.
        assertNull(result(login, error));
        assertTrue(login.isFinishing());
    }

    /** The intro's Sign in: the flow's LoginActivity, started by AccountIntroActivity. */
    static Activity loginFromIntro(Response response) throws Exception {
        // With empty options, addAccount returns an intent instead of signing in.
        authenticator().addAccount(response, "com.google", null, null, new Bundle());
        Activity flow=launch(response.mResult.getParcelable(AccountManager.KEY_INTENT));
        Activity intro=next(flow);
        intro.findViewById(R.id.next_button).performClick();
        // The intro's result makes the flow start LoginActivity, which is returned already
        // launched.
        return result(flow, intro);
    }

    /** Types into the username and password screen, presses Next and starts the task. */
    static Activity fill(Activity login, Activity form, String user, String password)
            throws Exception {
        ((TextView) form.findViewById(R.id.username_edit)).setText(user);
        ((TextView) form.findViewById(R.id.password_edit)).setText(password);
        form.findViewById(R.id.next_button).performClick();
        // Returns the task screen that login starts on the form's result.
        return result(login, form);
    }

    /** fill, then the screen that the sign-in's result leads to. */
    static Activity submit(Activity login, Activity form, String user, String password)
            throws Exception {
        // Waits for that task to finish before passing its result on.
        return result(login, awaitEnd(fill(login, form, user, password)));
    }

    /**
     * Hands the result of a finished screen to the one that started it, as Android does, and
     * launches the screen that one starts next (null if none).
     */
    static Activity result(Activity parent, Activity child) throws Exception {
        // Only a finished screen has a result to hand on; the child's own intent serves as the
        // request.
        assertTrue(child.isFinishing());
        return result(parent, child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
    }

    static Activity result(Activity parent, Intent request, int code, Intent data)
            throws Exception {
        Intent started=started(parent, request, code, data);
        return started == null ? null : launch(started);
    }

    /** The intent that parent starts on the result, not launched (null if none). */
    static Intent started(Activity parent, Intent request, int code, Intent data) {
        // Host keeps one list of starts for all screens, so earlier starts are drained first;
        // otherwise the peek below could return one of them.
        forgetStarted(parent);
        shadowOf(parent).receiveResult(request, code, data);
        // Peeks rather than takes, so the start stays recorded until the next drain.
        ShadowActivity.IntentForResult started=shadowOf(parent).peekNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    /**
     * Runs the main thread while a task screen works on its own thread, until it finishes or
     * starts another screen.
     */
    static ShadowActivity await(Activity task) throws InterruptedException {
        ShadowActivity shadow=shadowOf(task);
        // Drains old starts so that only a start the task makes from now on ends the wait.
        forgetStarted(task);
        // Runs at most 3000 rounds of 10 ms, about 30 seconds; unlike Host.await, this does not
        // fail on timeout, so callers check the outcome themselves.
        for (int i=0; i < 3000 && !task.isFinishing()
                && shadow.peekNextStartedActivityForResult() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return shadow;
    }
}
