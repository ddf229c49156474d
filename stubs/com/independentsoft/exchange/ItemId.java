// Stands in for the Exchange Web Services client library; here backed by a local store (see Store).
package com.independentsoft.exchange;

import java.io.Serializable;

public class ItemId implements Serializable {
    private static final long serialVersionUID = 1L;

    String id;
    String changeKey;

    public ItemId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setChangeKey(String changeKey) {
        this.changeKey = changeKey;
    }

    @Override
    public String toString() {
        return id;
    }
}
