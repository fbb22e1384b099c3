// A stand-in for firebase-database's FirebaseDatabase (com.google.firebase:firebase-database, which no
// registry serves), for this app's code to run here. Each database URL names one tree of values kept in
// the process (maps of keys to Strings, Booleans, Longs, Doubles or further maps). Listeners are told on
// the main thread, at once when added and again after every change to what they watch, until removed.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final Map<String, FirebaseDatabase> instances = new HashMap<>();

    // Keys that are 32-bit integers come first, in numeric order, then the others as strings.
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = asInt(a), ib = asInt(b);
            if (ia != null && ib != null) return ia.compareTo(ib);
            if (ia != null) return -1;
            if (ib != null) return 1;
            return a.compareTo(b);
        }
    };

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();
    private Object root;

    public static synchronized FirebaseDatabase getInstance(String url) {
        String key = url.replaceAll("/+$", "");
        FirebaseDatabase database = instances.get(key);
        if (database == null) {
            database = new FirebaseDatabase();
            instances.put(key, database);
        }
        return database;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    synchronized Object read(String path) {
        Object node = root;
        for (String segment : segments(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return node;
    }

    void write(String path, Object value) {
        Object stored = toStored(value);
        synchronized (this) {
            root = replace(root, segments(path), 0, stored);
            for (Registration registration : registrations) {
                Object current = registration.query.evaluate();
                if (current == null ? registration.last != null : !current.equals(registration.last)) {
                    registration.last = current;
                    deliver(registration.query, registration.listener, current);
                }
            }
        }
    }

    synchronized void listen(Query query, ValueEventListener listener, boolean once) {
        Object current = query.evaluate();
        if (!once) {
            Registration registration = new Registration();
            registration.query = query;
            registration.listener = listener;
            registration.last = current;
            registrations.add(registration);
        }
        deliver(query, listener, current);
    }

    synchronized void unlisten(ValueEventListener listener) {
        for (java.util.Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            // Every registration of this listener is dropped, whatever query it was added on,
            // unlike Firebase, which removes it only from the query that removeEventListener was
            // called on.
            if (it.next().listener == listener) it.remove();
        }
    }

    private void deliver(final Query query, final ValueEventListener listener, final Object value) {
        final DataSnapshot snapshot = new DataSnapshot(query.getRef().getKey(), value);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    // Stored maps are never changed once made: a write copies the maps along its path, so snapshots can
    // keep the nodes they were given.
    private static Object replace(Object node, String[] segments, int index, Object value) {
        if (index == segments.length) {
            return value;
        }
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) {
            copy.putAll(castMap(node));
        }
        Object child = replace(copy.get(segments[index]), segments, index + 1, value);
        if (child == null) {
            copy.remove(segments[index]);
        } else {
            copy.put(segments[index], child);
        }
        return copy.isEmpty() ? null : copy;
    }

    private static Object toStored(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Long || value instanceof Double) {
            return value;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Map) {
            TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = toStored(entry.getValue());
                if (child != null) {
                    map.put(String.valueOf(entry.getKey()), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        // Lists and model objects are refused here, unlike Firebase, whose setValue also stores a
        // List and the properties of an object with getters or public fields.
        throw new IllegalArgumentException("Cannot store a value of type " + value.getClass().getName());
    }

    static String[] segments(String path) {
        String trimmed = path.replaceAll("^/+|/+$", "");
        return trimmed.isEmpty() ? new String[0] : trimmed.split("/+");
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> castMap(Object node) {
        return (Map<String, Object>) node;
    }

    private static Integer asInt(String key) {
        try {
            return Integer.valueOf(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static class Registration {
        Query query;
        ValueEventListener listener;
        Object last;
    }
}
