/*
 * Selects which attachments go on to download and decryption. It is a stateless shared instance:
 * it passes everything when the decrypt-all setting is on, and otherwise passes only names in the
 * PGPexch HTML form.
 */
package com.ixderia.secureemail.account;

import com.ixderia.secureemail.database.AppSettings;
import com.ixderia.secureemail.model.JwsAttachmentInfo;

import rx.functions.Func1;

final class AttachmentFilter implements Func1 {

    private static final AttachmentFilter instance = new AttachmentFilter();

    private AttachmentFilter() {
    }

    public static Func1 getInstance() {
        return instance;
    }

    @Override
    public Object call(Object attachmentObj) {
        if (AppSettings.isDecryptAllAttachmentsEnabled()) return true;
        JwsAttachmentInfo attachment = (JwsAttachmentInfo) attachmentObj;
        // The whole name must match. For example, "PGPexch.htm.pgp" passes, but
        // "PGPexch.htm.pgp.bak" does not.
        return attachment.name.matches(".*?PGPexch.*?\\.htm.*?\\.pgp");
    }
}
