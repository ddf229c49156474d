/*
 * Holds the hash, compression and cipher algorithm choices as static arrays, in a fixed order that
 * callers can index or list.
 */
package com.ixderia.secureemail.pgp.config;

import com.didisoft.pgp.CompressionAlgorithm;
import com.didisoft.pgp.CypherAlgorithm;
import com.didisoft.pgp.HashAlgorithm;

public final class PgpAlgorithms {
    /**
     * Only this array reference is final; the compression and cipher array references can be
     * reassigned by any caller, and the elements of all three arrays can be replaced.
     */
    public static final HashAlgorithm[] hashAlgorithms = new HashAlgorithm[]{HashAlgorithm.SHA1, HashAlgorithm.SHA256, HashAlgorithm.SHA384, HashAlgorithm.SHA512, HashAlgorithm.MD5, HashAlgorithm.RIPEMD160, HashAlgorithm.SHA224};
    public static CompressionAlgorithm[] compressionAlgorithms = new CompressionAlgorithm[]{CompressionAlgorithm.ZIP, CompressionAlgorithm.ZLIB, CompressionAlgorithm.BZIP2, CompressionAlgorithm.UNCOMPRESSED};
    public static CypherAlgorithm[] cypherAlgorithms = new CypherAlgorithm[]{CypherAlgorithm.CAST5, CypherAlgorithm.AES_128, CypherAlgorithm.AES_192, CypherAlgorithm.AES_256, CypherAlgorithm.TRIPLE_DES};
}
