/*
 * A background task that parses each given string into recipient info and asks KeyManager to
 * resolve that recipient's key, one string at a time and in order.
 */
package com.ixderia.secureemail.pgp.keys;

import com.ixderia.secureemail.model.JwsRecipientInfo;
import com.app.task.BackgroundTask;

public class RecipientImportTask extends BackgroundTask
{
    @Override
    protected Object doInBackground(Object[] params)
    {
        // The params array must be a String[] at runtime, or this cast throws ClassCastException.
        return importRecipients((String[]) params);
    }


    protected Void importRecipients(String... uriList)
    {
        for (String uri : uriList)
        {
            JwsRecipientInfo recipientInfo = JwsRecipientInfo.buildFromString(uri);
            KeyManager.resolveRecipientKey(recipientInfo);
        }
        return null;
    }
}
