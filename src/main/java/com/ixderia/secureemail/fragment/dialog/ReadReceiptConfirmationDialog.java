/*
 * Asks the user whether to send a read receipt and reports the answer through OnConfirmListener.
 * request skips the prompt and answers true straight away when the account sends receipts
 * automatically or the database says to skip the prompt. The dialog cannot be cancelled, so it
 * closes through Yes, No, or a dismiss. Either button also saves the "always send" checkbox to the
 * account.
 */
package com.ixderia.secureemail.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.constant.DialogTag;
import com.ixderia.secureemail.database.DatabaseManager;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.view.ResizableCheckBox;

public class ReadReceiptConfirmationDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private Account mAccount;
    private ResizableCheckBox mAlwaysSend;
    private OnConfirmListener mConfirmListener;

    public static void request(BaseActivity activity, Account account, OnConfirmListener listener) {
        // Either condition answers true at once. The listener is then called synchronously and no
        // dialog is created.
        if (account.getSendReadReceiptAutomatically()
                || DatabaseManager.shouldSkipReceiptPrompt()) {
            listener.onConfirmed(true);
        } else {
            ReadReceiptConfirmationDialog dialog = new ReadReceiptConfirmationDialog();
            dialog.setAccount(account);
            dialog.setListener(listener);
            // The activity shows the dialog under the SEND_READ_RECEIPT tag.
            activity.showDialog(dialog, DialogTag.SEND_READ_RECEIPT.name());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alert_box = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.read_receipt_confirmation_dialog, null);
        mAlwaysSend = (ResizableCheckBox) view.findViewById(R.id.always_send);

        alert_box.setView(view);
        alert_box.setTitle(R.string.read_receipt_confirmation_title);
        alert_box.setPositiveButton(R.string.yes, this);
        alert_box.setNegativeButton(R.string.no, this);

        Dialog dialog = alert_box.create();
        // The fragment and the dialog are both made non-cancellable, and outside touches are
        // ignored. Back and outside taps therefore do nothing, and the listener only hears from a
        // button.
        setCancelable(false);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A dialog recreated by the system has no account or listener, so a tap only closes it.
        if (mAccount == null || mConfirmListener == null) {
            dismiss();
            return;
        }
        // The checkbox is saved whichever button is pressed. Ticking it and pressing No still sets
        // automatic sending, so the next request call answers true without showing the dialog.
        mAccount.setSendReadReceiptAutomatically(mAlwaysSend.isChecked());
        mAccount.save(Preferences.getPreferences(SecureEmailApplication.getInstance()));
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                mConfirmListener.onConfirmed(false);
                dismiss();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                mConfirmListener.onConfirmed(true);
                dismiss();
                break;
        }
    }

    public void setAccount(Account account) {
        mAccount = account;
    }

    public void setListener(OnConfirmListener listener) {
        mConfirmListener = listener;
    }

    public interface OnConfirmListener {
        void onConfirmed(boolean sendReadReceipt);
    }

}
