/*
 * Imports and exports app-wide or per-account shared preferences as files, delegating the reading
 * and writing to SecureEmailApplication or Account and reporting success as a boolean.
 */
package com.ixderia.secureemail.util;

import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;

import java.io.File;
import java.io.IOException;

public class PreferenceFiles
{
    /**
     * Returns false when the file does not exist.
     */
    public static boolean loadPreferences(String filePath)
    {
        boolean success = false;
        File prefsFile = new File(filePath);
        if(prefsFile.exists())
            success = SecureEmailApplication.loadSharedPreferencesFromFile(prefsFile);

        return success;
    }

    /**
     * Any existing file is deleted and an empty one created before saving, so the target is
     * replaced rather than appended to; an IOException while creating it returns false.
     */
    public static boolean savePreferences(String filePath)
    {
        boolean success = false;
        try {
            File prefsFile = new File(filePath);
            if(prefsFile.exists())
                prefsFile.delete();
            prefsFile.createNewFile();
            success = SecureEmailApplication.saveSharedPreferencesToFile(prefsFile);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Returns false without reading anything when the file is missing or the account is null.
     */
    public static boolean loadAccountPreferences(Account account, String filePath)
    {
        boolean success = false;
        File prefsFile = new File(filePath);
        if(prefsFile.exists() && account != null)
            success = account.loadSharedPreferencesFromFile(prefsFile);

        return success;
    }

    /**
     * Same replace-then-save order as savePreferences; the account must be non-null, because only
     * IOException is caught here.
     */
    public static boolean saveAccountPreferences(Account account, String filePath)
    {
        boolean success = false;
        try {
            File prefsFile = new File(filePath);
            if(prefsFile.exists())
                prefsFile.delete();
            prefsFile.createNewFile();
            success = account.saveSharedPreferencesToFile(prefsFile);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return success;
    }
}
