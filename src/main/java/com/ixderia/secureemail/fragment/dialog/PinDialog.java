/*
 * Asks for a PIN of at most four characters and passes the typed text to the listener when OK is
 * pressed. Cancel, back, and touching outside the dialog all report a negative answer.
 * onCreateDialog builds the view and the buttons. onStart runs after the dialog is shown and ties
 * the OK button's enabled state to whether the field is empty.
 */
package com.ixderia.secureemail.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.fragment.dialog.listener.PassphraseRequestListener;
import com.ixderia.secureemail.util.KeyboardUtils;
import com.ixderia.secureemail.util.StringUtils;

public class PinDialog extends SimpleAlertDialog {
    PassphraseRequestListener mListener;
    EditText mPassword;
    Button buttonYes;
    AlertDialog alert;

    public static PinDialog getInstance(PassphraseRequestListener listener) {
        PinDialog frag = new PinDialog();
        frag.setListener(listener);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder alert_box = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.se_dialog_get_pin, null);
        alert_box.setView(view);

        alert_box.setTitle(R.string.enter_pin);

        mPassword = (EditText) view.findViewById(R.id.password_textField);
        // Limits the PIN to four characters; longer input reverts to the last four-character value
        mPassword.addTextChangedListener(new TextWatcher() {
            // Updated only when the text is exactly four characters long, so it holds the most
            // recent complete PIN, or "" if none was ever reached.
            String lastValidText = "";

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 4) {
                    lastValidText = s.toString();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing a fifth character after "1234" turns "12345" back into "1234". Pasting
                // "123456" into an empty field leaves it empty, because no four-character value
                // was seen. In both cases the device vibrates for 500 ms.
                if (s.length() > 4) {
                    s.clear();
                    s.append(lastValidText);
                    ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
                }
            }

        });

        alert_box.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String password = mPassword.getText().toString();

                        if (mListener != null) {
                            // Passes 0 as the second argument. The passphrase dialog passes the
                            // spinner's StoreInCasheProperties value in that position.
                            mListener.onPositiveClick(password, 0);
                        }

                        dialog.dismiss();
                    }
                });

        alert_box.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (mListener != null) {
                            mListener.onNegativeClick();
                        }
                        dialog.dismiss();
                    }
                });

        alert = alert_box.create();
        return alert;
    }

    /**
     * Back or an outside touch reaches here instead of the Cancel button's handler and reports the
     * same negative result.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (mListener != null) {
            mListener.onNegativeClick();
        }
        super.onCancel(dialog);
    }

    private void setListener(PassphraseRequestListener listener) {
        mListener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The alert comes from onCreateDialog. Its buttons are available only after super.onStart
        // has shown it, which is why this lookup follows that call.
        buttonYes = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        // OK starts enabled only if the field has text. The watcher below keeps it in step.
        buttonYes.setEnabled(!StringUtils.isNullOrEmpty(mPassword.getText()));

        mPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                buttonYes.setEnabled(!StringUtils.isNullOrEmpty(s));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mPassword.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) KeyboardUtils.hideKeyboard(getActivity());
        });
    }

}
