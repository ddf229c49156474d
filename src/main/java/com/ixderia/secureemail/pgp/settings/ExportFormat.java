/*
 * Export format options: binary or ASCII output, as single, separate or zipped files.
 */
package com.ixderia.secureemail.pgp.settings;

public enum ExportFormat {
    BINARY_ZIP,
    ASCII_ASC,
    ASCII_SEPARATE_ASC,
    ASCII_ALL_ZIP,
    BINARY_ALL_ZIP,
}
