package com.ixderia.secureemail.model;

import android.content.Context;

import com.ixderia.secureemail.R;

/**
 * What happens to a cached public key when the directory has a newer key for the same address.
 * Stored and listed by ordinal, so constants are only appended.
 */
public enum KeyUpdateFlow {
    /**
     * The new key is added and the old one kept.
     */
    addNewKey(R.string.key_update_flow_add_new),
    /**
     * The old key is deleted once a key with another id was found.
     */
    replaceKey(R.string.key_update_flow_replace);

    private final int mStringRes;

    KeyUpdateFlow(int stringRes) {
        mStringRes = stringRes;
    }

    public int getStringRes() {
        return mStringRes;
    }

    /**
     * Labels for a list preference, in declaration order.
     */
    public static CharSequence[] listNames(Context context) {
        KeyUpdateFlow[] flows = values();
        CharSequence[] names = new CharSequence[flows.length];
        for (int i = 0; i < flows.length; i++) {
            names[i] = context.getString(flows[i].getStringRes());
        }
        return names;
    }

    /**
     * Values for a list preference: the constant names, in declaration order.
     */
    public static CharSequence[] listValues() {
        KeyUpdateFlow[] flows = values();
        CharSequence[] values = new CharSequence[flows.length];
        for (int i = 0; i < flows.length; i++) {
            values[i] = flows[i].name();
        }
        return values;
    }
}
