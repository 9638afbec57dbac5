/*
 * Map keyed by a pair, built as a HashMap of inner HashMaps keyed first by key1, then by key2.
 */
package cn.dorvedor.util.collections;

import java.util.HashMap;
import java.util.Map;

/**
 * 两个键对应一个值的 Map
 */
public class DoubleKeyMap<K1, K2, V> {
    private Map<K1, Map<K2, V>> map = new HashMap<>();

    public boolean containsKey(K1 key1, K2 key2) {
        // Checks the outer map first so a missing key1 gives false instead of dereferencing null.
        return map.containsKey(key1) && map.get(key1).containsKey(key2);
    }

    public V put(K1 key1, K2 key2, V value) {
        // Creates the inner map on first use of key1 and returns the previous value for the pair,
        // or null.
        return map.computeIfAbsent(key1, k -> new HashMap<>()).put(key2, value);
    }

    public V get(K1 key1, K2 key2) {
        Map<K2, V> subMap = map.get(key1);
        return subMap == null ? null : subMap.get(key2);
    }
}
