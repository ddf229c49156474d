/*
 * Formats a byte count with one decimal in the largest fitting binary unit, capped at TB;
 * negatives show as "0 B".
 */
package com.ixderia.secureemail.util;

import java.util.Locale;

/**
 * Human-readable file sizes in binary units: "512 B", "1.5 KB", "20.3 MB".
 */
public class FileSizeFormatter {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    public static String formatSize(long size) {
        if (size < 1024) {
            return Math.max(size, 0) + " " + UNITS[0];
        }
        double value = size;
        int unit = 0;
        // 1536 divides once to 1.5, giving "1.5 KB".
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, UNITS[unit]);
    }
}
