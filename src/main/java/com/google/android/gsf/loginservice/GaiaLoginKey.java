/*
 * Maps each login parameter to the exact key string used in requests and responses, such as
 * PASSWORD to "Passwd". getWire returns that string.
 */
package com.google.android.gsf.loginservice;

public enum GaiaLoginKey {
    ACCOUNT_TYPE("accountType"),
    ANDROID_ID("androidId"),
    SECURITY_TOKEN("securityToken"),
    EMAIL("Email"),
    ENCRYPTED_PASSWORD("EncryptedPasswd"),
    PASSWORD("Passwd"),
    TOKEN("Token"),
    ACCOUNT_SERVICE("service"),
    ACCOUNT_SOURCE("source"),
    CAPTCHA_ANSWER("logincaptcha"),
    CAPTCHA_REQUIRED("CaptchaRequired"),
    CAPTCHA_TOKEN("logintoken"),
    CAPTCHA_URL("CaptchaUrl"),
    CAPTCHA_DATA("CaptchaData"),
    CLIENT_LOGIN_DISABLED("ClientLoginDisabled"),
    SHA1HASH("sha1hash"),
    FLAGS("flags"),
    ;
    
    private final String wireKey;
    
    private GaiaLoginKey(String wireKey) {
        this.wireKey = wireKey;
    }

    /**
     * @return The wire key representation for the web.
     */
    public String getWire() {
        return wireKey;
    }
}
