/*
 * Stand-in for Firebase Realtime Database (not served by any registry here): a small working
 * in-memory database. Values form one tree of maps, strings, longs, doubles and booleans; events are
 * delivered on the main thread, as the real client delivers them. Like a security rule, deny(path)
 * refuses reads and writes at or below a path.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final Map<String, Object> root = new LinkedHashMap<>();
    private final List<Object[]> lastingListeners = new ArrayList<>();
    private final List<List<String>> deniedPaths = new ArrayList<>();
    private long lastPushTime;
    private long pushCounter;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    /** From now on, reads and writes at or below path fail with "Permission denied". */
    public synchronized void deny(String path) {
        deniedPaths.add(getReference().child(path).path);
    }

    synchronized boolean denies(List<String> path) {
        for (List<String> denied : deniedPaths) {
            if (path.size() >= denied.size() && path.subList(0, denied.size()).equals(denied)) {
                return true;
            }
        }
        return false;
    }

    synchronized Object read(List<String> path) {
        Object node = root;
        for (String segment : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(segment);
        }
        return Values.copy(node);
    }

    /**
     * Writes value at path (null removes it), drops maps left empty, then tells every lasting
     * listener whose path lies above or below the written one.
     */
    @SuppressWarnings("unchecked")
    synchronized void write(List<String> path, Object value) {
        Object stored = Values.toStored(value);
        if (path.isEmpty()) {
            root.clear();
            if (stored instanceof Map) {
                root.putAll((Map<String, Object>) stored);
            }
        } else {
            List<Map<String, Object>> parents = new ArrayList<>();
            Map<String, Object> node = root;
            for (String segment : path.subList(0, path.size() - 1)) {
                parents.add(node);
                Object child = node.get(segment);
                if (!(child instanceof Map)) {
                    if (stored == null) {
                        return;
                    }
                    child = new LinkedHashMap<String, Object>();
                    node.put(segment, child);
                }
                node = (Map<String, Object>) child;
            }
            String last = path.get(path.size() - 1);
            if (stored == null) {
                node.remove(last);
                for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                    parents.get(i).remove(path.get(i));
                    node = parents.get(i);
                }
            } else {
                node.put(last, stored);
            }
        }
        for (Object[] registration : lastingListeners) {
            Query query = (Query) registration[0];
            if (overlaps(query.path, path)) {
                deliver(query, (ValueEventListener) registration[1]);
            }
        }
    }

    /** A refused listener is cancelled once and not kept, as the server cancels it. */
    synchronized void addLasting(Query query, ValueEventListener listener) {
        if (!denies(query.path)) {
            lastingListeners.add(new Object[]{query, listener});
        }
        deliver(query, listener);
    }

    synchronized void removeLasting(ValueEventListener listener) {
        for (Iterator<Object[]> registrations = lastingListeners.iterator(); registrations.hasNext(); ) {
            if (registrations.next()[1] == listener) {
                registrations.remove();
            }
        }
    }

    /**
     * Push keys: 8 characters of time, then 12 of a counter, from an alphabet in ASCII order, so
     * that keys sort in creation order.
     */
    synchronized String nextPushKey() {
        String alphabet = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        pushCounter = now == lastPushTime ? pushCounter + 1 : 0;
        lastPushTime = now;
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--, now >>>= 6) {
            key[i] = alphabet.charAt((int) (now & 63));
        }
        long counter = pushCounter;
        for (int i = 19; i >= 8; i--, counter >>>= 6) {
            key[i] = alphabet.charAt((int) (counter & 63));
        }
        return new String(key);
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** The snapshot is taken when the event runs, so it shows the data as it is then. */
    static void deliver(final Query query, final ValueEventListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (query.database.denies(query.path)) {
                    listener.onCancelled(DatabaseError.PERMISSION_DENIED);
                } else {
                    listener.onDataChange(query.snapshot());
                }
            }
        });
    }

    private static boolean overlaps(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }
}
