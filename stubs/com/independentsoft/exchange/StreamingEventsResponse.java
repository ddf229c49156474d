// Stands in for the Exchange Web Services client library; here backed by a local store (see Store).
package com.independentsoft.exchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads one response from a stream of Service.getStreamingEvents: a line "OK|CLOSED|ERROR [folderId...]",
 * one folder id per new mail.
 */
public class StreamingEventsResponse {
    final List<Notification> notifications = new ArrayList<>();
    final ConnectionStatus connectionStatus;
    final ResponseClass responseClass;

    public StreamingEventsResponse(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            line.write(c);
        }
        if (c == -1 && line.size() == 0) {
            throw new IOException("The connection was closed.");
        }
        String[] parts = line.toString("UTF-8").trim().split(" ");
        connectionStatus = "CLOSED".equals(parts[0]) ? ConnectionStatus.CLOSED : ConnectionStatus.OK;
        responseClass = "ERROR".equals(parts[0]) ? ResponseClass.ERROR : ResponseClass.SUCCESS;
        if (parts.length > 1) {
            Notification notification = new Notification();
            for (int i = 1; i < parts.length; i++) {
                notification.events.add(new NewMailEvent(new FolderId(parts[i])));
            }
            notifications.add(notification);
        }
    }

    public List<Notification> getNotifications() {
        return notifications;
    }

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    public ResponseClass getResponseClass() {
        return responseClass;
    }
}
