// A stand-in for firebase-database's DataSnapshot (com.google.firebase:firebase-database, which no
// registry serves), for this app's code to run here: the data at a location or query as it was when the
// listener was told. getValue(Class) gives Strings, numbers and Booleans as stored, and fills a model
// class (no-argument constructor) from a map by its setters or public fields named like the keys.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    public DataSnapshot child(String path) {
        Object node = value;
        String childKey = key;
        for (String segment : FirebaseDatabase.segments(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
            childKey = segment;
        }
        return new DataSnapshot(childKey, node);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> entry : FirebaseDatabase.castMap(value).entrySet()) {
                children.add(new DataSnapshot(entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }

    /**
     * A node whose keys look like array indexes still comes back as a map here, never as a List,
     * unlike Firebase, which hands such children back as a List.
     */
    public Object getValue() {
        return copy(value);
    }

    public <T> T getValue(Class<T> valueType) {
        return convert(value, valueType);
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }

    // The caller gets its own maps, never the stored ones.
    private static Object copy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> entry : FirebaseDatabase.castMap(node).entrySet()) {
            map.put(entry.getKey(), copy(entry.getValue()));
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static <T> T convert(Object node, Class<T> type) {
        if (node == null) {
            return null;
        }
        Class<?> boxed = box(type);
        if (boxed.isInstance(node)) {
            return (T) (node instanceof Map ? copy(node) : node);
        }
        if (node instanceof Number) {
            Number number = (Number) node;
            if (boxed == Integer.class) return (T) Integer.valueOf(number.intValue());
            if (boxed == Long.class) return (T) Long.valueOf(number.longValue());
            if (boxed == Double.class) return (T) Double.valueOf(number.doubleValue());
            if (boxed == Float.class) return (T) Float.valueOf(number.floatValue());
        }
        if (node instanceof Map && !type.isPrimitive() && type != String.class) {
            try {
                T model = type.getDeclaredConstructor().newInstance();
                for (Map.Entry<String, Object> entry : FirebaseDatabase.castMap(node).entrySet()) {
                    setProperty(model, entry.getKey(), entry.getValue());
                }
                return model;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot make " + type.getName() + " from the data", e);
            }
        }
        // Failed conversions throw IllegalStateException in this stub, where Firebase throws
        // DatabaseException.
        throw new IllegalStateException("Failed to convert value of type " + node.getClass().getName()
                + " to " + type.getName());
    }

    private static void setProperty(Object model, String name, Object node) throws ReflectiveOperationException {
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : model.getClass().getMethods()) {
            if (method.getName().equals(setter) && method.getParameterTypes().length == 1) {
                method.invoke(model, convert(node, method.getParameterTypes()[0]));
                return;
            }
        }
        for (Field field : model.getClass().getFields()) {
            if (field.getName().equals(name)) {
                field.set(model, convert(node, field.getType()));
                return;
            }
        }
    }

    private static Class<?> box(Class<?> type) {
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == boolean.class) return Boolean.class;
        return type;
    }
}
