/*
 * Shows a setup screen where the user picks backup, restore and per-adapter sync settings for an
 * account, then applies them and finishes with RESULT_OK. onCreate first decides from the session
 * whether input is needed at all. A first account for a secondary user, or a first account whose
 * choices the Google services screen already collected, is handled without waiting for input.
 * start() reads the checkboxes and either applies settings at once or enters the restore path,
 * which binds and starts a service and waits on a handler message before applying settings and
 * finishing. mState is saved across recreation, so a restore in progress is resumed rather than
 * skipped.
 */
package com.google.android.gsf.login;

import android.accounts.Account;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SyncAdapterType;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gsf.loginservice.GLSUser;

/**
 * Activity that lets the user choose sync settings and backup/restore for an account.
 */
public class SyncIntroActivity extends BaseActivity {

    private static final String TAG = "GLSActivity";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String INSTANCE_STATE_STATE = "instance_state";
    private static final String INSTANCE_STATE_PERFORM_BACKUP = "perform_backup";

    /**
     * The one message mHandler acts on. It is sent on every end of restore: a failed bind, a
     * failed startService, or the service disconnecting.
     */
    private static final int MESSAGE_RESTORE_DONE = 0;

    /**
     * Shared template for the restore service. performRestore copies it with new Intent(...)
     * before handing it on, so this static instance is never passed out itself.
     */
    private static final Intent RESTORE_INTENT =
        new Intent("android.intent.action.START_RESTORE");

    /**
     * Set to null for a non-first account once its backup section is hidden, and start() then
     * treats backup as declined.
     */
    private CompoundButton mAgreeBackup;

    private CompoundButton mAgreeRestore;

    private View mNextButton;

    private TextView mPrimaryMessage;

    private ProgressBar mProgressBar;

    private View mTopDivider;

    private ListView mSyncSettings;

    /** Whether {@link #setupSyncEnableBackup()} enables backup. */
    private boolean mPerformBackup;

    /**
     * Moves from NONE to RESTORING in performRestore and from RESTORING to RESTORED in
     * onRestoreDone, and survives recreation through the saved instance state.
     */
    private int mState = STATE_NONE;

    private static final int STATE_NONE = 0;

    /** Indicates RESTORE started. */
    private static final int STATE_RESTORING = 1;

    /** Indicates RESTORE complete. */
    private static final int STATE_RESTORED = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final boolean firstAccount = isFirstAccount();
        final boolean accountWasNewlyCreated = mSession.mIsNewAccount;

        // Restore is offered only inside the setup wizard, with the backup package present, for an
        // account that already existed. For example, an existing account signing in during setup
        // with the package installed gives true, while a just-created account gives false.
        final boolean allowRestore = mSession.mSetupWizard
                && backupPackageExists()
                && !accountWasNewlyCreated;

        Log.i(TAG, "allowRestore = " + allowRestore
                + ", mSetupWizard = " + mSession.mSetupWizard
                + ", accountWasNewlyCreated = " + accountWasNewlyCreated
                + ", firstAccount = " + firstAccount
                + ", primaryUser = " + isPrimaryUser());

        // Restore not available for users other than the primary user.
        if (firstAccount && !isPrimaryUser()) {
            Log.d(TAG, "First account for secondary user; enabling sync; backup/restore not yet available");
            // Backup is forced off, so setupSyncEnableBackup only turns on every sync adapter and
            // the media syncs. The activity then finishes without ever setting a layout.
            mPerformBackup = false;
            setupSyncEnableBackup();
            setResult(RESULT_OK);
            finish();
            return;
        }

        setContentView(R.layout.sync_intro_activity);

        mPrimaryMessage = (TextView) findViewById(R.id.primary_message_label);
        mNextButton = findViewById(R.id.next_button);

        mAgreeBackup = (CompoundButton) findViewById(R.id.agree_backup);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mTopDivider = findViewById(R.id.static_divider);

        mAgreeRestore = (CompoundButton) findViewById(R.id.agree_restore);
        // GONE removes the restore checkbox from the layout entirely when restore cannot be
        // offered.
        mAgreeRestore.setVisibility(allowRestore ? View.VISIBLE : View.GONE);

        if (firstAccount) {
            mAgreeBackup.setChecked(true);
            mAgreeRestore.setChecked(allowRestore);
            if (accountWasNewlyCreated) {
                setTitle(R.string.sync_intro_activity_title_first_created_account);
            } else {
                setTitle(R.string.sync_intro_activity_title_first_account);
            }
            if (!allowRestore) {
                final TextView backupConsentLabelView =
                    (TextView) findViewById(R.id.backup_consent_label);
                // Without restore, the consent text is switched to a variant that omits restore.
                backupConsentLabelView.setText(R.string.backup_consent_message_no_restore);
            }
        } else {
            mAgreeRestore.setChecked(false);
            // We don't present the backup consent for non-first accounts.
            final View bottomContent = findViewById(R.id.bottom_scroll_view);
            // The backup section and mAgreeBackup are dropped only when that section exists in the
            // current layout.
            if (bottomContent != null) {
                bottomContent.setVisibility(View.GONE);
                mAgreeBackup = null;
            }
        }

        final ListFragment curSyncSettingsFrag = (ListFragment)
                getSupportFragmentManager().findFragmentById(R.id.sync_settings);
        mSyncSettings = curSyncSettingsFrag.getListView();

        // Only show the sync settings for non-first accounts.
        // A first account always syncs every adapter, so the list is never read for it and stays
        // hidden. INVISIBLE keeps its space in the layout.
        findViewById(R.id.sync_settings_layout).setVisibility(firstAccount ? View.INVISIBLE : View.VISIBLE);

        setDefaultButton(mNextButton, true);

        // The saved state is read before the Google services check below, so a recreated screen
        // does not apply the session choices a second time.
        if (savedInstanceState != null) {
            mState = savedInstanceState.getInt(INSTANCE_STATE_STATE);
            mPerformBackup = savedInstanceState.getBoolean(INSTANCE_STATE_PERFORM_BACKUP);
            if (mState == STATE_RESTORING) {
                // A restore in progress is started again, because onDestroy released the old
                // instance's binding.
                performRestore();
            }
        }

        // The Google services screen already collected the backup and restore choices, so they are
        // applied from the session and this screen is skipped. A recreated screen has applied them.
        if (firstAccount && mSession.mShownGoogleServices && mState == STATE_NONE) {
            // Backup is taken from the session here because start(), which reads the checkbox, is
            // skipped on this path.
            mPerformBackup = mSession.mPerformBackup;
            if (mSession.mPerformRestore) {
                performRestore();
            } else {
                // Turn on all sync settings.
                setupSyncEnableBackup();
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(INSTANCE_STATE_STATE, mState);
        outState.putBoolean(INSTANCE_STATE_PERFORM_BACKUP, mPerformBackup);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // Only a restoring instance holds the binding. Unbinding a connection that
            // onServiceDisconnected already released throws, which is why every exception here is
            // swallowed.
            if (mState == STATE_RESTORING) {
                unbindService(mBackupServiceConnection);
            }
        } catch (Exception ignoreMe) {
        }
    }

    @Override
    public void onBackPressed() {
        // Back never leaves this screen, so the activity only ends through the paths that set
        // RESULT_OK.
        Log.i(TAG, "ignore back key");
    }

    @Override
    public void onScrolledToBottom() {
        super.onScrolledToBottom();
        // During restore the next button stays hidden, because showRestoringScreen removed it and
        // a scroll must not bring it back.
        if (mState != STATE_RESTORING) {
            mNextButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequiresScroll() {
        super.onRequiresScroll();
        if (mState != STATE_RESTORING) {
            mNextButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void start() {
        // Captured before the checkboxes are disabled, and false whenever the backup section was
        // dropped.
        mPerformBackup = (mAgreeBackup != null) && mAgreeBackup.isChecked();

        // STATE_NONE takes the default branch. Once a restore has started or finished, a repeated
        // call only finishes the activity.
        switch (mState) {
        default:
            if (mAgreeBackup != null) {
                mAgreeBackup.setEnabled(false);
            }
            if (mAgreeRestore != null) {
                mAgreeRestore.setEnabled(false);
            }

            if (mAgreeRestore.isChecked()) {
                performRestore();
            } else {
                setupSyncEnableBackup();
                setResult(RESULT_OK);
                finish();
            }
            break;

        case STATE_RESTORING:
        case STATE_RESTORED:
            setResult(RESULT_OK);
            finish();
            break;

        }
    }

    /**
     * Starts the restore service.  Sets state to
     * STATE_RESTORING and transitions to the restoring screen.
     */
    public void performRestore() {
        // Set first, so the scroll callbacks and onDestroy already see a restore in progress.
        mState = STATE_RESTORING;

        showRestoringScreen();

        mGlsUser.setBackupAccount();

        final Intent restore = GLSUser.toInstalledService(this, new Intent(RESTORE_INTENT));
        // With flags 0, binding does not create the service itself; the startService call below
        // starts it. The end of the restore is then taken from onServiceDisconnected.
        if (!bindService(restore, mBackupServiceConnection, 0)) {
            Log.w(TAG, "Could not connect to restore service... skipping");
            // Even on failure, the flow goes through the handler, so onRestoreDone still applies
            // sync and finishes.
            mHandler.sendEmptyMessage(MESSAGE_RESTORE_DONE);
        } else {
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "Starting restore service");
            }

            // A null ComponentName means no service was started, so no disconnect will ever come
            // and the restore is ended at once.
            if (startService(restore) == null) {
                mHandler.sendEmptyMessage(MESSAGE_RESTORE_DONE);
            }
        }
    }

    /**
     * Applies the sync settings for the account, requests expedited syncs
     * and enables backup if requested.
     */
    public void setupSyncEnableBackup() {
        final Account account = mGlsUser.getAccount();

        if (isFirstAccount()) {
            // First account: enable syncing of all services.
            SyncAdapterType [] syncAdapters = ContentResolver.getSyncAdapterTypes();
            // For example, with 12 sync adapter types installed, each gets auto-sync on and the
            // hook records 12.
            for (SyncAdapterType sa: syncAdapters) {
                ContentResolver.setSyncAutomatically(account, sa.authority, true);
            }
            sTestHooks.mSyncEnabledCount = syncAdapters.length;
        } else {
            int syncCnt = 0;
            // Each list row's checked state is copied to its authority. For example, 5 rows with 3
            // checked turn 3 authorities on and 2 off, and record 3.
            int count = mSyncSettings.getCount();
            for (int i = 0; i < count; ++i) {
                final SyncSettingsFragment.SyncSettingsItem item =
                        (SyncSettingsFragment.SyncSettingsItem) mSyncSettings.getItemAtPosition(i);
                final String authority = item.getSyncAdapterType().authority;
                final boolean sync = mSyncSettings.isItemChecked(i);
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "Setting auto sync for account=" + account.name
                            + " authority=" + authority);
                }
                ContentResolver.setSyncAutomatically(account, authority, sync);
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "Requesting sync for account=" + account.name
                            + " authority=" + authority);
                }
                if (sync) {
                    ++syncCnt;
                }
            }
            sTestHooks.mSyncEnabledCount = syncCnt;
        }

        // Request an expedited sync of the media services now.
        final Bundle bundle = new Bundle();
        // These four expedited requests are made for every account, whatever the backup choice or
        // the list's checked rows.
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(account, "com.google.android.apps.magazines", bundle);
        ContentResolver.requestSync(account, "com.google.android.apps.books", bundle);
        ContentResolver.requestSync(account, "com.google.android.videos.sync", bundle);
        ContentResolver.requestSync(account, "com.google.android.music.MusicContent", bundle);

        // mPerformBackup comes from the checkbox in start(), from the session, from saved state,
        // or is forced false for a secondary user.
        if (mPerformBackup) {
            mGlsUser.setBackupAccount();
            sTestHooks.mBackupUserSet = mSession.mUsername;
            enableBackup(this, true);
        }
    }

    /**
     * Asks the BackupEnabler service to enable or disable backup.
     *
     * @param enable Whether to enable backup.
     * @return {@code enable}, or {@code false} if the service could not be started.
     */
    protected static boolean enableBackup(Context ctx, boolean enable) {
        final Intent intent = new Intent("com.google.android.backup.BackupEnabler");
        // The service receives the wanted on/off value as a boolean extra.
        intent.putExtra("BACKUP_ENABLE", enable);

        // Only these exceptions turn the result to false. Any other result from startService
        // returns enable unchanged.
        try {
            ctx.startService(GLSUser.toInstalledService(ctx, intent));
        } catch (SecurityException e) {
            Log.w(TAG, "Could not enable backup " + e);
            enable = false;
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            Log.w(TAG, "Could not enable backup " + e);
            enable = false;
        }
        return enable;
    }

    /**
     * ServiceConnection for determining when the restore has completed.
     */
    private final ServiceConnection mBackupServiceConnection = new ServiceConnection() {

        // The binder is never used; connecting only logs, and completion is signalled by the
        // disconnect below.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "Waiting for restore to finish");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "Restore Finished");
            }

            try {
                // It unbinds itself before posting, so onDestroy's later unbind attempt fails
                // harmlessly.
                unbindService(this);
            } catch (Exception e) {
                // Ignore.
            }
            mHandler.sendEmptyMessage(MESSAGE_RESTORE_DONE);
        }
    };

    /**
     * Restore is complete.  Advance to the appropriate state.
     */
    private void onRestoreDone() {
        // Marking RESTORED first keeps start() on its finish-only branch and stops onDestroy from
        // unbinding again.
        mState = STATE_RESTORED;

        setupSyncEnableBackup();
        setResult(RESULT_OK);

        finish();
    }

    /**
     * Sets up the UI to show the restoring layout.
     */
    private void showRestoringScreen() {
        // Hiding the next button keeps the user from leaving while restore runs.
        mNextButton.setVisibility(View.GONE);

        setTitle(R.string.restoring_title);

        // The progress bar and divider change only when both views exist in the current layout.
        if (mProgressBar != null && mTopDivider != null) {
            mProgressBar.setVisibility(View.VISIBLE);
            mTopDivider.setVisibility(View.GONE);
        }

        mPrimaryMessage.setText(getString(R.string.restoring_message));
        mPrimaryMessage.setVisibility(View.VISIBLE);

        // The sync list and the backup footer are hidden together, leaving only the title,
        // progress and restoring message.
        findViewById(R.id.sync_settings_layout).setVisibility(View.GONE);

        final View backupFooter = findViewById(R.id.bottom_scroll_view);
        if (backupFooter != null) {
            backupFooter.setVisibility(View.GONE);
        }
    }

    /**
     * Built on the thread that creates the activity, so onRestoreDone runs on that thread's looper
     * whether the message came from performRestore or from the service callback.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_RESTORE_DONE:
                onRestoreDone();
                break;

            default:
                Log.e(TAG, "received unexpected message, ignoring: " + msg.what);
                break;
            }
        }
    };

}
