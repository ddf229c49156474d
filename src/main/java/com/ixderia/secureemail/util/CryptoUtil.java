/*
 * Encrypts and decrypts strings under a password. The Account overloads pass the account uuid as
 * that password. Each encryption draws a new salt and IV from one shared SecureRandom, derives the
 * key through deriveKey, and packs salt, IV and cipher text into one Base64 string without line
 * breaks. Decryption splits that string at the same fixed offsets. Changing any constant below
 * therefore makes earlier stored strings decrypt to null.
 */
package com.ixderia.secureemail.util;

import android.util.Base64;

import com.ixderia.secureemail.oldcode.Account;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based encryption of stored secrets: AES-128/CBC under a key derived with
 * PBKDF2-HMAC-SHA1 from the password and a random salt. The result is Base64 of salt, IV and
 * cipher text. An account's secrets (its mail password in the account manager) use the account
 * uuid as password.
 */
public class CryptoUtil {
    /**
     * Must be the same in both directions; the IV travels in the stored string, not the mode name.
     */
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final String KEY_FACTORY = "PBKDF2WithHmacSHA1";
    private static final int ITERATIONS = 1000;
    /**
     * 128 bits gives a 16-byte key, so AES runs as AES-128.
     */
    private static final int KEY_BITS = 128;
    /**
     * The salt occupies bytes 0 to 7 of the decoded data and the IV bytes 8 to 23. The cipher text
     * starts at byte 24.
     */
    private static final int SALT_BYTES = 8;
    private static final int IV_BYTES = 16;

    /**
     * Shared by all calls so salts and IVs come from one seeded generator.
     */
    private static final SecureRandom sRandom = new SecureRandom();

    public static String encrypt(Account account, String text) {
        return encrypt(account.getUuid(), text);
    }

    public static String decrypt(Account account, String encrypted) {
        return decrypt(account.getUuid(), encrypted);
    }

    /**
     * Null text gives null, as does a failure of the cipher.
     */
    public static String encrypt(String password, String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] salt = new byte[SALT_BYTES];
            byte[] iv = new byte[IV_BYTES];
            sRandom.nextBytes(salt);
            sRandom.nextBytes(iv);

            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, deriveKey(password, salt), new IvParameterSpec(iv));
            // PKCS5 padding rounds up to the next 16-byte block and always adds at least one byte.
            // "abc" becomes 16 bytes, giving 40 bytes in all and 56 Base64 characters.
            byte[] cipherText = cipher.doFinal(text.getBytes("UTF-8"));

            byte[] result = new byte[SALT_BYTES + IV_BYTES + cipherText.length];
            System.arraycopy(salt, 0, result, 0, SALT_BYTES);
            System.arraycopy(iv, 0, result, SALT_BYTES, IV_BYTES);
            System.arraycopy(cipherText, 0, result, SALT_BYTES + IV_BYTES, cipherText.length);
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            AppLogger.logError(e);
            return null;
        }
    }

    /**
     * Null when the text is null, damaged or was encrypted with another password.
     */
    public static String decrypt(String password, String encrypted) {
        if (encrypted == null) {
            return null;
        }
        try {
            byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
            // At least one cipher block must follow the 24-byte header, so 24 bytes or fewer
            // return null without touching the cipher.
            if (data.length <= SALT_BYTES + IV_BYTES) {
                return null;
            }
            byte[] salt = new byte[SALT_BYTES];
            System.arraycopy(data, 0, salt, 0, SALT_BYTES);

            Cipher cipher = Cipher.getInstance(CIPHER);
            // The IV is read in place from bytes 8 to 23 rather than copied out.
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(password, salt), new IvParameterSpec(data, SALT_BYTES, IV_BYTES));
            byte[] plain = cipher.doFinal(data, SALT_BYTES + IV_BYTES, data.length - SALT_BYTES - IV_BYTES);
            return new String(plain, "UTF-8");
        } catch (GeneralSecurityException | UnsupportedEncodingException | IllegalArgumentException e) {
            AppLogger.logError(e);
            return null;
        }
    }

    private static SecretKeySpec deriveKey(String password, byte[] salt) throws GeneralSecurityException {
        // A null password is treated as the empty string in both directions, so encrypt and
        // decrypt with null still match.
        char[] chars = (password == null ? "" : password).toCharArray();
        SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_FACTORY);
        // The same password and salt always give the same key, which is why the salt is stored
        // with the data.
        byte[] key = factory.generateSecret(new PBEKeySpec(chars, salt, ITERATIONS, KEY_BITS)).getEncoded();
        return new SecretKeySpec(key, "AES");
    }
}
