/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.ixderia.secureemail.account;

class SetupHelper {
}
