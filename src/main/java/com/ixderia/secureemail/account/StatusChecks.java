/*
 * Case-insensitive test of whether a status is "Creating" or "Pending"; null gives false.
 */
package com.ixderia.secureemail.account;

public class StatusChecks {
    public static boolean isCreatingOrPending(String status) {
        return "Creating".equalsIgnoreCase(status) || "Pending".equalsIgnoreCase(status);
    }
}
