// Stand-in for the OpenPGP library the app calls (com.didisoft.pgp), written on BouncyCastle.
package com.didisoft.pgp;

import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.util.encoders.Hex;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Snapshot of one key of a {@link KeyStore}, taken when it was read; it carries the key material.
 */
public class KeyPairInformation {
    public static class SubKey {
        private final long keyId;

        SubKey(long keyId) {
            this.keyId = keyId;
        }

        public long getKeyID() {
            return keyId;
        }
    }

    final PGPPublicKeyRing publicRing;
    final PGPSecretKeyRing secretRing;
    private final byte trust;
    private final String versionHeader;

    KeyPairInformation(PGPPublicKeyRing publicRing, PGPSecretKeyRing secretRing, byte trust, String versionHeader) {
        this.publicRing = publicRing;
        this.secretRing = secretRing;
        this.trust = trust;
        this.versionHeader = versionHeader;
    }

    private PGPPublicKey master() {
        return publicRing.getPublicKey();
    }

    public long getKeyID() {
        return master().getKeyID();
    }

    /** The short key id: the low 32 bits as 8 upper-case hex digits. */
    public String getKeyIDHex() {
        return String.format("%08X", getKeyID() & 0xFFFFFFFFL);
    }

    /** Every user id of the primary key, the primary user id first; never empty. */
    public String[] getUserIDs() {
        List<String> ids = new ArrayList<>();
        Iterator<String> it = master().getUserIDs();
        while (it.hasNext()) {
            String id = it.next();
            Iterator<PGPSignature> sigs = master().getSignaturesForID(id);
            boolean primary = false;
            while (sigs != null && sigs.hasNext()) {
                PGPSignature sig = sigs.next();
                primary |= sig.getHashedSubPackets() != null && sig.getHashedSubPackets().isPrimaryUserID();
            }
            ids.add(primary ? 0 : ids.size(), id);
        }
        if (ids.isEmpty()) {
            ids.add("");
        }
        return ids.toArray(new String[ids.size()]);
    }

    public String getUserID() {
        return getUserIDs()[0];
    }

    public boolean hasPrivateKey() {
        return secretRing != null;
    }

    public boolean checkPassword(String passphrase) {
        if (secretRing == null) {
            return false;
        }
        for (PGPSecretKey key : secretRing) {
            if (!key.isPrivateKeyEmpty()) {
                try {
                    KeyStore.unlock(key, passphrase);
                    return true;
                } catch (PGPException e) {
                    return false;
                }
            }
        }
        return false;
    }

    public void exportPublicKey(String filePath, boolean armor) throws IOException {
        export(filePath, publicRing.getEncoded(), armor);
    }

    public void exportPrivateKey(String filePath, boolean armor) throws PGPException, IOException {
        if (secretRing == null) {
            throw new com.didisoft.pgp.exceptions.NoPrivateKeyFoundException(
                    "Key " + KeyStore.hex(getKeyID()) + " has no private key");
        }
        export(filePath, secretRing.getEncoded(), armor);
    }

    private void export(String filePath, byte[] data, boolean armor) throws IOException {
        OutputStream out = new FileOutputStream(filePath);
        try {
            KeyStore.write(out, data, armor, versionHeader);
        } finally {
            out.close();
        }
    }

    public String getAlgorithm() {
        switch (master().getAlgorithm()) {
            case PublicKeyAlgorithmTags.RSA_GENERAL:
            case PublicKeyAlgorithmTags.RSA_ENCRYPT:
            case PublicKeyAlgorithmTags.RSA_SIGN:
                return "RSA";
            case PublicKeyAlgorithmTags.DSA:
                return "DSA";
            case PublicKeyAlgorithmTags.ELGAMAL_ENCRYPT:
            case PublicKeyAlgorithmTags.ELGAMAL_GENERAL:
                return "ELGAMAL";
            case PublicKeyAlgorithmTags.ECDH:
                return "ECDH";
            case PublicKeyAlgorithmTags.ECDSA:
                return "ECDSA";
            default:
                return "EDDSA";
        }
    }

    public Date getCreationTime() {
        return master().getCreationTime();
    }

    public String getFingerprint() {
        return Hex.toHexString(master().getFingerprint()).toUpperCase();
    }

    public int getKeySize() {
        return master().getBitStrength();
    }

    public SubKey[] getPrivateSubKeys() {
        List<SubKey> keys = new ArrayList<>();
        if (secretRing != null) {
            for (PGPSecretKey key : secretRing) {
                if (!key.isMasterKey() && !key.isPrivateKeyEmpty()) {
                    keys.add(new SubKey(key.getKeyID()));
                }
            }
        }
        return keys.toArray(new SubKey[keys.size()]);
    }

    public SubKey[] getPublicSubKeys() {
        List<SubKey> keys = new ArrayList<>();
        for (PGPPublicKey key : publicRing) {
            if (!key.isMasterKey()) {
                keys.add(new SubKey(key.getKeyID()));
            }
        }
        return keys.toArray(new SubKey[keys.size()]);
    }

    /** Issuer key ids of all signatures on the user ids, self-signatures included. */
    public long[] getSignedWithKeyIds() {
        Set<Long> ids = new LinkedHashSet<>();
        Iterator<String> it = master().getUserIDs();
        while (it.hasNext()) {
            Iterator<PGPSignature> sigs = master().getSignaturesForID(it.next());
            while (sigs != null && sigs.hasNext()) {
                ids.add(sigs.next().getKeyID());
            }
        }
        long[] result = new long[ids.size()];
        int i = 0;
        for (Long id : ids) {
            result[i++] = id;
        }
        return result;
    }

    public byte getTrust() {
        return trust;
    }

    /** Validity in days from creation; 0 means no expiry. */
    public int getValidDays() {
        return (int) (master().getValidSeconds() / 86400L);
    }

    public boolean isExpired() {
        return isExpiredOnDate(new Date());
    }

    public boolean isExpiredOnDate(Date date) {
        long validSeconds = master().getValidSeconds();
        return validSeconds > 0 && getCreationTime().getTime() + validSeconds * 1000L < date.getTime();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof KeyPairInformation && ((KeyPairInformation) o).getKeyID() == getKeyID();
    }

    @Override
    public int hashCode() {
        return Long.valueOf(getKeyID()).hashCode();
    }
}
