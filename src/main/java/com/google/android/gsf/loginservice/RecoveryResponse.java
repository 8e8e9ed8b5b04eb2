/*
 * Turns the key/value map from the recovery backend into a result object for one account. The
 * static factory make is the only way to build one. It records a server-reported error, or
 * "BadResponse" when the action or detail code names no enum constant. Otherwise it copies the
 * action, detail, three yes/no flags and the optional contact and country strings. When getError
 * is non-null, the remaining fields are left unset.
 */
package com.google.android.gsf.loginservice;

import android.util.Log;

import java.util.Map;

public class RecoveryResponse {
    public enum Action {
        REQUEST_RECOVERY_INFO,
        VERIFY_RECOVERY_INFO,
        NONE
    }
    public enum Detail {
        EMAIL_ONLY,
        PHONE_ONLY,
        BOTH
    }
    private String mAccount;
    private String mSecondaryEmail;
    private String mPhoneNumber;
    private boolean mIsRecoveryInterstitialSuggested;
    private boolean mIsRecoveryInfoNeeded;
    private boolean mIsRecoveryUpdateAllowed;
    private String mError;
    private Action mAction;
    private Detail mDetail;
    private String mCountryList;
    private String mDefaultCountryCode;
    private RecoveryResponse() {
    }

    private static void checkNotNull(Object o, String message) {
        if (o == null) throw new IllegalArgumentException(message);
    }
    /**
     * Throws IllegalArgumentException on a null account, and a null results map would throw
     * NullPointerException at the first lookup.
     */
    public static RecoveryResponse make(String account, Map<String, String> results) {
        RecoveryResponse response = new RecoveryResponse();
        checkNotNull(account, "Account cannot be null");
        response.mAccount = account;
        // A server error wins outright: no other key is read, so mAction and mDetail stay null.
        if (results.containsKey("r__error")) {
            Log.e("Recovery", "Error from server: " + results.get("r__error"));
            response.mError = results.get("r__error");
        } else {
            try {
                // A missing r_action makes valueOf(null) throw NullPointerException, and an
                // unknown name throws IllegalArgumentException. Both land in the catch, which
                // stops parsing with "BadResponse".
                response.mAction = Action.valueOf(results.get("r_action"));
            } catch (RuntimeException re) {
                Log.e("Recovery", "Bad value for Action: " + results.get("r_action"), re);
                response.mError = "BadResponse";
                return response;
            }
            // Detail is optional, but when present it must match a constant name exactly: "BOTH"
            // is accepted and "both" is rejected.
            if (results.containsKey("r_detail")) {
                try {
                    response.mDetail = Detail.valueOf(results.get("r_detail"));
                } catch (RuntimeException re) {
                    Log.e("Recovery", "Bad value for Detail: " + results.get("r_detail"), re);
                    response.mError = "BadResponse";
                    return response;
                }
            }
            // Only the exact string "1" sets a flag; "true", "0" or an absent key leave it false.
            if (results.containsKey("r_recovery_interstitial_suggested")) {
                response.mIsRecoveryInterstitialSuggested =
                        "1".equals(results.get("r_recovery_interstitial_suggested"));
            }
            if (results.containsKey("r_recovery_info_needed")) {
                response.mIsRecoveryInfoNeeded =
                        "1".equals(results.get("r_recovery_info_needed"));
            }
            if (results.containsKey("r_recovery_update_allowed")) {
                response.mIsRecoveryUpdateAllowed =
                        "1".equals(results.get("r_recovery_update_allowed"));
            }
            // Keys absent from the reply leave these fields null.
            response.mSecondaryEmail = results.get("r_secondaryEmail");
            response.mPhoneNumber = results.get("r_phone_number");
            response.mCountryList = results.get("r_country_list");
            response.mDefaultCountryCode = results.get("r_country");
        }
        return response;
    }

    public Detail getDetail() {
        return mDetail;
    }
    public String getCountryList() {
        return mCountryList;
    }

    public String getDefaultCountryCode() {
        return mDefaultCountryCode;
    }
    public String getError() {
        return mError;
    }
}
