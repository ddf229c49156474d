/*
 * Receives the result of a passphrase request: the passphrase itself, a cancellation, or an error
 * message.
 */
package com.ixderia.secureemail.pgp.keys;

public interface PassphraseCallback
{
    public void onSuccess(String passphrase);
    public void onCancel();
    public void onFail(String errorMessage);
}
