package com.ixderia.secureemail.fragment.restore;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.data.ConversationGroup;
import com.ixderia.secureemail.util.StringUtils;
import com.ixderia.secureemail.util.UiUtils;

/**
 * Asks for the passphrase of one restored private key and for a key word typed twice. The answer
 * goes to the listener, which checks the passphrase; a skipped key is reported through onCancel.
 */
public class KeyItemRestoreFragment extends Fragment implements TextWatcher {

    public interface OnPassphraseListener {
        void onCancel(ConversationGroup item, long id);

        /**
         * Returns false when the passphrase does not open the key; the fragment then stays.
         */
        boolean onOk(ConversationGroup item, long id, String passphrase, String keyWord);
    }

    private ConversationGroup mItem;
    private long mKeyId;
    private OnPassphraseListener mListener;

    private EditText mPassphrase;
    private EditText mKeyWord;
    private EditText mKeyWordAgain;
    private Button mOk;

    /**
     * The pair holds the backup entry and the id of its key. Both and the listener are kept in
     * fields, so the listener gets back the same entry object it queued.
     */
    public static KeyItemRestoreFragment importKey(Pair<ConversationGroup, Long> key, OnPassphraseListener listener) {
        KeyItemRestoreFragment fragment = new KeyItemRestoreFragment();
        fragment.mItem = key.first;
        fragment.mKeyId = key.second;
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment recreated by the system has no entry; RestoreKeysFragment shows the key again.
        if (mItem == null) {
            return null;
        }
        return inflater.inflate(R.layout.pgp_passphrase_import_view_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The shared layout's settings section belongs to the settings import, not to a key.
        view.findViewById(R.id.import_settings).setVisibility(View.GONE);

        // The entry's sort key is the e-mail address the key was backed up for.
        ((TextView) view.findViewById(R.id.passphrase_title)).setText(getString(R.string.key_for) + " " + mItem.sortKey);
        ((TextView) view.findViewById(R.id.key_id)).setText(getString(R.string.key_id_info, String.format("%016x", mKeyId).toUpperCase()));

        mPassphrase = (EditText) view.findViewById(R.id.passphrase_passphrase);
        UiUtils.applyPasswordStyle(mPassphrase);
        mKeyWord = (EditText) view.findViewById(R.id.passphrase_masterpassword);
        UiUtils.applyPasswordStyle(mKeyWord);
        mKeyWordAgain = (EditText) view.findViewById(R.id.passphrase_masterpassword_again);
        UiUtils.applyPasswordStyle(mKeyWordAgain);
        mPassphrase.addTextChangedListener(this);
        mKeyWord.addTextChangedListener(this);
        mKeyWordAgain.addTextChangedListener(this);

        mOk = (Button) view.findViewById(R.id.passphrase_ok);
        mOk.setOnClickListener(v -> onOk());
        view.findViewById(R.id.passphrase_cancel).setOnClickListener(v -> mListener.onCancel(mItem, mKeyId));
        checkFields();
    }

    final void onOk() {
        String keyWord = mKeyWord.getText().toString();
        // The key word entries are compared first; the listener checks the passphrase and, when
        // it is right, moves on to the next key.
        if (!keyWord.equals(mKeyWordAgain.getText().toString())) {
            Toast.makeText(getActivity(), R.string.key_word_do_not_match, Toast.LENGTH_LONG).show();
        } else if (!mListener.onOk(mItem, mKeyId, mPassphrase.getText().toString(), keyWord)) {
            Toast.makeText(getActivity(), R.string.pass_phrases_do_not_match, Toast.LENGTH_LONG).show();
        }
    }

    final void checkFields() {
        mOk.setEnabled(!StringUtils.isNullOrEmpty(mPassphrase.getText())
                && !StringUtils.isNullOrEmpty(mKeyWord.getText())
                && !StringUtils.isNullOrEmpty(mKeyWordAgain.getText()));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        checkFields();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
