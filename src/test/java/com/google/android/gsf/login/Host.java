package com.google.android.gsf.login;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gsf.gservices.GservicesProvider;
import com.google.android.gsf.loginservice.GLSUser;
import com.google.android.gsf.loginservice.GoogleLoginService;
import com.google.android.gsf.stubs.AccountServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Hosts the app as Android would here: the stand-in account server on this machine, the setting
 * that points the HTTP client at it, and the settings store with the values a checked-in phone has.
 */
public abstract class Host {
    static final KeyPair KEYS=keys();

    protected AccountServer mServer;

    @Before
    public void startHost() throws Exception {
        // Each test is a new process: the login service's process-wide state starts empty.
        java.lang.reflect.Field context=GLSUser.class.getDeclaredField("sGLSContext");
        context.setAccessible(true);
        context.set(null, null);
        mServer=new AccountServer(KEYS);
        System.setProperty("security.server", mServer.start());
        Robolectric.setupContentProvider(GservicesProvider.class, "com.google.android.gsf.gservices");
        setting("android_id", "1234567890123");
        setting("device_country", "us");
        setting("google_login_public_key",
                java.util.Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded()));
    }

    @After
    public void stopHost() {
        mServer.stop();
        System.clearProperty("security.server");
    }

    protected static void setting(String key, String value) {
        ContentValues values=new ContentValues();
        values.put("key", key);
        values.put("value", value);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Uri.parse("content://com.google.android.gsf.gservices"), values);
    }

    /** The authenticator binder, bound and called as AccountManager, which holds its permission. */
    protected static IAccountAuthenticator authenticator() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions("android.permission.ACCOUNT_MANAGER");
        Intent bind=new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
        GoogleLoginService service=Robolectric.buildService(GoogleLoginService.class, bind)
                .create().get();
        return IAccountAuthenticator.Stub.asInterface(service.onBind(bind));
    }

    /** Launches the activity an intent names, as Android would. */
    protected static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls=Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Launches the screen that the given one started last. */
    static Activity next(Activity from) throws ClassNotFoundException {
        ShadowActivity.IntentForResult started=shadowOf(from).peekNextStartedActivityForResult();
        return launch(started != null ? started.intent : shadowOf(from).getNextStartedActivity());
    }

    /** The screen made again from its saved state, as Android does after a rotation. */
    static Activity recreate(Activity activity) {
        Bundle state=new Bundle();
        Instrumentation instrumentation=new Instrumentation();
        instrumentation.callActivityOnSaveInstanceState(activity, state);
        instrumentation.callActivityOnDestroy(activity);
        return Robolectric.buildActivity(activity.getClass(), activity.getIntent()).setup(state).get();
    }

    /** Runs the main thread, while the app works on its own threads, until done holds. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        for (int i=0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Runs the main thread until a screen working on its own thread finishes. */
    static Activity awaitEnd(Activity task) throws InterruptedException {
        await(task::isFinishing);
        return task;
    }

    /** Once child has finished, hands its result to parent; launches what parent starts next. */
    static Activity step(Activity parent, Activity child) throws Exception {
        Intent started=hand(parent, child);
        return started == null ? null : launch(started);
    }

    /** Once child has finished, hands its result to parent; the intent parent starts next. */
    static Intent hand(Activity parent, Activity child) throws Exception {
        await(child::isFinishing);
        forgetStarted(parent);
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        ShadowActivity.IntentForResult started=shadowOf(parent).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    /** Drops the starts recorded so far, which the host keeps in one list for all screens. */
    static void forgetStarted(Activity activity) {
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
        }
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts a user sees on the screen. */
    static List<String> texts(Activity activity) {
        List<String> out=new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i=0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static KeyPair keys() {
        try {
            KeyPairGenerator generator=KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Collects what the authenticator hands back, as AccountManager's response would. */
    public static class Response extends IAccountAuthenticatorResponse.Stub {
        public Bundle mResult;
        public int mErrorCode;

        @Override
        public void onResult(Bundle result) {
            mResult=result;
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            mErrorCode=errorCode;
        }
    }

    /**
     * Robolectric's host registers no "content" system service, so the framework's
     * ContentResolver.addStatusChangeListener, which ShadowContentResolver leaves unshadowed,
     * throws a NullPointerException there (SyncSettingsObserver, so SyncIntroActivity, calls it).
     * With @Config(shadows=Host.SyncStatusShadow.class) a test takes the listeners, as the sync
     * service does; this host never reports a change to them.
     */
    @org.robolectric.annotation.Implements(android.content.ContentResolver.class)
    public static class SyncStatusShadow extends org.robolectric.shadows.ShadowContentResolver {
        @org.robolectric.annotation.Implementation
        protected static Object addStatusChangeListener(int mask,
                android.content.SyncStatusObserver callback) {
            return callback;
        }

        @org.robolectric.annotation.Implementation
        protected static void removeStatusChangeListener(Object handle) {
        }
    }
}
