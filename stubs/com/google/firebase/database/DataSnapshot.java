// Stand-in for Firebase Realtime Database's DataSnapshot: a small in-memory replacement, the data of one node
// as it was when the snapshot was made (later writes do not change it).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final List<String> path;
    private final Object value;

    DataSnapshot(List<String> path, Object value) {
        this.path = path;
        this.value = value;
    }

    /** The last segment of the path; null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public DataSnapshot child(String pathString) {
        List<String> childPath = FirebaseDatabase.append(path, pathString);
        return new DataSnapshot(childPath, FirebaseDatabase.valueAt(value, childPath.subList(path.size(), childPath.size())));
    }

    /** True when the path names a child (not this node itself, as "" does) that exists. */
    public boolean hasChild(String pathString) {
        DataSnapshot child = child(pathString);
        return child.path.size() > path.size() && child.exists();
    }

    public boolean exists() {
        return value != null;
    }

    /** The children in key order (none when this node is absent or a plain value). */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        for (Map.Entry<String, Object> e : FirebaseDatabase.children(value).entrySet()) {
            out.add(new DataSnapshot(FirebaseDatabase.append(path, e.getKey()), e.getValue()));
        }
        return out;
    }

    /**
     * Null when absent; the value when it is of the asked type (a node with children is a Map); a Double from a
     * stored Long when asked for Double. Anything else throws a ClassCastException.
     */
    public <T> T getValue(Class<T> valueType) {
        if (value == null) {
            return null;
        }
        if (valueType.isInstance(value)) {
            return valueType.cast(FirebaseDatabase.copy(value));
        }
        if (valueType == Double.class && value instanceof Long) {
            return valueType.cast(((Long) value).doubleValue());
        }
        throw new ClassCastException("Value at /" + String.join("/", path) + " is a "
                + value.getClass().getSimpleName() + ", not a " + valueType.getSimpleName() + ": " + value);
    }
}
