/*
 * Lists the choices for downloading message content in the background, each paired with a string
 * resource. toString resolves the localised label through the application instance. getEntries and
 * getEntryValues build matching arrays of labels and constant names.
 */
package com.ixderia.secureemail.model;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;

public enum MessageContentDownload {
    WIFI_ONLY(R.string.download_email_content_in_bg_wifi_only),
    ALWAYS(R.string.download_email_content_in_bg_always),
    NEWER(R.string.download_email_content_in_bg_never);

    private int mStringRes;
    private MessageContentDownload(int stringRes){
        this.mStringRes = stringRes;
    }

    @Override
    public String toString(){
        return SecureEmailApplication.getInstance().getString(this.mStringRes);
    }
    /**
     * Indexing by ordinal keeps both arrays in declaration order, so entries[i] is the label for
     * getEntryValues()[i].
     */
    public static String[] getEntries(){
        String[] entries = new String[MessageContentDownload.values().length];
        for(MessageContentDownload entity : MessageContentDownload.values()){
            entries[entity.ordinal()] = entity.toString();
        }
        return entries;
    }

    public static String[] getEntryValues(){
        String[] entries = new String[MessageContentDownload.values().length];
        for(MessageContentDownload entity : MessageContentDownload.values()){
            entries[entity.ordinal()] = entity.name();
        }
        return entries;
    }

}
