// Stands in for the Exchange Web Services client library; here backed by a local store (see Store).
package com.independentsoft.exchange;

public class Property {
    final PropertyPath path;
    final Object value;

    public Property(PropertyPath path, Object value) {
        this.path = path;
        this.value = value;
    }
}
