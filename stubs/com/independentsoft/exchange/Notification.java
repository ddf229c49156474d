// Stands in for the Exchange Web Services client library; here backed by a local store (see Store).
package com.independentsoft.exchange;

import java.util.ArrayList;
import java.util.List;

public class Notification {
    final List<Event> events = new ArrayList<>();

    Notification() {
    }

    public List<Event> getEvents() {
        return events;
    }
}
