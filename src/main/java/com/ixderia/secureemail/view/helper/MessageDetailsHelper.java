/*
 * Declares a public class that has no fields, constructors or methods.
 */
package com.ixderia.secureemail.view.helper;

public class MessageDetailsHelper {
}
