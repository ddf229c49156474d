/*
 * Steps through the keys that still need a passphrase, one KeyItemRestoreFragment at a time, and
 * moves the controller to the ShowResult step when none are left. mPairs works as a queue whose
 * first pair is the key on screen. The child fragment calls back onOk or onCancel. Each of these
 * records the key's ImportState in the item's messages map and drops the head of the queue.
 */
package com.ixderia.secureemail.fragment.restore;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.didisoft.pgp.PGPException;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.account.KeyImporter;
import com.ixderia.secureemail.database.AppSettings;
import com.ixderia.secureemail.data.ConversationGroup;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.pgp.keys.KeyManager;
import com.ixderia.secureemail.util.CryptoUtil;

import java.util.ArrayList;

public class RestoreKeysFragment extends BaseRestoreFragment implements KeyItemRestoreFragment.OnPassphraseListener {
    private ArrayList<Pair<ConversationGroup, Long>> mPairs;

    public static RestoreKeysFragment getInstance(KeyImporter restoreController) {
        RestoreKeysFragment fragment = new RestoreKeysFragment();
        fragment.setRestoreController(restoreController);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.restore_pick_keys_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mPairs = getRestoreController().getPendingKeyImports();
        // With nothing pending, the result step is reached at once and no child fragment is shown.
        if (mPairs.size() == 0) {
            goNextStage();
        } else {
            showNextFragment();
        }
    }

    @Override
    public void onCancel(ConversationGroup item, long id) {
        item.messages.put(id, ConversationGroup.ImportState.NOT_IMPORTED);
        try {
            // A cancelled key is deleted through KeyManager; a failed delete is only printed, and
            // the queue still advances.
            KeyManager.deleteKey(id);
        } catch (PGPException e) {
            e.printStackTrace();
        }
        removeCurrent();
    }

    @Override
    public boolean onOk(ConversationGroup item, long id, String passphrase, String tempUuid) {
        // A wrong passphrase returns false and leaves the queue unchanged, so the same key stays
        // current.
        boolean isValid = KeyManager.checkPassphrase(id, passphrase);
        if (isValid) {
            // The passphrase is encrypted with tempUuid and saved under this key id for the
            // account whose uuid is the item's displayName.
            onSavePass(passphrase, tempUuid, item.displayName, id);
            item.messages.put(id, ConversationGroup.ImportState.IMPORTED);
            removeCurrent();
        }
        return isValid;
    }

    private void removeCurrent() {
        mPairs.remove(0);
        if (mPairs.size() == 0) {
            goNextStage();
        } else {
            showNextFragment();
        }
    }

    private void showNextFragment() {
        // The title counts the keys that remain, including the one now shown; with 3 pairs the
        // string receives 3.
        getActivity().setTitle(getString(R.string.restoring_keys_left, mPairs.size()));
        // replace swaps the previous key's child out of R.id.frame, so only the head of the queue
        // is shown.
        getChildFragmentManager().beginTransaction().replace(R.id.frame, KeyItemRestoreFragment.importKey(mPairs.get(0), this)).commit();
    }

    private void goNextStage() {
        getRestoreController().setStep(KeyImporter.ImportStep.ShowResult);
    }

    private void onSavePass(String passphrase, String uuid, String accountUuid, long keyId) {
        String encPhrase = CryptoUtil.encrypt(uuid, passphrase);
        Preferences prefs = Preferences.getPreferences(getContext());
        AppSettings.savePassphrase(prefs.getAccount(accountUuid), keyId, encPhrase);
    }

}
