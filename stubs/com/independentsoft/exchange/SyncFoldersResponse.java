// Stands in for the Exchange Web Services client library; here backed by a local store (see Store).
package com.independentsoft.exchange;

import java.util.ArrayList;
import java.util.List;

public class SyncFoldersResponse {
    final List<Folder> createdFolders = new ArrayList<>();
    final List<Folder> updatedFolders = new ArrayList<>();
    final List<FolderId> deletedFolders = new ArrayList<>();
    String state;

    SyncFoldersResponse() {
    }

    public List<Folder> getCreatedFolders() {
        return createdFolders;
    }

    public List<Folder> getUpdatedFolders() {
        return updatedFolders;
    }

    public List<FolderId> getDeletedFolders() {
        return deletedFolders;
    }

    public String getState() {
        return state;
    }
}
