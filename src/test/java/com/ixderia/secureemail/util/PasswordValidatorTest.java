/*
 * Checks that validatePassword returns the message of the first rule a password breaks, or null
 * when it passes, for the EWS rule and the passphrase rule.
 */
package com.ixderia.secureemail.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.ixderia.secureemail.util.PasswordValidator.PasswordRule;

@RunWith(RobolectricTestRunner.class)
public class PasswordValidatorTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void ewsRuleChecksLengthThenCharacters() {
        // "Ab1" is too short, so the length message comes back even though it has a digit. The
        // digit check is reached only with 8 or more characters, as "Abcdefgh" shows.
        assertEquals("The password must be at least 8 characters long.",
                PasswordValidator.validatePassword(mContext, "Ab1", PasswordRule.EWS_RULE));
        assertEquals("The password must contain at least 1 digit(s).",
                PasswordValidator.validatePassword(mContext, "Abcdefgh", PasswordRule.EWS_RULE));
        // The password is long enough and has a digit, so only the non-ASCII é is left to break
        // the rule.
        assertEquals("The password contains a character that is not allowed.",
                PasswordValidator.validatePassword(mContext, "Abcdefg1\u00e9", PasswordRule.EWS_RULE));
        assertNull(PasswordValidator.validatePassword(mContext, "Abcdefg1", PasswordRule.EWS_RULE));
    }

    @Test
    public void passphraseRuleNeedsOnlyLength() {
        // Eight lowercase letters with no digit pass, so this rule demands only length.
        assertNull(PasswordValidator.validatePassword(mContext, "abcdefgh", PasswordRule.KEY_PASSPHRASE_RULE));
    }
}
