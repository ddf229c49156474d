// Stands in for the Exchange Web Services client library; here backed by a local store (see Store).
package com.independentsoft.exchange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StreamingSubscription extends Subscription {
    public StreamingSubscription(StandardFolder folder, EventType eventType) {
        standardFolder = folder;
        eventTypes = Collections.singletonList(eventType);
    }

    public StreamingSubscription(List<FolderId> folderIds, List<EventType> eventTypes) {
        this.folderIds = new ArrayList<>(folderIds);
        this.eventTypes = new ArrayList<>(eventTypes);
    }
}
