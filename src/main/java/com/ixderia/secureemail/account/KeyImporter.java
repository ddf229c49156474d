/*
 * Runs a multi-step wizard that imports PGP keys and account backups from a picked file.
 * copyImportToTemp unpacks the picked archive into a temporary folder, or falls back to the file
 * itself. collectKeys then builds ConversationGroup entries from a key ring file, a folder holding
 * GnuPG, or per-account subfolders, and copies keys into the default keystore as it records their
 * states. createAccounts verifies and recreates accounts for entries that carry a backup file, and
 * cancelImport or completeImport end the run. The step field, reported to the listener on each
 * setStep, and the keys list are the shared state; work runs on the io scheduler and callbacks
 * return on the Android main thread.
 */
package com.ixderia.secureemail.account;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.didisoft.pgp.KeyPairInformation;
import com.didisoft.pgp.PGPException;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.constant.AppEvent;
import com.ixderia.secureemail.data.ConversationGroup;
import com.ixderia.secureemail.database.AppSettings;
import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.model.JwsResult;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.pgp.config.KeyDetails;
import com.ixderia.secureemail.pgp.keys.KeyManager;
import com.ixderia.secureemail.pgp.keys.KeyOrigin;
import com.ixderia.secureemail.pgp.keys.KeystoreFactory;
import com.ixderia.secureemail.pgp.settings.TempPaths;
import com.ixderia.secureemail.provider.ProviderSettings;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.FileUtil;
import com.ixderia.secureemail.util.PreferenceFiles;
import com.ixderia.secureemail.util.StringUtils;
import com.ixderia.secureemail.util.ZipUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class KeyImporter implements Serializable {

    /**
     * Only step, importPath, keys and errorMessage take part in serialization. Context and
     * listener are transient, so after deserialization setContext and setListener must be called
     * again before any method that uses them.
     */
    private transient ImportListener listener;
    private transient Context context;

    /**
     * Constant order is relied on. reportErrorAndGoBack moves to the constant one ordinal before
     * the current one, so an error in UnPackFile (ordinal 1) returns to PickFile and one in
     * CreateAccounts (3) returns to SelectAccounts (2).
     */
    public enum ImportStep {
        PickFile,
        UnPackFile,
        SelectAccounts,
        CreateAccounts,
        PickKeys,
        ShowResult,
    }

    /**
     * goToStep is called on every setStep while a listener is attached; finish is called by
     * finishWizard with the outcome of the run.
     */
    public interface ImportListener {
        void goToStep(ImportStep importStep);

        void finish(boolean success);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setListener(ImportListener listener) {
        this.listener = listener;
    }

    /**
     * Starts at PickFile. setImportPath moves it to UnPackFile by plain assignment without
     * notifying the listener, while setStep does notify.
     */
    private ImportStep step = ImportStep.PickFile;
    private String importPath;
    /**
     * Entries found by the current import. The list is null until startImport creates it, so
     * getKeys, getKeysWithFile, getPendingKeyImports and cancelImport need startImport to have run
     * first.
     */
    private ArrayList<ConversationGroup> keys;
    /**
     * Message of the last failure, stored by reportErrorAndGoBack just before it steps back.
     */
    private String errorMessage;

    public void setImportPath(String importPath) {
        this.importPath = importPath;

        step = ImportStep.UnPackFile;
    }

    public void setStep(ImportStep step) {
        this.step = step;

        // The step is kept even with no listener attached, for example between deserialization and
        // a new setListener call.
        if (listener != null) {
            listener.goToStep(step);
        }
    }

    /**
     * Back-navigation target. CreateAccounts and PickKeys go back to SelectAccounts, and
     * SelectAccounts and UnPackFile go back to PickFile. PickFile and ShowResult have no target
     * and give null.
     */
    public ImportStep previousStep() {
        switch (step) {
            case CreateAccounts:
                return ImportStep.SelectAccounts;
            case PickKeys:
                return ImportStep.SelectAccounts;
            case SelectAccounts:
                return ImportStep.PickFile;
            case UnPackFile:
                return ImportStep.PickFile;
        }

        return null;
    }

    public ImportStep getStep() {
        return step;
    }

    /**
     * Throwables that are not Exceptions are wrapped so AppLogger.logError receives an Exception.
     * The current step must come after PickFile, since PickFile has ordinal 0 and values()[-1]
     * would throw.
     */
    private void reportErrorAndGoBack(Throwable e, String errorMessage) {
        AppLogger.logError(e instanceof Exception ? (Exception) e : new Exception(e));

        this.errorMessage = errorMessage;

        setStep(ImportStep.values()[getStep().ordinal() - 1]);
    }

    private Context getContext() {
        return context;
    }

    /**
     * A new keys list is created before subscribing, so results from a previous run are dropped.
     * Each prepared source is expanded through CollectKeysFunc on the io scheduler, and the
     * result, error and completion callbacks run on the main thread.
     */
    public void startImport() {
        setStep(ImportStep.UnPackFile);
        keys = new ArrayList<>();

        prepareSourceFiles()
                .flatMap(CollectKeysFunc.create(this))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(SetupResultConsumer.create(this), SetupErrorConsumer.create(this),
                            SetupCompletionAction.create(this));
    }

    /**
     * defer runs the SetupStateLoader work only at subscription time, on the io scheduler chosen
     * in startImport, and not on the calling thread.
     */
    private Observable<File> prepareSourceFiles() {
        return Observable.defer(SetupStateLoader.create(this));
    }

    /**
     * Deletes any earlier temporary import folder, recreates it, unzips the picked file into it
     * and emits that folder.
     */
    Observable copyImportToTemp() {

        try {
            File tempImportDir = new File(TempPaths.Paths.tempImportDir);

            if (tempImportDir.exists()) {
                FileUtil.deleteRecursively(tempImportDir);
            }
            tempImportDir.mkdirs();

            ZipUtils.unzip(new File(importPath), tempImportDir);

            return Observable.just(tempImportDir);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // When unzipping throws an IOException the picked path itself is emitted instead; if that
        // path is a file, collectKeys reads it as a key ring.
        return Observable.just(new File(importPath));
    }

    /**
     * Picks the reader by shape. A plain file is read as a key ring, a folder with a direct child
     * named GnuPG as a GnuPG export, and any other folder is scanned entry by entry.
     */
    Observable<ConversationGroup> collectKeys(File result) {
        if (result.isFile()) {
            return importKeyRingFile(result);
        } else if (Arrays.asList(result.list()).contains("GnuPG")) {
            return importGnuPgFolderLazily(result);
        } else {
            return scanDirectory(result);
        }
    }

    void addKey(ConversationGroup key) {
        keys.add(key);
    }

    /**
     * The message text is read through the context, so setContext must have been called before the
     * error arrives.
     */
    void onImportError(Throwable e) {
        reportErrorAndGoBack(e, getContext().getString(R.string.error_unable_to_import));
    }

    /**
     * Sorting happens before setStep, so the next step sees keys in ExchangeResultComparator
     * order. If any entry carries a backup file, account selection comes next; otherwise the
     * wizard goes straight to PickKeys. The temporary keystore is emptied afterwards, and any
     * copies into the default keystore were made while the entries were built.
     */
    void onKeysCollected() {
        Collections.sort(keys, ExchangeResultComparator.getInstance());

        if (getKeysWithFile().size() > 0) {
            setStep(ImportStep.SelectAccounts);
        } else {
            setStep(ImportStep.PickKeys);
        }

        KeystoreFactory.getTemporary().purgeKeyStore();
    }

    /**
     * Imports the whole ring into the temporary keystore and groups keys by the email from each
     * key's first user ID, one entry per email. Entries get no folderName here, so shouldSkipKey
     * holds only for emails that match a local account (state PRESENT). Any exception is logged
     * and returned as an error stream.
     */
    private Observable<ConversationGroup> importKeyRingFile(File keyRing) {
        try {
            Map<String, ConversationGroup> keyList = new HashMap<>();

            HashMap<Long, KeyOrigin> dataSource = QueryHelper.getKeyStates();

            KeyPairInformation[] extractedKeys = KeystoreFactory.getTemporary().getKeyStore().importKeyRing(keyRing.getAbsolutePath());
            for (KeyPairInformation key : extractedKeys) {
                //get first userId
                String email = extractEmail(key.getUserIDs()[0]);

                    if (!keyList.containsKey(email)) {
                        ConversationGroup keyEntry = new ConversationGroup();
                        keyEntry.sortKey = email;
                        Account account = findAccount(keyEntry.sortKey);
                        if (account != null) {
                            keyEntry.displayName = account.getUuid();
                            keyEntry.state = ConversationGroup.BackupState.PRESENT;
                        }

                        keyList.put(email, keyEntry);
                    }

                    // Runs for every key, including later keys of an email already seen, so every
                    // key ID lands in its entry's messages map.
                    recordKeyState(dataSource, key, keyList.get(email));
            }

            return Observable.from(keyList.values());
        } catch (Exception e) {
            AppLogger.logError(e);
            return Observable.error(e);
        }
    }

    /**
     * defer postpones the work of the SetupFileLoader built for this folder until the stream is
     * subscribed, and not when collectKeys returns.
     */
    private Observable<ConversationGroup> importGnuPgFolderLazily(final File keyFolder) {

        return Observable.defer(SetupFileLoader.create(this, keyFolder));
    }

    /**
     * Reads GnuPG/secret.key and GnuPG/public.key under the folder into the temporary keystore
     * through KeyManager.importKeyFiles. KeyDetails.name carries the GnuPG folder path,
     * fingerprint carries the secret key file name, and email carries the public key file name.
     */
    Observable importKeysFromGnuPg(File keyFolder) {
        try {
            //Open gpg config

            KeyDetails details = new KeyDetails();
            details.name = keyFolder.getAbsolutePath()+ "/GnuPG";
            details.fingerprint = "secret.key";
            details.email = "public.key";

            ArrayList<KeyPairInformation> extractedKeys = KeyManager.importKeyFiles(KeystoreFactory.getTemporary().getKeyStore(), details);

            Map<String, ConversationGroup> keyList = new HashMap<>();

            HashMap<Long, KeyOrigin> dataSource = QueryHelper.getKeyStates();

            for (KeyPairInformation key : extractedKeys) {
                //get first userId
                String email = extractEmail(key.getUserIDs()[0]);

                if (!keyList.containsKey(email)) {
                    ConversationGroup keyEntry = new ConversationGroup();
                    keyEntry.sortKey = email;
                    // A backup file is linked only when exactly one file named as the email
                    // followed by _android.ams exists in the folder; finding none or several
                    // leaves folderName empty.
                    File[] keyring = keyFolder.listFiles(emailFileFilter(email));
                    if (keyring != null) {
                        if (keyring.length == 1) {
                            keyEntry.folderName = keyring[0].getAbsolutePath();
                        }
                    }

                    // Must run before recordKeyState, which reads the state and folderName set
                    // here through shouldSkipKey.
                    resolveKeyAccount(keyEntry);

                    keyList.put(email, keyEntry);
                }

                recordKeyState(dataSource, key, keyList.get(email));
            }

            // A plain android.ams in the folder becomes one extra entry under the map key "" with
            // only folderName set. Because it has no sortKey, restoreKey loads it as general
            // preferences.
            File[] keyring = keyFolder.listFiles(emailFileFilter(null));
            if (keyring != null) {
                if (keyring.length > 0) {
                    ConversationGroup keyEntry = new ConversationGroup();
                    keyEntry.folderName = keyring[0].getAbsolutePath();
                    keyList.put("", keyEntry);
                }
            }

            return Observable.from(keyList.values());
        } catch (Exception e) {
            AppLogger.logError(e);
            return Observable.error(e);
        }
    }

    /**
     * Decides one key's ImportState, stores it in the entry's messages and copies the key into the
     * default keystore when needed. Keys without a private part, and private keys of entries
     * failing shouldSkipKey, become PUBLIC_PRESENT if the key ID is already in dataSource and
     * PUBLIC_IMPORTED otherwise, and both are recorded as MANUALLY_IMPORTED. A private key that
     * AppSettings already knows is PRESENT.
     */
    private void recordKeyState(HashMap<Long, KeyOrigin> dataSource, KeyPairInformation key, ConversationGroup keyRing)
            throws PGPException {

        ConversationGroup.ImportState state;
        if (!key.hasPrivateKey()) {
            state = dataSource.containsKey(key.getKeyID())?
                    ConversationGroup.ImportState.PUBLIC_PRESENT
                    :ConversationGroup.ImportState.PUBLIC_IMPORTED;
            QueryHelper.insertKeyState(key.getKeyID(), KeyOrigin.MANUALLY_IMPORTED);
        } else if (AppSettings.getKeyState(key.getKeyID()) != null) {
            state = ConversationGroup.ImportState.PRESENT;
        } else if (shouldSkipKey(keyRing)) {
            state = ConversationGroup.ImportState.NOT_IMPORTED;
        } else {
            state = dataSource.containsKey(key.getKeyID())?
                    ConversationGroup.ImportState.PUBLIC_PRESENT
                    :ConversationGroup.ImportState.PUBLIC_IMPORTED;
            QueryHelper.insertKeyState(key.getKeyID(), KeyOrigin.MANUALLY_IMPORTED);
        }

        keyRing.messages.put(key.getKeyID(), state);

        // PUBLIC_IMPORTED copies only the public key into the default keystore and NOT_IMPORTED
        // copies the whole key ring; PRESENT and PUBLIC_PRESENT copy nothing.
        switch (state) {
            case PUBLIC_IMPORTED:
                KeystoreFactory.getDefault().getKeyStore().importPublicKey(key);
                break;
            case NOT_IMPORTED:
                KeystoreFactory.getDefault().getKeyStore().importKeyRing(key);
        }
    }

    /**
     * True when the entry has a backup file, or its state is PRESENT (a local account) or SECUREOS
     * (the provider account); RESTORED does not count.
     */
    private boolean shouldSkipKey(ConversationGroup keyRing) {
        return !StringUtils.isNullOrEmpty(keyRing.folderName)
                || keyRing.state == ConversationGroup.BackupState.PRESENT
                || keyRing.state == ConversationGroup.BackupState.SECUREOS;
    }

    /**
     * Order matters. The default of NONE or NOT_PRESENT, chosen by whether folderName is set, is
     * written first. A matching local account then overrides it with PRESENT. Otherwise a provider
     * account whose login equals sortKey sets SECUREOS and copies that account's password field
     * into server, which fetchJwsResult later sends.
     */
    private void resolveKeyAccount(ConversationGroup keyEntry) {
        keyEntry.state = StringUtils.isNullOrEmpty(keyEntry.folderName)?
                ConversationGroup.BackupState.NONE
                :ConversationGroup.BackupState.NOT_PRESENT;
        Account account = findAccount(keyEntry.sortKey);
        if (account != null) {
            keyEntry.displayName = account.getUuid();
            keyEntry.state = ConversationGroup.BackupState.PRESENT;
        } else {
            ProviderSettings.AccountInfo smtpAccount = ProviderSettings.getAccount();
            if (smtpAccount != null) {
                if (smtpAccount.login.equals(keyEntry.sortKey)) {
                    keyEntry.server = smtpAccount.password;
                    keyEntry.state = ConversationGroup.BackupState.SECUREOS;
                }
            }
        }
    }

    /**
     * null is passed to ask for the shared backup file instead of a per-email one.
     */
    private FilenameFilter emailFileFilter(String email) {

        return NameFileFilter.create(email);
    }

    // Accepts "android.ams" when no email is given, else "<email>_android.ams"
    static boolean isAccountBackupFile(String email, File dir, String name) {
        return email == null ? name.equals("android.ams") : name.equals(email + "_android.ams");
    }

    /**
     * Takes the text between the last '<' and the last '>', so "Name <x>" gives "x". Null or empty
     * input gives "". Text that lacks either bracket, or that ends in '<', is returned unchanged.
     */
    private String extractEmail(String email) {
        if (StringUtils.isNullOrEmpty(email)) {
            email = "";
        } else if (email.contains("<") && email.contains(">")) {
            if (!email.endsWith("<")) {
                email = email.substring(email.lastIndexOf("<") + 1, email.lastIndexOf(">"));
            }
        }
        return email;
    }

    /**
     * Each direct child of the folder becomes one entry through SetupFileMapper on the io
     * scheduler. listFiles must return an array here, so resultFolder has to be a readable
     * directory.
     */
    private Observable<ConversationGroup> scanDirectory(File resultFolder) {
        return Observable.from(resultFolder.listFiles())
                         .map(SetupFileMapper.create(this))
                         .subscribeOn(Schedulers.io());
    }

    /**
     * Subfolders are read as per-account exports, and plain files become bare backup entries.
     */
    ConversationGroup toKeyEntry(File f) {
        if (f.isDirectory()) {
            return createDirectoryEntry(f);
        } else {
            return createFileEntry(f);
        }
    }

    /**
     * Only folderName is set and sortKey stays empty, so needsRestore rejects the entry and
     * restoreKey loads it as general preferences.
     */
    private ConversationGroup createFileEntry(File f) {
        ConversationGroup keyEntry = new ConversationGroup();
        keyEntry.folderName = f.getAbsolutePath();

        return keyEntry;
    }

    /**
     * The folder name is used as the entry's sortKey (the email), and an android.ams inside it as
     * its backup file. resolveKeyAccount runs before the private files are read, because
     * shouldSkipKey depends on the state it sets.
     */
    private ConversationGroup createDirectoryEntry(File f) {
        ConversationGroup keyEntry = new ConversationGroup();
        keyEntry.sortKey = f.getName();
        File account = new File(f.getAbsolutePath(), "android.ams");
        if (account.exists()) {
            keyEntry.folderName = account.getAbsolutePath();
        }

        resolveKeyAccount(keyEntry);

        // Files matched by the "public" filter are imported into the temporary keystore. Each key
        // becomes PUBLIC_PRESENT if its ID is already in the key-state table, and PUBLIC_IMPORTED
        // otherwise.
        File[] publicKeys = f.listFiles(nameContainsFilter("public"));

        HashMap<Long, KeyOrigin> keychain = QueryHelper.getKeyStates();
        if (publicKeys != null) {
            for (File publicKey : publicKeys) {
                KeyPairInformation[] keyPairInformations = KeyManager.importPublicKey(
                        KeystoreFactory.getTemporary().getKeyStore(), publicKey.getAbsolutePath());

                if (keyPairInformations != null && keyPairInformations.length > 0) {
                    for (KeyPairInformation key : keyPairInformations) {
                        keyEntry.messages.put(key.getKeyID(),
                                keychain.containsKey(key.getKeyID()) ?
                                        ConversationGroup.ImportState.PUBLIC_PRESENT
                                        : ConversationGroup.ImportState.PUBLIC_IMPORTED);
                    }
                }
            }
        }

        // For private key files the outcome depends on shouldSkipKey. In entries without a backup
        // or account, the private key is deleted from the temporary keystore and no state is
        // recorded from that file. In the other entries it becomes PRESENT if AppSettings knows
        // it, and NOT_IMPORTED otherwise.
        File[] privateKeys = f.listFiles(nameContainsFilter("private"));

        if (privateKeys != null) {
            for (File privateKey : privateKeys) {
                KeyPairInformation[] keyPairInformations = KeyManager.importPrivateKey(
                        KeystoreFactory.getTemporary().getKeyStore(), privateKey.getAbsolutePath());

                if ((keyPairInformations != null) && (keyPairInformations.length > 0)) {
                    for (KeyPairInformation key : keyPairInformations) {
                        if (!shouldSkipKey(keyEntry)) {
                            try {
                                KeyManager.deletePrivateKey(
                                        KeystoreFactory.getTemporary().getKeyStore(),
                                        key.getKeyID());
                            } catch (PGPException e) {
                                AppLogger.logError(e);
                            }
                        } else {
                            if (AppSettings.getKeyState(key.getKeyID()) != null) {
                                keyEntry.messages.put(key.getKeyID(), ConversationGroup.ImportState.PRESENT);
                            } else {
                                keyEntry.messages.put(key.getKeyID(), ConversationGroup.ImportState.NOT_IMPORTED);
                            }
                        }
                    }
                }
            }
        }

        // Copies keys from the temporary keystore into the default one. PUBLIC_IMPORTED imports
        // the public key and then falls through to record MANUALLY_IMPORTED, PUBLIC_PRESENT only
        // records it, NOT_IMPORTED imports the whole ring, and PRESENT does nothing. This loop
        // needs the temporary keystore still filled, before onKeysCollected purges it.
        for (Map.Entry<Long, ConversationGroup.ImportState> message : keyEntry.messages.entrySet()) {
            KeyPairInformation key = KeyManager.findKey(KeystoreFactory.getTemporary().getKeyStore(), message.getKey());
            switch (message.getValue()) {
                case PUBLIC_IMPORTED:
                    KeystoreFactory.getDefault().getKeyStore().importPublicKey(key);
                case PUBLIC_PRESENT:
                    QueryHelper.insertKeyState(message.getKey(),
                            KeyOrigin.MANUALLY_IMPORTED);
                    break;
                case NOT_IMPORTED:
                    KeystoreFactory.getDefault().getKeyStore().importKeyRing(key);
                    break;
            }
        }

        return keyEntry;
    }

    /**
     * Works on the entries that carry a backup file. After the status filter and
     * SetupResultMapper, entries passing needsRestore are verified online and turned into accounts
     * by restoreAccount. onNext does nothing because entries are changed in place; errors go to
     * SetupErrorConsumer, and completion calls onAccountsRestored.
     */
    public void createAccounts() {
        setStep(ImportStep.CreateAccounts);

        Observable.from(getKeysWithFile())
                .filter(ExchangeResultStatusMapper.getInstance())
                .map(SetupResultMapper.create(this))
                .filter(NeedsRestoreFilter.create(this))
                .flatMap(RestoreJwsFunc.create(this))
                .map(RestoreAccountFunc.create(this))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(NoOpKeyAction.get(), SetupErrorConsumer.create(this), OnAccountsRestoredAction.create(this));

    }

    // Selected entries that have not been restored yet
    static Boolean isSelectedForRestore(ConversationGroup keyEntry) {
        return keyEntry.enabled && keyEntry.state != ConversationGroup.BackupState.RESTORED;
    }

    /**
     * Sends sortKey and server (set by resolveKeyAccount for SECUREOS entries) to
     * AccountSetup.verify. JwsResultHandler then turns each result into the pair that
     * restoreAccount reads.
     */
    Observable fetchJwsResult(ConversationGroup key) {
        return AccountSetup.verify(context, new JwsResult(key.sortKey, key.server))
                .map(JwsResultHandler.create(key));
    }

    /**
     * The result goes first and the entry second, which is the order restoreAccount reads as
     * i.first and i.second.
     */
    static Pair<JwsResult, ConversationGroup> toResultPair(ConversationGroup key, JwsResult result) {
        return new Pair<>(result, key);
    }

    /**
     * Leaves out entries with no sortKey (general backups) and entries already tied to an account,
     * so only entries that need a new account are verified.
     */
    boolean needsRestore(ConversationGroup group) {
        return (group.state != ConversationGroup.BackupState.PRESENT
                && group.state != ConversationGroup.BackupState.RESTORED
                && !StringUtils.isNullOrEmpty(group.sortKey));
    }

    /**
     * Only two cases change anything. An entry without a sortKey loads its file as general
     * preferences. A PRESENT entry loads its file into the existing account found by the uuid held
     * in displayName. Both end as RESTORED, and all other entries are returned untouched.
     */
    ConversationGroup restoreKey(ConversationGroup conversationGroup) {
        if (StringUtils.isNullOrEmpty(conversationGroup.sortKey)) {
            PreferenceFiles.loadPreferences(conversationGroup.folderName);
            conversationGroup.state = ConversationGroup.BackupState.RESTORED;
        } else if (conversationGroup.state == ConversationGroup.BackupState.PRESENT) {
            Account preferances = Preferences.getPreferences(context).getAccount(conversationGroup.displayName);
            PreferenceFiles.loadAccountPreferences(preferances, conversationGroup.folderName);
            conversationGroup.state = ConversationGroup.BackupState.RESTORED;
        }
        return conversationGroup;
    }

    /**
     * With no error, saves the account from the verified result, calls checkPassword with the
     * backup path in folderName, then inserts and finishes the setup. The entry is then marked
     * RESTORED and takes the new account's uuid as displayName. Otherwise the error text goes into
     * account and the state becomes RESTORE_ERROR.
     */
    ConversationGroup restoreAccount(Pair<JwsResult, ConversationGroup> i) {
        AccountSetup setup = new AccountSetup(context);

        if (StringUtils.isNullOrEmpty(i.first.error)) {
            setup.setTipsShown(true);
            setup.saveAccount(i.first.email, i.first.displayName, i.first.url, i.first.email, i.first.password, true);
            setup.checkPassword(i.second.folderName);
            setup.insertAccount();
            setup.finishSetup();

            i.second.state = ConversationGroup.BackupState.RESTORED;
            i.second.displayName = setup.getAccount().getUuid();
        } else {
            i.second.account = i.first.error;
            i.second.state = ConversationGroup.BackupState.RESTORE_ERROR;
        }
        return i.second;
    }

    /**
     * Any enabled entry with a backup file that is still not RESTORED, such as one in
     * RESTORE_ERROR, sends the wizard back to SelectAccounts. Only when all are restored is the
     * accounts-changed broadcast sent, services enabled and PickKeys shown.
     */
    final void onAccountsRestored() {
        for (ConversationGroup group : getKeysWithFile()) {
            if (group.enabled && group.state != ConversationGroup.BackupState.RESTORED) {
                setStep(ImportStep.SelectAccounts);
                return;
            }
        }

        android.support.v4.content.LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(AppEvent.SECUREEMAIL_ACCOUNTS_CHANGED.name()));
        SecureEmailApplication.setServicesEnabled(getContext());

        setStep(ImportStep.PickKeys);
    }

    public ArrayList<ConversationGroup> getKeys() {
        return keys;
    }

    /**
     * Builds a new list on each call, in keys order, holding only the entries whose folderName is
     * non-empty.
     */
    public ArrayList<ConversationGroup> getKeysWithFile() {
        ArrayList<ConversationGroup> keysWithFile = new ArrayList<>();

        for (ConversationGroup k : keys) {
            if (!StringUtils.isNullOrEmpty(k.folderName)) {
                keysWithFile.add(k);
            }
        }
        return keysWithFile;
    }

    /**
     * Private keys stay pending only for entries tied to an account (PRESENT, SECUREOS, RESTORED).
     * For every other entry, each NOT_IMPORTED key's private part is removed and the key is
     * downgraded to PUBLIC_IMPORTED as a side effect.
     */
    public ArrayList<Pair<ConversationGroup, Long>> getPendingKeyImports() {
        ArrayList<Pair<ConversationGroup, Long>> pendingKeys = new ArrayList<>();

        for (ConversationGroup conversationGroup : getKeys()) {
            switch (conversationGroup.state) {
                case PRESENT:
                case SECUREOS:
                case RESTORED:
                    for (Map.Entry<Long, ConversationGroup.ImportState> message : conversationGroup.messages.entrySet()) {
                        if (message.getValue() == ConversationGroup.ImportState.NOT_IMPORTED) {
                            pendingKeys.add(Pair.create(conversationGroup, message.getKey()));
                        }
                    }
                    break;
                default:
                    for (Long key : conversationGroup.messages.keySet()) {
                        if (conversationGroup.messages.get(key) != ConversationGroup.ImportState.NOT_IMPORTED) {
                            continue;
                        }
                        try {
                            KeyManager.removePrivateKey(key);
                        } catch (PGPException e) {
                            e.printStackTrace();
                        }
                        conversationGroup.messages.put(key, ConversationGroup.ImportState.PUBLIC_IMPORTED);
                    }
            }

        }

        return pendingKeys;
    }

    private FilenameFilter nameContainsFilter(String filter) {
        return PrefixFileFilter.create(filter);
    }

    // Case-insensitive check whether the file name contains the filter text
    static boolean nameContains(String filter, File dir, String name) {
        return name.toUpperCase().contains(filter.toUpperCase());
    }

    /**
     * Undoes keys added by this run. PUBLIC_IMPORTED and NOT_IMPORTED IDs are deleted, while
     * PRESENT and PUBLIC_PRESENT ones, already known before the import, are kept. Each failure is
     * logged and the loop continues.
     */
    public void cancelImport() {
        for (ConversationGroup key : getKeys()) {
            for (Map.Entry<Long, ConversationGroup.ImportState> message : key.messages.entrySet()) {
                try {
                    switch (message.getValue()) {
                        case PUBLIC_IMPORTED:
                        case NOT_IMPORTED:
                            KeyManager.deleteKey(message.getKey());
                            break;
                    }
                } catch (Exception e) {
                    AppLogger.logError(e);
                }
            }
        }

        finishWizard(false);
    }

    public void completeImport() {
        finishWizard(true);
    }

    /**
     * Removes the temporary import folder before telling the listener. The listener must be set,
     * since it is used here without a null check.
     */
    private void finishWizard(boolean success) {
        FileUtil.deleteRecursively(new File(TempPaths.Paths.tempImportDir));

        listener.finish(success);
    }

    /**
     * Returns the first stored account whose email equals the given text exactly, with case
     * counting, or null when none does.
     */
    private Account findAccount(String email) {
        Account account = null;
        for (Account possibleAccount : Preferences.getPreferences(getContext()).getAccounts()) {
            if (possibleAccount.getEmail().equals(email)) {
                account = possibleAccount;
                break;
            }
        }

        return account;
    }
}
