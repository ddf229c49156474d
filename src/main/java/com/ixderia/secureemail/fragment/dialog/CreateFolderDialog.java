/*
 * Builds an alert around an inflated name field and keeps its positive button in step with the
 * text: the fragment watches its own field, and both onStart and each text change call checkName,
 * which reads the button from the AlertDialog kept in mDialog. onCreateDialog must run before
 * either, since checkName uses mDialog and mNameField without null checks. Both buttons hide the
 * soft keyboard before dismissing; only the positive one reports the name, and only when
 * getInstance set a listener.
 */
package com.ixderia.secureemail.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.fragment.dialog.listener.CreateFolderClickListener;
import com.ixderia.secureemail.util.KeyboardUtils;
import com.ixderia.secureemail.util.StringUtils;

/**
 * Asks for the name of a new folder. OK stays disabled while the name is blank; the name is passed
 * on trimmed.
 */
public class CreateFolderDialog extends DialogFragment implements TextWatcher {

    /**
     * Null unless getInstance set it; the OK handler then only hides the keyboard and closes the
     * dialog.
     */
    private CreateFolderClickListener mListener;
    private EditText mNameField;
    private AlertDialog mDialog;

    public static CreateFolderDialog getInstance(CreateFolderClickListener listener) {
        CreateFolderDialog dialog = new CreateFolderDialog();
        // The listener is kept in a field, not in the arguments bundle.
        dialog.mListener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_create_folder, null);
        mNameField = (EditText) view.findViewById(R.id.new_folder_name);
        mNameField.addTextChangedListener(this);
        builder.setView(view);
        builder.setTitle(R.string.create_folder_title);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    mListener.onAddFolder(mNameField.getText().toString().trim());
                }
                KeyboardUtils.hideKeyboard(getActivity());
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                KeyboardUtils.hideKeyboard(getActivity());
                dialog.dismiss();
            }
        });
        // Kept so checkName can reach the positive button, which the builder does not expose.
        mDialog = builder.create();
        return mDialog;
    }

    @Override
    public void onStart() {
        // The buttons exist only once super.onStart() has shown the dialog.
        super.onStart();
        checkName();
    }

    private void checkName() {
        // Trimming first means a name of only spaces, such as "   ", leaves OK disabled, matching
        // the trimmed value the OK handler passes on.
        mDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setEnabled(!StringUtils.isNullOrEmpty(mNameField.getText().toString().trim()));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Text restored before the dialog is shown arrives while the buttons do not exist yet.
        if (mDialog != null && mDialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
            checkName();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
