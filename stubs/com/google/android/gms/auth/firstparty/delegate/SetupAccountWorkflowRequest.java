// Stand-in for the account-setup client's request: who asks, whether the new account becomes the
// backup account, and the account manager options to pass on.
package com.google.android.gms.auth.firstparty.delegate;

import android.os.Bundle;

import com.google.android.gms.auth.firstparty.shared.AppDescription;

public class SetupAccountWorkflowRequest {
    final AppDescription mCaller;
    boolean mBackupAccount;
    Bundle mOptions=new Bundle();

    public SetupAccountWorkflowRequest(AppDescription caller) {
        mCaller=caller;
    }

    public SetupAccountWorkflowRequest setBackupAccount(boolean backupAccount) {
        mBackupAccount=backupAccount;
        return this;
    }

    public SetupAccountWorkflowRequest setOptions(Bundle options) {
        mOptions=options == null ? new Bundle() : options;
        return this;
    }
}
