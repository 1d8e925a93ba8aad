/*
 * Copies a map into an unmodifiable view and exposes only get and toString, so holders can read
 * but never alter it.
 */
package com.calvodex.servicedesk.common;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that cannot be changed once built; cached lookup tables are handed out as this, so a
 * caller cannot alter the cached copy. Keeps the order of the map it was built from.
 */
public class ReadOnlyMap<K, V> {

    private final Map<K, V> map;

    public ReadOnlyMap(Map<K, V> map) {
        // Copying first means later changes to the caller's map never show here. The LinkedHashMap
        // keeps its iteration order, and a null map throws.
        this.map = Collections.unmodifiableMap(new LinkedHashMap<>(map));
    }

    public V get(Object key) {
        return map.get(key);
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
