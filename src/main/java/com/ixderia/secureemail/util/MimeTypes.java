package com.ixderia.secureemail.util;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * MIME type from a file name's extension. UNKNOWN, the wildcard type, means the name does not
 * tell.
 */
public class MimeTypes {
    public static final String UNKNOWN = "*/*";

    public static String getMimeType(String fileName) {
        if (fileName == null) {
            return UNKNOWN;
        }
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot == fileName.length() - 1) {
            return UNKNOWN;
        }
        String extension = fileName.substring(dot + 1).toLowerCase(Locale.US);
        switch (extension) {
            // PGP files, which the platform table does not know
            case "gpg":
            case "pgp":
                return "application/pgp-encrypted";
            case "asc":
                return "application/pgp-keys";
            case "vcf":
                return "text/x-vcard";
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type != null ? type : UNKNOWN;
    }
}
