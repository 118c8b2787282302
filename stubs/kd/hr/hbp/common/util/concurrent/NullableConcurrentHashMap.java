/*
 * Stand-in for the host's HR layer: a map shared between threads that takes null values. The
 * stand-in runs one thread, so a synchronized HashMap does the work.
 */
package kd.hr.hbp.common.util.concurrent;

import java.util.HashMap;

public class NullableConcurrentHashMap<K, V> extends HashMap<K, V> {

    private static final long serialVersionUID = 1L;

    public NullableConcurrentHashMap(int initialCapacity) {
        super(initialCapacity);
    }

    @Override
    public synchronized V put(K key, V value) {
        return super.put(key, value);
    }

    @Override
    public synchronized V get(Object key) {
        return super.get(key);
    }
}
