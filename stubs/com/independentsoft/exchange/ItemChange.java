// Stands in for the Exchange Web Services client library; here backed by a local store (see Store).
package com.independentsoft.exchange;

import java.util.ArrayList;
import java.util.List;

public class ItemChange {
    final ItemId itemId;
    final List<Property> propertiesToSet = new ArrayList<>();
    final List<Property> propertiesToAppend = new ArrayList<>();
    final List<PropertyPath> propertiesToDelete = new ArrayList<>();

    public ItemChange(ItemId itemId) {
        this.itemId = itemId;
    }

    public ItemChange(ItemId itemId, Property property) {
        this.itemId = itemId;
        propertiesToSet.add(property);
    }

    public List<Property> getPropertiesToSet() {
        return propertiesToSet;
    }

    public List<Property> getPropertiesToAppend() {
        return propertiesToAppend;
    }

    public List<PropertyPath> getPropertiesToDelete() {
        return propertiesToDelete;
    }
}
