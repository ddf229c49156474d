/*
 * Checked error for the OAuth steps; getMessage substitutes a fixed text when the message is null
 * or empty.
 */
package com.taldador.client;

public class OAuthException extends Exception {

    protected OAuthException() {
    }

    public OAuthException(String message) {
        super(message);
    }

    public OAuthException(Throwable cause) {
        super(cause);
    }

    @Override
    public String getMessage() {

        return super.getMessage() == null || super.getMessage().length() == 0 ? "Error while getting key" : super.getMessage();
    }
}
