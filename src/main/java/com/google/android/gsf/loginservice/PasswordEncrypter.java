package com.google.android.gsf.loginservice;

import android.content.ContentResolver;
import android.util.Base64;

import com.google.android.gsf.Gservices;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts the password with the public key from the settings ("google_login_public_key", Base64
 * of an X.509 RSA key), so only the account server can read it, and hashes it for "sha1hash".
 */
public class PasswordEncrypter {

    /**
     * RSA-OAEP (SHA-1) over the UTF-8 password, as URL-safe Base64 without padding or line breaks,
     * so the result never contains a space (a stored password with a space is a master token).
     */
    public static String encryptPassword(ContentResolver cr, String email, String password) {
        String key=Gservices.getString(cr, "google_login_public_key");
        if (key == null) {
            throw new IllegalStateException("No google_login_public_key setting");
        }
        try {
            PublicKey publicKey=KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
            Cipher cipher=Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] encrypted=cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted,
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot encrypt password", e);
        }
    }

    /**
     * Lowercase hex SHA-1 of the UTF-8 bytes of email followed by password.
     */
    public static String hashPassword(String email, String password) {
        try {
            byte[] digest=MessageDigest.getInstance("SHA-1").digest(
                    (email + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex=new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
