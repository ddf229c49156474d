/*
 * Wraps one shared PGP key store and one PGP engine in static methods that callers use to manage
 * keys and to sign, encrypt, decrypt and inspect messages. Nearly every method fetches the default
 * store from KeystoreFactory, acts on it, and after changing the key set sends a local
 * keys-changed broadcast so listeners can refresh. Recipient and cached keys are fetched over
 * LDAP, imported as public keys, recorded through QueryHelper with an origin state, and given a
 * trust level based on whether they carry a signature from the key id LDAP returns for the
 * address. Passphrase checks count failures on the Account and request a device wipe once the
 * configured maximum is reached. Encryption writes the plaintext to a temporary file, runs the
 * lazily built PGPLib over it, then returns or reads the output file.
 */
package com.ixderia.secureemail.pgp.keys;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.didisoft.pgp.CypherAlgorithm;
import com.didisoft.pgp.KeyPairInformation;
import com.didisoft.pgp.KeyStore;
import com.didisoft.pgp.PGPException;
import com.didisoft.pgp.PGPLib;
import com.didisoft.pgp.exceptions.NoPrivateKeyFoundException;
import com.didisoft.pgp.exceptions.NoPublicKeyFoundException;
import com.didisoft.pgp.inspect.PGPInspectLib;
import com.ixderia.secureemail.admin.DeviceAdminHelper;
import com.ixderia.secureemail.constant.AppEvent;
import com.ixderia.secureemail.database.AppSettings;
import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.ldap.LdapUtils;
import com.ixderia.secureemail.model.JwsMessageInfo;
import com.ixderia.secureemail.model.JwsRecipientInfo;
import com.ixderia.secureemail.model.KeyUpdateFlow;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.pgp.config.KeyDetails;
import com.ixderia.secureemail.pgp.config.KeyGenParams;
import com.ixderia.secureemail.pgp.config.PgpAlgorithms;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.FileUtil;
import com.ixderia.secureemail.util.NetworkUtils;
import com.ixderia.secureemail.util.StringUtils;
import com.ixderia.secureemailsync.gpg.KeyInfo;
import com.unboundid.ldap.sdk.LDAPException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import rx.Observable;

/**
 * Manages the PGP keys used by Secure Email: generating, importing, exporting
 * and deleting keys, and signing, encrypting and decrypting with them.
 * <p>
 * All operations are static wrappers around the Didisoft PGP Library.
 */
public class KeyManager {
    /**
     * Built on first use by getPgpLib and then reused by every sign, encrypt and decrypt call in
     * this class.
     */
    private static PGPLib pgpLib;

    /**
     * Only reports the answer: unlike verifyPassphrase it leaves the account's try counter alone,
     * so a caller can test a passphrase without moving toward a wipe.
     */
    public static boolean checkPassphrase(long keyId, String currentPassphrase) {
        KeyStore keyStore = KeystoreFactory.getDefault().getKeyStore();
        return checkPassphrase(keyStore, keyId, currentPassphrase);
    }

    /**
     * Returns false for a wrong passphrase, but also when the id is not in the store, when the key
     * has no private part, or when the store throws (the error is logged), so callers cannot tell
     * these cases apart.
     */
    protected static boolean checkPassphrase(KeyStore keyStore, long keyId, String currentPassphrase) {
        boolean result = false;
        try {
            KeyPairInformation keyStoreKey = keyStore.getKey(keyId);
            if (keyStoreKey != null && keyStoreKey.hasPrivateKey()) {
                result = keyStoreKey.checkPassword(currentPassphrase);
            }
        } catch (Exception e) {
            AppLogger.logError(e);
        }
        return result;
    }

    public static PassphraseResult verifyPassphrase(Account account, long keyId, String currentPassphrase) {
        KeyStore keyStore = KeystoreFactory.getDefault().getKeyStore();
        return verifyPassphrase(account, keyStore, keyId, currentPassphrase);
    }

    /**
     * Every call changes the account's try counter: success resets it, failure adds one, and when
     * no tries remain the wipe is requested and WIPE is returned. Example: with a maximum of 5 and
     * 4 earlier failures, a fifth wrong entry leaves 5 - 5 = 0 remaining, which reaches the wipe
     * branch.
     */
    protected static PassphraseResult verifyPassphrase(Account account, KeyStore keyStore, long keyId, String currentPassphrase) {
        PassphraseResult result;

        if (checkPassphrase(keyStore, keyId, currentPassphrase)) {
            account.restorePassphraseTries();
            result = PassphraseResult.CORRECT;
        } else {
            account.incrementPassphraseTries();
            int remainingTries = remainingPassphraseTries(account);
            if (remainingTries <= 0) {
                // The wipe is requested before returning, so the caller only has to report the
                // outcome; the arguments are passed to DeviceAdminHelper as they stand.
                DeviceAdminHelper.wipeAndExit(60, null);
                result = PassphraseResult.WIPE;
            } else {
                result = PassphraseResult.INCORRECT;
            }
        }
        return result;
    }
    
    /**
     * Can be zero or negative once the stored count reaches or passes the maximum;
     * verifyPassphrase treats any value at or below zero as exhausted.
     */
    public static int remainingPassphraseTries(Account account) {
        return AppSettings.getMaxPassphraseTries() - account.getPassphraseTries();
    }

    /**
     * Runs the same counted check as verifyPassphrase first, so a wrong current passphrase here
     * also counts toward the wipe. Only the CORRECT case touches the key; INCORRECT and WIPE fall
     * through the switch and are returned unchanged.
     */
    public static PassphraseResult changePassphrase(Account account, long keyId, String currentPassphrase, String newPassphrase) {
        PassphraseResult result = verifyPassphrase(account, keyId, currentPassphrase);
        switch(result) {
            case CORRECT:
                try {
                    KeyStore keyStore = KeystoreFactory.getDefault().getKeyStore();
                    keyStore.changePrivateKeyPassword(keyId, currentPassphrase, newPassphrase);
                    // Saving right after the change writes the re-protected private key to the
                    // store; if either step throws, ERROR is returned even though the current
                    // passphrase was right.
                    keyStore.save();
                } catch (Exception e) {
                    AppLogger.logError(e);
                    result = PassphraseResult.ERROR;
                }
                break;
        }
        return result;
    }

    /**
     * Sets the default synchronously to the first private key matching the account's address, then
     * may replace it from a background thread. A caller reading the default id right after this
     * returns therefore sees the first key, not the one LDAP prefers.
     */
    public static void selectDefaultKey(Account account) {
        ArrayList<Long> accountKeys = getPrivateKeyIds(account);

        if (accountKeys.size() > 0) {
            account.setDefaultKeyID(accountKeys.get(0));
            // Prefer the private key whose id is published in LDAP for this account
            Thread thread = new Thread(() -> {
                // Offline, the LDAP lookup is skipped and the first key stays as default; the
                // network call runs on this separate thread, off the caller's.
                if (NetworkUtils.isOnline()) {
                    try {
                        KeyStore keyStore = KeystoreFactory.getDefault().getKeyStore();
                        String ldapKeyId = LdapUtils.getKeyID(account.getEmail());
                        if (ldapKeyId != null) {
                            for (KeyPairInformation key : keyStore.getKeys()) {
                                // The comparison is an exact string match against the store's hex
                                // form of the id; a public-only key with that id is passed over
                                // because the account needs a key it holds privately.
                                if (key.getKeyIDHex().equals(ldapKeyId) && key.hasPrivateKey()) {
                                    account.setDefaultKeyID(key.getKeyID());
                                    // Broadcast only when the default actually changed here, so
                                    // screens that showed the first key can refresh.
                                    broadcastKeysChanged();
                                    return;
                                }
                            }
                        }
                    } catch (Exception e) {
                        AppLogger.logError(e);
                    }
                }
            });
            thread.start();
        } else {
            // This account has no secure key.
            account.setDefaultKeyID(0);
        }
    }

    /**
     * Returns private key collection for an account
     *
     * @param account
     * @return
     */
    public static ArrayList<Long> getPrivateKeyIds(Account account) {
        // Results follow the store's getKeys order, which is why selectDefaultKey takes index 0 as
        // its fallback. Public-only keys for the same address are left out.
        KeyStore keyStore = KeystoreFactory.getDefault().getKeyStore();
        ArrayList<Long> accountKeys = new ArrayList<>();

        for (KeyPairInformation key : keyStore.getKeys()) {
            if (KeyManager.matchesEmail(key, account.getEmail()) && key.hasPrivateKey())
                accountKeys.add(key.getKeyID());
        }
        return accountKeys;
    }

    /**
     * Returns collection of KeyEntries for an account
     *
     * @param account
     * @return
     */
    public static ArrayList<KeyEntry> getKeyEntriesForAccount(Account account) {
        // For each of the account's private keys, collects the primary id plus its private subkey
        // ids; inspectEncryption compares a message's recipient ids against both, since a message
        // may be encrypted to a subkey.
        KeyStore keyStore = KeystoreFactory.getDefault().getKeyStore();
        ArrayList<KeyEntry> keyEntries = new ArrayList<>();

        for (KeyPairInformation key : keyStore.getKeys()) {
            if (KeyManager.matchesEmail(key, account.getEmail()) && key.hasPrivateKey()) {
                KeyEntry keyEntry = new KeyEntry();
                keyEntry.keyId = key.getKeyID();

                for (KeyPairInformation.SubKey subKey : key.getPrivateSubKeys()) {
                    keyEntry.subKeyIds.add(subKey.getKeyID());
                }

                keyEntries.add(keyEntry);
            }
        }
        return keyEntries;
    }

    /**
     * Same shape as getKeyEntriesForAccount, but over every key in the store with no address or
     * private-part filter; verifySignature searches these entries through findKeyByIds.
     */
    public static ArrayList<KeyEntry> getAllKeyEntries() {
        KeyStore keyStore = KeystoreFactory.getDefault().getKeyStore();
        ArrayList<KeyEntry> keyEntries = new ArrayList<>();

        for (KeyPairInformation key : keyStore.getKeys()) {
            KeyEntry keyEntry = new KeyEntry();
            keyEntry.keyId = key.getKeyID();

            for (KeyPairInformation.SubKey subKey : key.getPrivateSubKeys()) {
                keyEntry.subKeyIds.add(subKey.getKeyID());
            }

            keyEntries.add(keyEntry);
        }

        return keyEntries;
    }

    /**
     * Returns the keys that are not a private key of any configured account.
     */
    public static List<KeyPairInformation> getKeysForAccounts() {
        // Reads the configured accounts once, then keeps each store key unless, for some account,
        // it both matches that account's address and holds a private part. Public-only keys with
        // an account's own address are therefore kept.
        Account accounts[] = Preferences.getPreferences(SecureEmailApplication.getInstance())
                .getAccounts();
        return StreamSupport.stream(getAllKeys())
                .filter(key -> {
                    for (Account account : accounts) {
                        if (matchesEmail(key, account.getEmail()) && key.hasPrivateKey()) {
                            return false;
                        }
                    }
                    return true;
                })
                .collect(Collectors.toList());
    }

    public static List<KeyPairInformation> getKeysForEmail(String recipient) {
        return StreamSupport.stream(getAllKeys())
                .filter(key -> matchesEmail(key, recipient))
                .collect(Collectors.toList());
    }

    /**
     * Matches only the angle-bracket form of a user id: the recipient is trimmed, lower-cased and
     * wrapped in '<' and '>', then searched for in each lower-cased user id. So 'Name <X>' matches
     * X in any case or with surrounding spaces, while a user id holding the bare address without
     * brackets does not. A null key or empty address gives false.
     */
    static boolean matchesEmail(KeyPairInformation key, String recipient) {
        boolean matches = false;
        if (key == null || StringUtils.isNullOrEmpty(recipient)) {
            return matches;
        }

        String[] ids = key.getUserIDs();
        for (String id : ids) {
            if (id.toLowerCase().contains("<" + recipient.toLowerCase().trim() + ">")) {
                matches = true;
                break;
            }
        }

        return matches;
    }

    /**
     * Same test the getKeysForAccounts filter applies inline: true when any account's address
     * matches the key and the key has a private part.
     */
    static boolean isAccountKey(Account[] accounts, KeyPairInformation key) {
        for (Account account : accounts) {
            if (matchesEmail(key, account.getEmail()) && key.hasPrivateKey()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same predicate getKeysWithStatus applies inline: the id is listed and the key is
     * public-only.
     */
    static boolean isKeyInList(ArrayList<Long> keyList, KeyPairInformation key) {
        return keyList.contains(key.getKeyID()) && !key.hasPrivateKey();
    }

    /**
     * Formats the 64-bit id as 16 zero-padded, upper-case hex digits, so the argument must be in
     * exactly that form; for example id 0x1A becomes '000000000000001A'.
     */
    static boolean isKeyIdMatch(String keyId, KeyPairInformation key) {
        return String.format("%016x", key.getKeyID()).toUpperCase().equals(keyId);
    }

    /**
     * Takes the ids QueryHelper recorded for the given origin and keeps only store keys with those
     * ids that lack a private part, so an own key never appears here even if it has a state row.
     * updateCachedKeys uses this to find the keys it refreshes.
     */
    public static List<KeyPairInformation> getKeysWithStatus(KeyOrigin status) {
        ArrayList<Long> keysWithStatus = QueryHelper.getKeyIdsByState(status);

        return StreamSupport.stream(getAllKeys())
                .filter(key -> keysWithStatus.contains(key.getKeyID()) && !key.hasPrivateKey())
                .collect(Collectors.toList());
    }

    /**
     * Builds the key summary handed to the sync side: id as 16 upper-case hex digits, first user
     * id, key size and whether a private part exists. Every entry is marked as having a public
     * part and as placed on the phone, since all come from the local store. The DefaultLocale
     * suppression covers String.format without a Locale.
     */
    @SuppressLint("DefaultLocale")
    public static ArrayList<KeyInfo> getKeysForSync() {
        ArrayList<KeyInfo> keysInfo = new ArrayList<>();
        List<KeyPairInformation> keys = getAllKeys();

        for (KeyPairInformation key : keys) {
            KeyInfo keyInfo = new KeyInfo();
            keyInfo.setKeyId(String.format("%016x", key.getKeyID()).toUpperCase());
            // Only the first user id is sent; each key is expected to have at least one.
            keyInfo.setUserId(key.getUserIDs()[0]);
            keyInfo.setBitrate(key.getKeySize());
            keyInfo.setHasPrivate(key.hasPrivateKey());
            keyInfo.setHasPublic(true);
            keyInfo.setPlacement(KeyInfo.Placement.phone);

            keysInfo.add(keyInfo);
        }

        return keysInfo;
    }

    /**
     * Returns collection of KeyPairInformation for all keys
     *
     * @return
     */
    public static List<KeyPairInformation> getAllKeys() {
        // Arrays.asList wraps the store's array as a fixed-size list, so callers can read and
        // filter it but not add or remove entries.
        KeyStore keyStore = KeystoreFactory.getDefault().getKeyStore();
        return Arrays.asList(keyStore.getKeys());
    }

    /**
     * Same as getAllKeys, but uses the store KeystoreFactory gives for the passed context instead
     * of the default one.
     */
    public static List<KeyPairInformation> getKeysFromContext(Context context) {
        KeyStore keyStore = KeystoreFactory.getInstance(context).getKeyStore();
        return Arrays.asList(keyStore.getKeys());
    }

    /**
     * Counts public-only keys too, so true does not mean the user holds a private key;
     * hasPrivateKeys answers that per account.
     */
    public static boolean hasKeys() {
        KeyStore keyStore = KeystoreFactory.getDefault().getKeyStore();
        KeyPairInformation keys[] = keyStore.getKeys();

        return keys.length > 0;
    }

    /**
     * An expiration of 0 selects the library overload without an expiry argument; any other value
     * is passed through as the expiry. Both calls use the compression, hash and cipher preference
     * lists from PgpAlgorithms.
     */
    public static KeyPairInformation generateKeyPair(KeyGenParams keyDetails) throws PGPException {
        KeyStore keyStore = KeystoreFactory.getDefault().getKeyStore();

        KeyPairInformation keyPairInformation;
        if (keyDetails.expiration == 0) {
            keyPairInformation = keyStore.generateKeyPair(keyDetails.keySize, keyDetails.email, keyDetails.algorithm, keyDetails.comment,
                    PgpAlgorithms.compressionAlgorithms, PgpAlgorithms.hashAlgorithms, PgpAlgorithms.cypherAlgorithms);
        } else {
            keyPairInformation = keyStore.generateKeyPair(keyDetails.keySize, keyDetails.email, keyDetails.algorithm, keyDetails.comment,
                    PgpAlgorithms.compressionAlgorithms, PgpAlgorithms.hashAlgorithms, PgpAlgorithms.cypherAlgorithms, keyDetails.expiration);
        }
        // The newly generated key is given trust byte 127 in the store.
        keyStore.setTrust(keyPairInformation.getKeyID(), (byte) 127);

        return keyPairInformation;
    }

    public static KeyPairInformation getKey(long keyId) {
        KeyStore keyStore = KeystoreFactory.getDefault().getKeyStore();
        return findKey(keyStore, keyId);
    }

    /**
     * Checks containsKey first and returns null for an unknown id instead of calling getKey with
     * it, so callers test the result for null.
     */
    public static KeyPairInformation findKey(KeyStore keyStore, long keyId) {
        KeyPairInformation keyPairInformation = null;
        if (keyStore.containsKey(keyId)) {
            keyPairInformation = keyStore.getKey(keyId);
        }
        return keyPairInformation;
    }

    /**
     * If the stored default is not a private key in the store (zero, deleted or never chosen),
     * selectDefaultKey picks one and the check is repeated; null means the account has no private
     * key. Because selectDefaultKey may switch the default later from its background lookup, a
     * later call can return a different key.
     */
    public static KeyPairInformation getDefaultKey(Account account) {
        KeyStore keyStore = KeystoreFactory.getDefault().getKeyStore();
        if (!keyStore.containsPrivateKey(account.getDefaultKeyID())) {
            selectDefaultKey(account);
        }

        KeyPairInformation keyPair = null;
        if (keyStore.containsPrivateKey(account.getDefaultKeyID())) {
            keyPair = keyStore.getKey(account.getDefaultKeyID());
        }
        return keyPair;
    }
    
    /**
     * Removes whole key pairs, public part included, for each private key matching the account;
     * deleteKey broadcasts once per key and one more broadcast follows at the end.
     */
    public static void deleteKeysForAccount(Account account) throws PGPException {
        for(Long keyId : getPrivateKeyIds(account)) {
            if (keyId != null) {
                deleteKey(keyId);
            }
        }

        broadcastKeysChanged();
    }

    /**
     * Deletes every pair and its AppSettings entry, then broadcasts once after the loop rather
     * than per key.
     */
    public static void deleteAllKeys() throws PGPException {
        KeyStore keyStore = KeystoreFactory.getDefault().getKeyStore();
        for (KeyPairInformation key : keyStore.getKeys()) {
            keyStore.deleteKeyPair(key.getKeyID());
            AppSettings.deleteKeySettings(key.getKeyID());
        }

        broadcastKeysChanged();
    }

    /**
     * Removes the pair, its per-key AppSettings and its recorded origin state, so a cached
     * recipient key also drops out of getKeysWithStatus.
     */
    public static void deleteKey(long keyId) throws PGPException {
        KeystoreFactory.getDefault().getKeyStore().deleteKeyPair(keyId);
        AppSettings.deleteKeySettings(keyId);
        QueryHelper.deleteKeyState(keyId);

        broadcastKeysChanged();
    }

    public static void deletePrivateKey(long keyId) throws PGPException {
        KeyStore keyStore = KeystoreFactory.getDefault().getKeyStore();
        deletePrivateKey(keyStore, keyId);
    }

    /**
     * Keeps the public part in the store and clears only the key's AppSettings, so the key can
     * still be used as an encryption recipient.
     */
    public static void deletePrivateKey(KeyStore keyStore, long keyId) throws PGPException {
        keyStore.deletePrivateKey(keyId);
        AppSettings.deleteKeySettings(keyId);

        broadcastKeysChanged();
    }

    /**
     * The Long is unboxed for deletePrivateKey, so a null id throws NullPointerException.
     */
    public static void removePrivateKey(Long keyId) throws PGPException {
        deletePrivateKey(keyId);
    }

    /**
     * Writes all store keys into two streams that FileUtil opens from the details: the one named
     * by email gets every public key, the one named by fingerprint gets the private keys.
     * keyDetails.isDefault is passed as the library's armoring flag. Failures are logged and
     * rethrown wrapped, and both streams are closed in finally with close errors only logged.
     */
    public static void exportKeys(KeyDetails keyDetails) throws Exception {
        OutputStream oS = null;
        OutputStream oS2 = null;
        KeyStore keyStore = KeystoreFactory.getDefault().getKeyStore();

        try {
            oS = FileUtil.openOutputStream(keyDetails.name, keyDetails.email);
            oS2 = FileUtil.openOutputStream(keyDetails.name, keyDetails.fingerprint);
            for (KeyPairInformation key : keyStore.getKeys()) {
                if (key.hasPrivateKey()) {
                    keyStore.exportPrivateKey(oS2, key.getKeyID(), keyDetails.isDefault);
                }
                keyStore.exportPublicKey(oS, key.getKeyID(), keyDetails.isDefault);
            }

        } catch (Exception e) {
            AppLogger.logError(e);
            throw new Exception(e);
        } finally {
            if (oS != null) {
                try {
                    oS.close();
                } catch (IOException e) {
                    AppLogger.logError(e);
                }
            }

            if (oS2 != null) {
                try {
                    oS2.close();
                } catch (IOException e) {
                    AppLogger.logError(e);
                }
            }
        }
    }

    /**
     * @param keyDetails
     * @return the exported key, or null if it was not found or a file could not be created
     * @throws Exception
     */
    public static KeyPairInformation exportKeysToFiles(KeyDetails keyDetails) throws Exception {
        // Looks the key up using keyDetails.timestamp as the key id; an id not in the store
        // returns null with no files written. The private part is written first, and if its file
        // cannot be created nothing is written at all.
        KeyPairInformation key = null;
        key = KeyManager.getKey(keyDetails.timestamp);

        if (key != null) {
            if (key.hasPrivateKey()) {
                File prKeyFile = FileUtil.createFile(keyDetails.name, keyDetails.fingerprint);
                if (prKeyFile == null) {
                    return null;
                }
                key.exportPrivateKey(prKeyFile.getAbsolutePath(), keyDetails.isDefault);
            }
            File puKeyFile = FileUtil.createFile(keyDetails.name, keyDetails.email);
            if (puKeyFile != null) {
                key.exportPublicKey(puKeyFile.getAbsolutePath(), keyDetails.isDefault);
            } else {
                return null;
            }
        }
        return key;
    }

    /**
     * Writes the key keyDetails.keyId to keyDirectory, its public part to publicKeyFileName and
     * its private part, if any, to secretKeyFileName.
     *
     * @return the exported key, or null if the store does not hold it
     */
    public static KeyPairInformation generateKeyPair(KeyDetails keyDetails) throws PGPException, IOException {
        KeyPairInformation key = getKey(keyDetails.keyId);
        if (key != null) {
            // The public part is written before the private check, so a public-only key yields
            // just the public file.
            key.exportPublicKey(keyDetails.keyDirectory + "/" + keyDetails.publicKeyFileName, keyDetails.armored);
            if (key.hasPrivateKey()) {
                key.exportPrivateKey(keyDetails.keyDirectory + "/" + keyDetails.secretKeyFileName, keyDetails.armored);
            }
        }
        return key;
    }

    /**
     * Writes every key in the store to keyDirectory: all public parts to publicKeyFileName, all
     * private parts to secretKeyFileName.
     */
    public static void generateSettingsKeyPair(KeyDetails keyDetails) throws PGPException, IOException {
        // Both files are opened, and so created, before the loop, meaning the secret file exists
        // even when no key has a private part; try-with-resources closes both even if an export
        // throws.
        KeyStore keyStore = KeystoreFactory.getDefault().getKeyStore();

        try (OutputStream publicOut = new FileOutputStream(keyDetails.keyDirectory + "/" + keyDetails.publicKeyFileName);
             OutputStream secretOut = new FileOutputStream(keyDetails.keyDirectory + "/" + keyDetails.secretKeyFileName)) {
            for (KeyPairInformation key : keyStore.getKeys()) {
                keyStore.exportPublicKey(publicOut, key.getKeyID(), keyDetails.armored);
                if (key.hasPrivateKey()) {
                    keyStore.exportPrivateKey(secretOut, key.getKeyID(), keyDetails.armored);
                }
            }
        }
    }

    public static String[] getAllUserIds() {
        KeyStore keyStore = KeystoreFactory.getDefault().getKeyStore();

        return keyStore.getUserIds();
    }

    /**
     *
     * @param directory
     * @param userid
     * @throws NoPrivateKeyFoundException
     * @throws IOException
     * @throws NoPublicKeyFoundException
     */
    public static int exportKeysToDirectory(String directory, String userid) throws NoPrivateKeyFoundException, IOException, NoPublicKeyFoundException {
        // Selects keys whose first user id equals userid exactly (whole string, case-sensitive),
        // writes armored files named private_ or public_ plus the hex key id, and returns how many
        // keys matched; 0 means nothing was written.
        KeyStore keyStore = KeystoreFactory.getDefault().getKeyStore();

        //exports the keys to files
        KeyPairInformation keys[] = keyStore.getKeys();
        int keyCnt = 0;
        for (KeyPairInformation key : keys) {
            if (key.getUserIDs()[0].equals(userid)) {
                if (key.hasPrivateKey()) {
                    keyStore.exportPrivateKey(directory + "/private_" + key.getKeyIDHex() + ".asc", key.getKeyID(), true);
                }
                keyStore.exportPublicKey(directory + "/public_" + key.getKeyIDHex() + ".asc", key.getKeyID(), true);
                ++keyCnt;
            }
        }
        return keyCnt;
    }

    /**
     * @param keyStore
     * @param keyPaths
     * @return imported keys
     * @throws Exception
     */
    public static ArrayList<KeyPairInformation> importKeyFiles(KeyStore keyStore, KeyDetails keyPaths) throws Exception {
        // The public file and the private file are imported in separate try blocks, so a missing
        // or unreadable file for one part leaves its array empty without stopping the other.
        // Results go through a HashSet before being copied to a list, so the returned order need
        // not follow import order.
        HashSet<KeyPairInformation> keys = new HashSet<>();

        KeyPairInformation[] importedKeys = new KeyPairInformation[0];
        try {
            importedKeys = keyStore.importPublicKey(keyPaths.name + "/" + keyPaths.email);
        } catch (Exception e) {
            AppLogger.logError(e);
        }

        KeyPairInformation[] importedPrivateKeys = new KeyPairInformation[0];
        try {
            importedPrivateKeys = keyStore.importPrivateKey(keyPaths.name + "/" + keyPaths.fingerprint);
        } catch (Exception e) {
            AppLogger.logError(e);
        }
        // Trust is recalculated only for keys from the public file; keys that came only from the
        // private file keep the trust the import gave them.
        KeyManager.updateTrust(importedKeys, keyStore);

        for (KeyPairInformation kpi : importedKeys) {
            keys.add(findKey(keyStore, kpi.getKeyID()));
        }

        for (KeyPairInformation kpi : importedPrivateKeys) {
            keys.add(findKey(keyStore, kpi.getKeyID()));
        }

        broadcastKeysChanged();

        ArrayList<KeyPairInformation> results = new ArrayList<KeyPairInformation>();
        results.addAll(keys);
        return results;
    }

    /**
     * @param keyring
     * @return imported keys, or null if the import failed
     */
    public static KeyPairInformation[] importPublicKey(String keyring) {
        // Uses the default store; see the overload for import, trust and failure handling.
        return importPublicKey(KeystoreFactory.getDefault().getKeyStore(), keyring);
    }

    /**
     * Imports, recalculates trust through updateTrust, which queries LDAP for each key, and
     * broadcasts. Any exception from the import or from updateTrust is logged and reported as
     * null, even if the import itself had already succeeded.
     */
    public static KeyPairInformation[] importPublicKey(KeyStore keyStore, String keyring) {
        KeyPairInformation[] kpi;
        try {
            kpi = keyStore.importPublicKey(keyring);
            KeyManager.updateTrust(kpi, keyStore);

            broadcastKeysChanged();
        } catch (Exception e) {
            AppLogger.logError(e);
            kpi = null;
        }
        return kpi;
    }

    /**
     * Unlike the public import, it neither recalculates trust nor broadcasts a change, leaving
     * both to the caller.
     */
    public static KeyPairInformation[] importPrivateKey(KeyStore keyStore, String keyring) {
        KeyPairInformation[] kpi;
        try {
            kpi = keyStore.importPrivateKey(keyring);
        } catch (Exception e) {
            AppLogger.logError(e);
            kpi = null;
        }
        return kpi;
    }

    /**
     * @param keyring
     * @return imported keys, or null if the import failed
     */
    public static KeyPairInformation[] importKeyRing(String keyring) {
        // Treats the argument as key text, not a path: its bytes in the platform default charset
        // are fed to importKeyRing as a stream. No trust update or broadcast follows, and any
        // failure returns null.
        KeyStore keyStore = KeystoreFactory.getDefault().getKeyStore();

        KeyPairInformation[] kpi;
        try {
            kpi = keyStore.importKeyRing(new ByteArrayInputStream(keyring.getBytes()));
        } catch (Exception e) {
            AppLogger.logError(e);
            kpi = null;
        }
        return kpi;
    }

    /**
     * @param kpi
     * @param keyStore
     * @throws PGPException
     */
    @SuppressLint("DefaultLocale")
    public static void updateTrust(KeyPairInformation[] kpi, KeyStore keyStore) throws PGPException {

        // Sets trust per key from LDAP. The address comes from the first user id, lower-cased and
        // cut to the text inside its last angle brackets ('Name <X>' gives X; without both
        // brackets the whole id is used). LDAP returns the expected signer's id, compared with
        // each signing key id as 16 upper-case hex digits. A match on a key in the store gives
        // 120, no expected signer gives 0, otherwise 30. An LDAP error leaves the expected id null
        // and so gives 0.
        for (KeyPairInformation key : kpi) {
            String expectedSignerId = null;
            try {
                String userId = key.getUserIDs()[0].toLowerCase();
                if (userId.contains("<") && userId.contains(">")) {
                    userId = userId.substring(userId.lastIndexOf("<") + 1, userId.lastIndexOf(">"));
                }
                expectedSignerId = LdapUtils.getCertId(userId);
            } catch (LDAPException e1) {
                e1.printStackTrace();
            }

            boolean signedByExpected = false;

            // The loop keeps going after a match; the flag only has to be set once.
            for (long id : key.getSignedWithKeyIds()) {
                String signer = String.format("%016x", id).toUpperCase();
                if (signer.equals(expectedSignerId)) {
                    signedByExpected = true;
                }
            }

            if (signedByExpected && keyStore.containsPublicKey(key.getKeyID())) {
                keyStore.setTrust(key.getKeyID(), (byte) 120);
            } else if (StringUtils.isNullOrEmpty(expectedSignerId)) {
                keyStore.setTrust(key.getKeyID(), (byte) 0);
            } else {
                keyStore.setTrust(key.getKeyID(), (byte) 30);
            }
        }
    }

    /**
     * @param keyId
     * @param trust
     * @throws PGPException
     */
    public static void setTrust2(long keyId, byte trust) throws PGPException {
        // Writes the raw trust byte straight to the default store, with no broadcast.
        KeyStore keyStore = KeystoreFactory.getDefault().getKeyStore();

        keyStore.setTrust(keyId, trust);
    }

    /**
     * @param keyId
     * @return
     * @throws Exception
     */
    public static String exportPrivateKey2(long keyId) throws Exception {

        // Returns the armored private key as text; verifySignature passes it to the inspector.
        // Errors are logged and rethrown wrapped in a plain Exception; closing a
        // ByteArrayOutputStream in finally has no effect on the already copied bytes.
        String retPrivate = "";

        ByteArrayOutputStream oStream = new ByteArrayOutputStream();
        try {
            KeyStore keyStore = KeystoreFactory.getDefault().getKeyStore();
            keyStore.exportPrivateKey(oStream, keyId, true);
            retPrivate = new String((oStream).toByteArray(), "UTF-8");
        } catch (Exception e) {
            AppLogger.logError(e);
            throw new Exception(e);
        } finally {
            oStream.close();
        }

        return retPrivate;
    }

    /**
     * Accepts the id as 16 upper-case hex digits, the form getKeysForSync produces, and scans the
     * store for it. An id that matches no key leaves the buffer empty, so an empty string is
     * returned instead of an error.
     */
    @SuppressLint("DefaultLocale")
    public static String exportKeyRing(String keyId) throws Exception {

        String retPrivate = "";

        ByteArrayOutputStream oStream = new ByteArrayOutputStream();
        try {
            KeyStore keyStore = KeystoreFactory.getDefault().getKeyStore();
            KeyPairInformation keys[] = keyStore.getKeys();

            for (KeyPairInformation key : keys) {
                String keyIdStr = String.format("%016x", key.getKeyID()).toUpperCase();
                if (keyIdStr.equals(keyId)) {
                    keyStore.exportKeyRing(oStream, key.getKeyID(), true);
                    break;
                }
            }
            retPrivate = new String((oStream).toByteArray(), "UTF-8");
        } catch (Exception e) {
            AppLogger.logError(e);
            throw new Exception(e);
        } finally {
            oStream.close();
        }

        return retPrivate;
    }

    /**
     * @param keyId
     * @return
     * @throws Exception
     */
    public static String exportPublicKey2(long keyId) throws Exception {

        // Same as exportPrivateKey2 for the public part, except the caught exception is rethrown
        // as is rather than wrapped.
        String retPublic = "";

        ByteArrayOutputStream oStream = new ByteArrayOutputStream();
        try {
            KeyStore keyStore = KeystoreFactory.getDefault().getKeyStore();
            keyStore.exportPublicKey(oStream, keyId, true);
            retPublic = new String((oStream).toByteArray(), "UTF-8");
        } catch (Exception e) {
            AppLogger.logError(e);
            throw e;
        } finally {
            oStream.close();
        }

        return retPublic;
    }

    /**
     * Saves the InputStream to a temporary file, signs and encrypts it, and deletes the temporary file.
     *
     * @param fis
     * @param outputFileName
     * @param privateKey
     * @param passphrase
     * @param userids
     * @return the encrypted file, or null on failure
     */
    public static File encryptAndSignToFile(InputStream fis, String outputFileName, long privateKey, String passphrase, long userids[]) {
        // The stream is first saved as an attachment file because the library call works on file
        // paths; output goes to the path from getGpgKeyFile. The plaintext copy is deleted in the
        // background whether or not encryption succeeded, and null is returned on failure.
        File tempFile = FileUtil.saveAttachment(outputFileName, fis);
        File encryptedFile = FileUtil.getGpgKeyFile(outputFileName);
        encryptedFile = encryptAndSignFileTo(tempFile, privateKey, passphrase, userids, encryptedFile);
        FileUtil.deleteInBackground(tempFile);
        return encryptedFile;
    }


    /**
     * Signs and encrypts the InputStream
     *
     * @param fis
     * @param inputFileName
     * @param privateKey
     * @param passphrase
     * @param userids
     * @return path of the encrypted file, or null on failure
     */
    public static String encryptAndSign(InputStream fis, String inputFileName, long privateKey, String passphrase, long userids[]) {
        // Saves the stream as a draft file and signs and encrypts it to the getGpgFile path,
        // returning that path or null on failure.
        File tempFile = FileUtil.saveDraft(inputFileName, fis);
        File encryptedFile = FileUtil.getGpgFile(inputFileName);
        String temp = encryptAndSignFile(tempFile, privateKey, passphrase, userids, encryptedFile);
        return temp;
    }

    /**
     * The same id is both signing key and sole recipient, so only the holder of that private key
     * can decrypt the export.
     */
    public static String encryptAndSignStream(InputStream fis, String inputFileName, long privateKey, String passphrase) {
        File tempFile = FileUtil.saveExport(inputFileName, fis);
        File encryptedFile = FileUtil.getExportFile(inputFileName);
        long[] recipients = {privateKey};
        String temp = encryptAndSignFile(tempFile, privateKey, passphrase, recipients, encryptedFile);
        return temp;
    }

    /**
     * @param inputFile
     * @param privateKey
     * @param passphrase
     * @param userids
     * @param keyFile
     * @return
     */
    public static String encryptAndSignFile(File inputFile, long privateKey, String passphrase, long userids[], File keyFile) {
        // Signs with privateKey, unlocked by passphrase, and encrypts to every id in userids using
        // the shared PGPLib and the default store. Failure is logged and reported as null; success
        // returns the output path.
        KeyStore keyStore = KeystoreFactory.getDefault().getKeyStore();
        PGPLib pgp = getPgpLib();
        try {
            pgp.signAndEncryptFile(inputFile.getAbsolutePath(), keyStore, privateKey, passphrase, userids, keyFile.getAbsolutePath(), true, false);
        } catch (Exception e) {
            AppLogger.logError(e);
            return null;
        }
        return keyFile.getAbsolutePath();
    }

    /**
     * @param inputFile
     * @param privateKey
     * @param passphrase
     * @param userids
     * @param keyFile
     * @return
     */
    public static File encryptAndSignFileTo(File inputFile, long privateKey, String passphrase, long userids[], File keyFile) {
        // Same operation as encryptAndSignFile, but returns the output File, or null on failure,
        // instead of its path.
        KeyStore keyStore = KeystoreFactory.getDefault().getKeyStore();
        PGPLib pgp = getPgpLib();

        try {
            pgp.signAndEncryptFile(inputFile.getAbsolutePath(), keyStore, privateKey, passphrase, userids, keyFile.getAbsolutePath(), true, false);
        } catch (Exception e) {
            AppLogger.logError(e);
            keyFile = null;
        }
        return keyFile;
    }

    /**
     * Decrypts a file into a directory and notifies the media scanner about each output file.
     *
     * @param azureBlobName file to decrypt
     * @param passphrase
     * @param newFileName output directory
     * @return paths of the decrypted files, or null on failure
     */
    public static String[] decryptFile(String azureBlobName, String passphrase, String newFileName) {
        // The library decrypts into the directory; each returned name is then made a full path by
        // inserting '/' only when the directory lacks a trailing one, and announced to the media
        // scanner so other apps can see the file. Any exception returns null, even if some files
        // were already written.
        String[] files;
        KeyStore keyStore = KeystoreFactory.getDefault().getKeyStore();
        PGPLib pgp = getPgpLib();
        try {
            FileUtil.ensureDirectory(newFileName);
            files = pgp.decryptFileTo(azureBlobName, keyStore, passphrase, newFileName);
            // Example: directory '/d' and name 'a.pdf' give '/d/a.pdf'; directory '/d/' gives the
            // same path.
            for (int i = 0; i < files.length; i++) {
                if (newFileName.endsWith("/")) {
                    files[i] = newFileName + files[i];
                } else {
                    files[i] = newFileName + "/" + files[i];
                }

                SecureEmailApplication.getInstance().sendBroadcast(
                        new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(files[i]))));
            }

        } catch (Exception e) {
            AppLogger.logError(e);
            files = null;
        }
        return files;
    }

    public static Observable<String[]> decryptFileAsync(final String azureBlobName, final String passphrase, final String newFileName) {
        // defer delays decryption until subscription, so it runs on the subscriber's scheduler
        // rather than on the thread that built the observable.
        return Observable.defer(() -> Observable.just(decryptFile(azureBlobName, passphrase, newFileName)));
    }

    /**
     * Observable.just evaluates its argument at once, so decryption runs on the calling thread
     * during this call and the observable only emits the finished result.
     */
    static Observable<String[]> decryptFileDeferred(String azureBlobName, String passphrase, String newFileName) {
        return Observable.just(decryptFile(azureBlobName, passphrase, newFileName));
    }

    /**
     * Signs and encrypts the body text and wraps the armored result in an HTML block.
     *
     * @param bodyText
     * @param secretKey
     * @param passphrase
     * @param userids
     * @return the HTML, or null on failure
     */
    public static String encryptBodyToHtml(String bodyText, long secretKey, String passphrase, long userids[]) {
        // The body is written to a temporary 'body' attachment file because encryption works on
        // files; the output is read back, each line feed replaced by <BR>, and wrapped in the same
        // div that wrapPlainTextHtml builds. The plaintext temp file is deleted in finally,
        // whether or not encryption succeeded.
        String encryptedText;
        KeyStore keyStore = KeystoreFactory.getDefault().getKeyStore();

        File inputFile = FileUtil.saveAttachment("body", new ByteArrayInputStream(bodyText.getBytes()));
        File keyFile = FileUtil.getGpgFile("body");
        PGPLib pgp = getPgpLib();

        try {
            pgp.signAndEncryptFile(inputFile.getAbsolutePath(), keyStore, secretKey, passphrase, userids, keyFile.getAbsolutePath(), true, false);
            encryptedText = FileUtil.readFile(keyFile);
            // replaceAll takes a regex; the Java literal '\\n' is the regex \n, which matches a
            // line feed, so a preceding carriage return stays in place.
            encryptedText = encryptedText.replaceAll("\\n", "<BR>");
            encryptedText = "<div class=\"Plain text\" style =\"display: inline-block; width:100%\">" + encryptedText + "</div>";

        } catch (Exception e) {
            AppLogger.logError(e);
            encryptedText = null;
        } finally {
            FileUtil.deleteRecursively(inputFile);
        }
        return encryptedText;
    }

    /**
     * @param bodyText
     * @param secretKey
     * @param passphrase
     * @param userids
     * @return
     */
    public static File encryptToPgpExchangeFile(String bodyText, long secretKey, String passphrase, long userids[]) {
        // Uses fixed file names, PGPexch.htm for the plaintext and PGPexch.htm.pgp for the result,
        // and deletes the plaintext in finally; null is returned on failure.
        KeyStore keyStore = KeystoreFactory.getDefault().getKeyStore();
        File inputFile = FileUtil.saveAttachment("PGPexch.htm", new ByteArrayInputStream(bodyText.getBytes()));
        File keyFile = FileUtil.getAttachmentFile("PGPexch.htm.pgp");
        PGPLib pgp = getPgpLib();

        try {
            pgp.signAndEncryptFile(inputFile.getAbsolutePath(), keyStore, secretKey, passphrase, userids, keyFile.getAbsolutePath(), true, false);
        } catch (Exception e) {
            AppLogger.logError(e);
            keyFile = null;
        } finally {
            FileUtil.deleteRecursively(inputFile);
        }
        return keyFile;
    }

    /**
     * @param bodyText
     * @param secretKey
     * @param passphrase
     * @param userids
     * @return
     */
    public static File encryptToTempPgpFile(String bodyText, long secretKey, String passphrase, long userids[]) {
        KeyStore keyStore = KeystoreFactory.getDefault().getKeyStore();
        // Prefixing the current time in milliseconds gives calls made in different milliseconds
        // different file names, unlike the fixed name in encryptToPgpExchangeFile.
        String filename = System.currentTimeMillis() + "PGPexch.htm";
        File inputFile = FileUtil.saveAttachment(filename, new ByteArrayInputStream(bodyText.getBytes()));
        File keyFile = FileUtil.getKeyFile(filename);
        PGPLib pgp = getPgpLib();

        try {
            pgp.signAndEncryptFile(inputFile.getAbsolutePath(), keyStore, secretKey, passphrase, userids, keyFile.getAbsolutePath(), true, false);
            FileUtil.deleteRecursively(inputFile);
        } catch (Exception e) {
            // On failure both the plaintext and any partial output are removed before null is
            // returned, so the caller never receives a half-written file.
            AppLogger.logError(e);
            FileUtil.deleteRecursively(inputFile);
            FileUtil.deleteRecursively(keyFile);
            keyFile = null;
        }
        return keyFile;
    }

    /**
     * Signs and encrypts the body text.
     *
     * @param bodyText
     * @param secretKey
     * @param passphrase
     * @param userids
     * @return the armored text, or null on failure
     */
    public static String encryptBody(String bodyText, long secretKey, String passphrase, long userids[]) {
        // Same pipeline as encryptBodyToHtml without the HTML conversion; returns the output
        // file's text, or null on failure.
        String encryptedText;
        KeyStore keyStore = KeystoreFactory.getDefault().getKeyStore();

        File inputFile = FileUtil.saveAttachment("body", new ByteArrayInputStream(bodyText.getBytes()));
        File keyFile = FileUtil.getGpgFile("body");
        PGPLib pgp = getPgpLib();

        try {
            pgp.signAndEncryptFile(inputFile.getAbsolutePath(), keyStore, secretKey, passphrase, userids, keyFile.getAbsolutePath(), true, false);
            encryptedText = FileUtil.readFile(keyFile);

        } catch (Exception e) {
            AppLogger.logError(e);
            encryptedText = null;
        } finally {
            FileUtil.deleteRecursively(inputFile);
        }
        return encryptedText;
    }

    /**
     * Builds the same wrapper encryptBodyToHtml produces, for bodies that are not encrypted: line
     * feeds become <BR> inside one inline-block div.
     */
    public static String wrapPlainTextHtml(String bodyText) {
        bodyText = bodyText.replaceAll("\\n", "<BR>");
        return "<div class=\"Plain text\" style =\"display: inline-block; width:100%\">" + bodyText + "</div>";
    }

    /**
     * Decrypts the text against the default store's keys with the shared PGPLib; unlike the file
     * methods, errors propagate to the caller instead of becoming null.
     */
    public static String decryptString2(final String strToDecrypt, final String passphrase) throws IOException, PGPException {
        KeyStore keyStore = KeystoreFactory.getDefault().getKeyStore();
        return getPgpLib().decryptString(strToDecrypt, keyStore, passphrase);
    }

    /**
     * A null account gives false. Uses the same address matching as getPrivateKeyIds, so the
     * answer equals whether that list is non-empty.
     */
    public static boolean hasPrivateKeys(Account account) {
        if (account != null) {
            List<KeyPairInformation> keys = getKeysForEmail(account.getEmail());
            for(KeyPairInformation key :keys) {
                if (key.hasPrivateKey()) {
                    return true;
                }
            }
        }
        return false;
    }

    //-----------------------------------------------------------------
    //-----------------------------------------------------------------
    // RECIPIENT KEY RESOLUTION //
    public static JwsMessageInfo resolveRecipientKeys(JwsMessageInfo data) {
        // Fills keys for every to, cc and bcc recipient in place and returns the same object; the
        // success flags from the three groups are discarded.
        resolveRecipientKeys(data.to.values());
        resolveRecipientKeys(data.cc.values());
        resolveRecipientKeys(data.bcc.values());

        return data;
    }

    public static boolean resolveRecipientKeys(Collection<JwsRecipientInfo> recipients) {
        boolean alkeysProcessed = true;

        for (JwsRecipientInfo recipient : recipients) {
            // resolveRecipientKey is called for every recipient. If any of them fails, the
            // method returns false.
            alkeysProcessed = resolveRecipientKey(recipient) && alkeysProcessed;
        }
        return alkeysProcessed;
    }

    /**
     * Two lookup orders chosen by the app's cached-keys setting. With caching on, local keys for
     * the address win and LDAP is asked only when none exist. With caching off, LDAP is asked
     * first and local keys are used only when it returns nothing, so a fetched key is never mixed
     * with older local ones. The list replaces recipientInfo.keys; an exception returns false and
     * leaves the previous keys.
     */
    @SuppressLint("DefaultLocale")
    public static boolean resolveRecipientKey(JwsRecipientInfo recipientInfo) {
        boolean result = true;
        boolean useCachedKeys = SecureEmailApplication.getUseCachedKeys();

        try {
            List<KeyPairInformation> keys = new ArrayList<>();
            if (useCachedKeys) {
                keys = getKeysForEmail(recipientInfo.email);

                if (keys.isEmpty()) {
                    KeyPairInformation key = KeyManager.fetchAndImportKey(recipientInfo.email);
                    if (key != null) keys.add(key);
                }
            } else {
                KeyPairInformation key = KeyManager.fetchAndImportKey(recipientInfo.email);

                if (key != null) keys.add(key);

                if (keys.isEmpty()) {
                    keys = getKeysForEmail(recipientInfo.email);
                }
            }
            recipientInfo.keys = keys.toArray(new KeyPairInformation[keys.size()]);
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }

        return result;

    }


    /**
     * Asks LDAP for the address's armored public key; an LDAP error or empty reply returns null
     * without touching the store. Otherwise the key text is imported, the first imported key is
     * recorded with origin CASHED, its trust is set by the same signer comparison updateTrust
     * makes, and it is looked up again by id and returned.
     */
    public static KeyPairInformation fetchAndImportKey(String email) throws PGPException, IOException {
        KeyPairInformation keyPairInformation = null;

        KeyStore keyStore = KeystoreFactory.getDefault().getKeyStore();

        String armoredKey;
        try {
            armoredKey = LdapUtils.getKey(email);
        } catch (LDAPException e2) {
            armoredKey = null;
            e2.printStackTrace();
        }

        if (!StringUtils.isNullOrEmpty(armoredKey)) {
            KeyPairInformation[] keyPairInfos = keyStore.importPublicKey(new ByteArrayInputStream(armoredKey.getBytes()));

            // Only the first imported key gets a state row and a trust value; any further keys in
            // the same reply are imported without them.
            QueryHelper.insertKeyState(keyPairInfos[0].getKeyID(), KeyOrigin.CASHED);

            String expectedSignerId = null;
            try {
                expectedSignerId = LdapUtils.getCertId(email);
            } catch (LDAPException e1) {
                e1.printStackTrace();
            }

            boolean isSignedByExpected = false;

            for (long id : keyPairInfos[0].getSignedWithKeyIds()) {
                String signer = String.format("%016x", id).toUpperCase();
                if (signer.equals(expectedSignerId)) {
                    isSignedByExpected = true;
                }
            }

            if (isSignedByExpected) {
                keyStore.setTrust(keyPairInfos[0].getKeyID(), (byte) 120);
            } else if (StringUtils.isNullOrEmpty(expectedSignerId)) {
                keyStore.setTrust(keyPairInfos[0].getKeyID(), (byte) 0);
            } else {
                keyStore.setTrust(keyPairInfos[0].getKeyID(), (byte) 30);
            }

            keyPairInformation = getKey(keyPairInfos[0].getKeyID());
        }

        return keyPairInformation;
    }

    /**
     * Re-fetches from LDAP every public-only key recorded as CASHED, which re-imports it and
     * recalculates its trust. When LDAP now returns a different key id and the update flow is
     * replaceKey, the old key and its state are deleted; otherwise the old key stays beside the
     * new one. The first exception stops the loop and returns false, leaving later keys
     * unrefreshed.
     */
    public static boolean updateCachedKeys() {
        List<KeyPairInformation> cashedKeys = getKeysWithStatus(KeyOrigin.CASHED);

        boolean result = true;
        KeyUpdateFlow updateFlow = SecureEmailApplication.getCachedKeysUpdateFlowType();

        for (KeyPairInformation key : cashedKeys) {
            try {
                KeyPairInformation newKey = fetchAndImportKey(extractEmail(key.getUserID()));

                // Key ids are primitive longs, so != compares values: a different id means LDAP
                // now publishes another key for the address.
                if (newKey != null && newKey.getKeyID() != key.getKeyID()
                        && updateFlow == KeyUpdateFlow.replaceKey) {
                    deleteKey(key.getKeyID());
                }
            } catch (Exception e) {
                result = false;
                e.printStackTrace();
                break;
            }
        }

        return result;
    }

    /**
     * Takes the text between the first '<' and the first '>', keeping its case; 'Name <X>' gives
     * X. A user id without both brackets is returned whole.
     */
    private static String extractEmail(String userId) {
        if (userId.contains("<") && userId.contains(">")) {
            return userId.substring(userId.indexOf("<") + 1, userId.indexOf(">"));
        }

        return userId;
    }

    /**
     * Reports whether the message is public-key encrypted and, if so, its recipient key ids and
     * whether one is a private key or private subkey of the account. decryptionKeyId is always set
     * to the matching key's primary id, even when the match was a subkey. An IOException is logged
     * and the partly filled status returned.
     */
    @SuppressLint("DefaultLocale")
    public static KeyStatus inspectEncryption(String encryptedMsg, Account account) throws PGPException {
        KeyStatus keyStatus = new KeyStatus();

        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(encryptedMsg.getBytes());

            PGPInspectLib inspectLib = new PGPInspectLib();
            keyStatus.isEncrypted = inspectLib.isPublicKeyEncrypted(inputStream);
            // ByteArrayInputStream.reset returns to the mark, which is position 0 when none was
            // set, so the second inspector call reads the whole message again.
            inputStream.reset();

            if (keyStatus.isEncrypted) {
                keyStatus.encryptionKeyIds = inspectLib.listEncryptionKeyIds(inputStream);
                keyStatus.hasDecryptionKey = false;

                ArrayList<KeyEntry> keys = getKeyEntriesForAccount(account);
                for (long keyIdLong : keyStatus.encryptionKeyIds) {
                    AppLogger.logDebug("DecryptionKeyId", String.format("%016x", keyIdLong).toUpperCase());

                    for (KeyEntry key : keys) {
                        if (keyIdLong == key.keyId) {
                            keyStatus.hasDecryptionKey = true;
                            keyStatus.decryptionKeyId = key.keyId;
                            break;
                        }

                        // The subkey check covers messages encrypted to an encryption subkey
                        // rather than to the primary key.
                        for (Long subKey : key.subKeyIds) {
                            if (subKey.equals(keyIdLong) || keyIdLong == key.keyId) {
                                keyStatus.hasDecryptionKey = true;
                                keyStatus.decryptionKeyId = key.keyId;
                                break;
                            }
                        }

                        // These breaks, together with the outer one, stop at the first recipient
                        // id the account can decrypt.
                        if (keyStatus.hasDecryptionKey) {
                            break;
                        }
                    }

                    if (keyStatus.hasDecryptionKey) {
                        break;
                    }
                }
            }

            inputStream.close();
        } catch (IOException e) {
            AppLogger.logError(e);
        }

        return keyStatus;
    }

    /**
     * Lists the key ids that signed the message, passing the inspector the exported private key of
     * signerKeyId and its passphrase. The first signing id matching a primary or subkey id of any
     * store entry selects that key; otherwise the signer's address is fetched from LDAP and
     * imported. If the found key's primary or public subkey id equals a signing id, its first user
     * id, id and trust are returned; otherwise only keyId is set, to the first signing id. No
     * signing ids leave keyId at 0.
     */
    public static SigningKeyInfo verifySignature(String signedMsg, String signerEmail, long signerKeyId, String passphrase) throws Exception {
        SigningKeyInfo signingKeyInfo = new SigningKeyInfo();
        PGPInspectLib inspectLib = new PGPInspectLib();

        ByteArrayInputStream privateKeyStream = new ByteArrayInputStream(exportPrivateKey2(signerKeyId).getBytes());
        ByteArrayInputStream inputStream = new ByteArrayInputStream(signedMsg.getBytes());

        long[] signingKeys = inspectLib.listSigningKeyIds(inputStream, privateKeyStream, passphrase);

        privateKeyStream.close();
        inputStream.close();

        if (signingKeys.length != 0) {
            KeyPairInformation pki = null;

            ArrayList<KeyEntry> keyEntries = getAllKeyEntries();

            for (Long signingKeyId : signingKeys) {
                pki = findKeyByIds(keyEntries, signingKeyId);
                if (pki != null) {
                    break;
                }
            }

            if (pki == null) {
                pki = fetchAndImportKey(signerEmail);
            }

            if (pki != null) {
                for (Long signingKeyId : signingKeys) {
                    if (pki.getKeyID() == signingKeyId || hasSubKey(pki.getPublicSubKeys(), signingKeyId)) {
                        signingKeyInfo.userId = pki.getUserIDs()[0];
                        signingKeyInfo.keyId = pki.getKeyID();
                        signingKeyInfo.trust = pki.getTrust();
                        return signingKeyInfo;
                    }
                }
            }

            signingKeyInfo.keyId = signingKeys[0];
        }

        return signingKeyInfo;
    }

    /**
     * Checks the id against each entry's primary id, then its subkey ids, and returns the store
     * key of the first entry that matches, or null. Because getKey returns null for ids no longer
     * in the store, the search continues past such entries.
     */
    private static KeyPairInformation findKeyByIds(ArrayList<KeyEntry> keyEntries, long keyId) {
        KeyPairInformation pki = null;

        for (KeyEntry key : keyEntries) {
            if (keyId == key.keyId) {
                pki = KeyManager.getKey(key.keyId);
            } else {
                for (Long subKeyId : key.subKeyIds) {
                    if (subKeyId.equals(keyId)) {
                        pki = getKey(key.keyId);
                        break;
                    }
                }
            }

            if (pki != null) {
                break;
            }
        }
        return pki;
    }

    /**
     * Linear scan over the subkeys; an empty array gives false.
     */
    private static boolean hasSubKey(KeyPairInformation.SubKey[] subKeys, long subKeyId) {
        boolean hasSubKey = false;

        for (KeyPairInformation.SubKey key : subKeys) {
            if (key.getKeyID() == subKeyId) {
                hasSubKey = true;
                break;
            }
        }

        return hasSubKey;
    }


    /**
     * Configures the shared engine once: AES-256 as the cipher, an armor header carrying the app
     * version, and expired keys allowed for use. All callers share this instance, so a later
     * change to these settings would apply to every operation.
     */
    private static PGPLib getPgpLib()
    {
        if(pgpLib == null)
        {
            pgpLib = new PGPLib();
            pgpLib.setCypher(CypherAlgorithm.AES_256);
            pgpLib.setAsciiVersionHeader("Secure Email v" + SecureEmailApplication.getAppVersion());
            pgpLib.setUseExpiredKeys(true);
        }
        return pgpLib;
    }

    /**
     * Sends the action named by the enum constant through LocalBroadcastManager, so only receivers
     * inside this app's process get it.
     */
    public static void broadcastKeysChanged() {
        Intent intent = new Intent(AppEvent.SECUREEMAIL_KEYS_CHANGED.name());
        LocalBroadcastManager.getInstance(SecureEmailApplication.getInstance()).sendBroadcast(intent);
    }

    /**
     * Outcomes of verifyPassphrase and changePassphrase: WIPE means the try limit was reached and
     * the wipe has already been requested, and ERROR comes only from changePassphrase when the
     * store update fails.
     */
    public enum PassphraseResult {
        CORRECT,
        INCORRECT,
        WIPE,
        ERROR
    }

    /**
     * Filled by verifySignature: keyId 0 means no signing ids were found, and a null userId means
     * no store or LDAP key matched any of them.
     */
    public static class SigningKeyInfo {
        public long keyId = 0;
        public String userId;
        public byte trust = 0;
    }

    /**
     * Id index of one store key: its primary id plus subkey ids, filled by getKeyEntriesForAccount
     * and getAllKeyEntries and searched by inspectEncryption and findKeyByIds.
     */
    public static class KeyEntry {
        long keyId;
        ArrayList<Long> subKeyIds = new ArrayList<>();
    }

}
