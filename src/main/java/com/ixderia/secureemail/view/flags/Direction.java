/*
 * Pairs each message direction with theme attribute ids for its active and inactive icons, while
 * NONE stores -1 for both.
 */
package com.ixderia.secureemail.view.flags;

import com.ixderia.secureemail.R;

public enum Direction {
    INBOX(R.attr.iconInboxActive, R.attr.iconInboxInactive), OUTBOX(R.attr.iconOutboxActive, R.attr.iconOutboxInactive),

    NONE(-1, -1);

    public int mActive;
    public int mInactive;

    Direction(int active, int inactive) {
        mActive = active;
        mInactive = inactive;
    }
}
