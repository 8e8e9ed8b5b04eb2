package com.google.android.gsf;

import com.google.android.gsf.GoogleLoginCredentialsResult;
import com.google.android.gsf.LoginData;

/**
 * Binder of GoogleLoginService for callers that predate the account manager.
 */
interface IGoogleLoginService {
    String[] getAccounts();
    String getPrimaryAccount();
    String getAccount(boolean useGoogleOnly);
    String peekCredentials(String username, String service);
    GoogleLoginCredentialsResult blockingGetCredentials(String account, String authTokenType, boolean notifyAuthFailure);
    void invalidateAuthToken(String authtoken);
    long getAndroidId();
    int waitForAndroidId();
    void saveUsernameAndPassword(String account, String password, int flags);
    void tryNewAccount(in LoginData loginData);
    void saveNewAccount(in LoginData loginData);
    void updatePassword(in LoginData loginData);
    boolean verifyStoredPassword(String account, String password);
    void deleteOneAccount(String account);
    void deleteAllAccounts();
    void saveAuthToken(String account, String service, String authtoken);
}
