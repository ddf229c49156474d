/*
 * Declares an empty package-private class with no members.
 */
package com.ixderia.secureemail.account;

class EnumSwitchMaps {
}
