package com.ixderia.secureemail.oldcode.helper;

/**
 * String helpers.
 */
public class Utility {

    /**
     * Joins the parts' string forms with the separator; null parts give empty strings. A null
     * array gives null and an empty one "".
     */
    public static String combine(Object[] parts, char separator) {
        if (parts == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            if (parts[i] != null) {
                sb.append(parts[i].toString());
            }
        }
        return sb.toString();
    }
}
