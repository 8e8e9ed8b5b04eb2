/*
 * Robolectric tests that sign a new user in through the add-account flow and then walk the steps
 * after sign-in, clicking buttons and launching each screen the flow starts. The sign-in flow kept
 * in mLogin is the parent of the later steps. step and press hand a screen's result to it, launch
 * what it starts next and record each class in mShown, so a test can check the order of screens.
 * Most tests end with assertSetupEnds, which checks that the sync intro's result closes the flow
 * with the new account's name.
 */
package com.google.android.gsf.login;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SyncAdapterType;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.BillingAccountService;
import com.android.vending.billing.IBillingAccountService;
import com.google.android.gsf.loginservice.GLSUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * What follows once sign-in has added jo@gmail.com, driven as a new user would: the profile steps
 * and their back steps, the profile, the store's offers, the sync intro and the backup consent.
 * The phone has three sync adapters for Google accounts and one for another account type.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows=Host.SyncStatusShadow.class)
public class AfterAddAccountTest extends Host {
    /**
     * The account sign-in adds; the sync checks read its automatic-sync settings.
     */
    static final Account JO=new Account("jo@gmail.com", "com.google");

    final Application mApp=RuntimeEnvironment.getApplication();
    final Response mResponse=new Response();
    /** The sign-in flow, parent of every step after the form. */
    Activity mLogin;
    /**
     * Screen classes in launch order, appended by signIn and the instance step.
     */
    final List<Class<?>> mShown=new ArrayList<>();

    @Before
    public void syncAdapters() {
        // Three adapters for the com.google type and one for an exchange type, registered before
        // every test.
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
                new SyncAdapterType("com.android.contacts", "com.google", true, true),
                new SyncAdapterType("com.android.calendar", "com.google", true, true),
                new SyncAdapterType("gmail-ls", "com.google", true, true),
                new SyncAdapterType("com.android.exchange", "com.android.exchange", true, true)});
    }

    @Test
    public void profileStepsFollowSignInAndStepBack() throws Exception {
        // google_login_gplus turns on the profile steps between sign-in and the terms.
        setting("google_login_gplus", "1");
        mServer.addAccount("jo@gmail.com", "secret", "mail,lh2");
        Activity terms=walkToTerms();
        assertEquals(asList(PlusQueryActivity.class, NameActivity.class, PlusFaqActivity.class,
                PicassaInfoActivity.class, GoogleServicesActivity.class,
                TermsOfServiceActivity.class), mShown);

        mShown.clear();
        // Three backs from the terms pass back through services and photos to the FAQ; three nexts
        // walk forward again to the terms, all recorded in mShown.
        Activity faq=press(press(press(terms, R.id.back_button), R.id.back_button),
                R.id.back_button);
        terms=press(press(press(faq, R.id.next_button), R.id.next_button), R.id.next_button);
        assertEquals(asList(GoogleServicesActivity.class, PicassaInfoActivity.class,
                PlusFaqActivity.class, PicassaInfoActivity.class, GoogleServicesActivity.class,
                TermsOfServiceActivity.class), mShown);

        // Clicks the Learn more link inside the terms text, which starts a screen about web
        // history.
        PolicyLinkTest.click(terms.findViewById(R.id.learn_more), "Learn more");
        Activity learnMore=launch(shadowOf(terms).getNextStartedActivity());
        assertTrue(texts(learnMore).containsAll(asList("About web history",
                mApp.getString(R.string.learn_more_web_history))));

        // Agreeing with a gender picked starts ProfileTask; when it succeeds, its result leads to
        // the sync intro.
        Activity profile=agree(terms);
        assertEquals(ProfileTask.class, profile.getClass());
        Activity sync=step(profile);
        assertEquals(SyncIntroActivity.class, sync.getClass());
        assertSetupEnds(sync);
    }

    @Test
    public void profileFailureShowsTheErrorAndSetupGoesOn() throws Exception {
        setting("google_login_gplus", "1");
        mServer.addAccount("jo@gmail.com", "secret", "mail");
        Activity terms=walkToTerms();
        // The connection drops before the profile is made.
        mServer.stop();
        // With the server stopped, createProfile fails, so the step after ProfileTask is the error
        // screen.
        Activity error=step(agree(terms));
        assertEquals(ShowErrorActivity.class, error.getClass());
        // The retry button on that error screen lets setup go on to the sync intro rather than
        // repeating the profile.
        Activity sync=press(error, R.id.retry_button);
        assertEquals(SyncIntroActivity.class, sync.getClass());
        assertSetupEnds(sync);
    }

    @Test
    public void storeAnswersUnpaidAndTheBackupChoiceIsApplied() throws Exception {
        mServer.addAccount("jo@gmail.com", "secret", "mail");
        List<String> asked=new ArrayList<>();
        // The real billing service, created in-process, supplies the offers; the stub registered
        // below forwards to it and records each account asked.
        IBillingAccountService store=IBillingAccountService.Stub.asInterface(
                Robolectric.buildService(BillingAccountService.class).create().get().onBind(null));
        ShadowPackageManager packages=shadowOf(mApp.getPackageManager());
        // A store package with an activity for the add-card action, so the phone appears to have
        // the store.
        PackageInfo vending=new PackageInfo();
        vending.packageName="com.android.vending";
        packages.installPackage(vending);
        ComponentName card=new ComponentName("com.android.vending", "AddCreditCard");
        packages.addActivityIfNotPresent(card);
        packages.addIntentFilterForActivity(card,
                new IntentFilter("com.android.vending.billing.ADD_CREDIT_CARD"));
        // Binding the BIND action in the store package reaches the recording stub instead of a
        // real service.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(IBillingAccountService.class.getName() + ".BIND")
                        .setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Billing"),
                new IBillingAccountService.Stub() {
                    @Override
                    public Bundle getOffers(String account) throws android.os.RemoteException {
                        asked.add(account);
                        return store.getOffers(account);
                    }
                });
        installBackup();
        Bundle setupWizard=new Bundle();
        setupWizard.putBoolean("firstRun", true);

        Activity services=signIn(setupWizard);
        // Sign-in asks the store exactly once, for jo, and its answer leaves no offer to show or
        // start.
        assertEquals(asList("jo@gmail.com"), asked);
        assertFalse(session().mShowOffer);
        assertNull(session().mOfferIntent);
        // No card step. First account: the services screen asks about backup, and the sync
        // intro, which then needs no screen of its own, applies the answer.
        while (shadowOf(mApp).getNextStartedService() != null) {
        }
        ((CheckBox) services.findViewById(R.id.agree_backup)).performClick();
        Activity sync=press(services, R.id.next_button);
        assertEquals(SyncIntroActivity.class, sync.getClass());
        assertSetupEnds(sync);
        // startedService consumes started intents in order, so the account setter has to be
        // started before the enabler for both lookups below to pass.
        assertTrue(ContentResolver.getSyncAutomatically(JO, "com.android.calendar"));
        assertEquals(JO, startedService("com.google.android.backup.SetBackupAccount")
                .getParcelableExtra("backupAccount"));
        assertTrue(startedService("com.google.android.backup.BackupEnabler")
                .getBooleanExtra("BACKUP_ENABLE", false));
    }

    @Test
    public void aRestoreGoesOnOnceAfterARotationAndThenTurnsBackupOn() throws Exception {
        mServer.addAccount("jo@gmail.com", "secret", "mail");
        installBackup();
        // The restore binds to a bare Binder, and unbinding calls no onServiceDisconnected, so the
        // test ends the restore itself below.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("android.intent.action.START_RESTORE").setPackage("com.google.android.backup"),
                new ComponentName("com.google.android.backup", "Backup"), new Binder());
        shadowOf(mApp).setUnbindServiceCallsOnServiceDisconnected(false);
        Bundle setupWizard=new Bundle();
        setupWizard.putBoolean("firstRun", true);
        Activity services=signIn(setupWizard);
        ((CheckBox) services.findViewById(R.id.agree_backup)).performClick();
        ((CheckBox) services.findViewById(R.id.agree_restore)).performClick();
        tap(services, R.id.next_button);
        // hand returns the intent the flow starts for the services screen's result, here the sync
        // intro, which is then launched.
        Activity sync=launch(hand(mLogin, services));
        while (shadowOf(mApp).getNextStartedService() != null) {
        }
        // Recreating the sync intro, as a rotation would, must not start the restore a second
        // time.
        sync=recreate(sync);
        // One restore goes on: the backup account is set, the restore service bound and started.
        assertEquals(3, shadowOf(mApp).getAllStartedServices().size());
        List<ServiceConnection> bound=shadowOf(mApp).getBoundServiceConnections();
        // Disconnecting the last bound connection, the restore's, lets the sync intro end setup
        // and then start the enabler.
        bound.get(bound.size() - 1).onServiceDisconnected(null);
        assertSetupEnds(sync);
        assertTrue(startedService("com.google.android.backup.BackupEnabler")
                .getBooleanExtra("BACKUP_ENABLE", false));
    }

    @Test
    public void aRefusedNameComesBackToRetryWithBackOn() throws Exception {
        setting("google_login_gplus", "1");
        mServer.addAccount("jo@gmail.com", "secret", "mail");
        // The name screen follows sign-in when the profile steps are on.
        Activity name=press(signIn(new Bundle()), R.id.next_button);
        ((TextView) name.findViewById(R.id.first_name_edit)).setText("Jo3");
        ((TextView) name.findViewById(R.id.last_name_edit)).setText("Doe");
        tap(name, R.id.next_button);
        // A name with a digit is refused: the name screen starts a screen for the refusal,
        // launched here.
        Activity badName=step(name, started(name));
        tap(badName, R.id.back_button);
        // Backing out of the refusal starts no further step, so the name screen stays with back
        // enabled, and after recreation its retry buttons show.
        assertNull(step(name, badName));
        assertTrue(name.findViewById(R.id.back_button).isEnabled());
        assertTrue(recreate(name).findViewById(R.id.retry_buttons).isShown());
    }

    @Test
    public void syncIntroListsASecondAccountsAdaptersAndSyncsTheCheckedOnes() throws Exception {
        // An existing Google account makes jo a second account, and the sync intro then has a
        // screen of its own listing the adapters.
        shadowOf(AccountManager.get(mApp)).addAccount(new Account("old@gmail.com", "com.google"));
        mServer.addAccount("jo@gmail.com", "secret", "mail");
        Activity sync=press(signIn(new Bundle()), R.id.next_button);
        ListView list=sync.findViewById(android.R.id.list);
        // Without the calendar service the account's calendar adapter is not syncable.
        assertEquals(asList("Sync com.android.contacts", "Sync gmail-ls"),
                asList(list.getItemAtPosition(0).toString(), list.getItemAtPosition(1).toString()));
        // Only two rows: the exchange adapter belongs to another account type.
        assertEquals(2, list.getCount());
        assertTrue(list.isItemChecked(1));
        // Clicking the checked second row unchecks gmail-ls, so setup turns on automatic sync for
        // contacts only.
        shadowOf(list).performItemClick(1);
        tap(sync, R.id.next_button);
        assertSetupEnds(sync);
        assertTrue(ContentResolver.getSyncAutomatically(JO, "com.android.contacts"));
        assertFalse(ContentResolver.getSyncAutomatically(JO, "gmail-ls"));
    }

    @Test
    public void backupConsentTurnsBackupOffWhenUnchecked() throws Exception {
        installBackup();
        Intent consent=new Intent("android.intent.action.BACKUP_CONSENT");
        // Makes the consent intent explicit by resolving its action to the activity that handles
        // it.
        consent.setComponent(mApp.getPackageManager().resolveActivity(consent, 0)
                .getComponentInfo().getComponentName());
        Activity screen=launch(consent);
        CheckBox box=screen.findViewById(R.id.agree_backup);
        // The box starts checked; unchecking it and pressing next finishes with RESULT_OK and
        // starts the enabler with BACKUP_ENABLE false.
        assertTrue(box.isChecked());
        box.performClick();
        assertFalse(box.isChecked());
        screen.findViewById(R.id.next_button).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertFalse(startedService("com.google.android.backup.BackupEnabler")
                .getBooleanExtra("BACKUP_ENABLE", true));
    }

    /** The phone's backup service. */
    void installBackup() throws Exception {
        // Registers a backup service with the enabler, account and restore actions, so intents
        // with those actions resolve to it.
        ComponentName backup=new ComponentName("com.google.android.backup", "Backup");
        IntentFilter actions=new IntentFilter("com.google.android.backup.BackupEnabler");
        actions.addAction("com.google.android.backup.SetBackupAccount");
        actions.addAction("android.intent.action.START_RESTORE");
        shadowOf(mApp.getPackageManager()).addServiceIfNotPresent(backup);
        shadowOf(mApp.getPackageManager()).addIntentFilterForService(backup, actions);
    }

    /** Signs jo in from the intro, as a new user would; returns the screen after sign-in. */
    Activity signIn(Bundle options) throws Exception {
        authenticator().addAccount(mResponse, "com.google", null, null, options);
        Activity flow=launch(mResponse.mResult.getParcelable(AccountManager.KEY_INTENT));
        Activity intro=next(flow);
        // The intro's next button leads to the sign-in flow, which becomes the parent of the
        // following steps.
        tap(intro, R.id.next_button);
        mLogin=step(flow, intro);
        Activity form=next(mLogin);
        ((TextView) form.findViewById(R.id.username_edit)).setText("jo@gmail.com");
        ((TextView) form.findViewById(R.id.password_edit)).setText("secret");
        tap(form, R.id.next_button);
        // The form takes two steps before the first screen after sign-in; the inner step uses
        // Host's version, so only the outer screen is recorded.
        Activity next=step(mLogin, step(mLogin, form));
        mShown.add(next.getClass());
        return next;
    }

    /** Signs in and says yes to a profile, named Jo Doe, up to the terms. */
    Activity walkToTerms() throws Exception {
        Activity name=press(signIn(new Bundle()), R.id.next_button);
        ((TextView) name.findViewById(R.id.first_name_edit)).setText("Jo");
        ((TextView) name.findViewById(R.id.last_name_edit)).setText("Doe");
        tap(name, R.id.next_button);
        // Handing the name check's result to the name screen starts nothing; the name screen's own
        // result then leads on.
        assertNull(step(name, started(name)));
        Activity screen=step(name);
        // Presses next through every profile step until the terms appear, recording each screen.
        while (!(screen instanceof TermsOfServiceActivity)) {
            screen=press(screen, R.id.next_button);
        }
        return screen;
    }

    /** Picks a gender on the terms and agrees. */
    Activity agree(Activity terms) throws Exception {
        ((Spinner) terms.findViewById(R.id.gender_spinner)).setSelection(2);
        // Idling runs the spinner's selection callback for index 2 before next is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        return press(terms, R.id.next_button);
    }

    /** The sync intro's result ends setup: OK to the caller, the account to the authenticator's. */
    void assertSetupEnds(Activity sync) throws Exception {
        // step returns null because the sync intro's result ends the flow instead of starting
        // another step.
        assertNull(step(sync));
        assertTrue(mLogin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mLogin).getResultCode());
        assertEquals("jo@gmail.com", mResponse.mResult.getString(AccountManager.KEY_ACCOUNT_NAME));
    }

    GLSUser.GLSSession session() {
        // The session id travels as an extra of the sign-in flow's intent.
        return GLSUser.getGLSContext(mApp).getSessionOrNull(
                mLogin.getIntent().getStringExtra("session"));
    }

    Intent startedService(String action) {
        // Consumes started intents in order until one has the action, so asking twice for an
        // action started once fails.
        for (Intent intent; (intent=shadowOf(mApp).getNextStartedService()) != null; ) {
            if (action.equals(intent.getAction())) return intent;
        }
        throw new AssertionError("not started: " + action);
    }

    /** Clicks a button of a screen of the flow and launches the step the flow starts next. */
    Activity press(Activity screen, int id) throws Exception {
        tap(screen, id);
        return step(screen);
    }

    Activity step(Activity child) throws Exception {
        // Passes mLogin as the parent and records any screen that is launched.
        Activity next=step(mLogin, child);
        if (next != null) mShown.add(next.getClass());
        return next;
    }

    /** Clicks a view while no screen is waiting to be started. */
    static void tap(Activity screen, int id) {
        // Clears screens started earlier, so the one found afterwards is the one this click
        // starts.
        forgetStarted(screen);
        screen.findViewById(id).performClick();
    }

    /** Runs the main thread until the screen starts another, and launches that one. */
    static Activity started(Activity screen) throws Exception {
        // Runs the main thread until the screen starts another for a result; that intent is
        // peeked, not consumed, and launched.
        await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        return launch(shadowOf(screen).peekNextStartedActivityForResult().intent);
    }
}
