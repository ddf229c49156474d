/*
 * Translates between integer settings and their display titles using two parallel resource arrays,
 * loaded once at class initialisation. Each lookup walks the indexes present in both arrays and
 * stops at the first match.
 */
package com.ixderia.secureemail.model;

import android.content.Context;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;

public class LockPassCheckProperties {

    /**
     * Resolved when the class first loads, so SecureEmailApplication.getInstance() must already
     * return a non-null context by then.
     */
    private static Context context = SecureEmailApplication.getInstance();

    public static int[] values = context.getResources().getIntArray(R.array.lock_passphrase_request_values);
    public static String[] titles = context.getResources().getStringArray(R.array.lock_passphrase_request_entries);

    /**
     * Returns the title at the first index whose value matches, or null when none does.
     */
    public static String getKey(int value){

        String key = null;

        for(int i = 0; i < values.length; i++){

            if(i < titles.length){

                int item = values[i];

                if(item == value){
                    key = titles[i];
                    break;
                }
            }
        }

        return key;
    }

    /**
     * Returns the matching index, or 0 when nothing matches, which looks the same as a match at
     * index 0.
     */
    public static int getPosition(int value){

        int key = 0;

        for(int i = 0; i < values.length; i++){

            if(i < titles.length){

                int item = values[i];

                if(item == value){
                    key = i;
                    break;
                }
            }
        }

        return key;
    }

    /**
     * Returns the value paired with the first equal title; an unknown or null title gives
     * values[0].
     */
    public static int getValue(String title){

        int key = values[0];

        for(int i = 0; i < values.length; i++){

            if(i < titles.length){

                String item = titles[i];

                if(item.equals(title)){
                    key = values[i];
                    break;
                }
            }
        }

        return key;

    }
}
