// Stands in for the Exchange Web Services client library; here backed by a local store (see Store).
package com.independentsoft.exchange;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/** Property values are kept in one map keyed by PropertyPath.key, so updates can address any of them. */
public class Item implements Serializable {
    private static final long serialVersionUID = 1L;

    final HashMap<String, Object> values = new HashMap<>();

    Item() {
    }

    String str(String key) {
        return (String) values.get(key);
    }

    boolean bool(String key) {
        return Boolean.TRUE.equals(values.get(key));
    }

    @SuppressWarnings("unchecked")
    <T> List<T> list(String key) {
        List<T> list = (List<T>) values.get(key);
        if (list == null) {
            list = new ArrayList<>();
            values.put(key, list);
        }
        return list;
    }

    public ItemId getItemId() {
        return (ItemId) values.get("ItemId");
    }

    public FolderId getParentId() {
        return (FolderId) values.get("ParentId");
    }

    public Date getCreatedTime() {
        return (Date) values.get("CreatedTime");
    }

    public Body getBody() {
        return (Body) values.get("Body");
    }

    public List<AttachmentInfo> getAttachments() {
        return list("Attachments");
    }

    public ExtendedProperty getExtendedProperty(PropertyName name) {
        String value = str(name.key);
        return value == null ? null : new ExtendedProperty(name, value);
    }
}
