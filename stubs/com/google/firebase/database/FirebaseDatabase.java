/*
 * Stand-in for Firebase Realtime Database (not served by any registry here): one in-memory tree
 * per process, objects mapped to and from it with jackson-databind. Listener events come on the
 * main thread after the write.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private static FirebaseDatabase instance;

    // Nested TreeMaps (children in key order) and leaf values; null when empty. Never changed in
    // place, so listeners can keep what they have seen.
    private Object root;
    private final List<ChildRegistration> registrations = new ArrayList<>();
    private long lastPushId;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    // The tree lives in memory only, so there is nothing to persist.
    public void setPersistenceEnabled(boolean enabled) {
    }

    synchronized String nextPushKey() {
        lastPushId = Math.max(System.currentTimeMillis() * 1000, lastPushId + 1);
        return "-" + Long.toString(lastPushId, 36);
    }

    synchronized Object get(List<String> path) {
        Object node = root;
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    synchronized void set(List<String> path, Object value) {
        root = put(root, path, 0, normalize(MAPPER.convertValue(value, Object.class)));
        for (ChildRegistration registration : new ArrayList<>(registrations)) {
            registration.update();
        }
    }

    synchronized void addChildEventListener(List<String> path, ChildEventListener listener) {
        ChildRegistration registration = new ChildRegistration(path, listener);
        registrations.add(registration);
        registration.update();
    }

    synchronized void removeEventListener(Object listener) {
        for (ChildRegistration registration : new ArrayList<>(registrations)) {
            if (registration.listener == listener) {
                registrations.remove(registration);
            }
        }
    }

    void post(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }

    private static Object put(Object node, List<String> path, int depth, Object value) {
        if (depth == path.size()) {
            return value;
        }
        TreeMap<String, Object> copy = node instanceof Map
                ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<String, Object>();
        Object child = put(copy.get(path.get(depth)), path, depth + 1, value);
        if (child == null) {
            copy.remove(path.get(depth));
        } else {
            copy.put(path.get(depth), child);
        }
        return copy.isEmpty() ? null : copy;
    }

    // Firebase keeps no null values and no empty objects
    private static Object normalize(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        TreeMap<String, Object> children = new TreeMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            Object child = normalize(entry.getValue());
            if (child != null) {
                children.put(String.valueOf(entry.getKey()), child);
            }
        }
        return children.isEmpty() ? null : children;
    }

    private class ChildRegistration {
        final List<String> path;
        final ChildEventListener listener;
        Map<String, Object> seen = new TreeMap<>();

        ChildRegistration(List<String> path, ChildEventListener listener) {
            this.path = path;
            this.listener = listener;
        }

        // Compares the location's children with those seen last and sends the differences
        void update() {
            Object node = get(path);
            Map<String, Object> now = node instanceof Map
                    ? (Map<String, Object>) node : new TreeMap<String, Object>();
            if (now == seen) {
                return; // the tree is copied on write, so an untouched location keeps its map
            }
            for (final Map.Entry<String, Object> entry : seen.entrySet()) {
                if (!now.containsKey(entry.getKey())) {
                    deliver(new Runnable() {
                        public void run() {
                            listener.onChildRemoved(new DataSnapshot(entry.getKey(), entry.getValue()));
                        }
                    });
                }
            }
            for (final Map.Entry<String, Object> entry : now.entrySet()) {
                final DataSnapshot snapshot = new DataSnapshot(entry.getKey(), entry.getValue());
                if (!seen.containsKey(entry.getKey())) {
                    deliver(new Runnable() {
                        public void run() {
                            listener.onChildAdded(snapshot, null);
                        }
                    });
                } else if (!seen.get(entry.getKey()).equals(entry.getValue())) {
                    deliver(new Runnable() {
                        public void run() {
                            listener.onChildChanged(snapshot, null);
                        }
                    });
                }
            }
            seen = now;
        }

        // Dropped when the listener has been removed before the event arrives
        private void deliver(final Runnable event) {
            post(new Runnable() {
                public void run() {
                    synchronized (FirebaseDatabase.this) {
                        if (!registrations.contains(ChildRegistration.this)) return;
                    }
                    event.run();
                }
            });
        }
    }
}
