// Stands in for the Exchange Web Services client library; here backed by a local store (see Store).
package com.independentsoft.exchange;

public class ReadFlagChange {
    final ItemId itemId;
    final boolean read;

    ReadFlagChange(ItemId itemId, boolean read) {
        this.itemId = itemId;
        this.read = read;
    }

    public ItemId getItemId() {
        return itemId;
    }

    public boolean isRead() {
        return read;
    }
}
