// Stands in for the Exchange Web Services client library; here backed by a local store (see Store).
package com.independentsoft.exchange;

public class ExtendedProperty extends Property {
    public ExtendedProperty(PropertyName name, String value) {
        super(name, value);
    }

    public String getValue() {
        return (String) value;
    }
}
