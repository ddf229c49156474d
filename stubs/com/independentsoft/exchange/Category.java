// Stands in for the Exchange Web Services client library; here backed by a local store (see Store).
package com.independentsoft.exchange;

import java.io.Serializable;
import java.util.UUID;

public class Category implements Serializable {
    private static final long serialVersionUID = 1L;

    String name;
    CategoryColor color;
    String guid = "{" + UUID.randomUUID() + "}";

    public Category(String name, CategoryColor color) {
        this.name = name;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CategoryColor getColor() {
        return color;
    }

    public void setColor(CategoryColor color) {
        this.color = color;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }
}
