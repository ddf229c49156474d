/*
 * Forwards a click on the snackbar's renew action to SuspendedAccountSnackbar.onRenewClicked.
 * Instances come only from the static create factory, since the constructor is private.
 */
package com.ixderia.secureemail.util;

import android.view.View;

final class RenewClickListener implements View.OnClickListener {
    private final SuspendedAccountSnackbar presenter;

    private RenewClickListener(SuspendedAccountSnackbar presenter) {
        this.presenter = presenter;
    }

    public static View.OnClickListener create(SuspendedAccountSnackbar presenter) {
        return new RenewClickListener(presenter);
    }

    @Override
    public void onClick(View view) {
        presenter.onRenewClicked(view);
    }
}
