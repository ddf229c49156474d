// Stand-in for the OpenPGP library the app calls (com.didisoft.pgp), written on BouncyCastle.
package com.didisoft.pgp;

import com.didisoft.pgp.exceptions.NoPrivateKeyFoundException;
import com.didisoft.pgp.exceptions.NoPublicKeyFoundException;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyPacket;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPBEEncryptedData;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.PBESecretKeyEncryptor;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBEDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.bc.BcPBEKeyEncryptionMethodGenerator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair;
import org.bouncycastle.util.io.Streams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keys kept in one password-encrypted file: per primary key id its public ring, its secret ring (if
 * any) and a local trust byte, in insertion order.
 */
public class KeyStore {
    public enum KeyCertificationType {
        PositiveCertification(PGPSignature.POSITIVE_CERTIFICATION);

        final int type;

        KeyCertificationType(int type) {
            this.type = type;
        }
    }

    private static class Entry {
        PGPPublicKeyRing pub;
        PGPSecretKeyRing sec;
        byte trust;
    }

    private final String path;
    private final char[] password;
    private final Map<Long, Entry> entries = new LinkedHashMap<>();
    private KeyCertificationType certificationType = KeyCertificationType.PositiveCertification;
    private boolean autoSave;
    private String versionHeader;
    private byte maxTrust = Byte.MAX_VALUE;

    public KeyStore(String path, String password) throws PGPException, IOException {
        this.path = path;
        this.password = chars(password);
        File file = new File(path);
        if (file.exists()) {
            load(file);
        }
    }

    public synchronized void setDefaultKeyCertificationType(KeyCertificationType type) {
        certificationType = type;
    }

    public synchronized void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    public synchronized void setAsciiVersionHeader(String versionHeader) {
        this.versionHeader = versionHeader;
    }

    public synchronized void setMaxTrustedValue(byte maxTrust) {
        this.maxTrust = maxTrust;
    }

    public synchronized void purge() throws PGPException {
        entries.clear();
    }

    public synchronized void save() throws PGPException, IOException {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(plain);
        data.writeInt(entries.size());
        for (Map.Entry<Long, Entry> e : entries.entrySet()) {
            data.writeLong(e.getKey());
            data.writeByte(e.getValue().trust);
            writeBlock(data, e.getValue().pub.getEncoded());
            writeBlock(data, e.getValue().sec == null ? new byte[0] : e.getValue().sec.getEncoded());
        }
        data.flush();

        File file = new File(path);
        File temp = new File(path + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            PGPEncryptedDataGenerator encGen = new PGPEncryptedDataGenerator(
                    new BcPGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256)
                            .setWithIntegrityPacket(true).setSecureRandom(new SecureRandom()));
            encGen.addMethod(new BcPBEKeyEncryptionMethodGenerator(password));
            OutputStream encOut = encGen.open(out, new byte[1 << 16]);
            OutputStream litOut = new PGPLiteralDataGenerator().open(encOut, PGPLiteralData.BINARY,
                    PGPLiteralData.CONSOLE, plain.size(), new Date());
            plain.writeTo(litOut);
            litOut.close();
            encOut.close();
        } catch (org.bouncycastle.openpgp.PGPException e) {
            throw new PGPException("Cannot save the key store: " + e.getMessage(), e);
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) {
            file.delete();
            if (!temp.renameTo(file)) {
                throw new IOException("Cannot write the key store " + path);
            }
        }
    }

    private void load(File file) throws PGPException, IOException {
        byte[] plain;
        InputStream in = new FileInputStream(file);
        try {
            Object o = new BcPGPObjectFactory(in).nextObject();
            if (!(o instanceof PGPEncryptedDataList)) {
                throw new PGPException("Unknown key store format: " + path);
            }
            PGPEncryptedData ed = ((PGPEncryptedDataList) o).get(0);
            if (!(ed instanceof PGPPBEEncryptedData)) {
                throw new PGPException("Unknown key store format: " + path);
            }
            PGPPBEEncryptedData pbe = (PGPPBEEncryptedData) ed;
            InputStream clear = pbe.getDataStream(
                    new BcPBEDataDecryptorFactory(password, new BcPGPDigestCalculatorProvider()));
            Object lit = new BcPGPObjectFactory(clear).nextObject();
            if (!(lit instanceof PGPLiteralData)) {
                throw new PGPException("Unknown key store format: " + path);
            }
            plain = Streams.readAll(((PGPLiteralData) lit).getInputStream());
            if (!pbe.verify()) {
                throw new PGPException("The key store password is wrong or the file is damaged");
            }
        } catch (org.bouncycastle.openpgp.PGPException e) {
            throw new PGPException("Cannot open the key store (wrong password?): " + e.getMessage(), e);
        } finally {
            in.close();
        }

        DataInputStream data = new DataInputStream(new ByteArrayInputStream(plain));
        int count = data.readInt();
        for (int i = 0; i < count; i++) {
            long keyId = data.readLong();
            Entry e = new Entry();
            e.trust = data.readByte();
            e.pub = new PGPPublicKeyRing(readBlock(data), new BcKeyFingerprintCalculator());
            byte[] sec = readBlock(data);
            try {
                e.sec = sec.length == 0 ? null : new PGPSecretKeyRing(sec, new BcKeyFingerprintCalculator());
            } catch (org.bouncycastle.openpgp.PGPException ex) {
                throw new PGPException("Damaged key store: " + ex.getMessage(), ex);
            }
            entries.put(keyId, e);
        }
    }

    public synchronized KeyPairInformation[] getKeys() {
        List<KeyPairInformation> keys = new ArrayList<>();
        for (Entry e : entries.values()) {
            keys.add(snapshot(e));
        }
        return keys.toArray(new KeyPairInformation[keys.size()]);
    }

    public synchronized KeyPairInformation getKey(long keyId) {
        Entry e = entries.get(keyId);
        return e == null ? null : snapshot(e);
    }

    public synchronized boolean containsKey(long keyId) {
        return entries.containsKey(keyId);
    }

    public synchronized boolean containsPublicKey(long keyId) {
        return entries.containsKey(keyId);
    }

    public synchronized boolean containsPrivateKey(long keyId) {
        Entry e = entries.get(keyId);
        return e != null && e.sec != null;
    }

    public synchronized String[] getUserIds() {
        Set<String> ids = new LinkedHashSet<>();
        for (Entry e : entries.values()) {
            Iterator<String> it = e.pub.getPublicKey().getUserIDs();
            while (it.hasNext()) {
                ids.add(it.next());
            }
        }
        return ids.toArray(new String[ids.size()]);
    }

    public KeyPairInformation generateKeyPair(int keySize, String userId, KeyAlgorithm algorithm, String passphrase,
                                              CompressionAlgorithm[] compression, HashAlgorithm[] hashes,
                                              CypherAlgorithm[] ciphers) throws PGPException {
        return generateKeyPair(keySize, userId, algorithm, passphrase, compression, hashes, ciphers, 0);
    }

    public synchronized KeyPairInformation generateKeyPair(int keySize, String userId, KeyAlgorithm algorithm,
                                                           String passphrase, CompressionAlgorithm[] compression,
                                                           HashAlgorithm[] hashes, CypherAlgorithm[] ciphers,
                                                           long expirationDays) throws PGPException {
        if (algorithm != KeyAlgorithm.RSA) {
            throw new PGPException("Unsupported key algorithm: " + algorithm);
        }
        try {
            Date now = new Date();
            PGPKeyPair master = rsaKeyPair(keySize, now);
            PGPKeyPair sub = rsaKeyPair(keySize, now);

            int[] compressionTags = new int[compression.length];
            for (int i = 0; i < compression.length; i++) {
                compressionTags[i] = compression[i].tag;
            }
            int[] hashTags = new int[hashes.length];
            for (int i = 0; i < hashes.length; i++) {
                hashTags[i] = hashes[i].tag;
            }
            int[] cipherTags = new int[ciphers.length];
            for (int i = 0; i < ciphers.length; i++) {
                cipherTags[i] = ciphers[i].tag;
            }

            PGPSignatureSubpacketGenerator masterPackets = new PGPSignatureSubpacketGenerator();
            masterPackets.setKeyFlags(false, KeyFlags.CERTIFY_OTHER | KeyFlags.SIGN_DATA);
            masterPackets.setPreferredCompressionAlgorithms(false, compressionTags);
            masterPackets.setPreferredHashAlgorithms(false, hashTags);
            masterPackets.setPreferredSymmetricAlgorithms(false, cipherTags);
            masterPackets.setPrimaryUserID(false, true);
            PGPSignatureSubpacketGenerator subPackets = new PGPSignatureSubpacketGenerator();
            subPackets.setKeyFlags(false, KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE);
            if (expirationDays > 0) {
                masterPackets.setKeyExpirationTime(false, expirationDays * 86400L);
                subPackets.setKeyExpirationTime(false, expirationDays * 86400L);
            }

            PGPKeyRingGenerator generator = new PGPKeyRingGenerator(certificationType.type, master, userId,
                    sha1(), masterPackets.generate(), null,
                    new BcPGPContentSignerBuilder(PublicKeyAlgorithmTags.RSA_GENERAL, HashAlgorithmTags.SHA256),
                    encryptor(passphrase));
            generator.addSubKey(sub, subPackets.generate(), null);

            Entry e = new Entry();
            e.pub = generator.generatePublicKeyRing();
            e.sec = generator.generateSecretKeyRing();
            entries.put(e.pub.getPublicKey().getKeyID(), e);
            changed();
            return snapshot(e);
        } catch (org.bouncycastle.openpgp.PGPException e) {
            throw new PGPException("Key generation failed: " + e.getMessage(), e);
        }
    }

    private static PGPKeyPair rsaKeyPair(int keySize, Date date) throws org.bouncycastle.openpgp.PGPException {
        RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), new SecureRandom(), keySize, 12));
        return new BcPGPKeyPair(PublicKeyPacket.VERSION_4, PublicKeyAlgorithmTags.RSA_GENERAL, generator.generateKeyPair(), date);
    }

    public synchronized void setTrust(long keyId, byte trust) throws PGPException {
        Entry e = entries.get(keyId);
        if (e == null) {
            throw new NoPublicKeyFoundException("No key with id " + hex(keyId) + " in the key store");
        }
        e.trust = (byte) Math.max(0, Math.min(trust, maxTrust));
        changed();
    }

    public synchronized void deleteKeyPair(long keyId) throws PGPException {
        if (entries.remove(keyId) == null) {
            throw new NoPublicKeyFoundException("No key with id " + hex(keyId) + " in the key store");
        }
        changed();
    }

    public synchronized void deletePrivateKey(long keyId) throws PGPException {
        Entry e = entries.get(keyId);
        if (e == null || e.sec == null) {
            throw new NoPrivateKeyFoundException("No private key with id " + hex(keyId) + " in the key store");
        }
        e.sec = null;
        changed();
    }

    public synchronized void changePrivateKeyPassword(long keyId, String oldPassphrase, String newPassphrase)
            throws PGPException {
        PGPSecretKeyRing sec = secretRing(keyId);
        for (PGPSecretKey key : sec) {
            if (!key.isPrivateKeyEmpty()) {
                unlock(key, oldPassphrase);
            }
        }
        try {
            entries.get(keyId).sec = PGPSecretKeyRing.copyWithNewPassword(sec, decryptor(oldPassphrase),
                    encryptor(newPassphrase));
        } catch (org.bouncycastle.openpgp.PGPException e) {
            throw new PGPException("Cannot change the password: " + e.getMessage(), e);
        }
        changed();
    }

    public void exportPublicKey(OutputStream out, long keyId, boolean armor) throws PGPException, IOException {
        write(out, publicRing(keyId).getEncoded(), armor, versionHeader);
    }

    public void exportPublicKey(String filePath, long keyId, boolean armor) throws NoPublicKeyFoundException, IOException {
        byte[] data = publicRing(keyId).getEncoded();
        OutputStream out = new FileOutputStream(filePath);
        try {
            write(out, data, armor, versionHeader);
        } finally {
            out.close();
        }
    }

    public void exportPrivateKey(OutputStream out, long keyId, boolean armor) throws PGPException, IOException {
        write(out, secretRing(keyId).getEncoded(), armor, versionHeader);
    }

    public void exportPrivateKey(String filePath, long keyId, boolean armor) throws NoPrivateKeyFoundException, IOException {
        byte[] data = secretRing(keyId).getEncoded();
        OutputStream out = new FileOutputStream(filePath);
        try {
            write(out, data, armor, versionHeader);
        } finally {
            out.close();
        }
    }

    public synchronized void exportKeyRing(OutputStream out, long keyId, boolean armor) throws PGPException, IOException {
        write(out, publicRing(keyId).getEncoded(), armor, versionHeader);
        Entry e = entries.get(keyId);
        if (e.sec != null) {
            write(out, e.sec.getEncoded(), armor, versionHeader);
        }
    }

    public void exportKeyRing(String filePath, long keyId, boolean armor) throws PGPException, IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        exportKeyRing(buffer, keyId, armor);
        OutputStream out = new FileOutputStream(filePath);
        try {
            buffer.writeTo(out);
        } finally {
            out.close();
        }
    }

    public KeyPairInformation[] importPublicKey(String filePath) throws PGPException, IOException {
        InputStream in = new FileInputStream(filePath);
        try {
            return importPublicKey(in);
        } finally {
            in.close();
        }
    }

    public KeyPairInformation[] importPublicKey(InputStream in) throws PGPException, IOException {
        List<PGPPublicKeyRing> rings = new ArrayList<>();
        for (Object ring : readKeyRings(in)) {
            rings.add(ring instanceof PGPSecretKeyRing ? ((PGPSecretKeyRing) ring).toCertificate() : (PGPPublicKeyRing) ring);
        }
        if (rings.isEmpty()) {
            throw new NoPublicKeyFoundException("No public key found in the input");
        }
        return importRings(new ArrayList<Object>(rings));
    }

    public KeyPairInformation[] importPublicKey(KeyPairInformation key) {
        if (key == null) {
            return new KeyPairInformation[0];
        }
        return importQuietly(key.publicRing, null);
    }

    public KeyPairInformation[] importPrivateKey(String filePath) throws PGPException, IOException {
        List<Object> rings = new ArrayList<>();
        InputStream in = new FileInputStream(filePath);
        try {
            for (Object ring : readKeyRings(in)) {
                if (ring instanceof PGPSecretKeyRing) {
                    rings.add(ring);
                }
            }
        } finally {
            in.close();
        }
        if (rings.isEmpty()) {
            throw new NoPrivateKeyFoundException("No private key found in " + filePath);
        }
        return importRings(rings);
    }

    public KeyPairInformation[] importKeyRing(String filePath) throws PGPException, IOException {
        InputStream in = new FileInputStream(filePath);
        try {
            return importKeyRing(in);
        } finally {
            in.close();
        }
    }

    public KeyPairInformation[] importKeyRing(InputStream in) throws PGPException, IOException {
        List<Object> rings = readKeyRings(in);
        if (rings.isEmpty()) {
            throw new PGPException("No keys found in the input");
        }
        return importRings(rings);
    }

    public KeyPairInformation[] importKeyRing(KeyPairInformation key) {
        if (key == null) {
            return new KeyPairInformation[0];
        }
        return importQuietly(key.publicRing, key.secretRing);
    }

    private KeyPairInformation[] importQuietly(PGPPublicKeyRing pub, PGPSecretKeyRing sec) {
        List<Object> rings = new ArrayList<>();
        rings.add(pub);
        if (sec != null) {
            rings.add(sec);
        }
        try {
            return importRings(rings);
        } catch (PGPException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Adds the rings, joining them with keys already present (trust is kept), and returns the
     * touched keys in input order.
     */
    private synchronized KeyPairInformation[] importRings(List<Object> rings) throws PGPException {
        Set<Long> ids = new LinkedHashSet<>();
        try {
            for (Object ring : rings) {
                PGPSecretKeyRing sec = ring instanceof PGPSecretKeyRing ? (PGPSecretKeyRing) ring : null;
                PGPPublicKeyRing pub = sec != null ? sec.toCertificate() : (PGPPublicKeyRing) ring;
                long keyId = pub.getPublicKey().getKeyID();
                Entry e = entries.get(keyId);
                if (e == null) {
                    e = new Entry();
                    e.pub = pub;
                    entries.put(keyId, e);
                } else {
                    e.pub = PGPPublicKeyRing.join(e.pub, pub);
                }
                if (sec != null) {
                    e.sec = sec;
                }
                if (e.sec != null) {
                    e.sec = PGPSecretKeyRing.replacePublicKeys(e.sec, e.pub);
                }
                ids.add(keyId);
            }
        } catch (org.bouncycastle.openpgp.PGPException e) {
            throw new PGPException("Cannot import the key: " + e.getMessage(), e);
        } finally {
            changed();
        }
        List<KeyPairInformation> keys = new ArrayList<>();
        for (Long id : ids) {
            keys.add(snapshot(entries.get(id)));
        }
        return keys.toArray(new KeyPairInformation[keys.size()]);
    }

    synchronized PGPPublicKeyRing publicRing(long keyId) throws NoPublicKeyFoundException {
        Entry e = entries.get(keyId);
        if (e == null) {
            throw new NoPublicKeyFoundException("No public key with id " + hex(keyId) + " in the key store");
        }
        return e.pub;
    }

    synchronized PGPSecretKeyRing secretRing(long keyId) throws NoPrivateKeyFoundException {
        Entry e = entries.get(keyId);
        if (e == null || e.sec == null) {
            throw new NoPrivateKeyFoundException("No private key with id " + hex(keyId) + " in the key store");
        }
        return e.sec;
    }

    /** Finds a secret key by its own id, primary or sub key; null when absent. */
    synchronized PGPSecretKey findSecretKey(long anyKeyId) {
        for (Entry e : entries.values()) {
            PGPSecretKey key = e.sec == null ? null : e.sec.getSecretKey(anyKeyId);
            if (key != null && !key.isPrivateKeyEmpty()) {
                return key;
            }
        }
        return null;
    }

    /** Finds a public key by its own id, primary or sub key; null when absent. */
    synchronized PGPPublicKey findPublicKey(long anyKeyId) {
        for (Entry e : entries.values()) {
            PGPPublicKey key = e.pub.getPublicKey(anyKeyId);
            if (key != null) {
                return key;
            }
        }
        return null;
    }

    private KeyPairInformation snapshot(Entry e) {
        return new KeyPairInformation(e.pub, e.sec, e.trust, versionHeader);
    }

    private void changed() throws PGPException {
        if (autoSave) {
            try {
                save();
            } catch (IOException e) {
                throw new PGPException("Cannot save the key store: " + e.getMessage(), e);
            }
        }
    }

    private static void writeBlock(DataOutputStream out, byte[] block) throws IOException {
        out.writeInt(block.length);
        out.write(block);
    }

    private static byte[] readBlock(DataInputStream in) throws IOException {
        byte[] block = new byte[in.readInt()];
        in.readFully(block);
        return block;
    }

    static String hex(long keyId) {
        return String.format("%016X", keyId);
    }

    static char[] chars(String passphrase) {
        return passphrase == null ? new char[0] : passphrase.toCharArray();
    }

    private static PGPDigestCalculator sha1() throws org.bouncycastle.openpgp.PGPException {
        return new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1);
    }

    private static PBESecretKeyEncryptor encryptor(String passphrase) throws org.bouncycastle.openpgp.PGPException {
        return new BcPBESecretKeyEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256, sha1()).build(chars(passphrase));
    }

    private static org.bouncycastle.openpgp.operator.PBESecretKeyDecryptor decryptor(String passphrase) {
        return new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(chars(passphrase));
    }

    /** Unlocks a secret key; a wrong passphrase throws. */
    static PGPPrivateKey unlock(PGPSecretKey key, String passphrase) throws PGPException {
        try {
            return key.extractPrivateKey(decryptor(passphrase));
        } catch (org.bouncycastle.openpgp.PGPException e) {
            throw new PGPException("Wrong passphrase for key " + hex(key.getKeyID()), e);
        }
    }

    /** Writes one key block, ASCII armored with the given Version header or binary. */
    static void write(OutputStream out, byte[] data, boolean armor, String versionHeader) throws IOException {
        if (!armor) {
            out.write(data);
            return;
        }
        ArmoredOutputStream armored = ArmoredOutputStream.builder().setVersion(versionHeader).build(out);
        armored.write(data);
        armored.close();
    }

    /**
     * Reads every public and secret key ring from binary input or from one or more ASCII armored
     * blocks.
     */
    static List<Object> readKeyRings(InputStream in) throws IOException {
        byte[] data = Streams.readAll(in);
        List<byte[]> blocks = new ArrayList<>();
        String text = new String(data, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("-----BEGIN PGP");
        if (data.length > 0 && (data[0] & 0x80) != 0 || start < 0) {
            blocks.add(data);
        } else {
            while (start >= 0) {
                int end = text.indexOf("-----END PGP", start);
                if (end < 0) {
                    throw new IOException("Incomplete ASCII armored block");
                }
                end = text.indexOf("-----", end + 5) + 5;
                blocks.add(text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1));
                start = text.indexOf("-----BEGIN PGP", end);
            }
        }

        List<Object> rings = new ArrayList<>();
        for (byte[] block : blocks) {
            BcPGPObjectFactory factory = new BcPGPObjectFactory(PGPUtil.getDecoderStream(new ByteArrayInputStream(block)));
            Object o;
            while ((o = factory.nextObject()) != null) {
                if (o instanceof PGPPublicKeyRing || o instanceof PGPSecretKeyRing) {
                    rings.add(o);
                }
            }
        }
        return rings;
    }
}
