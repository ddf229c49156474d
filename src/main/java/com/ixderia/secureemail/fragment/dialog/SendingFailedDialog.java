/*
 * Alert shown when an email fails to send, offering Resend, Save draft and Discard, with wording
 * that depends on whether the internet is available. One factory takes a raw
 * AlertDialogClickListener. The other adapts a Callback into such a listener. createProperties
 * adds the button captions, title and message to the bundle from SimpleAlertDialog.
 */
package com.ixderia.secureemail.fragment.dialog;

import android.os.Bundle;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.fragment.dialog.listener.AlertDialogClickListener;

public class SendingFailedDialog extends SimpleAlertDialog
{
    /**
     * Held only in the instance and not saved in arguments, so it takes effect only when
     * createProperties runs on this object.
     */
    private boolean mIsInternetAvailable;

    public static SendingFailedDialog newInstance(boolean isInternetAvailable, AlertDialogClickListener clickListener)
    {
        SendingFailedDialog dialog = new SendingFailedDialog();
        // clickListener is inherited from SimpleAlertDialog, which receives the button presses.
        dialog.clickListener = clickListener;
        dialog.mIsInternetAvailable = isInternetAvailable;
        return dialog;
    }

    /**
     * Resend and cancel leave the message in the compose screen, save keeps it as a draft and
     * discard closes the compose screen.
     */
    public static SendingFailedDialog newInstance(boolean isInternetAvailable, final Callback callback)
    {
        // The cast selects the listener overload; the null listener is replaced on the next line
        // by one that calls the callback.
        final SendingFailedDialog dialog = newInstance(isInternetAvailable, (AlertDialogClickListener) null);
        dialog.clickListener = new AlertDialogClickListener() {
            @Override
            public void onPositiveClick() {
                callback.tryAgain();
            }

            @Override
            public void onNegativeClick() {
                // The activity is null once the fragment is detached, and then Discard does
                // nothing.
                if (dialog.getActivity() != null) {
                    dialog.getActivity().finish();
                }
            }

            @Override
            public void onNeutralClick() {
                callback.saveDraft();
            }

            // Dismissing the dialog without a button calls tryAgain, the same as Resend.
            @Override
            public void onCancel() {
                callback.tryAgain();
            }
        };
        return dialog;
    }

    public interface Callback
    {
        void saveDraft();

        void tryAgain();
    }

    @Override
    protected Bundle createProperties()
    {
        // Starts from the base bundle, so keys set by SimpleAlertDialog stay unless they are
        // overwritten below.
        Bundle arguments = super.createProperties();

        // negative button setup
        arguments.putBoolean(SimpleAlertDialog.ArgKeys.HAS_NEGATIVE_BUTTON.name(), true);
        arguments.putInt(SimpleAlertDialog.ArgKeys.NEGATIVE_BUTTON_CAPTION.name(), R.string.dialog_sending_failed_discard);

        // neutral button setup
        arguments.putBoolean(SimpleAlertDialog.ArgKeys.HAS_NEUTRAL_BUTTON.name(), true);
        arguments.putInt(SimpleAlertDialog.ArgKeys.NEUTRAL_BUTTON_CAPTION.name(), R.string.dialog_sending_failed_save_draft);

        // positive button setup
        arguments.putBoolean(SimpleAlertDialog.ArgKeys.HAS_POSITIVE_BUTTON.name(), true);
        arguments.putInt(SimpleAlertDialog.ArgKeys.POSITIVE_BUTTON_CAPTION.name(), R.string.dialog_sending_failed_resend);

        arguments.putInt(SimpleAlertDialog.ArgKeys.DIALOG_TITLE.name(), R.string.failed_to_send_email);
        // With isInternetAvailable false, for example, the no-connection message is shown instead
        // of the general failure text.
        arguments.putInt(SimpleAlertDialog.ArgKeys.DIALOG_MESSAGE.name(), mIsInternetAvailable ?
                R.string.dialog_sending_failed_message :
                R.string.dialog_sending_failed_message_no_internet_connection);

        return arguments;
    }
}
