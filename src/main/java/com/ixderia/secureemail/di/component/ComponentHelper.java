/*
 * Package-private class with no fields or methods.
 */
package com.ixderia.secureemail.di.component;

class ComponentHelper {
}
