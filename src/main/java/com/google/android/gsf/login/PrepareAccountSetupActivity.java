/*
 * Asks a workflow service client for a pending intent that launches the account setup workflow,
 * starts it for a result, and passes the outcome back to its own caller. onCreate builds the
 * screen and starts an AsyncTask. The task's background step builds the request from this app's
 * package, uid and a fresh session id, and its UI-thread step launches the intent under request
 * code 1043. onActivityResult finishes with RESULT_OK and the returned data only when that code
 * comes back with RESULT_OK; every other path finishes with RESULT_CANCELED. mTask is shared by
 * onCreate, the task's completion and onDestroy, so a pending lookup can be cancelled.
 */
package com.google.android.gsf.login;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.auth.firstparty.delegate.AccountSetupWorkflowServiceClient;
import com.google.android.gms.auth.firstparty.delegate.SetupAccountWorkflowRequest;
import com.google.android.gms.auth.firstparty.shared.AppDescription;

import java.util.UUID;

/**
 * Facilitates possible directing the user through a cloud account setup workflow in the Account
 * Manager.
 */
public class PrepareAccountSetupActivity extends BaseActivity {
    private static final String LOG_PREFIX = "[" + PrepareAccountSetupActivity.class
            .getSimpleName() + "]";

    /**
     * Holds the pending lookup, or null once it has completed or been cancelled; onPostExecute and
     * onDestroy both clear it.
     */
    private AsyncTask<Object, Object, PendingIntent> mTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(2130903081);
        setTitle(2131231100);
        final TextView description = (TextView) findViewById(R.id.description);
        description.setText(2131231101);
        final Button cancelButton = (Button) findViewById(R.id.cancel_button);
        // Hides the cancel button, so the user cannot abort from this screen while the lookup
        // runs.
        cancelButton.setVisibility(View.GONE);

        // Cancels any earlier lookup before the reference is replaced, so at most one task is
        // tracked.
        if (mTask != null) mTask.cancel(true);

        mTask = new AsyncTask<Object, Object, PendingIntent>() {
            @Override
            protected PendingIntent doInBackground(Object... params) {
                Context context = getApplicationContext();
                // A new random UUID for each lookup, passed as both session-id arguments of the
                // description.
                final String sessionId = UUID.randomUUID().toString();
                final String packageName = context.getPackageName();
                final int uid = context.getApplicationInfo().uid;
                final AppDescription appDesc = new AppDescription(packageName, uid, sessionId,
                        sessionId);
                final SetupAccountWorkflowRequest req =  new SetupAccountWorkflowRequest(appDesc)
                        .setBackupAccount(mSession.mSetupWizard)
                        .setOptions(mSession.mAccountManagerOptions);
                AccountSetupWorkflowServiceClient client =
                        new AccountSetupWorkflowServiceClient(context);
                return client.getAccountSetupWorkflowIntent(req);
            }

            @Override
            protected void onPostExecute(PendingIntent pendingIntent) {
                // Cleared first so that onDestroy does not cancel a task that has already
                // finished.
                mTask = null;
                super.onPostExecute(pendingIntent);
                // A null result means no workflow intent was obtained, and the caller sees a
                // cancellation.
                if (pendingIntent == null) {
                    Log.w("GLSActivity", LOG_PREFIX + " Could not retrieve setup workflow result.");
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                }
                try {
                    IntentSender intentSender = pendingIntent.getIntentSender();
                    // Uses request code 1043, the only code onActivityResult accepts, and passes
                    // no fill-in intent or flags.
                    startIntentSenderForResult(intentSender, 1043, null, 0, 0, 0);
                } catch (Exception e) {
                    Log.w("GLSActivity", LOG_PREFIX + " error initiateing setup workflow.", e);
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTask != null) {
            mTask.cancel(true);
            mTask = null;
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        Log.w("GLSActivity", LOG_PREFIX + " onActivityResult");
        // Any non-OK result, for any request code, is reported as a cancellation before the code
        // is checked.
        if (RESULT_OK != result) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        switch (request) {
            case 1043:
                setResult(RESULT_OK, data);
                finish();
                break;
            default:
                Log.wtf("GLSActivity", LOG_PREFIX + " Unexpected requestCode:" + request);
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }
}
