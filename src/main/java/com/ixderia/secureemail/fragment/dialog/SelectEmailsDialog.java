/*
 * Lets the user choose which of a contact's email addresses to use, showing the contact's name,
 * title, company and photo as the dialog header. select() creates the fragment, hands it the
 * contact and the listener, and shows it. The listener supplies the starting check states and
 * receives the addresses and final check states when OK is pressed. Cancel reports nothing. An
 * instance recreated without a contact closes itself in onCreate before any dialog is built.
 */
package com.ixderia.secureemail.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.model.JwsContactInfo;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.util.UiUtils;
import com.ixderia.secureemail.view.RoundedImageView;

public class SelectEmailsDialog extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnMultiChoiceClickListener
{
    /**
     * Asked twice: once for the initial check states in onCreateDialog, and once with the result
     * on OK.
     */
    private EmailSelectionListener mListener;
    private JwsContactInfo mContact;
    /**
     * The contact's addresses and their check states are parallel arrays: mSelected[i] is the
     * state of mEmails[i].
     */
    private String[] mEmails;
    private boolean[] mSelected;

    public static void select(BaseActivity baseActivity, JwsContactInfo contact, EmailSelectionListener listener)
    {
        SelectEmailsDialog dlg = new SelectEmailsDialog();
        dlg.setContact(contact);
        dlg.setListener(listener);
        baseActivity.showDialog(dlg, DialogType.SELECT_ADDERSS.name());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A dialog recreated by the system has no contact or listener, so it is closed.
        if (mContact == null)
        {
            // Turning off the dialog keeps the fragment from calling onCreateDialog, which
            // dereferences mContact and mListener.
            setShowsDialog(false);
            // Allowing state loss lets the dismissal go through even if the activity has already
            // saved its state.
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCustomTitle(getTitleView());
        mEmails = mContact.getEmails();
        // The listener must return one flag per address, in the same order, because the array is
        // used both as the initial checks and as the live selection that onClick updates.
        mSelected = mListener.getSelectedEmails(mContact, mEmails);
        builder.setMultiChoiceItems(mEmails, mSelected, this);

        builder.setPositiveButton(R.string.ok, this);

        builder.setNegativeButton(R.string.cancel, this);

        return builder.create();
    }

    private View getTitleView()
    {
        View titleView = LayoutInflater.from(getContext()).inflate(R.layout.se_contact_list_item_universal, null);
        TextView tv = (TextView) titleView.findViewById(R.id.name);
        tv.setText(mContact.getDisplayNameOrNickname());

        tv = (TextView) titleView.findViewById(R.id.title);
        tv.setText(mContact.title);

        tv = (TextView) titleView.findViewById(R.id.company);
        tv.setText(mContact.companyName);

        RoundedImageView photoView = (RoundedImageView) titleView.findViewById(R.id.photo);
        photoView.setDefaultAvatar(UiUtils.getThemeDrawable(getActivity(), R.attr.defaultAvatarCircle));
        // Without a photo URI the view keeps the default avatar from the theme.
        if (!TextUtils.isEmpty(mContact.photoUri))
        {
            photoView.setImageURI(Uri.parse(mContact.photoUri));
        }

        return titleView;
    }

    public void setContact(JwsContactInfo contact)
    {
        mContact = contact;
    }

    public void setListener(EmailSelectionListener listener)
    {
        mListener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked)
    {
        // Keeps the shared array in step with each toggle, so OK hands the listener the states as
        // they are on screen.
        mSelected[which] = isChecked;
    }

    @Override
    public void onClick(DialogInterface dialog, int buttonId)
    {
        switch (buttonId)
        {
            case DialogInterface.BUTTON_POSITIVE:
                // The listener receives this dialog's own arrays; for example, addresses [a, b]
                // with b unchecked arrive as [a, b] and [true, false].
                mListener.onSelect(mContact, mEmails, mSelected);
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                // Cancel closes the dialog without notifying the listener.
                break;

            default:
                break;
        }
    }

    public interface EmailSelectionListener
    {
        /**
         * Must return an array as long as emailArray, since index i is taken as the check state of
         * emailArray[i].
         */
        public boolean[] getSelectedEmails(JwsContactInfo contact, String[] emailArray);
        public void onSelect(JwsContactInfo contact, String[] email, boolean[] selected);
    }
}
