// Stands in for the Exchange Web Services client library; here backed by a local store (see Store).
package com.independentsoft.exchange;

import java.io.Serializable;

public class Folder implements Serializable {
    private static final long serialVersionUID = 1L;

    String displayName;
    FolderId folderId;
    StandardFolder standardFolder;

    public Folder(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public FolderId getFolderId() {
        return folderId;
    }

    public StandardFolder getStandardFolder() {
        return standardFolder;
    }
}
