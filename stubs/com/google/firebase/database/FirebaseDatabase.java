// Stand-in for Firebase Realtime Database's FirebaseDatabase: a small in-memory replacement, one per process,
// with no server and nothing kept on disk. It holds the tree of data and the listeners of every reference.
//
// Data: a node is null (absent), a String, Boolean, Long or Double, or a map of child key to node (never empty:
// a node left without children vanishes). Children come in key order: keys that are 32-bit integers written the
// plain way ("7", "-3", not "07" or "+7") first, by number, then the other keys by string order. A write never
// changes a map in place (it copies the maps along its path), so a snapshot can keep the data it was given.
//
// Listeners stay registered until removed (a delivery already posted still runs). Every delivery is posted to the
// main looper, after the call that caused it returns.
//
// A write made while the device has no connected network is kept here at once, but its Task completes only with
// the first write made online again, as Firebase confirms writes once the server has them.
package com.google.firebase.database;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer na = asInt(a);
            Integer nb = asInt(b);
            if (na != null && nb != null) {
                return na.compareTo(nb);
            }
            if (na != null) {
                return -1;
            }
            if (nb != null) {
                return 1;
            }
            return a.compareTo(b);
        }
    };

    private static FirebaseDatabase instance;

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private final List<TaskCompletionSource<Void>> unconfirmed = new ArrayList<>();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    // ---- used by DatabaseReference ----

    synchronized void write(List<String> path, Object value) {
        Object data = toData(value);
        if (data == null && valueAt(root, path) == null) {
            return;
        }
        Object oldRoot = root;
        root = setAt(root, path, 0, data);
        for (Registration r : registrations) {
            Object before = valueAt(oldRoot, r.path);
            Object after = valueAt(root, r.path);
            if (Objects.equals(before, after)) {
                continue;
            }
            if (r.valueListener != null) {
                postValue(r.valueListener, new DataSnapshot(r.path, after));
            } else {
                postChildChanges(r, before, after);
            }
        }
    }

    /** The Task of a write: complete at once when online, else with the first write made online again. */
    synchronized Task<Void> confirm() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        unconfirmed.add(source);
        if (online()) {
            for (TaskCompletionSource<Void> write : unconfirmed) {
                write.setResult(null);
            }
            unconfirmed.clear();
        }
        return source.getTask();
    }

    synchronized void readOnce(List<String> path, ValueEventListener listener) {
        postValue(listener, new DataSnapshot(path, valueAt(root, path)));
    }

    synchronized void addValueListener(List<String> path, ValueEventListener listener) {
        registrations.add(new Registration(path, listener, null));
        postValue(listener, new DataSnapshot(path, valueAt(root, path)));
    }

    synchronized void addChildListener(List<String> path, ChildEventListener listener) {
        Registration r = new Registration(path, null, listener);
        registrations.add(r);
        postChildChanges(r, null, valueAt(root, path));
    }

    synchronized void removeListener(List<String> path, Object listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration r = registrations.get(i);
            if (r.path.equals(path) && (r.valueListener == listener || r.childListener == listener)) {
                registrations.remove(i);
            }
        }
    }

    // ---- helpers ----

    private static boolean online() {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            NetworkInfo network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return network != null && network.isConnected();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application to ask for the network", e);
        }
    }

    static List<String> append(List<String> base, String path) {
        if (path == null) {
            throw new NullPointerException("child path must not be null");
        }
        List<String> out = new ArrayList<>(base);
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                out.add(segment);
            }
        }
        return Collections.unmodifiableList(out);
    }

    static Object valueAt(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    static TreeMap<String, Object> children(Object node) {
        return node instanceof TreeMap ? (TreeMap<String, Object>) node : new TreeMap<String, Object>(KEY_ORDER);
    }

    /** A deep copy, so that callers of DataSnapshot.getValue can't change stored data. */
    static Object copy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        TreeMap<String, Object> out = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> e : children(node).entrySet()) {
            out.put(e.getKey(), copy(e.getValue()));
        }
        return out;
    }

    private static Integer asInt(String key) {
        if (key.isEmpty() || key.length() > 11) {
            return null;
        }
        try {
            int n = Integer.parseInt(key);
            return String.valueOf(n).equals(key) ? n : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Object setAt(Object node, List<String> path, int index, Object data) {
        if (index == path.size()) {
            return data;
        }
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        map.putAll(children(node));
        String key = path.get(index);
        Object child = setAt(map.get(key), path, index + 1, data);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    /** Turns what the app writes into stored data (see the top of this file); null means absent. */
    private static Object toData(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 9.0e18) {
                return (long) d;
            }
            return d;
        }
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (value instanceof Map) {
            if (ServerValue.TIMESTAMP.equals(value)) {
                return System.currentTimeMillis();
            }
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                putData(map, String.valueOf(e.getKey()), e.getValue());
            }
        } else {
            for (Field field : value.getClass().getFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    putData(map, field.getName(), field.get(value));
                } catch (IllegalAccessException | RuntimeException e) {
                    throw new IllegalStateException("Can't read field " + field + " to store it", e);
                }
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void putData(TreeMap<String, Object> map, String key, Object value) {
        Object data = toData(value);
        if (data != null) {
            map.put(key, data);
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static void postValue(final ValueEventListener listener, final DataSnapshot snapshot) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    /** Posts onChildRemoved / onChildAdded / onChildChanged for the differences between two values of a node. */
    private static void postChildChanges(Registration r, Object before, Object after) {
        final ChildEventListener listener = r.childListener;
        TreeMap<String, Object> oldChildren = children(before);
        final TreeMap<String, Object> newChildren = children(after);
        for (Map.Entry<String, Object> e : oldChildren.entrySet()) {
            if (!newChildren.containsKey(e.getKey())) {
                final DataSnapshot snapshot = new DataSnapshot(append(r.path, e.getKey()), e.getValue());
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildRemoved(snapshot);
                    }
                });
            }
        }
        for (Map.Entry<String, Object> e : newChildren.entrySet()) {
            final boolean added = !oldChildren.containsKey(e.getKey());
            if (!added && Objects.equals(oldChildren.get(e.getKey()), e.getValue())) {
                continue;
            }
            final DataSnapshot snapshot = new DataSnapshot(append(r.path, e.getKey()), e.getValue());
            final String previous = newChildren.lowerKey(e.getKey());
            post(new Runnable() {
                @Override
                public void run() {
                    if (added) {
                        listener.onChildAdded(snapshot, previous);
                    } else {
                        listener.onChildChanged(snapshot, previous);
                    }
                }
            });
        }
    }

    private static final class Registration {
        final List<String> path;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;

        Registration(List<String> path, ValueEventListener valueListener, ChildEventListener childListener) {
            this.path = path;
            this.valueListener = valueListener;
            this.childListener = childListener;
        }
    }
}
