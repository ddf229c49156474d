// Stands in for the Exchange Web Services client library; here backed by a local store (see Store).
package com.independentsoft.exchange;

public class UnindexedPropertyPath extends PropertyPath {
    UnindexedPropertyPath(String key) {
        super(key);
    }
}
