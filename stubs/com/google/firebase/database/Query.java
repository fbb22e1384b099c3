// A stand-in for firebase-database's Query (com.google.firebase:firebase-database, which no registry
// serves), for this app's code to run here. A query over the children of one location of the
// in-process tree: ordered by a child's value (then by key), kept to those equal to a value, and cut to
// the last few.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {

    final FirebaseDatabase database;
    final String path;
    private String orderBy;
    private String equalTo;
    private int limitToLast;

    Query(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    private Query copy() {
        Query query = new Query(database, path);
        query.orderBy = orderBy;
        query.equalTo = equalTo;
        query.limitToLast = limitToLast;
        return query;
    }

    /**
     * A second orderBy call just replaces the ordering here, where Firebase throws
     * IllegalArgumentException.
     */
    public Query orderByChild(String path) {
        Query query = copy();
        query.orderBy = path;
        return query;
    }

    public Query equalTo(String value) {
        Query query = copy();
        query.equalTo = value;
        return query;
    }

    /**
     * Zero or a negative limit is accepted, and zero means no limit, unlike Firebase, which throws
     * IllegalArgumentException for a limit that is not positive.
     */
    public Query limitToLast(int limit) {
        Query query = copy();
        query.limitToLast = limit;
        return query;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(listener);
    }

    // The value this query sees now: the location's own value when nothing narrows it, otherwise its
    // matching children in query order (null when none match).
    Object evaluate() {
        Object value = database.read(path);
        if (orderBy == null && equalTo == null && limitToLast == 0) {
            return value;
        }
        if (!(value instanceof Map)) {
            return null;
        }
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        for (Map.Entry<String, Object> child : FirebaseDatabase.castMap(value).entrySet()) {
            if (equalTo == null || equalTo.equals(orderValue(child.getValue()))) {
                children.add(child);
            }
        }
        if (orderBy != null) {
            Collections.sort(children, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    int byValue = compareValues(orderValue(a.getValue()), orderValue(b.getValue()));
                    return byValue != 0 ? byValue : FirebaseDatabase.KEY_ORDER.compare(a.getKey(), b.getKey());
                }
            });
        }
        if (limitToLast > 0 && children.size() > limitToLast) {
            children = children.subList(children.size() - limitToLast, children.size());
        }
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) {
            result.put(child.getKey(), child.getValue());
        }
        return result.isEmpty() ? null : result;
    }

    private Object orderValue(Object child) {
        if (orderBy == null) {
            return null;
        }
        Object node = child;
        for (String segment : FirebaseDatabase.segments(orderBy)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return node;
    }

    // Missing values first, then booleans, numbers, strings and maps.
    private static int compareValues(Object a, Object b) {
        int rankA = rank(a), rankB = rank(b);
        if (rankA != rankB) return Integer.compare(rankA, rankB);
        if (a instanceof Boolean) return ((Boolean) a).compareTo((Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof String) return 3;
        return 4;
    }
}
