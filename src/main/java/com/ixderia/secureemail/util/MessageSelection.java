/*
 * Tracks a multi-message selection that can cover a whole folder up to a cutoff time without
 * listing every message. After begin, a message received at or before cutoffTime is selected
 * unless its key is in removedKeys, and a newer one only if its key is in addedKeys; without
 * begin, only addedKeys are selected. applyChange records toggles, and isIncluded, buildSelection
 * and countMessages apply the same rule in memory, as an SQL clause, and as a count.
 */
package com.ixderia.secureemail.util;

import android.content.Context;

import com.ixderia.secureemail.database.DatabaseContract;
import com.ixderia.secureemail.database.sync.MailSyncDb;

import java.util.HashMap;

public class MessageSelection
{
    /**
     * Key to subject for explicitly selected messages: newer than the cutoff while active, or any
     * message while inactive.
     */
    private HashMap<String, String> addedKeys = new HashMap<String, String>();
    /**
     * Key to subject for messages at or before the cutoff that were deselected while active.
     */
    private HashMap<String, String> removedKeys = new HashMap<String, String>();

    private boolean active;
    /**
     * A value of 0 means not yet queried, so a folder with no messages up to the cutoff is queried
     * again on every count.
     */
    private int cachedCount;
    private long cutoffTime;

    /*
    Selection is currently active or added keys exist
     */
    public boolean isModified()
    {
        return active || !addedKeys.isEmpty();
    }

    public void begin(long cutOff)
    {
        this.active = true;
        this.cachedCount = 0;
        this.cutoffTime = cutOff;

        addedKeys.clear();
        removedKeys.clear();
    }

    /**
     * Example: active with cutoff 1000, a message received at 900 is included unless deselected,
     * and one at 1500 only if it was added.
     */
    public boolean isIncluded(String key, long receivedTime)
    {
        return (active &&
                receivedTime <= cutoffTime &&
                !removedKeys.containsKey(key)) ||
                addedKeys.containsKey(key);
    }

    public void reset()
    {
        active = false;
        cachedCount = 0;

        addedKeys.clear();
        removedKeys.clear();

        cutoffTime = 0;
    }

    /**
     * While active, newer messages toggle membership in addedKeys and older ones in removedKeys,
     * where a deselect adds the key; while inactive, only addedKeys changes.
     */
    public void applyChange(String key, String subject, boolean added, long receivedTime)
    {
        if(active)
        {
            if(receivedTime > cutoffTime)
            {
                if (added)
                    addedKeys.put(key, subject);
                else
                    addedKeys.remove(key);
            }
            else
            {
                if (!added)
                    removedKeys.put(key, subject);
                else
                    removedKeys.remove(key);
            }
        }
        else
        {
            //not started
            if(added)
                addedKeys.put(key, subject);
            else
                addedKeys.remove(key);
        }
    }

    /**
     * The added-key clause sits outside the folder parentheses, so when active it is OR-ed and
     * added keys match regardless of folderSelection; when inactive it is AND-ed, and with no
     * added keys the folder selection is returned alone.
     */
    public String buildSelection(String folderSelection, String columnName, String uniqueSuffix)
    {
        //baseSelection
        //AND NOT IN (removed)
        //OR IN (added)

        String selection = "( (" + folderSelection + ") ";
        if(active)
        {
            //add cutoff time
            selection += " AND " + DatabaseContract.Tables.MessageColumns2.receivedTime.name() + " <= \"" + cutoffTime + "\"";

            //add extra condition for NOT IN
            if(!removedKeys.isEmpty())
            {
                StringBuilder not_in = new StringBuilder("\"");
                for(String key : removedKeys.keySet())
                {
                    // Each double quote inside a key is doubled, so the key stays within its
                    // double-quoted literal.
                    not_in.append(String.valueOf(key).replace("\"", "\"\""));
                    not_in.append("\", \"");
                }
                // Example: keys a and b build "a", "b", " and dropping the last three characters
                // leaves "a", "b"; the map is non-empty here, so there is always a separator to
                // drop.
                not_in.delete(not_in.length() - 3, not_in.length());
                selection += " AND " + columnName + " NOT IN ( " + not_in + ")";
            }
        }
        selection += ")";

        //add OR IN
        if(!addedKeys.isEmpty())
        {
            if(active)
                selection += " OR ";
            else
                selection += " AND ";

            StringBuilder in = new StringBuilder("\"");
            for(String key : addedKeys.keySet())
            {
                in.append(String.valueOf(key).replace("\"", "\"\""));
                in.append("\", \"");
            }
            in.delete(in.length() - 3, in.length()); //trim trailing separator, keeping the closing quote
            selection += columnName + " IN ( " + in + " )";
        }

        if (!StringUtils.isNullOrEmpty(uniqueSuffix)) {
            selection = "(" + selection + ")" + uniqueSuffix;
        }

        return selection;
    }

    /**
     * Example: 40 messages up to the cutoff, with 2 added and 3 removed, gives 39; while inactive,
     * the count is just the number of added keys.
     */
    public int countMessages(Context context, String folder, String account)
    {
        int count;
        if(active)
        {
            if(cachedCount == 0)
                cachedCount = MailSyncDb.countMessages(context, cutoffTime, folder, account);
            count = cachedCount + addedKeys.size() - removedKeys.size();
        }
        else
            count = addedKeys.size();

        return count;
    }

    /**
     * Returns the live map rather than a copy, so the caller's changes alter this selection.
     */
    public HashMap<String, String> getAddedKeys()
    {
        return addedKeys;
    }
}
