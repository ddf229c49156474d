/*
 * Splits the input into groups of three bytes and maps each group to four characters of the
 * alphabet, padding the last group; each call works only on its own arrays.
 */
package com.taldador.client;

/**
 * Base64 (RFC 4648, with padding, no line breaks) for OAuth header values and signatures.
 */
public class ByteEncoder {
    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    public static char[] encode(byte[] data) {
        // Four characters for each started group of three bytes: 4 bytes give (4+2)/3*4 = 8
        // characters, and an empty array gives an empty result.
        char[] out = new char[(data.length + 2) / 3 * 4];
        int o = 0;
        for (int i = 0; i < data.length; i += 3) {
            int b0 = data[i] & 0xFF;
            int b1 = i + 1 < data.length ? data[i + 1] & 0xFF : 0;
            int b2 = i + 2 < data.length ? data[i + 2] & 0xFF : 0;
            out[o++] = ALPHABET[b0 >> 2];
            out[o++] = ALPHABET[((b0 & 0x03) << 4) | (b1 >> 4)];
            // A missing byte counts as zero for the bits of the character before it, and its own
            // place becomes '='.
            out[o++] = i + 1 < data.length ? ALPHABET[((b1 & 0x0F) << 2) | (b2 >> 6)] : '=';
            out[o++] = i + 2 < data.length ? ALPHABET[b2 & 0x3F] : '=';
        }
        return out;
    }
}
