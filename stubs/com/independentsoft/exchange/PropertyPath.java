// Stands in for the Exchange Web Services client library; here backed by a local store (see Store).
package com.independentsoft.exchange;

public class PropertyPath {
    /** Key of the value in Item's value map. */
    final String key;

    PropertyPath(String key) {
        this.key = key;
    }
}
