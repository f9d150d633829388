package com.belrarex.zula.model.server_interface.transport;

/**
 * One key and its JSON value (a boolean, a String, a JSONArray, ...) of a change sent to the server.
 */
public class Attribute {
    private final String key;
    private final Object value;

    public Attribute(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
