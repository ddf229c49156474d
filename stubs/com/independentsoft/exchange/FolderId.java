// Stands in for the Exchange Web Services client library; here backed by a local store (see Store).
package com.independentsoft.exchange;

import java.io.Serializable;

public class FolderId implements Serializable {
    private static final long serialVersionUID = 1L;

    String id;

    public FolderId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
