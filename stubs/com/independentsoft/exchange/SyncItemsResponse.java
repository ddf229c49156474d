// Stands in for the Exchange Web Services client library; here backed by a local store (see Store).
package com.independentsoft.exchange;

import java.util.ArrayList;
import java.util.List;

public class SyncItemsResponse {
    final List<Item> createdItems = new ArrayList<>();
    final List<Item> updatedItems = new ArrayList<>();
    final List<ItemId> deletedItems = new ArrayList<>();
    final List<ReadFlagChange> readFlagChangedItems = new ArrayList<>();
    String state;

    SyncItemsResponse() {
    }

    public List<Item> getCreatedItems() {
        return createdItems;
    }

    public List<Item> getUpdatedItems() {
        return updatedItems;
    }

    public List<ItemId> getDeletedItems() {
        return deletedItems;
    }

    public List<ReadFlagChange> getReadFlagChangedItems() {
        return readFlagChangedItems;
    }

    public String getState() {
        return state;
    }
}
