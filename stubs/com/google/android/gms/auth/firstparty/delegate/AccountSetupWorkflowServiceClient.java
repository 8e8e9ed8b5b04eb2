// Stand-in for the account-setup client: the workflow it hands out is this project's own
// add-account flow (login.AccountIntroActivity) in the calling package.
package com.google.android.gms.auth.firstparty.delegate;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AccountSetupWorkflowServiceClient {
    private final Context mContext;

    public AccountSetupWorkflowServiceClient(Context context) {
        mContext=context;
    }

    /**
     * The intent carries the request's options as extras, asks for an added account, and marks a
     * backup-account request as a setup-wizard run ("firstRun"), the mode in which the flow sets
     * the backup account.
     */
    public PendingIntent getAccountSetupWorkflowIntent(SetupAccountWorkflowRequest request) {
        Intent intent=new Intent()
                .setClassName(request.mCaller.getPackageName(),
                        "com.google.android.gsf.login.AccountIntroActivity")
                .putExtras(request.mOptions)
                .putExtra("addAccount", true)
                .putExtra("firstRun", request.mBackupAccount);
        return PendingIntent.getActivity(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
