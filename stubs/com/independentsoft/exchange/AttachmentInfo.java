// Stands in for the Exchange Web Services client library; here backed by a local store (see Store).
package com.independentsoft.exchange;

import java.io.Serializable;

public class AttachmentInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    String id;
    String name;
    long size;
    String contentType;
    String contentId;
    String contentLocation;
    boolean inline;
    boolean contactPhoto;

    AttachmentInfo() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public String getContentType() {
        return contentType;
    }

    public String getContentId() {
        return contentId;
    }

    public String getContentLocation() {
        return contentLocation;
    }

    public boolean isInline() {
        return inline;
    }
}
