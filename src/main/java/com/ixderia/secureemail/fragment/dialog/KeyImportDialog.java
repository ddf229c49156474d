/*
 * Collects the passphrase of a key being imported, plus a master password typed twice, for a given
 * email and key id. importKey puts both strings in the arguments, marks the dialog non-cancelable,
 * attaches the listener and shows it through the activity. onCreateView inflates the layout, wires
 * the fields in initGui, fills the header labels and runs checkFields. Three text watchers record
 * whether each field is non-empty, so OK is enabled only while all three hold text. OK checks that
 * the two master entries are equal, then lets the listener validate. The dialog closes only when
 * validation succeeds.
 */
package com.ixderia.secureemail.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.util.StringUtils;
import com.ixderia.secureemail.util.UiUtils;

public class KeyImportDialog extends DialogFragment {

    /**
     * onOk returns whether the passphrase was accepted; false keeps the dialog open with an error
     * toast.
     */
    public interface OnPassphraseListener {
        void onCancel();
        boolean onOk(String passphrase, String masterPassword);
    }

    OnPassphraseListener mListener;
    EditText mPassphrase;
    EditText mMasterPass;
    EditText mMasterPassAgain;
    private TextView mEmail;
    private TextView mKey;
    private Button mCancel;
    private Button mOk;

    /**
     * Each flag mirrors whether its field is non-empty. All start false, so OK starts disabled
     * until each field receives input.
     */
    boolean isPassphraseSet = false;
    boolean isMasterPassSet = false;
    boolean isMasterPassAgainSet = false;


    public static void importKey(BaseActivity act, String user, String id, OnPassphraseListener listener) {
        KeyImportDialog passphraseDialogFragment = new KeyImportDialog();
        Bundle bundle = new Bundle();
        bundle.putString(ExtraKey.EMAIL.name(), user);
        bundle.putString(ExtraKey.KEY_ID.name(), id);
        passphraseDialogFragment.setArguments(bundle);
        // Back press and outside touches do not close this dialog; only Cancel or an accepted OK
        // do.
        passphraseDialogFragment.setCancelable(false);
        // The listener lives in a field, not in the arguments. The button handlers skip it when it
        // is null, as after the dialog is recreated.
        passphraseDialogFragment.setOnPassphraseListener(listener);
        act.showDialog(passphraseDialogFragment, DialogType.IMPORT_KEY.name());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup savegInstance, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.import_key);
        View view = inflater.inflate(R.layout.pgp_passphrase_import_view_fragment, savegInstance);

        initGui(view);

        // Labels are filled only when both keys are present. The key id line is added only for a
        // non-empty id, which is formatted into the key_id_info string.
        if (getArguments().containsKey(ExtraKey.EMAIL.name()) && getArguments().containsKey(ExtraKey.KEY_ID.name())) {
            mEmail.setText(getString(R.string.key_for) + " " + getArguments().getString(ExtraKey.EMAIL.name()));
            if (!StringUtils.isNullOrEmpty(getArguments().getString(ExtraKey.KEY_ID.name()))) {
                mKey.setText(String.format(getString(R.string.key_id_info), getArguments().getString(ExtraKey.KEY_ID.name())));
            }
        }

        // Runs once after initGui so OK reflects the flags before any typing happens.
        this.checkFields();
        return view;
    }

    public void setOnPassphraseListener(OnPassphraseListener listener) {
        mListener = listener;
    }

    private void initGui(View view) {
        mEmail = (TextView) view.findViewById(R.id.passphrase_title);
        mKey = (TextView) view.findViewById(R.id.key_id);
        mPassphrase = (EditText) view.findViewById(R.id.passphrase_passphrase);
        UiUtils.applyPasswordStyle(mPassphrase);
        mMasterPass = (EditText) view.findViewById(R.id.passphrase_masterpassword);
        UiUtils.applyPasswordStyle(mMasterPass);
        mMasterPassAgain = (EditText) view.findViewById(R.id.passphrase_masterpassword_again);
        UiUtils.applyPasswordStyle(mMasterPassAgain);

        // The shared layout also contains import controls that this flow does not use, so they are
        // hidden.
        view.findViewById(R.id.import_key).setVisibility(View.GONE);
        view.findViewById(R.id.import_settings).setVisibility(View.GONE);


        mCancel = (Button) view.findViewById(R.id.passphrase_cancel);
        mOk = (Button) view.findViewById(R.id.passphrase_ok);

        // Each watcher updates its own flag and re-evaluates OK on every edit, including deletions
        // that empty the field.
        mPassphrase.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing to do
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                isPassphraseSet = s.length() > 0;
                checkFields();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // nothing to do
            }
        });

        mMasterPass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing to do
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                isMasterPassSet = s.length() > 0;
                checkFields();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // nothing to do
            }
        });

        mMasterPassAgain.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing to do
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                isMasterPassAgainSet = s.length() > 0;
                checkFields();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // nothing to do
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onCancel();
                }
                dismiss();
            }
        });
        // Example: masters "abc" and "abd" give the mismatch toast and the dialog stays open.
        // Equal masters are passed with the passphrase to onOk: true, or no listener, dismisses;
        // false shows pass_phrases_do_not_match and stays open.
        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password1 = mMasterPass.getText().toString();
                String password2 = mMasterPassAgain.getText().toString();

                String hashcode = mPassphrase.getText().toString();
                if (!password1.equals(password2)) {
                    Toast.makeText(getActivity(), R.string.key_word_do_not_match, Toast.LENGTH_LONG).show();
                } else if (mListener == null || mListener.onOk(hashcode, password1)) {
                    dismiss();
                } else {
                    Toast.makeText(getActivity(),  R.string.pass_phrases_do_not_match, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Example: passphrase and first master filled but the repeat empty gives false, so OK stays
     * disabled.
     */
    final void checkFields() {
        mOk.setEnabled(isMasterPassAgainSet && isMasterPassSet && isPassphraseSet);
    }

}
