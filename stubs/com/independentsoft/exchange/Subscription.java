// Stands in for the Exchange Web Services client library; here backed by a local store (see Store).
package com.independentsoft.exchange;

import java.util.List;

public class Subscription {
    StandardFolder standardFolder;
    List<FolderId> folderIds;
    List<EventType> eventTypes;
    String subscriptionId;

    Subscription() {
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }
}
