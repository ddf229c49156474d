// Stands in for the Exchange Web Services client library; here backed by a local store (see Store).
package com.independentsoft.exchange;

public class NewMailEvent extends Event {
    final FolderId parentFolderId;

    NewMailEvent(FolderId parentFolderId) {
        this.parentFolderId = parentFolderId;
    }

    public FolderId getParentFolderId() {
        return parentFolderId;
    }
}
