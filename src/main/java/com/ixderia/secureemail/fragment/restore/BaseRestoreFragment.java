/*
 * Holds the KeyImporter that each restore screen reports to; the getInstance factories set it
 * right after construction.
 */
package com.ixderia.secureemail.fragment.restore;

import com.ixderia.secureemail.account.KeyImporter;
import com.ixderia.secureemail.fragment.ToolbarFragment;

public abstract class BaseRestoreFragment extends ToolbarFragment {
    private KeyImporter mRestoreController;

    public void setRestoreController(KeyImporter restoreController) {
        this.mRestoreController = restoreController;
    }

    public KeyImporter getRestoreController() {
        return mRestoreController;
    }

    /**
     * Restore screens do not allow going back unless they override this, as AccountListFragment
     * does.
     */
    public boolean canGoBack() {
        return false;
    }
}
