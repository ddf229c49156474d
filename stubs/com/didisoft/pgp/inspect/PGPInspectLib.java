// Stand-in for the OpenPGP library the app calls (com.didisoft.pgp), written on BouncyCastle.
package com.didisoft.pgp.inspect;

import com.didisoft.pgp.PGPException;
import com.didisoft.pgp.exceptions.WrongPrivateKeyException;

import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPMarker;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.bc.BcPGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.bouncycastle.util.io.Streams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Looks into OpenPGP messages: who they are encrypted to and who signed them.
 */
public class PGPInspectLib {
    public boolean isPublicKeyEncrypted(InputStream in) throws PGPException, IOException {
        byte[] message = Streams.readAll(in);
        try {
            return !recipients(new ByteArrayInputStream(message)).isEmpty();
        } catch (PGPException e) {
            return false;
        }
    }

    /** Key ids of the public-key encrypted session keys, usually sub key ids. */
    public long[] listEncryptionKeyIds(InputStream in) throws PGPException, IOException {
        List<PGPPublicKeyEncryptedData> recipients = recipients(in);
        long[] ids = new long[recipients.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = recipients.get(i).getKeyID();
        }
        return ids;
    }

    /**
     * Decrypts the message with the given armored or binary secret key ring and returns the issuer
     * key ids of the signatures inside, without verifying them; empty when unsigned.
     */
    public long[] listSigningKeyIds(InputStream message, InputStream secretKeyRing, String passphrase)
            throws PGPException, IOException {
        Set<Long> ids = new LinkedHashSet<>();
        try {
            PGPSecretKeyRingCollection keys = new BcPGPSecretKeyRingCollection(PGPUtil.getDecoderStream(secretKeyRing));
            InputStream clear = null;
            for (PGPPublicKeyEncryptedData data : recipients(message)) {
                PGPSecretKey key = keys.getSecretKey(data.getKeyID());
                if (key != null && !key.isPrivateKeyEmpty()) {
                    char[] pass = passphrase == null ? new char[0] : passphrase.toCharArray();
                    clear = data.getDataStream(new BcPublicKeyDataDecryptorFactory(key.extractPrivateKey(
                            new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(pass))));
                    break;
                }
            }
            if (clear == null) {
                throw new WrongPrivateKeyException("The message is not encrypted to the given private key");
            }

            BcPGPObjectFactory factory = new BcPGPObjectFactory(clear);
            Object o;
            while ((o = factory.nextObject()) != null) {
                if (o instanceof PGPCompressedData) {
                    factory = new BcPGPObjectFactory(((PGPCompressedData) o).getDataStream());
                } else if (o instanceof PGPOnePassSignatureList) {
                    for (PGPOnePassSignature sig : (PGPOnePassSignatureList) o) {
                        ids.add(sig.getKeyID());
                    }
                } else if (o instanceof PGPSignatureList) {
                    for (PGPSignature sig : (PGPSignatureList) o) {
                        ids.add(sig.getKeyID());
                    }
                } else if (o instanceof PGPLiteralData) {
                    Streams.drain(((PGPLiteralData) o).getInputStream());
                }
            }
        } catch (org.bouncycastle.openpgp.PGPException e) {
            throw new PGPException("Cannot read the message: " + e.getMessage(), e);
        }
        long[] result = new long[ids.size()];
        int i = 0;
        for (Long id : ids) {
            result[i++] = id;
        }
        return result;
    }

    private static List<PGPPublicKeyEncryptedData> recipients(InputStream in) throws PGPException {
        BcPGPObjectFactory factory;
        Object o;
        try {
            factory = new BcPGPObjectFactory(PGPUtil.getDecoderStream(in));
            o = factory.nextObject();
            while (o instanceof PGPMarker) {
                o = factory.nextObject();
            }
        } catch (IOException | RuntimeException e) {
            throw new PGPException("The data is not an encrypted OpenPGP message", e);
        }
        if (!(o instanceof PGPEncryptedDataList)) {
            throw new PGPException("The data is not an encrypted OpenPGP message");
        }
        List<PGPPublicKeyEncryptedData> recipients = new ArrayList<>();
        for (PGPEncryptedData data : (PGPEncryptedDataList) o) {
            if (data instanceof PGPPublicKeyEncryptedData) {
                recipients.add((PGPPublicKeyEncryptedData) data);
            }
        }
        return recipients;
    }
}
