/*
 * Sort direction, either descending or ascending.
 */
package com.ixderia.secureemail.constant;

public enum SortOrder {
    DESC,
    ASC
}
