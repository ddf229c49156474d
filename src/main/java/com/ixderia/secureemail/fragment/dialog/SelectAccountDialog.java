/*
 * Shows the device's accounts as a list and reports the tapped account's UUID, or a cancel, to a
 * listener. select() stores the account array and the listener in static fields before showing a
 * new instance, so a dialog that the system recreates after a configuration change still finds
 * them. onCreateDialog reloads the accounts if the static array is null, and each item position
 * indexes that same array. onDestroy clears the static listener unless the activity is only being
 * recreated or a newer select() has already replaced it.
 */
package com.ixderia.secureemail.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.util.StringUtils;

public class SelectAccountDialog extends DialogFragment
{
    /**
     * Shared by every instance: select() sets it and onDestroy may clear it, and both the item
     * click and onCancel read it at the moment they fire.
     */
    static OnAccountSelectedListener mListener;
    /**
     * Item positions in the list map one-to-one onto this array, because getAccountNames builds
     * the labels in the same order.
     */
    static Account[] mAccounts;
    /**
     * Remembers which listener was current when this instance built its dialog, so onDestroy can
     * tell whether a later select() has installed a different one.
     */
    private OnAccountSelectedListener mShownListener;

    public static void select(BaseActivity baseActivity, OnAccountSelectedListener listener)
    {
        mAccounts = Preferences.getPreferences(SecureEmailApplication.getInstance()).getAccounts();
        mListener = listener;
        baseActivity.showDialog(new SelectAccountDialog(), DialogType.SELECT_ACCOUNTS.name());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The static array is null when select() has not run in this process, so the accounts are
        // read again here.
        if (mAccounts == null)
        {
            mAccounts = Preferences.getPreferences(SecureEmailApplication.getInstance()).getAccounts();
        }
        mShownListener = mListener;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.choose_account);
        builder.setItems(getAccountNames(), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int position)
            {
                if (mListener != null)
                {
                    // The position is an index into mAccounts, because getAccountNames produced
                    // one label per account in array order.
                    mListener.onSelect(mAccounts[position].getUuid());
                }
            }
        });

        return builder.create();
    }

    private static String[] getAccountNames()
    {
        // Each account is labelled by its description, or by its email when the description is
        // null or empty; an account with an empty description shows its email address.
        String[] names = new String[mAccounts.length];
        for (int i = 0; i < mAccounts.length; i++)
        {
            if (!StringUtils.isNullOrEmpty(mAccounts[i].getDescription()))
            {
                names[i] = mAccounts[i].getDescription();
            }
            else
            {
                names[i] = mAccounts[i].getEmail();
            }
        }

        return names;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Back press or a tap outside the dialog reaches the listener as onCancel, which is
        // separate from choosing an item.
        if (mListener != null)
        {
            mListener.onCancel();
        }
        super.onCancel(dialog);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The listener is kept when another select() has already replaced it, or when the activity
        // is being recreated so the new dialog can still report to it; otherwise the static
        // reference is dropped.
        if (mListener == mShownListener && (getActivity() == null || !getActivity().isChangingConfigurations()))
        {
            mListener = null;
        }
    }

    public interface OnAccountSelectedListener
    {
        public void onSelect(String uuid);

        public void onCancel();
    }
}
