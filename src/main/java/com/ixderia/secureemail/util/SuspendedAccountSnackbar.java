/*
 * Shows an indefinite red snackbar when an account is suspended and routes its renew action to a
 * SubscriptionListener. On a secure OS the message differs and no action button is added.
 * Otherwise a click on the button goes through RenewClickListener to onRenewClicked, which
 * notifies the listener. The last snackbar built is stored so that it can later be dismissed or
 * queried.
 */
package com.ixderia.secureemail.util;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.admin.DeviceAdminHelper;
import com.ixderia.secureemail.oldcode.Account;

public class SuspendedAccountSnackbar {

    private Snackbar snackbar;
    private Context context;
    private View view;
    private SubscriptionListener subscriptionListener;

    public SuspendedAccountSnackbar(Context context, View view) {
        this.context = context;
        this.view = view;
    }

    /**
     * Each call builds and shows a new snackbar and replaces the stored reference.
     */
    private void showSuspendedSnackbar() {
        if (DeviceAdminHelper.isSecureOS()) {
            snackbar = Snackbar.make(view, R.string.snackbar_suspended_acc_secure_phone, Snackbar.LENGTH_INDEFINITE);
        } else {
            snackbar = Snackbar.make(view, R.string.snackbar_suspended_acc, Snackbar.LENGTH_INDEFINITE);

            snackbar.setActionTextColor(ContextCompat.getColor(context, R.color.snackbar_suspended_action_btn));
            snackbar.setAction(R.string.snackbar_renew_btn, RenewClickListener.create(this));
        }

        snackbar.getView().setBackgroundColor(ContextCompat.getColor(context, R.color.red_button_color_active));
        snackbar.show();
    }

    /**
     * setSubscriptionListener must run before the renew button can be clicked, since the listener
     * is called without a null check.
     */
    void onRenewClicked(View view) {
        subscriptionListener.onSubscriptionRequested();
    }

    public void showIfSuspended(Account account) {
        if (account != null && account.isSuspended()) {
            showSuspendedSnackbar();
        }
    }

    /**
     * Relies on showIfSuspended having already run for a suspended account; otherwise snackbar is
     * still null here.
     */
    public void dismissIfSuspended(Account account) {
        if (account != null && account.isSuspended()) {
            snackbar.dismiss();
        }
    }

    public void dismissSnackbar() {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
    }

    public boolean isSnackbarShown() {
        return (snackbar != null && snackbar.isShown());
    }

    public void setSubscriptionListener(SubscriptionListener subscriptionListener) {
        this.subscriptionListener = subscriptionListener;
    }

    public interface SubscriptionListener {
        void onSubscriptionRequested();
    }
}
