/*
 * Declares an empty package-private class with no members.
 */
package com.ixderia.secureemailsync.network;

class Placeholder {
}
