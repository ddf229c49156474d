/*
 * Shows the release notes newer than a given version code in a dialog with a single OK button. The
 * notes and version travel in the fragment arguments, so the dialog can be rebuilt from them.
 */
package com.ixderia.whatsnew;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import com.ixderia.whatsnew.pojo.WhatsNew;

/**
 * A dialog to show "What's new" message(s).
 */
public class WhatsNewDialog extends AppCompatDialogFragment implements DialogInterface.OnClickListener {

    /**
     * Keeping the data in the arguments Bundle lets the framework rebuild the fragment from them.
     * The WhatsNew list must stay Serializable for that.
     */
    public static WhatsNewDialog newInstance(WhatsNew wn, int previousVersion) {
        WhatsNewDialog dlg = new WhatsNewDialog();
        Bundle args = new Bundle();
        args.putSerializable("whats_new", wn);
        args.putInt("previous_version", previousVersion);
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Keeps entries with a version code above previousVersion. With previousVersion 5, entries
        // 6 and 7 are shown and 5 is not; if none are newer, the message is empty.
        WhatsNew wn = ((WhatsNew) getArguments().getSerializable("whats_new")).getEntries(
                getArguments().getInt("previous_version"));
        AlertDialog.Builder dlg = new AlertDialog.Builder(getContext())
                .setTitle(WhatsNewResources.WhatsNewStrings.whats_new_title)
                .setMessage(wn.buildMessage())
                .setPositiveButton(android.R.string.ok, this)
                .setCancelable(true);
        return dlg.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Both the button and this handler close the dialog; the which value is not examined.
        dismiss();
    }
}
