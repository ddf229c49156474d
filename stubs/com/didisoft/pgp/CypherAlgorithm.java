// Stand-in for the OpenPGP library the app calls (com.didisoft.pgp), written on BouncyCastle.
package com.didisoft.pgp;

import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;

public enum CypherAlgorithm {
    CAST5(SymmetricKeyAlgorithmTags.CAST5),
    AES_128(SymmetricKeyAlgorithmTags.AES_128),
    AES_192(SymmetricKeyAlgorithmTags.AES_192),
    AES_256(SymmetricKeyAlgorithmTags.AES_256),
    TRIPLE_DES(SymmetricKeyAlgorithmTags.TRIPLE_DES);

    final int tag;

    CypherAlgorithm(int tag) {
        this.tag = tag;
    }
}
