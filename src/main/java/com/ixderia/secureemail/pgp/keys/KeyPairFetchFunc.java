/*
 * Func0 that captures an input path, password and destination and, only when called, returns
 * KeyManager.decryptFileDeferred's result for them, letting an Rx source defer the work.
 */
package com.ixderia.secureemail.pgp.keys;

import rx.functions.Func0;

final class KeyPairFetchFunc implements Func0 {
    private final String input;
    private final String password;
    private final String destination;

    private KeyPairFetchFunc(String inputPath, String password, String destination) {
        this.input = inputPath;
        this.password = password;
        this.destination = destination;
    }

    public static Func0 create(String inputPath, String password, String destination) {
        return new KeyPairFetchFunc(inputPath, password, destination);
    }

    @Override
    public Object call() {
        return KeyManager.decryptFileDeferred(input, password, destination);
    }
}
