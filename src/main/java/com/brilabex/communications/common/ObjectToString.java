/*
 * Builds a text of key=value pairs after a name and an opening bracket. toString adds the closing
 * bracket without changing the buffer, so more pairs can still be appended afterwards.
 */
package com.brilabex.communications.common;

/**
 * Builds summaries such as "Endpoint[id=5, open connections=2]".
 */
public class ObjectToString {
    private final StringBuilder buffer;
    private boolean first = true;

    public ObjectToString(String name) {
        buffer = new StringBuilder(name).append('[');
    }

    public void append(String key, Object value) {
        // The first pair gets no separator, and each later pair is preceded by a comma and a
        // space.
        if (!first) {
            buffer.append(", ");
        }
        first = false;
        buffer.append(key).append('=').append(value);
    }

    @Override
    public String toString() {
        return buffer.toString() + ']';
    }
}
