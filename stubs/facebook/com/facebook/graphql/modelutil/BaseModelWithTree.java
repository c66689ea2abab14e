/* Stand-in of the Facebook app (not to be had here): a GraphQL model whose values sit in a tree keyed by schema id, the field name's String.hashCode(). */
package com.facebook.graphql.modelutil;

import java.util.HashMap;
import java.util.Map;

public class BaseModelWithTree {
    private final Map<Integer, Object> tree = new HashMap<>();

    /** Sets the value of a GraphQL field; returns this model. */
    public BaseModelWithTree with(String field, Object value) {
        tree.put(field.hashCode(), value);
        return this;
    }

    public String getCachedString(int schemaId) {
        Object value = tree.get(schemaId);
        return value instanceof String ? (String) value : null;
    }

    public <T> T getCachedModel(int schemaId, Class<T> type) {
        Object value = tree.get(schemaId);
        return type.isInstance(value) ? type.cast(value) : null;
    }
}
