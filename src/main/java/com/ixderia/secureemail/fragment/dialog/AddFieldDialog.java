/*
 * Shows a titled list of field names and reports the tapped position to a listener. The static
 * select stores the names and the listener in static fields and then asks the activity to show a
 * new instance, so onCreateDialog reads them from there. The names are also written to the saved
 * state and read back when the static list is null. onDestroy clears the static listener only if
 * it is still the one this instance captured and the activity is not being recreated for a
 * configuration change.
 */
package com.ixderia.secureemail.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;

import java.util.ArrayList;

public class AddFieldDialog extends DialogFragment {
    /**
     * Static so that an instance the framework recreates, which never passes through select, still
     * sees the names and listener.
     */
    private static ArrayList<String> mFields;
    static OnFieldSelectedListener mListener;
    private OnFieldSelectedListener mShownListener;

    public static void select(BaseActivity context, ArrayList<String> fields, OnFieldSelectedListener listener) {
        mFields = fields;
        mListener = listener;
        context.showDialog(new AddFieldDialog(), DialogType.SELECT_ADDERSS.name());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only falls back to the saved copy when the static list has been lost; a list set by a
        // later select call wins.
        if (mFields == null && savedInstanceState != null) {
            mFields = savedInstanceState.getStringArrayList("fields");
        }
        // Captured so onDestroy can tell whether a newer select call has since replaced the static
        // listener.
        mShownListener = mListener;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.contact_field_add_field_hint);
        builder.setItems(getFields(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (mListener != null) {
                    // The id is the zero-based position in the list, so tapping the third name
                    // reports 2.
                    mListener.onSelect(id);
                }
            }
        });
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("fields", mFields);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A config change keeps the listener for the recreated dialog, and a listener installed by
        // a newer select call is left untouched.
        if (mListener == mShownListener && (getActivity() == null || !getActivity().isChangingConfigurations())) {
            mListener = null;
        }
    }

    private static String[] getFields() {
        return mFields.toArray(new String[0]);
    }

    public interface OnFieldSelectedListener {
        void onSelect(int id);
    }
}
