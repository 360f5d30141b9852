/*
 * Part of the Firebase Realtime Database stand-in: the data at a path or query, at one moment.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;
    /** True when the children are already in a query's order; else they are ordered by key. */
    private final boolean ordered;

    DataSnapshot(String key, Object value, boolean ordered) {
        this.key = key;
        this.value = value;
        this.ordered = ordered;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return Values.copy(value);
    }

    public <T> T getValue(Class<T> type) {
        return Values.convert(Values.copy(value), type);
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            List<String> keys = new ArrayList<>();
            for (Object childKey : ((Map<?, ?>) value).keySet()) {
                keys.add((String) childKey);
            }
            if (!ordered) {
                Collections.sort(keys, Values.KEY_ORDER);
            }
            for (String childKey : keys) {
                children.add(new DataSnapshot(childKey, ((Map<?, ?>) value).get(childKey), false));
            }
        }
        return children;
    }
}
