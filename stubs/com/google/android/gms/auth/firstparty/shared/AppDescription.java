// Stand-in for the account-setup client's description of the calling app (package, uid and the
// ids of the new and the calling setup session); the workflow here needs only the package.
package com.google.android.gms.auth.firstparty.shared;

public class AppDescription {
    private final String mPackageName;

    public AppDescription(String packageName, int uid, String sessionId, String callingSessionId) {
        mPackageName=packageName;
    }

    public String getPackageName() {
        return mPackageName;
    }
}
