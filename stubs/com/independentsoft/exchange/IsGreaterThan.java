// Stands in for the Exchange Web Services client library; here backed by a local store (see Store).
package com.independentsoft.exchange;

import java.util.Date;

public class IsGreaterThan {
    final PropertyPath path;
    final Date value;

    public IsGreaterThan(PropertyPath path, Date value) {
        this.path = path;
        this.value = value;
    }
}
