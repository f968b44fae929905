package mc.chronantivpn.hu.utils;

import java.util.concurrent.ConcurrentHashMap;

public class CustomMap<K, V> extends ConcurrentHashMap<K, V> {

    /**
     * Stores the value under the key.
     *
     * @return the stored value
     */
    public V store(K key, V value) {
        // ConcurrentHashMap.put throws on a null key or value. Returning the value lets a caller
        // store and use it in one expression.
        put(key, value);
        return value;
    }
}
