// Stands in for the Exchange Web Services client library; here backed by a local store (see Store).
package com.independentsoft.exchange;

import java.util.List;

public class ItemInfoResponse {
    final List<Item> items;
    final ResponseClass responseClass;

    ItemInfoResponse(List<Item> items, ResponseClass responseClass) {
        this.items = items;
        this.responseClass = responseClass;
    }

    public List<Item> getItems() {
        return items;
    }

    public ResponseClass getResponseClass() {
        return responseClass;
    }
}
