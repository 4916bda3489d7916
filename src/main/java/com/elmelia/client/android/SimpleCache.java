/*
 * A size-bounded map. An access-ordered LinkedHashMap moves each read or written entry to the end,
 * and after a put the front entry is dropped once the size exceeds max.
 */
package com.elmelia.client.android;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache of at most max entries that drops the least recently used one. Safe across threads.
 */
final class SimpleCache<K, V> {

    private final Map<K, V> map;

    SimpleCache(final int max) {
        map = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // With max 2: put a, put b, get a, then put c drops b. With max 0, every put is
                // removed at once.
                return size() > max;
            }
        };
    }

    synchronized V get(K key) {
        return map.get(key);
    }

    synchronized void put(K key, V value) {
        map.put(key, value);
    }
}
