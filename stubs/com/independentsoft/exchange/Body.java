// Stands in for the Exchange Web Services client library; here backed by a local store (see Store).
package com.independentsoft.exchange;

import java.io.Serializable;

public class Body implements Serializable {
    private static final long serialVersionUID = 1L;

    String text;
    BodyType type;

    public Body(String text, BodyType type) {
        this.text = text;
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public BodyType getType() {
        return type;
    }
}
