// Stands in for the Exchange Web Services client library; here backed by a local store (see Store).
package com.independentsoft.exchange;

import java.util.List;

public class ItemShape {
    final List<PropertyPath> properties;

    public ItemShape(List<PropertyPath> properties) {
        this.properties = properties;
    }
}
