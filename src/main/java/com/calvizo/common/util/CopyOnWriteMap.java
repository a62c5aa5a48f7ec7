package com.calvizo.common.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A map for many readers and few writers: each write replaces a copy, reads need no lock.
 */
public class CopyOnWriteMap<K, V> {

    /**
     * Volatile so a reader always sees a fully built map that is never changed after publication.
     */
    private volatile Map<K, V> map = Collections.emptyMap();

    /**
     * No lock: this reads whichever snapshot is current. Calls to get and size may each see a
     * different snapshot.
     */
    public V get(Object key) {
        return map.get(key);
    }

    public synchronized V put(K key, V value) {
        Map<K, V> copy = new HashMap<>(map);
        V old = copy.put(key, value);
        map = Collections.unmodifiableMap(copy);
        return old;
    }

    public synchronized V remove(Object key) {
        // Skips the copy when the key is absent. Removing a missing key then costs nothing and
        // returns null.
        if (!map.containsKey(key)) {
            return null;
        }
        Map<K, V> copy = new HashMap<>(map);
        V old = copy.remove(key);
        map = Collections.unmodifiableMap(copy);
        return old;
    }

    public int size() {
        return map.size();
    }
}
