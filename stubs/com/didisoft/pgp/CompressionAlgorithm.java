// Stand-in for the OpenPGP library the app calls (com.didisoft.pgp), written on BouncyCastle.
package com.didisoft.pgp;

import org.bouncycastle.bcpg.CompressionAlgorithmTags;

public enum CompressionAlgorithm {
    ZIP(CompressionAlgorithmTags.ZIP),
    ZLIB(CompressionAlgorithmTags.ZLIB),
    BZIP2(CompressionAlgorithmTags.BZIP2),
    UNCOMPRESSED(CompressionAlgorithmTags.UNCOMPRESSED);

    final int tag;

    CompressionAlgorithm(int tag) {
        this.tag = tag;
    }
}
