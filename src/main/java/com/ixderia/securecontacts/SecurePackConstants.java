/*
 * Shared constants for a set of companion apps and a policy manager package. They cover intent
 * extra keys, account types, package names, MIME types for contact data rows, intent actions and
 * edit-contact content URIs.
 */
package com.ixderia.securecontacts;

import android.net.Uri;

public class SecurePackConstants {

    public final static String SECUREPACK_EXTRA_DISPLAY_NAME = "com.ixderia.bundle.DISPLAY_NAME";
    public final static String SECUREPACK_EXTRA_UPN = "com.ixderia.bundle.UPN";

    public static final String SECUREVOICE_ACCOUNT_TYPE = "com.ixderia.securevoice.authenticator";
    public static final String SECURECHAT_ACCOUNT_TYPE = "com.ixderia.securechat.authenticator";
    public static final String SECUREEMAIL_ACCOUNT_TYPE = "com.ixderia.secureemail.authenticator";

    /**
     * DeviceContactsUtils compares these package names with an authenticator's package to set
     * isSecureApp. SecurePackUtils also uses them as SharedPreferences keys for the last known
     * installed state.
     */
    public static final String SECUREVOICE_PACKAGE = "com.ixderia.securevoice";
    public static final String SECURECHAT_PACKAGE = "com.ixderia.securechat";
    public static final String SECUREEMAIL_PACKAGE = "com.ixderia.secureemail";
    /**
     * The presence of this package, installed and enabled, is all that isSecureOS checks.
     */
    public static final String POLICY_MANAGER_PACKAGE = "com.ixderia.policymanager";

    /**
     * These follow the vnd.android.cursor.item/ form that ContactsContract uses for custom data
     * rows.
     */
    public static final String SECURECHAT_MIME_TYPE = "vnd.android.cursor.item/vnd.ixderia.securechat.android.profile";
    public static final String SECUREEMAIL_MIME_TYPE = "vnd.android.cursor.item/vnd.ixderia.secureemail.android.profile";
    public static final String SECUREVOICE_MIME_TYPE = "vnd.android.cursor.item/vnd.ixderia.securevoice.android.profile";

    public static final String SECURECHAT_INTENT = "com.ixderia.securechat.action.CHAT_TO";
    public static final String SECUREEMAIL_INTENT = "com.ixderia.secureemail.action.MAIL_TO";
    public static final String SECUREVOICE_INTENT = "com.ixderia.securevoice.action.CALL_TO";

    public static final String ACTION_EDIT_CONTACT = "com.ixderia.intent.action.EDIT_CONTACT";

    /**
     * Parsed once, when the class loads.
     */
    public static final Uri SECURECHAT_EDIT_CONTACT_URI = Uri.parse("content://com.ixderia.securechat_editcontact/");
    public static final Uri SECUREVOICE_EDIT_CONTACT_URI = Uri.parse("content://com.ixderia.securevoice_editcontact/");
    public static final Uri SECUREEMAIL_EDIT_CONTACT_URI = Uri.parse("content://com.ixderia.secureemail_editcontact/");

}
