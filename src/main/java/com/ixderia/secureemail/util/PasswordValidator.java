/*
 * Checks a password against a PasswordRule and returns the first broken requirement as a localized
 * message, or null when the password passes.
 */
package com.ixderia.secureemail.util;

import android.content.Context;

import com.ixderia.secureemail.R;

public class PasswordValidator {

    /**
     * Limits in constructor order are min length, max length, and minimum counts of digits,
     * uppercase and lowercase; the passphrase rule has no character-class minimums.
     */
    public enum PasswordRule {
        EWS_RULE(8, 64, 1, 1, 1),
        KEY_PASSPHRASE_RULE(8, 64, 0, 0, 0);

        int minLength;
        int maxLength;
        int minDigits;
        int minUppercase;
        int minLowercase;

        PasswordRule(int minLength, int maxLength, int minDigits, int minUppercase, int minLowercase) {
            this.minLength = minLength;
            this.maxLength = maxLength;
            this.minDigits = minDigits;
            this.minUppercase = minUppercase;
            this.minLowercase = minLowercase;
        }

    }


    /**
     * Checks run in the order length, character range, digits, uppercase, lowercase. For example,
     * "abc12345" under EWS_RULE passes length and digits but fails on zero uppercase.
     */
    public static String validatePassword(Context context, String password, PasswordRule rule) {
        if (password.length() < rule.minLength) {
            return context.getString(R.string.password_error_too_short, rule.minLength);
        }
        if (password.length() > rule.maxLength) {
            return context.getString(R.string.password_error_too_long, rule.maxLength);
        }


        int countDigits = 0;
        int countUpperCase = 0;
        int countLowercase = 0;

        for (int i = 0; i < password.length(); ++i) {
            char c = password.charAt(i);
            // Only characters from space through 0x7f are allowed; anything else, such as an
            // accented letter, fails at once.
            if (c >= 0x20 && c <= 0x7f) {
                if (Character.isDigit(c)) {
                    ++countDigits;
                }
                else if (Character.isUpperCase(c)) {
                    ++countUpperCase;
                }
                else if (Character.isLowerCase(c)) {
                    ++countLowercase;
                }
            }
            else {
                return context.getString(R.string.password_error_illegal_character);
            }
        }

        if (countDigits < rule.minDigits) {
            return context.getString(R.string.password_error_at_least_digit, rule.minDigits);
        }

        if (countUpperCase < rule.minUppercase) {
            return context.getString(R.string.password_error_at_least_uppercase, rule.minUppercase);
        }

        if (countLowercase < rule.minLowercase) {
            return context.getString(R.string.password_error_at_least_lowercase, rule.minLowercase);
        }

        return null;
    }
}
