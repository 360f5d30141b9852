/*
 * Part of the Firebase Realtime Database stand-in: a query on the children of one path, ordered by
 * key or by a child's value (ties by key), cut by endAt / equalTo, then limited to the last ones.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each call copies the query with one more setting, and snapshot() sorts, cuts and limits the
 * children when an event runs; unlike the Firebase client, nothing here checks how calls are
 * combined.
 */
public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private String orderByChild;
    private boolean constrained;
    private Integer limitToLast;
    private boolean hasEnd;
    private Object endValue;
    private String endKey;
    private boolean hasEqual;
    private Object equalValue;

    Query(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    private Query copy() {
        Query query = new Query(database, path);
        query.orderByChild = orderByChild;
        query.limitToLast = limitToLast;
        query.hasEnd = hasEnd;
        query.endValue = endValue;
        query.endKey = endKey;
        query.hasEqual = hasEqual;
        query.equalValue = equalValue;
        query.constrained = true;
        return query;
    }

    public Query orderByKey() {
        Query query = copy();
        query.orderByChild = null;
        return query;
    }

    /**
     * A second orderBy call replaces the first, and limitToLast, endAt and equalTo overwrite an
     * earlier call; the Firebase client throws IllegalArgumentException for these instead.
     */
    public Query orderByChild(String child) {
        Query query = copy();
        query.orderByChild = child;
        return query;
    }

    public Query limitToLast(int limit) {
        Query query = copy();
        query.limitToLast = limit;
        return query;
    }

    public Query endAt(String value) {
        return end(value, null);
    }

    public Query endAt(double value) {
        return end(value, null);
    }

    /** Ends at the child with this value and this key: children that tie on value end at the key. */
    public Query endAt(double value, String key) {
        return end(value, key);
    }

    private Query end(Object value, String key) {
        Query query = copy();
        query.hasEnd = true;
        query.endValue = value;
        query.endKey = key;
        return query;
    }

    public Query equalTo(String value) {
        Query query = copy();
        query.hasEqual = true;
        query.equalValue = value;
        return query;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.deliver(this, listener);
    }

    public void addValueEventListener(ValueEventListener listener) {
        database.addLasting(this, listener);
    }

    /** Stops the lasting listener, whatever query of this database it was added to. */
    public void removeEventListener(ValueEventListener listener) {
        database.removeLasting(listener);
    }

    private Object orderValue(Map.Entry<String, Object> child) {
        if (orderByChild == null) {
            return child.getKey();
        }
        Object value = child.getValue();
        return value instanceof Map ? ((Map<?, ?>) value).get(orderByChild) : null;
    }

    private int compareTo(Map.Entry<String, Object> child, Object value, String key) {
        int order = orderByChild == null
                ? Values.KEY_ORDER.compare(child.getKey(), String.valueOf(value))
                : Values.compareValues(orderValue(child), value);
        return order != 0 || key == null ? order : Values.KEY_ORDER.compare(child.getKey(), key);
    }

    @SuppressWarnings("unchecked")
    DataSnapshot snapshot() {
        String key = path.isEmpty() ? null : path.get(path.size() - 1);
        Object value = database.read(path);
        if (!constrained || !(value instanceof Map)) {
            return new DataSnapshot(key, constrained ? null : value, constrained);
        }
        List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) value).entrySet());
        Collections.sort(children, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                return compareTo(a, orderValue(b), b.getKey());
            }
        });
        Map<String, Object> result = new LinkedHashMap<>();
        List<Map.Entry<String, Object>> kept = new ArrayList<>();
        for (Map.Entry<String, Object> child : children) {
            if ((!hasEnd || compareTo(child, endValue, endKey) <= 0)
                    && (!hasEqual || compareTo(child, equalValue, null) == 0)) {
                kept.add(child);
            }
        }
        int from = limitToLast == null ? 0 : Math.max(0, kept.size() - limitToLast);
        for (Map.Entry<String, Object> child : kept.subList(from, kept.size())) {
            result.put(child.getKey(), child.getValue());
        }
        return new DataSnapshot(key, result.isEmpty() ? null : result, true);
    }
}
