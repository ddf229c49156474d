/*
 * Helpers for checking whether text is null or empty, joining objects with a delimiter, and
 * comparing any two CharSequences by content.
 */
package com.ixderia.secureemail.util;

public class StringUtils {

    public static boolean isNullOrEmpty(CharSequence charSequence){
        return charSequence == null || charSequence.length() == 0;
    }

    /**
     * The delimiter goes only between tokens, and each token is appended as its string form, so a
     * null token becomes "null". For example, join(", ", [a, b, c]) gives "a, b, c".
     */
    public static String join(CharSequence delimiter, Object[] tokens) {
        boolean firstTime = true;
        StringBuilder sb = new StringBuilder();
        for (Object token: tokens) {
            if (firstTime) {
                firstTime = false;
            } else {
                sb.append(delimiter);
            }
            sb.append(token);
        }
        return sb.toString();
    }

    /**
     * Two nulls or the same reference are equal. Otherwise the lengths are compared first, then
     * String.equals is used when both are Strings, and a char-by-char loop for other kinds such as
     * StringBuilder.
     */
    public static boolean areEqual(CharSequence s1, CharSequence s2) {
        if (s1 == s2) {
            return true;
        }
        if (s1 == null || s2 == null) {
            return false;
        }
        int l1 = s1.length();
        if (l1 != s2.length()) {
            return false;
        }

        if (s1 instanceof String && s2 instanceof String) {
            return s1.equals(s2);
        }
        else {
            for (int i = 0; i < l1; i++) {
                if (s1.charAt(i) != s2.charAt(i)) {
                    return false;
                }
            }
            return true;
        }
    }
}
