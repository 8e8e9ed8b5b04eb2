/*
 * Tests the account-creation flow under Robolectric, advancing it screen by screen from the
 * intro's Create account button against the account server run by Host. Each test clicks buttons
 * and uses started, step and hand to launch the screen a parent started for a result and to pass
 * its result back. mFlow is the CreateAccountActivity set by start(), so start() must run before
 * session() or step(child); session() reads the flow's GLSUser session through the id in mFlow's
 * session extra. A Contacts provider registered before each test records inserts, so the contact
 * row written from the name screen can be checked.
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
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gsf.loginservice.CaptchaActivity;
import com.google.android.gsf.loginservice.GLSUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The create-account flow, from the intro's Create account button, screen by screen as
 * CreateAccountActivity chains them, against the stand-in account server.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest extends Host {
    /**
     * Contains Troubador, so a last name of Troubador makes the password weak at creation.
     */
    static final String PASSWORD="Troubador#42";

    /**
     * Recreated before each test; it holds the rows the flow inserts into contacts.
     */
    private Contacts mContacts;
    /** The flow: CreateAccountActivity. */
    private Activity mFlow;

    @Before
    public void contacts() {
        // Registered under the contacts authority so the flow's inserts land in mContacts.mRows.
        mContacts=Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
    }

    @Test
    public void nameGoesToTheSessionAndTheMeContact() throws Exception {
        // A wildcard pattern that matches this test's locale makes the name form put the last name
        // before the first.
        setting("google_setup:lastnamefirst_countries", "*en*");
        Activity name=start();
        TextView first=name.findViewById(R.id.first_name_edit);
        TextView last=name.findViewById(R.id.last_name_edit);
        ViewGroup form=(ViewGroup) first.getParent();
        // Last before first in the parent layout confirms the reordering.
        assertTrue(form.indexOfChild(last) < form.indexOfChild(first));
        // Whitespace-only input counts as blank: the field shows cant_be_blank and Next stays
        // disabled.
        first.setText("  ");
        assertEquals(name.getString(R.string.cant_be_blank), first.getError().toString());
        assertFalse(name.findViewById(R.id.next_button).isEnabled());
        first.setText("Jo");
        last.setText("Smith");

        Activity username=step(click(name, R.id.next_button));
        assertEquals(UsernameActivity.class, username.getClass());
        assertEquals("Smith", session().mUserData.get("lastName"));
        // The last inserted row is the structured-name data row with the typed names.
        ContentValues row=mContacts.mRows.get(mContacts.mRows.size() - 1);
        assertEquals(StructuredName.CONTENT_ITEM_TYPE, row.getAsString("mimetype"));
        assertEquals("Jo", row.getAsString(StructuredName.GIVEN_NAME));
        assertEquals("Smith", row.getAsString(StructuredName.FAMILY_NAME));
    }

    @Test
    public void takenUsernameOffersTheServersSuggestions() throws Exception {
        // Taking jo.smith on the server makes the username availability check fail.
        mServer.addAccount("jo.smith@gmail.com", "other", "mail");
        Activity suggest=toPassword("Jo", "Smith", "jo.smith");
        assertEquals(SuggestUsernameActivity.class, suggest.getClass());
        assertTrue(texts(suggest).contains(suggest.getString(R.string.is_not_available)));
        ListView list=suggest.findViewById(R.id.suggestions);
        // The server's first suggestion is josmith; clicking position 1 picks the second, which
        // the session then holds with the domain appended.
        assertEquals("josmith", list.getItemAtPosition(0));
        list.performItemClick(null, 1, 1);

        assertEquals(ChoosePasswordActivity.class, step(suggest).getClass());
        assertEquals("smith.jo@gmail.com", session().mUsername);
    }

    @Test
    public void nonGmailScreenNamesTheAddressAndTakesASuggestion() throws Exception {
        // The session is built by hand with an external address and one suggestion, then attached
        // to the intent with addSession, so this screen can be launched alone.
        GLSUser.GLSSession session=GLSUser.getGLSContext(RuntimeEnvironment.getApplication())
                .newSession();
        session.mUserData.put("externalUsername", "jo@example.org");
        session.mUserData.put("suggestions", new String[] {"jo.example"});
        Intent intent=new Intent(RuntimeEnvironment.getApplication(), NonGmailCreateActivity.class);
        session.addSession(intent);
        Activity screen=launch(intent);
        assertTrue(texts(screen).contains(
                "jo@example.org is not a Gmail address. Choose a username for your new account."));
        Spanned agreement=(Spanned) ((TextView) screen.findViewById(R.id.agreement_label)).getText();
        // The agreement label carries two clickable links.
        assertEquals(2, agreement.getSpans(0, agreement.length(), ClickableSpan.class).length);

        ((ListView) screen.findViewById(R.id.suggestions)).performItemClick(null, 0, 0);
        // Picking a suggestion finishes the screen with RESULT_OK and stores the suggestion, plus
        // the domain, as the session username.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("jo.example@gmail.com", session.mUsername);
    }

    @Test
    public void passwordMustMatchAndBeStrong() throws Exception {
        Activity screen=toPassword("Jo", "Smith", "jo.new");
        TextView password=screen.findViewById(R.id.password_edit);
        TextView confirm=screen.findViewById(R.id.password_confirm_edit);
        password.setText(PASSWORD);
        confirm.setText("Troubador#24");
        click(screen, R.id.next_button);
        // A mismatch is caught on the confirm field before anything is rated.
        assertEquals(screen.getString(R.string.password_mismatch), confirm.getError().toString());
        // The pair now matches, so the rejection arrives later from rating; the test waits for the
        // error and the screen stays open.
        confirm.setText("Tr0ub#1");
        password.setText("Tr0ub#1");
        click(screen, R.id.next_button);
        await(() -> password.getError() != null);
        assertEquals(screen.getString(R.string.error_bad_password), password.getError().toString());
        assertFalse(screen.isFinishing());

        // A strong, matching password moves on to the recovery intro and is kept in the session.
        assertEquals(RecoveryIntroActivity.class, password(screen, PASSWORD).getClass());
        assertEquals(PASSWORD, session().mUserData.get("password"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void recoveryDataIsCheckedAndKeptInTheSession() throws Exception {
        Activity intro=password(toPassword("Jo", "Smith", "jo.new"), PASSWORD);
        // Yes starts the country-list lookup and then the data screen, hence two steps.
        Activity data=step(step(click(intro, R.id.yes_button)));
        assertEquals(RecoveryDataActivity.class, data.getClass());
        Spinner countries=data.findViewById(R.id.countrySpinner);
        // The position of United States in the spinner's adapter, used to select it below.
        int us=((ArrayAdapter<String>) countries.getAdapter()).getPosition("United States");
        TextView email=data.findViewById(R.id.secondaryEmail);
        TextView phone=data.findViewById(R.id.phoneNumber);
        email.setText("jo@");
        click(data, R.id.next_button);
        assertEquals(data.getString(R.string.secondary_email_bad), email.getError().toString());
        email.setText("jo.backup@example.org");
        // Focus leaving the phone field runs its check; digits with spaces are refused, while +,
        // parentheses and - pass.
        phone.requestFocus();
        phone.setText("650 555 0100");
        email.requestFocus();
        assertEquals(data.getString(R.string.phone_number_bad_chars), phone.getError().toString());
        phone.setText("+1(650)555-0100");
        countries.setSelection(us);

        assertEquals(GoogleServicesActivity.class, step(click(data, R.id.next_button)).getClass());
        GLSUser.GLSSession session=session();
        assertEquals("jo.backup@example.org", session.mSecondaryEmail);
        assertEquals("+1(650)555-0100", session.mPhoneNumber);
        // The selected country is kept as its lowercase code.
        assertEquals("us", session.mPhoneCountryCode);
    }

    @Test
    public void anEmailOnlyRecoveryFormOutlivesARotation() throws Exception {
        // Built directly: EMAIL_ONLY hides the phone field, and recreate checks that the typed
        // email survives the recreation.
        RecoveryDataActivity.IntentBuilder builder=RecoveryDataActivity.getIntentBuilder(
                RuntimeEnvironment.getApplication(), "jo.new@gmail.com");
        builder.setDetail("EMAIL_ONLY");
        builder.setCountryListJson("[{\"r_country_code\":\"us\",\"r_country_name\":\"United States\"}]");
        builder.setSecondaryEmail("jo.backup@example.org");
        Activity data=recreate(launch(builder.getIntent()));
        assertEquals("jo.backup@example.org",
                ((TextView) data.findViewById(R.id.secondaryEmail)).getText().toString());
        assertFalse(data.findViewById(R.id.phoneNumber).isShown());
    }

    @Test
    public void failedCountryLookupOffersRetryThenSkip() throws Exception {
        Activity intro=password(toPassword("Jo", "Smith", "jo.new"), PASSWORD);
        // With the server stopped, the country lookup fails: step yields null and a dialog shows
        // instead.
        mServer.stop();
        assertNull(step(step(click(intro, R.id.yes_button))));
        AlertDialog dialog=ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(intro.getString(R.string.cannot_talk_to_server_msg),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // Positive retries, so the flow starts GetCountryListTask again.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Activity retried=started(mFlow);
        assertEquals(GetCountryListTask.class, retried.getClass());

        assertNull(step(retried));
        // Negative skips the recovery data and continues to the services screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE)
                .performClick();
        idle();
        assertEquals(GoogleServicesActivity.class, started(mFlow).getClass());
    }

    /** Google+ on: the name check refuses, the renamed name passes, and creation finds the
     *  password now holds the name. */
    @Test
    public void plusNameCheckAndBadNameThenWeakPasswordAtCreation() throws Exception {
        // Turning on google_login_gplus adds PlusQueryActivity after the recovery intro.
        setting("google_login_gplus", "1");
        // First name Jo3 is refused by the name check that follows.
        Activity query=step(click(password(toPassword("Jo3", "Smith", "jo.new"), PASSWORD),
                R.id.no_button));
        assertEquals(PlusQueryActivity.class, query.getClass());
        Activity badName=step(step(click(query, R.id.next_button)));
        assertEquals(BadNameActivity.class, badName.getClass());
        assertTrue(texts(badName).contains(badName.getString(R.string.invalid_name_text)));

        Activity name=step(click(badName, R.id.back_button));
        // On the retried name screen Back is hidden.
        assertFalse(name.findViewById(R.id.back_button).isShown());
        type(name, R.id.first_name_edit, "Jo");
        type(name, R.id.last_name_edit, "Troubador");
        click(name, R.id.next_button);
        // The check screen is started by name, and its result goes back to name rather than to the
        // flow.
        assertNull(step(name, started(name)));
        Activity faq=step(name);
        assertEquals(PlusFaqActivity.class, faq.getClass());
        Activity terms=step(click(step(click(faq, R.id.next_button)), R.id.next_button));

        View next=terms.findViewById(R.id.next_button);
        assertFalse(next.isEnabled());
        ((Spinner) terms.findViewById(R.id.gender_spinner)).setSelection(2);
        // Runs pending main-looper work so the spinner's selection is delivered before the
        // checkbox changes.
        idle();
        ((CheckBox) terms.findViewById(R.id.agree_personalized_content)).setChecked(true);
        Activity error=step(step(click(terms, R.id.next_button)));
        // Spinner position 2 is stored as gender 1, and the checked box as agreeWebHistory 1.
        assertEquals("1", session().mUserData.get("gender"));
        assertEquals("1", session().mUserData.get("agreeWebHistory"));
        assertTrue(texts(error).contains(error.getString(R.string.error_bad_password)));
        // Retry returns to the password screen.
        assertEquals(ChoosePasswordActivity.class, step(click(error, R.id.retry_button)).getClass());
    }

    @Test
    public void skippingTheNameRetryGoesOn() throws Exception {
        setting("google_login_gplus", "1");
        Activity query=step(click(password(toPassword("Jo3", "Smith", "jo.new"), PASSWORD),
                R.id.no_button));
        Activity name=step(click(step(step(click(query, R.id.next_button))), R.id.back_button));
        click(name, R.id.next_button);
        Activity badName=step(name, started(name));
        // Back on the bad-name screen returns to the name screen without a next screen.
        assertNull(step(name, click(badName, R.id.back_button)));

        // Skip drops the name retry and continues to the FAQ while the flow stays open.
        assertEquals(PlusFaqActivity.class, step(click(name, R.id.skip_button)).getClass());
        assertFalse(mFlow.isFinishing());
    }

    @Test
    public void servicesAndTermsChoicesGoIntoTheCreation() throws Exception {
        // A service for the BackupEnabler action lets the services screen offer backup.
        ComponentName backup=new ComponentName(RuntimeEnvironment.getApplication(), "Backup");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addServiceIfNotPresent(backup);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForService(backup,
                        new IntentFilter("com.google.android.backup.BackupEnabler"));
        Activity services=step(click(password(toPassword("Jo", "Smith", "jo.new"), PASSWORD),
                R.id.no_button));
        click(services, R.id.agree_backup);
        Activity terms=step(click(services, R.id.next_button));
        assertEquals(TermsOfServiceActivity.class, terms.getClass());
        // With the plus setting off, the gender choice is hidden.
        assertFalse(terms.findViewById(R.id.gender_spinner).isShown());

        Activity task=step(click(terms, R.id.next_button));
        assertEquals(CreateAccountTask.class, task.getClass());
        GLSUser.GLSSession session=session();
        assertTrue(session.mShownGoogleServices && session.mPerformBackup);
        // The box was left unchecked, so agreeWebHistory is 0.
        assertEquals("0", session.mUserData.get("agreeWebHistory"));
        // After creation the flow hands on to the sync intro.
        assertEquals(SyncIntroActivity.class.getName(), hand(mFlow, task).getComponent().getClassName());
    }

    @Test
    public void creationAfterTakenNameAndCaptchaAddsTheAccount() throws Exception {
        Activity terms=step(click(step(click(password(toPassword("Jo", "Smith", "jo.new"),
                PASSWORD), R.id.no_button)), R.id.next_button));
        // Taking jo.new only after the name check means creation itself finds it unavailable and
        // returns to suggestions.
        mServer.addAccount("jo.new@gmail.com", "other", "mail");
        Activity suggest=step(step(click(terms, R.id.next_button)));
        assertEquals(SuggestUsernameActivity.class, suggest.getClass());
        type(suggest, R.id.username_edit, "jo.smith");
        // A new username, then the password typed again.
        Activity intro=password(step(step(click(suggest, R.id.next_button))), PASSWORD);
        Activity task=step(click(step(click(step(click(intro, R.id.no_button)),
                R.id.next_button)), R.id.next_button));

        // The device's second create request must come with a solved captcha.
        Activity captcha=started(task);
        assertEquals(CaptchaActivity.class, captcha.getClass());
        // captchaAnswer solves the token the session received with the server's captcha challenge.
        type(captcha, R.id.captcha_response, mServer.captchaAnswer(session().mCaptchaToken));
        assertNull(step(task, click(captcha, R.id.ok_button)));
        assertEquals(SyncIntroActivity.class.getName(), hand(mFlow, task).getComponent().getClassName());
        Account[] accounts=AccountManager.get(RuntimeEnvironment.getApplication())
                .getAccountsByType("com.google");
        // The account is added under the suggested username rather than the taken one.
        assertEquals("jo.smith@gmail.com", accounts[0].name);
    }

    /** Intro, Create account: returns the flow's first screen. */
    private Activity start() throws Exception {
        Response response=new Response();
        authenticator().addAccount(response, "com.google", null, null, new Bundle());
        Activity intro=launch(response.mResult.getParcelable(AccountManager.KEY_INTENT));
        // The intro's first screen gets the Create account click, and step then yields the screen
        // intro starts from that result.
        mFlow=step(intro, click(started(intro), R.id.create_button));
        assertEquals(CreateAccountActivity.class, mFlow.getClass());
        return started(mFlow);
    }

    /** Names, then username; returns the screen after the availability check. */
    private Activity toPassword(String first, String last, String username) throws Exception {
        Activity name=start();
        type(name, R.id.first_name_edit, first);
        type(name, R.id.last_name_edit, last);
        Activity user=step(click(name, R.id.next_button));
        type(user, R.id.username_edit, username);
        // Two steps: the username check, then the screen that follows it.
        return step(step(click(user, R.id.next_button)));
    }

    /** The password typed twice; returns the screen after it was rated. */
    private Activity password(Activity screen, String password) throws Exception {
        type(screen, R.id.password_edit, password);
        type(screen, R.id.password_confirm_edit, password);
        return step(click(screen, R.id.next_button));
    }

    private GLSUser.GLSSession session() {
        // The session id travels as the session extra on the flow's intent.
        return GLSUser.getGLSContext(mFlow).getSessionOrNull(
                mFlow.getIntent().getStringExtra("session"));
    }

    private Activity step(Activity child) throws Exception {
        // Uses mFlow as the parent, so start() must have run first.
        return step(mFlow, child);
    }

    /** Waits until parent has started a screen for a result, and launches it. */
    private static Activity started(Activity parent) throws Exception {
        // peek waits without removing the start; get then removes it, so the same screen is not
        // launched twice.
        await(() -> shadowOf(parent).peekNextStartedActivityForResult() != null);
        return launch(shadowOf(parent).getNextStartedActivityForResult().intent);
    }

    private static void idle() {
        // Runs queued main-looper tasks, such as work posted by dialog button handlers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Activity click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Returns the screen so calls chain, as in step(click(...)).
        return screen;
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** Stands in for the contacts store: keeps the rows written to it. */
    public static class Contacts extends ContentProvider {
        /**
         * Kept in insert order; tests read the last row.
         */
        final List<ContentValues> mRows=new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String order) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            mRows.add(values);
            // Ids follow the row count, 1, 2 and so on, so each insert gets a distinct URI.
            return ContentUris.withAppendedId(uri, mRows.size());
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
