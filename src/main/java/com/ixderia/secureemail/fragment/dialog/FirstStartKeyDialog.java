/*
 * Shows a three-way choice (create a key, sync with a PC, import from a file) as radio buttons,
 * enabling each from AppSettings and checking the first enabled one. A refresh routine does this
 * when the dialog is built, when its view is created and whenever a local broadcast of
 * SECUREEMAIL_SECURE_SETTINGS_CHANGED arrives. If no option is enabled, the refresh dismisses the
 * dialog. The receiver is registered in onCreateDialog and unregistered in onDestroy. OK passes
 * the checked option to the listener and then dismisses. Cancel, back or an outside touch report
 * onCanceled.
 */
package com.ixderia.secureemail.fragment.dialog;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.constant.AppEvent;
import com.ixderia.secureemail.database.AppSettings;

public class FirstStartKeyDialog extends DialogFragment {

    public interface OnActionChoosedListener {
        void onSyncWithPCChoosed();
        void onCreateKeyChoosed();
        void onImportChoosed();

        void onCanceled();
    }

    /**
     * Holds the id the group reports when nothing is checked. It starts at -1 and is read again
     * after each clearCheck, so comparisons follow whatever the group actually returns.
     */
    private int mNothingSelected = -1;
    RadioGroup mRadioGroup;
    /**
     * Set only through newInstance or the setter and not kept in the arguments, so every handler
     * checks it for null.
     */
    OnActionChoosedListener clickListener;
    
    public static FirstStartKeyDialog newInstance(OnActionChoosedListener clickListener) {
        
        FirstStartKeyDialog frag = new FirstStartKeyDialog();
        frag.clickListener = clickListener;
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        AlertDialog alertDialog;

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.se_choose_key_creation, null, false);
        mRadioGroup = (RadioGroup) layout.findViewById(R.id.group);
        IntentFilter ints = new IntentFilter(AppEvent.SECUREEMAIL_SECURE_SETTINGS_CHANGED.name());
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mBroadcastReceiver, ints);

        b.setTitle(R.string.import_or_create_key);
        b.setView(layout);
        b.setPositiveButton(R.string.ok, null);
        b.setNegativeButton(R.string.cancel, null);

        alertDialog = b.create();
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);
        // Click handlers are attached after the dialog is shown. They replace the buttons' default
        // auto-dismiss, so the dialog closes only where onPositiveClicked or onNegativeClicked
        // call dismiss.
        alertDialog.setOnShowListener(dialog -> {
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> onPositiveClicked());
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> onNegativeClicked());
        });
        setButtonsFromSettings();
        return alertDialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setButtonsFromSettings();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mBroadcastReceiver);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setButtonsFromSettings();
        }
    };

    /**
     * The buttons are processed in a fixed order: create, sync, import. For example, if only
     * canSyncWithPc and canImportFromFile are true, create_key is disabled, sync_with_pc is
     * checked and import_from_file is enabled but left unchecked. If all three are false, nothing
     * gets checked and the dialog dismisses itself.
     */
    final void setButtonsFromSettings() {
        // Clearing first means a previous check on an option that has since become disabled does
        // not survive the refresh.
        mRadioGroup.clearCheck();
        mNothingSelected = mRadioGroup.getCheckedRadioButtonId();

        setButtonState(AppSettings.canCreateKey(), (RadioButton) mRadioGroup.findViewById(R.id.create_key));
        setButtonState(AppSettings.canSyncWithPc(), (RadioButton) mRadioGroup.findViewById(R.id.sync_with_pc));
        setButtonState(AppSettings.canImportFromFile(), (RadioButton) mRadioGroup.findViewById(R.id.import_from_file));

        if (mRadioGroup.getCheckedRadioButtonId() == mNothingSelected) {
            this.dismiss();
        }
    }
    private void setButtonState(boolean enabled, RadioButton radioButton) {
        radioButton.setEnabled(enabled);
        radioButton.setClickable(enabled);
        // A button is checked only if no earlier button in the order took the check, so at most
        // one option is auto-selected.
        if (mRadioGroup.getCheckedRadioButtonId() == mNothingSelected && enabled) {
            mRadioGroup.check(radioButton.getId());
        }
    }
    public void setOnActionChoosedListener(OnActionChoosedListener listener) {
        clickListener = listener;
    }
    /**
     * Runs for back press or outside touch. onNegativeClicked uses dismiss, which does not route
     * here, so onCanceled fires once on each path.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (clickListener != null) {
            clickListener.onCanceled();
        }
    }
    private void onNegativeClicked() {
        dismiss();
        if (clickListener != null) {
            clickListener.onCanceled();
        }
    }

    private void onPositiveClicked() {
        if (clickListener != null) {
            // With no checked id, the default branch notifies nobody, and the dialog still
            // dismisses below.
            switch (mRadioGroup.getCheckedRadioButtonId()) {
                case R.id.create_key:
                    clickListener.onCreateKeyChoosed(); break;
                case R.id.sync_with_pc:
                    clickListener.onSyncWithPCChoosed(); break;
                case R.id.import_from_file:
                    clickListener.onImportChoosed(); break;
                default: break;
            }
        }
        dismiss();
    }
}
