// Stand-in for the OpenPGP library the app calls (com.didisoft.pgp), written on BouncyCastle.
package com.didisoft.pgp;

import org.bouncycastle.bcpg.HashAlgorithmTags;

public enum HashAlgorithm {
    SHA1(HashAlgorithmTags.SHA1),
    SHA256(HashAlgorithmTags.SHA256),
    SHA384(HashAlgorithmTags.SHA384),
    SHA512(HashAlgorithmTags.SHA512),
    MD5(HashAlgorithmTags.MD5),
    RIPEMD160(HashAlgorithmTags.RIPEMD160),
    SHA224(HashAlgorithmTags.SHA224);

    final int tag;

    HashAlgorithm(int tag) {
        this.tag = tag;
    }
}
