/*
 * Plain data holder for a key's state: usable and revoked start false, the other fields keep Java
 * defaults until set.
 */
package com.ixderia.secureemail.pgp.keys;

/**
 * Information about key usability.
 */
public class KeyStatus {
    public boolean usable = false;
    public boolean revoked = false;
    public long[] keyIds;
    public long timestamp;
    public boolean isEncrypted;
    public long[] encryptionKeyIds;
    public boolean hasDecryptionKey;
    public long decryptionKeyId;
}
